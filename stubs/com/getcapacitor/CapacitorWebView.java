/*
 * Stand-in for Capacitor's CapacitorWebView (outside code, see README): the web view of the main
 * layout, which keeps a reference to the bridge that drives it.
 */
package com.getcapacitor;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import unnamed.WebBridge;

public class CapacitorWebView extends WebView {

    private WebBridge bridge;

    public CapacitorWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBridge(WebBridge bridge) {
        this.bridge = bridge;
    }
}
