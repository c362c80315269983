package com.evrorex.service.config.transfer.enums;

/**
 * Kinds of components in a template's list row ("componentType" in the config).
 */
public enum SLComponentType {
    Label,
    RemoteImage,
    SectionFrame,
    LocalImage
}
