/*
 * A share outcome carries only the return code and reason it inherits.
 */
package com.ralbeFen.WeChat;

public class WeChatShareResult extends WeChatResult {
}
