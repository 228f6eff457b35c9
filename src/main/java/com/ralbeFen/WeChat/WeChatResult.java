package com.ralbeFen.WeChat;

/**
 * What every WeChat result holds: retCode 1 for success, 2 for a cancel, 0 for a failure, and the
 * reason.
 */
public class WeChatResult {
    /**
     * Starts as 0 with an empty reason, so an unset result reads as a failure with no reason.
     */
    private int retCode = 0;
    private String reason = "";

    public int getRetCode() {
        return retCode;
    }

    public void setRetCode(int retCode) {
        this.retCode = retCode;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}
