package com.evrorex.service.config.transfer.enums;

/**
 * Formats a feed can be read in ("format" of a feed, "feedFormat" of a module).
 */
public enum SLFeedFormat {
    JSON,
    RSS
}
