package com.calvodex.ads.fw.common.user;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.onpremise.delegation.util.TechnicianUtil;
import com.calvodex.ads.fw.onpremise.user.OnPremUserImpl;

/**
 * Facts about the logged-in user and other users.
 */
public class UserHandler
{
    private UserHandler()
    {
    }

    /**
     * The id of the logged-in user, or null when no user is logged in.
     */
    public static Long getUserId()
    {
        Credential credential = AuthUtil.getUserCredential();
        return credential != null ? credential.getUserId() : null;
    }

    public static boolean isAdmin()
    {
        Long userId = getUserId();
        return userId != null && isAdmin(userId);
    }

    /**
     * Whether the user holds the Admin role, as the product's user implementation decides.
     */
    public static boolean isAdmin(Long userId)
    {
        return OnPremUserImpl.getInstance().isAdmin(userId);
    }

    public static boolean isDefaultAdmin()
    {
        return isDefaultAdmin(getUserId());
    }

    /**
     * Whether the user is the product's built-in admin.
     */
    public static boolean isDefaultAdmin(Long userId)
    {
        return userId != null && userId.equals(TechnicianUtil.getDefaultAdminuserId());
    }
}
