package com.evrorex.service.config.transfer.enums;

/**
 * Where a screen is placed: the list (navigation) pane, the detail pane, a popup over the detail
 * or a popover. The name is saved in fragment state and read back with valueOf.
 */
public enum SLNavigationLocation {
    unknown,
    list,
    detail,
    detailpopup,
    popover
}
