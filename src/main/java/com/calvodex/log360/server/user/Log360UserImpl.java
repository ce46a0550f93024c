package com.calvodex.log360.server.user;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.onpremise.user.OnPremUserImpl;

import java.util.List;

public class Log360UserImpl extends OnPremUserImpl {
    
    @Override
    public boolean isAdmin(Long userId) {
        Credential cred = AuthUtil.getUserCredential();
        
        // The session's roles answer for its own user; any other user's are read from his accounts.
        List<String> roles = cred != null && cred.getUserId().equals(userId) ? cred.getRoles() : getRoleNames(userId);
        
        // A missing role list counts as not admin rather than throwing.
        return (roles != null && roles.contains("Admin"));
    }
    
}
