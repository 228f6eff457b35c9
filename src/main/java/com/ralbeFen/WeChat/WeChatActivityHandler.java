/*
 * Handles both a fresh start and a reused instance through handleIntent. That method lets the
 * IWXAPI from WeChatApi decode the intent and call back onReq or onResp, then finishes the
 * activity. Response routing is decided per call from the static callback field, so setting or
 * clearing it changes where later answers go.
 */
package com.ralbeFen.WeChat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * What the host app's &lt;package&gt;.wxapi.WXEntryActivity extends: WeChat starts it with its
 * answers, and it hands them to WeChatApi, or to mWeChatActivityHandlerCallback when one is set.
 */
public class WeChatActivityHandler extends Activity implements IWXAPIEventHandler {
    /**
     * A static hook that takes over all requests and responses. While it is null, requests are
     * dropped.
     */
    public static IWXAPIEventHandler mWeChatActivityHandlerCallback = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest intent when an existing instance is
        // reused.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        IWXAPI api = WeChatApi.getInstance().getIWXAPI();
        // With no IWXAPI available, the intent is ignored, but the activity still finishes.
        if (api != null) {
            api.handleIntent(intent, this);
        }
        // Finishing right after handling means each delivery leaves no instance running.
        finish();
    }

    @Override
    public void onReq(BaseReq baseReq) {
        if (mWeChatActivityHandlerCallback != null) {
            mWeChatActivityHandlerCallback.onReq(baseReq);
        }
    }

    @Override
    public void onResp(BaseResp baseResp) {
        if (mWeChatActivityHandlerCallback != null) {
            mWeChatActivityHandlerCallback.onResp(baseResp);
        } else if (baseResp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            WeChatApi.getInstance().onResp_SendAuth(baseResp);
        } else if (baseResp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
            WeChatApi.getInstance().onResp_SendMessage(baseResp);
        }
    }
}
