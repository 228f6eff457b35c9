/*
 * Checks the activity that hosts ad views. It attaches the view held in VigameUtils, ignores the
 * back button, and finishes on the close broadcast, or finishes at once when no view is set.
 */
package com.fenvirix.appunion.sdk.nativemsg;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.fenvirix.appunion.sdk.VigameUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VigameApiActivityTest {
    @Test
    public void showsTheAdViewUntilTheFinishBroadcast() {
        View adView = new View(RuntimeEnvironment.getApplication());
        VigameUtils.setAdView(adView);
        VigameApiActivity activity = Robolectric.buildActivity(VigameApiActivity.class).setup().get();
        // The ad view is attached directly under the content frame.
        assertSame(activity.findViewById(android.R.id.content), adView.getParent());
        activity.onBackPressed();
        // Back is swallowed while the ad shows.
        assertFalse(activity.isFinishing());
        VigameUtils.closeAdActivity(RuntimeEnvironment.getApplication());
        // The broadcast reaches the receiver through the main looper, so finishing shows only
        // after idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void finishesAtOnceWithoutAnAdView() {
        // Clears the shared static view explicitly, so the outcome does not depend on earlier
        // tests.
        VigameUtils.setAdView(null);
        assertTrue(Robolectric.buildActivity(VigameApiActivity.class).setup().get().isFinishing());
    }
}
