package com.evrorex.service.config.transfer.enums;

/**
 * Layouts of a shell menu ("shellType" in a module's generic dictionary, lower case).
 */
public enum ShellType {
    unknown,
    list,
    grid,
    customgrid,
    templatelist
}
