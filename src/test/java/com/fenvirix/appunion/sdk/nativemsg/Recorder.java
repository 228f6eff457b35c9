/*
 * A listener for icon, interstitial-video and reward-video ads that turns each callback into a
 * short word, letting tests compare whole sequences. Callbacks with the same meaning share a word:
 * onAdShow and onVideoShow both give "show", and onAdError and onVideoError both give "error".
 * awaitEvent drives the Robolectric main looper for work that worker threads post.
 */
package com.fenvirix.appunion.sdk.nativemsg;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.fenvirix.appunion.sdk.nativemsg.icon.IconAd;
import com.fenvirix.appunion.sdk.nativemsg.plaque.InterstitialVideo;
import com.fenvirix.appunion.sdk.nativemsg.video.RewardVideo;

import java.util.ArrayList;
import java.util.List;

/** Records, in order, each callback that the ads give a host. */
public class Recorder implements IconAd.IconListener, InterstitialVideo.InterstitialVideoLoadListener,
        InterstitialVideo.InterstitialVideoOpenListener, RewardVideo.RewardVideoListener,
        RewardVideo.RewardVideoOpenListener {
    public final List<String> events = new ArrayList<>();
    /**
     * Set only by the one-argument onAdLoaded. The no-argument variant leaves it unchanged.
     */
    public View loaded;

    /** Runs the main looper until the next callback comes, for work that a worker thread posts. */
    public String awaitEvent() throws InterruptedException {
        int count = events.size();
        // At most 500 rounds of 10 ms, about five seconds, idling the main looper each round so
        // posted callbacks can run.
        for (int i = 0; i < 500 && events.size() == count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Returns null on timeout. If several events came in one round, only the newest is
        // returned.
        return events.size() == count ? null : events.get(events.size() - 1);
    }

    public void onAdLoaded(View view) { loaded = view; events.add("loaded"); }
    /**
     * Records the same word as the view-carrying variant, so loads read alike across ad types.
     */
    public void onAdLoaded() { events.add("loaded"); }
    public void onAdLoadFail(String msg) { events.add("fail: " + msg); }
    public void onAdShow() { events.add("show"); }
    public void onAdClicked() { events.add("click"); }
    public void onAdError() { events.add("error"); }
    public void onAdClose() { events.add("close"); }
    public void onVideoShow() { events.add("show"); }
    public void onVideoStart() { events.add("start"); }
    public void onVideoPause() { events.add("pause"); }
    public void onVideoError() { events.add("error"); }
    public void onVideoFinished() { events.add("finish"); }
}
