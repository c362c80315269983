package com.evrorex.service.config.transfer;

import java.util.ArrayList;
import java.util.List;

/**
 * The list of content packages the app can load.
 */
public class PackageConfig {

    private List<ContentPackage> packages = new ArrayList<ContentPackage>();

    public PackageConfig() {
    }

    public List<ContentPackage> getPackages() {
        return packages;
    }
}
