/*
 * Declares an empty message type with no members.
 */
package wechat;

public class WxWebPageMessage {
}
