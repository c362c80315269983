/*
 * Callback interface with one method taking a search phrase and a position.
 */
package com.evrorex.ui.listeners;

public interface OnActionSearchListener {
	void performSearch(String phrase, int position);
}
