// Stand-in for the maker's patch agent: a patch the source offers, for the product version it is
// made for.
package com.zoho.delta.agent;

import java.net.URL;

public class PatchInfo {

    private final String name;
    private final String version;
    private final URL location;

    public PatchInfo(String name, String version, URL location) {
        this.name = name;
        this.version = version;
        this.location = location;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public URL getLocation() {
        return location;
    }

    @Override
    public String toString() {
        return name + " (for " + version + ")";
    }
}
