package com.fenvirix.appunion.sdk;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.fenvirix.appunion.sdk.nativemsg.icon.IconAd;

import java.util.HashMap;
import java.util.Map;

/**
 * Shared state of the ad views: the view that VigameApiActivity shows, the icon ads' listeners,
 * and the broadcast that closes the activity.
 */
public class VigameUtils {
    /**
     * Keyed by String.valueOf of the icon layout's hashCode, as IconAdTest checks. It is one map
     * for the whole process.
     */
    public static Map<String, IconAd.AdListener> mAdListenerMap = new HashMap<String, IconAd.AdListener>();
    private static View mAdView;

    public static View getAdView() {
        return mAdView;
    }

    public static void setAdView(View adView) {
        // Only one ad view at a time: setting a new one replaces the old one.
        mAdView = adView;
    }

    public static void closeAdActivity(Context context) {
        // VigameApiActivity finishes when it receives this action.
        context.sendBroadcast(new Intent("RECEIVER_ACTION_FINISH"));
    }

    /**
     * Rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 + 0.5, which is 5.
     */
    public static int dip2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
