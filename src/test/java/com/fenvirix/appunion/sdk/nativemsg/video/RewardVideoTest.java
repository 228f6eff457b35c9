/*
 * Checks RewardVideo with the same Recorder as the other ad types. A stocked video ad loads,
 * showAd asks the host to start VigameApiActivity, which is built here from that intent, and
 * idling the looper plays the video. The tests fix the callback order (loaded, start, show,
 * finish, close), the ImageView added to the media container after the end, and the delay before
 * the close button. They also fix the messages for a wrong ad type, a zero-length video and an
 * empty placement.
 */
package com.fenvirix.appunion.sdk.nativemsg.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvirix.appunion.sdk.VigameUtils;
import com.fenvirix.appunion.sdk.nativemsg.NativeAd;
import com.fenvirix.appunion.sdk.nativemsg.NativeData;
import com.fenvirix.appunion.sdk.nativemsg.Recorder;
import com.fenvirix.appunion.sdk.nativemsg.VigameApiActivity;
import com.libCore.API.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RewardVideoTest {
    private final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
    private final Recorder recorder = new Recorder();
    /**
     * Main-looper shadow; idling it advances video time.
     */
    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());

    private RewardVideo load(Recorder recorder, String renderType, int videoMillis) throws InterruptedException {
        // Joins type and length, e.g. video15000, so each stocking gets its own placement.
        String placement = renderType + videoMillis;
        NativeAd.stock(placement, new NativeData(host, renderType, "Title", "Desc", "装", null, null, videoMillis));
        RewardVideo ad = new RewardVideo(host, placement);
        ad.loadAd(recorder);
        // The awaited event isn't checked here; callers read recorder.events.
        recorder.awaitEvent();
        return ad;
    }

    @Test
    public void countsDownOverTheVideoThenCloses() throws InterruptedException {
        // showAd only asks the host to start the activity, so the activity is built from that
        // recorded intent.
        load(recorder, "video", 15000).showAd(recorder);
        Intent started = shadowOf(host).getNextStartedActivity();
        VigameApiActivity activity = Robolectric.buildActivity(VigameApiActivity.class, started).setup().get();
        View ad = VigameUtils.getAdView();
        View close = ad.findViewById(R.id.img_close);
        assertEquals("装", ((TextView) ad.findViewById(R.id.tv_btn)).getText().toString());
        looper.idleFor(Duration.ofMillis(14900));
        // Start and show came in, but no finish yet at 14900 ms.
        assertEquals(Arrays.asList("loaded", "start", "show"), recorder.events);

        looper.idleFor(Duration.ofMillis(100));
        // finish arrives at 15000 ms, the stocked video length.
        assertEquals("finish", recorder.events.get(3));
        ViewGroup media = ad.findViewById(R.id.media_container);
        // After the end, an ImageView is the last child of the media container.
        assertEquals(ImageView.class, media.getChildAt(media.getChildCount() - 1).getClass());
        // The close button is hidden at the end and is visible by 200 ms later.
        assertEquals(View.GONE, close.getVisibility());
        looper.idleFor(Duration.ofMillis(200));
        assertEquals(View.VISIBLE, close.getVisibility());

        // Close finishes the activity after idling and records close as the fifth event.
        close.performClick();
        looper.idle();
        assertTrue(activity.isFinishing());
        assertEquals("close", recorder.events.get(4));
    }

    @Test
    public void failuresReachTheListener() throws InterruptedException {
        // Both failures land on the shared recorder, in load order.
        load(recorder, "plaqueVideo", 15000);
        load(recorder, "video", 0);
        // Stocking with no ads makes the placement known but empty, unlike a never-stocked one.
        NativeAd.stock("reward-empty");
        Recorder empty = new Recorder();
        new RewardVideo(host, "reward-empty").loadAd(empty);
        assertEquals("fail: RewardVideo return empty", empty.awaitEvent());
        assertEquals(Arrays.asList("fail: PlacementId is not reward video type", "fail: The ad has no video"),
                recorder.events);
    }
}
