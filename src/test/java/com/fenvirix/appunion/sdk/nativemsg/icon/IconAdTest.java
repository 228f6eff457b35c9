/*
 * Exercises IconAd against ads stocked through NativeAd.stock. Loading an icon ad downloads its
 * picture into an ImageView inside the loaded FrameLayout. Attaching that layout and idling yields
 * "show", and a tap yields "click" until the layout is detached. miniVideo ads use a MediaView
 * when they have a video length and fall back to the icon otherwise. Loading answers from another
 * thread, so every load waits through Recorder.awaitEvent. Each failure case checks the exact
 * message passed to onAdLoadFail.
 */
package com.fenvirix.appunion.sdk.nativemsg.icon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.fenvirix.appunion.sdk.VigameUtils;
import com.fenvirix.appunion.sdk.nativemsg.NativeAd;
import com.fenvirix.appunion.sdk.nativemsg.NativeData;
import com.fenvirix.appunion.sdk.nativemsg.Recorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class IconAdTest {
    /**
     * A fresh host activity per test instance, since JUnit builds a new instance for each test.
     */
    private final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * A file URI to a PNG in the module, so the icon download needs no network. The relative path
     * resolves against the working directory.
     */
    private static final String ICON = new File("src/main/res/drawable/vigame_close.png").toURI().toString();

    /**
     * Stocks zero or more ads, loads, and returns once the first callback arrives or the wait runs
     * out. Callers read the events themselves.
     */
    private Recorder load(String placement, NativeData... stock) throws InterruptedException {
        NativeAd.stock(placement, stock);
        Recorder recorder = new Recorder();
        new IconAd(host, placement).loadAd(recorder);
        recorder.awaitEvent();
        return recorder;
    }

    private NativeData ad(String renderType, String iconUrl, int videoMillis) {
        // Every ad gets the same texts and no second URL, so only render type, icon URL and video
        // length differ.
        return new NativeData(host, renderType, "Title", "Desc", "Get", iconUrl, null, videoMillis);
    }

    @Test
    public void iconLoadsShowsClicksAndDiesWithItsLayout() throws InterruptedException {
        Recorder recorder = new Recorder();
        IconAd iconAd = new IconAd(host, "icon");
        // Stocking after the IconAd is built still works, so the stock is read when loadAd runs.
        NativeAd.stock("icon", ad("icon", ICON, 0));
        iconAd.loadAd(recorder);
        assertEquals("loaded", recorder.awaitEvent());
        FrameLayout layout = (FrameLayout) recorder.loaded;
        // The first child is an ImageView holding the downloaded bitmap.
        assertNotNull(((BitmapDrawable) ((ImageView) layout.getChildAt(0)).getDrawable()).getBitmap());

        // A do-nothing listener from a dynamic proxy; only its identity is checked.
        IconAd.AdListener adListener = (IconAd.AdListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{IconAd.AdListener.class}, (proxy, method, args) -> null);
        iconAd.setAdListener(adListener);
        // The listener is kept in the shared map under the layout's hash code as a string.
        assertSame(adListener, VigameUtils.mAdListenerMap.get(String.valueOf(layout.hashCode())));

        host.addContentView(layout, new FrameLayout.LayoutParams(100, 100));
        // Attaching and idling brings the show event.
        shadowOf(Looper.getMainLooper()).idle();
        layout.performClick();
        ((FrameLayout) layout.getParent()).removeView(layout);
        // A tap after removal records nothing more, as the final event list proves.
        layout.performClick();
        assertEquals(Arrays.asList("loaded", "show", "click"), recorder.events);
    }

    @Test
    public void miniVideoShowsItsMediaViewOrFallsBackToTheIcon() throws InterruptedException {
        Recorder video = load("mini", ad("miniVideo", null, 3000));
        assertEquals("loaded", video.events.get(0));
        // With a video length, the miniVideo's first child is NativeData's MediaView.
        assertEquals(NativeData.MediaView.class, ((FrameLayout) video.loaded).getChildAt(0).getClass());

        // With a zero length but an icon URL, a miniVideo falls back to an ImageView.
        Recorder icon = load("mini-no-video", ad("miniVideo", ICON, 0));
        assertEquals("loaded", icon.events.get(0));
        assertEquals(ImageView.class, ((FrameLayout) icon.loaded).getChildAt(0).getClass());

        // With neither a video nor an icon, the load fails with this message.
        assertEquals("fail: The ad has no video", load("mini-nothing", ad("miniVideo", null, 0)).events.get(0));
    }

    @Test
    public void failuresReachTheListener() throws InterruptedException {
        // A placement stocked with nothing gives this message for an icon ad too.
        assertEquals("fail: Interstitial return empty", load("empty").events.get(0));
        assertEquals("fail: Icon url is null", load("no-url", ad("icon", null, 0)).events.get(0));
        // A URL to a missing file fails in the download and reaches the listener instead of
        // hanging.
        assertEquals("fail: Icon download failed", load("missing", ad("icon", ICON + "-missing", 0)).events.get(0));
        Recorder unknown = new Recorder();
        new IconAd(host, "unknown").loadAd(unknown);
        // A placement never stocked gives a different message that names the placement.
        assertEquals("fail: No ad for placement unknown", unknown.awaitEvent());
    }
}
