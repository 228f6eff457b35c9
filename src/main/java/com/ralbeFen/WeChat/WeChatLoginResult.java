/*
 * Bundles the two stages of a WeChat login: the authorisation answer and the access token. Both
 * are created with the object, so neither getter returns null.
 */
package com.ralbeFen.WeChat;

public class WeChatLoginResult extends WeChatResult {
    private WeChatLoginAuthResult mWeChatLoginAuthResult = new WeChatLoginAuthResult();
    private WeChatLoginAccessTokenResult mWeChatLoginAccessTokenResult = new WeChatLoginAccessTokenResult();

    public WeChatLoginAuthResult getWeChatLoginAuthResult() {
        return mWeChatLoginAuthResult;
    }

    public WeChatLoginAccessTokenResult getWeChatLoginAccessTokenResult() {
        return mWeChatLoginAccessTokenResult;
    }
}
