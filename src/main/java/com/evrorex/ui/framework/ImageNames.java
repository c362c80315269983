package com.evrorex.ui.framework;

/**
 * Shared home for image name constants, implemented by the builders. The image names in use are
 * written where they are used, so this holds none.
 */
public interface ImageNames {
}
