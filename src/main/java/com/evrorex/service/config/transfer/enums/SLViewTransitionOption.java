package com.evrorex.service.config.transfer.enums;

/**
 * Options for placing a new screen: POP the back stack first, or REPLACE the current screen.
 */
public enum SLViewTransitionOption {
    POP,
    REPLACE
}
