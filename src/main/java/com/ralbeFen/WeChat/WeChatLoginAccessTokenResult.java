package com.ralbeFen.WeChat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The access token that WeChat's API gives for an authorisation code or a refresh token.
 */
public class WeChatLoginAccessTokenResult extends WeChatResult {
    /**
     * Kept apart from retCode, which parseFrom never sets.
     */
    public enum LocalRetCode {
        ERR_OK, ERR_HTTP, ERR_JSON, ERR_SERVER
    }

    public LocalRetCode localRetCode;
    public String accessToken;
    public String refreshToken;
    public String openid;
    public long expiresIn;
    public long loginTimeMillis;

    /**
     * Reads the API's JSON answer: the token, or the errcode and errmsg that the API gave instead.
     */
    public void parseFrom(String content) {
        try {
            JSONObject json = new JSONObject(content);
            // An errcode key means failure whatever its value. The token fields keep their earlier
            // values.
            if (json.has("errcode")) {
                localRetCode = LocalRetCode.ERR_SERVER;
                setReason(json.optString("errmsg"));
                return;
            }
            // A missing field throws and gives ERR_JSON. Fields read before the missing one stay
            // set.
            accessToken = json.getString("access_token");
            refreshToken = json.getString("refresh_token");
            openid = json.getString("openid");
            expiresIn = json.getLong("expires_in");
            // Time of parsing, taken as the start for expiresIn.
            loginTimeMillis = System.currentTimeMillis();
            localRetCode = LocalRetCode.ERR_OK;
        } catch (JSONException e) {
            localRetCode = LocalRetCode.ERR_JSON;
        }
    }
}
