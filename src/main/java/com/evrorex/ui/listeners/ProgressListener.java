package com.evrorex.ui.listeners;

/**
 * Receives download or load progress as a percentage from 0 to 100.
 */
public interface ProgressListener {
	public void progressUpdate(int progress);
}
