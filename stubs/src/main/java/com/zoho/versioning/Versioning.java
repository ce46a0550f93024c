// Stand-in for the maker's versioning library: the product's version, as the patch agent asks it.
package com.zoho.versioning;

public abstract class Versioning {

    /** Negative, zero or positive as v1 is older than, the same as or newer than v2. */
    public abstract int compare(String v1, String v2);

    /** How a patch made for that version stands to the product: SAME is a patch for this version. */
    public abstract PatchType getPatchType(String version);

    public abstract String name();

    public abstract String version();

    public abstract String description();
}
