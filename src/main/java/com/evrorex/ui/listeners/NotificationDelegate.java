package com.evrorex.ui.listeners;

/**
 * Receives progress and status messages while config and packaged resources load.
 */
public interface NotificationDelegate {
	public void notify(String message);
}
