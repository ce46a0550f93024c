// Stand-in for the maker's patch agent: the product's answers to what the agent would ask a user.
package com.zoho.delta.agent;

import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.List;

public interface AgentInputProvider {

    /** Whether to trust the patch source's certificate, which no trusted authority vouches for. */
    boolean getConsentForImportCertificate(X509Certificate certificate);

    /** When to install the patches found now (given, formatted by sdf); null for now. */
    LocalDateTime getScheduleTime(LocalDateTime now, SimpleDateFormat sdf);

    /** Whether to install a patch that is not signed by the maker. */
    boolean getSelfSignedPatchConsent(PatchInfo patch);

    /** Whether to install the patches into the running product. */
    boolean getHotswapConsent(List<PatchInfo> patches);

    /** Whether the agent should stop looking for patches. */
    boolean haltAgent();

    boolean getEULAConsentForPatch(PatchInfo patch);
}
