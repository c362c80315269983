package com.evrorex.service.config.transfer.enums;

/**
 * How a module first shows its feed ("startingViewType" of a module).
 */
public enum SLStartingViewType {
    list,
    grid,
    detail
}
