// Stand-in for the maker's versioning library: how a patch's version stands to the product's.
package com.zoho.versioning;

public enum PatchType {
    SAME, MAJOR
}
