/*
 * Drives VigameCountDownView on Robolectric's main looper and reads what it draws through the
 * shadow canvas: the label and the sweep of its arc. Time moves only when the test idles the
 * looper, so each idleFor advances the countdown by exactly that many milliseconds.
 */
package com.fenvirix.appunion.sdk.nativemsg;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.os.Looper;

import com.libCore.API.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VigameCountDownViewTest {
    /**
     * Filled by the timer listener, in call order.
     */
    private final List<String> events = new ArrayList<>();

    /** Draws the view and answers its label and arc sweep. */
    private static String draw(VigameCountDownView view) {
        Canvas canvas = new Canvas();
        view.draw(canvas);
        ShadowCanvas shadow = shadowOf(canvas);
        // Uses a fresh canvas each call, so the first text and arc are from this frame alone.
        return shadow.getDrawnTextEvent(0).text + " " + shadow.getDrawnArc(0).sweepAngle;
    }

    @Test
    public void countsWholeSecondsAndSweepsTheArc() {
        // The text and text_color attributes set the label and colour shown before any time length
        // is set.
        VigameCountDownView view = new VigameCountDownView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.text, "go").addAttribute(R.attr.text_color, "#ff00ff00").build());
        Canvas canvas = new Canvas();
        view.draw(canvas);
        assertEquals("go", shadowOf(canvas).getDrawnTextEvent(0).text);
        assertEquals(0xff00ff00, shadowOf(canvas).getDrawnTextEvent(0).paint.getColor());

        view.setTimeLength(3500);
        // The label shows 3 for 3500 ms, and the arc is empty until start.
        assertEquals("3 0.0", draw(view));
        view.setCountDownTimerListener(new VigameCountDownView.CountDownTimerListener() {
            public void onStartCount() { events.add("start"); }
            public void onFinishCount() { events.add("finish"); }
        });
        view.start(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1750));
        // At 1750 of 3500 ms the sweep is 360 × 0.5 = 180 degrees, and the label reads 1.
        assertEquals("1 180.0", draw(view));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1725));
        // At 3475 ms, with 25 ms left, the label still reads 1, not 0.
        assertEquals("1", draw(view).split(" ")[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // By 3575 ms the count is over and the arc is full at 360 degrees.
        assertEquals("1 360.0", draw(view));
        // Each listener call came once, start before finish.
        assertEquals("[start, finish]", events.toString());
        // Restarted from the player's position: 875 ms played of 3500, 2 whole seconds left.
        view.start(875);
        // 875 of 3500 is a quarter, so the sweep is 360 × 0.25 = 90 degrees.
        assertEquals("2 90.0", draw(view));
    }
}
