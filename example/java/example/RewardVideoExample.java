package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.fenvirix.appunion.sdk.VigameUtils;
import com.fenvirix.appunion.sdk.nativemsg.NativeAd;
import com.fenvirix.appunion.sdk.nativemsg.NativeData;
import com.fenvirix.appunion.sdk.nativemsg.VigameApiActivity;
import com.fenvirix.appunion.sdk.nativemsg.video.RewardVideo;
import com.libCore.API.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.time.Duration;

/**
 * A host game's part: it stocks the ad network stand-in with a 15 s video ad, loads and shows it
 * with RewardVideo, lets the video play to its end, taps the close button, and prints each callback.
 */
@RunWith(RobolectricTestRunner.class)
public class RewardVideoExample {
    @Test
    public void showRewardVideo() {
        final Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // Stocks placement "reward" with one video ad that plays for 15000 ms.
        NativeAd.stock("reward", new NativeData(game, "video", "Space Miner", "Dig to the core", "Download", null, null, 15000));
        // Prints the name of each open callback. Returning null is enough because the callbacks
        // return nothing.
        final RewardVideo.RewardVideoOpenListener openListener = (RewardVideo.RewardVideoOpenListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{RewardVideo.RewardVideoOpenListener.class},
                (proxy, method, args) -> {
                    System.out.println(method.getName());
                    return null;
                });
        final RewardVideo rewardVideo = new RewardVideo(game, "reward");
        rewardVideo.loadAd(new RewardVideo.RewardVideoListener() {
            @Override
            public void onAdLoaded() {
                System.out.println("onAdLoaded");
                // showAd is called only from onAdLoaded, so it never runs before the ad has
                // loaded.
                rewardVideo.showAd(openListener);
            }

            @Override
            public void onAdLoadFail(String error) {
                System.out.println("onAdLoadFail: " + error);
            }
        });
        // The load answers through the main looper, so nothing is printed until it runs.
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric starts no activity by itself: create the one that showAd asked for.
        Robolectric.buildActivity(VigameApiActivity.class, shadowOf(game).getNextStartedActivity()).setup();
        // Sixteen seconds covers the 15 s video and the short delay before the close button
        // appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        // The close button belongs to the view that VigameApiActivity shows.
        VigameUtils.getAdView().findViewById(R.id.img_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
