/*
 * Callback interface with a single method, navigationFinished, for an implementer to be notified
 * through.
 */
package com.evrorex.ui.listeners;

public interface FragmentHelperListener {
	public void navigationFinished();
}
