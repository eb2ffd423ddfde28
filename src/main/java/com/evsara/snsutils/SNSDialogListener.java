/*
 * Receives the tapped button's index, matching the order in which the labels were given.
 */
package com.evsara.snsutils;

public interface SNSDialogListener {
	public void onButtonClick(int btnIdx);
}
