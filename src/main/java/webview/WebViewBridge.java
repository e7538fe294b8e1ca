/*
 * Declares an empty type with no fields or methods.
 */
package webview;

public class WebViewBridge {
}
