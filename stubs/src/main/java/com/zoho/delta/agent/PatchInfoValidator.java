// Stand-in for the maker's patch agent: the product's choice among the patches found.
package com.zoho.delta.agent;

import java.util.List;

public interface PatchInfoValidator {

    List<PatchInfo> getValidPatches(List<PatchInfo> patches);
}
