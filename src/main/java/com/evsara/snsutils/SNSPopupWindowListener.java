/*
 * Declares a single callback that starts a popup window.
 */
package com.evsara.snsutils;

public interface SNSPopupWindowListener {
	public void startPopupWindow();
}
