package com.ralbeFen.WeChat;

/**
 * What WeChat answered to the authorisation request.
 */
public class WeChatLoginAuthResult extends WeChatResult {
    /**
     * The code is what gets exchanged for an access token.
     */
    public String code;
    public String state;
    public String url;
    public String lang;
    public String country;
}
