/*
 * Runs InterstitialVideo's whole show path. A stocked 30-second ad loads, showInterstitial asks
 * the host to start VigameApiActivity, and the activity is built from that recorded intent because
 * Robolectric launches nothing itself. Idling the main looper then advances video time. That lets
 * the tests check when the close button appears, the button label after a tap, the mute toggle,
 * the countdown pausing while the screen is off, and when a screen-off receiver is registered. One
 * ad object per test is reused by show, so the replay test loads and shows the same
 * InterstitialVideo twice.
 */
package com.fenvirix.appunion.sdk.nativemsg.plaque;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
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
public class InterstitialVideoTest {
    private final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
    private final Recorder recorder = new Recorder();
    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());
    private final InterstitialVideo ad = new InterstitialVideo(host, "plaque");
    /**
     * The label stocked into the ad. The replay test replaces it before calling show.
     */
    private String button = "立即下载";
    /**
     * Set by each successful show, for checks on the content frame and finishing.
     */
    private VigameApiActivity activity;

    private View show(String renderType) throws InterruptedException {
        NativeAd.stock("plaque", new NativeData(host, renderType, "Title", null, button, null, null, 30000));
        ad.loadAd(recorder);
        // Returns null when the load fails, so callers can check the failure message instead.
        if (!"loaded".equals(recorder.awaitEvent())) {
            return null;
        }
        ad.showInterstitial(recorder);
        // showInterstitial only records a start request on the host; the next line confirms its
        // target.
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(VigameApiActivity.class.getName(), started.getComponent().getClassName());
        activity = Robolectric.buildActivity(VigameApiActivity.class, started).setup().get();
        // Idles once so work posted during creation has run before the view is returned.
        looper.idle();
        return VigameUtils.getAdView();
    }

    private void idleFor(long millis) {
        looper.idleFor(Duration.ofMillis(millis));
    }

    private boolean screenWatched() {
        // True while any receiver listens for screen-off broadcasts, which shows whether the ad is
        // watching the screen.
        return shadowOf(host.getApplication()).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_OFF));
    }

    @Test
    public void closeButtonComesAfterFiveSecondsAndClosesTheActivity() throws InterruptedException {
        View ad = show("plaqueVideo");
        assertSame(activity.findViewById(android.R.id.content), ad.getParent());
        // The ad was stocked with no description, so its description view is hidden.
        assertEquals(View.GONE, ad.findViewById(R.id.tv_desc).getVisibility());
        TextView button = ad.findViewById(R.id.tv_btn);
        // The stocked 立即下载 is shown as 下载.
        assertEquals("下载", button.getText().toString());
        View close = ad.findViewById(R.id.img_close);
        idleFor(4900);
        // The close button is still hidden at 4900 ms and is visible by 5100 ms.
        assertEquals(View.GONE, close.getVisibility());
        idleFor(200);
        assertEquals(View.VISIBLE, close.getVisibility());

        // Tapping the ad starts the button's progress: 25% after 500 ms, then 安装 after 2000 ms in
        // all.
        ad.performClick();
        idleFor(500);
        assertEquals("25%", button.getText().toString());
        idleFor(1500);
        assertEquals("安装", button.getText().toString());

        // Close finishes the activity after idling, adds exactly one close event, and leaves no
        // screen-off receiver.
        close.performClick();
        looper.idle();
        assertTrue(activity.isFinishing());
        assertEquals(Arrays.asList("loaded", "show", "click", "close"), recorder.events);
        assertFalse(screenWatched());
    }

    @Test
    public void showsAgainAfterTheVideoEnds() throws InterruptedException {
        // A one-character label is shown unchanged, unlike the default.
        button = "装";
        // Two rounds on the same ad prove that it loads and shows again after a full play.
        for (int i = 0; i < 2; i++) {
            assertEquals("装", ((TextView) show("plaqueVideo").findViewById(R.id.tv_btn)).getText().toString());
            assertTrue(screenWatched());
            // Once the whole 30-second video has played, the screen-off receiver is gone.
            idleFor(30000);
            assertFalse(screenWatched());
        }
    }

    @Test
    public void muteToggles() throws InterruptedException {
        ImageView voice = show("plaqueVideo").findViewById(R.id.voice_selector);
        // getCreatedFromResId tells which drawable the icon was made from; sound starts on.
        assertEquals(R.drawable.vigame_volume_on, shadowOf(voice.getDrawable()).getCreatedFromResId());
        voice.performClick();
        assertEquals(R.drawable.vigame_volume_off, shadowOf(voice.getDrawable()).getCreatedFromResId());
        voice.performClick();
        assertEquals(R.drawable.vigame_volume_on, shadowOf(voice.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void screenOffPausesTheCountdownUntilUnlock() throws InterruptedException {
        View close = show("plaqueVideo").findViewById(R.id.img_close);
        // After 2 s of play, screen-off freezes the 5 s countdown for the next 10 s. Unlock
        // resumes it with 3 s left, so close appears between 2900 and 3100 ms later.
        idleFor(2000);
        host.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idleFor(10000);
        assertEquals(View.GONE, close.getVisibility());
        host.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idleFor(2900);
        assertEquals(View.GONE, close.getVisibility());
        idleFor(200);
        assertEquals(View.VISIBLE, close.getVisibility());
    }

    @Test
    public void onlyPlaqueVideoLoads() throws InterruptedException {
        // A plain video ad fails to load here, so show returns before starting any activity.
        assertNull(show("video"));
        assertEquals("fail: PlacementId is not plaque type", recorder.events.get(0));
    }
}
