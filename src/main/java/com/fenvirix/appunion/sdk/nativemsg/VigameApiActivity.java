/*
 * Full-screen activity that shows the view returned by VigameUtils.getAdView() with the navigation
 * bar hidden, and finishes when a "RECEIVER_ACTION_FINISH" broadcast arrives. The receiver is
 * registered in onCreate and unregistered in onDestroy, and back presses are swallowed, so the
 * user cannot leave with the back key.
 */
package com.fenvirix.appunion.sdk.nativemsg;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.fenvirix.appunion.sdk.VigameUtils;

public class VigameApiActivity extends Activity {
    private FinishActivityRecevier mRecevier;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final Window win = getWindow();
        final WindowManager.LayoutParams lp = win.getAttributes();
        // hide navigation bar, immersive sticky
        lp.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        // The window attributes are applied before super.onCreate, so the flags are in place
        // before any content is attached.
        win.setAttributes(lp);
        super.onCreate(savedInstanceState);
        mRecevier = new FinishActivityRecevier();
        // Registered before the null check, so the unconditional unregister in onDestroy stays
        // balanced even when finish() runs at once.
        registerFinishRecever();
        if (VigameUtils.getAdView() == null) {
            // With no ad view there is nothing to show, so the activity closes immediately.
            finish();
        } else {
            // The ad view fills the whole window.
            getWindow().addContentView(VigameUtils.getAdView(), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
    }

    private void registerFinishRecever() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("RECEIVER_ACTION_FINISH");
        registerReceiver(mRecevier, filter);
    }

    class FinishActivityRecevier extends BroadcastReceiver {
        private FinishActivityRecevier() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("RECEIVER_ACTION_FINISH".equals(action)) {
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onDestroy() {
        if (mRecevier != null) {
            unregisterReceiver(mRecevier);
        }

        super.onDestroy();
    }
}
