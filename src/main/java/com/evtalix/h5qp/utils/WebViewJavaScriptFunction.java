/*
 * Single-method callback receiving a string tag from its caller.
 */
package com.evtalix.h5qp.utils;

public interface WebViewJavaScriptFunction {
    public void onJsFunctionCalled(String tag);
}
