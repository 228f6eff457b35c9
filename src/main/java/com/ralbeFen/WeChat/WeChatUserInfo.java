/*
 * Parses WeChat's userinfo JSON into public fields and reports success through the inherited
 * retCode and reason. It also carries a token, which parse never touches.
 */
package com.ralbeFen.WeChat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's profile, as WeChat's userinfo API gives it.
 */
public class WeChatUserInfo extends WeChatResult {
    public String openid;
    public String nickname;
    public int sex;
    public String province;
    public String city;
    public String country;
    public String headimgurl;
    public String unionid;
    private String token;

    /**
     * Reads the API's JSON answer; false, with the API's errmsg as the reason, when it holds no
     * profile.
     */
    public boolean parse(String content) {
        // A null body fails without changing retCode or reason.
        if (content == null) {
            return false;
        }
        try {
            JSONObject json = new JSONObject(content);
            if (json.has("errcode")) {
                setReason(json.optString("errmsg"));
                return false;
            }
            // openid is read first and is the only required field. Without it, getString throws
            // and nothing is set. The other fields default to "" or 0.
            openid = json.getString("openid");
            nickname = json.optString("nickname");
            sex = json.optInt("sex");
            province = json.optString("province");
            city = json.optString("city");
            country = json.optString("country");
            headimgurl = json.optString("headimgurl");
            unionid = json.optString("unionid");
            // retCode becomes 1 only here. A failed parse leaves it as it was, which is 0 on a new
            // object.
            setRetCode(1);
            return true;
        } catch (JSONException e) {
            // Malformed JSON or a missing openid fails and leaves the reason unchanged.
            return false;
        }
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
