package com.evrorex.ui.framework;

/**
 * Shared home for intent extra key constants, implemented by the activities and ModuleBuilder.
 * The keys in use (for example "requestInfo" and "INTENT_URI") are written where they are used, so
 * this holds none.
 */
public interface IntentExtraCodes {
}
