package com.evrorex.ui.helpers;

/**
 * Run by OptOutHelper.verifyOptOut with the stored update opt-out state.
 */
public interface OptOutAction {
    public void execute(boolean optOut);
}
