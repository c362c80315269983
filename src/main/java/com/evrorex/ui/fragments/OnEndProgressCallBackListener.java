package com.evrorex.ui.fragments;

/**
 * Told when a builder or task has finished, so the caller can hide its progress indicator.
 */
public interface OnEndProgressCallBackListener {
	void onProgressEnd();
}
