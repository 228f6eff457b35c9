package com.libCore.API.wxapi;

import com.ralbeFen.WeChat.WeChatActivityHandler;

/** The host app's entry for WeChat's answers. */
public class WXEntryActivity extends WeChatActivityHandler {
}
