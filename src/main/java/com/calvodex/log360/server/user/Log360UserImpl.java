package com.calvodex.log360.server.user;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.onpremise.user.OnPremUserImpl;

import java.util.List;

public class Log360UserImpl extends OnPremUserImpl {
    
    @Override
    public boolean isAdmin(Long userId) {
        Credential cred = AuthUtil.getUserCredential();
        
        List<String> roles = cred != null ? cred.getRoles() : null;
        
        // A missing credential or role list counts as not admin rather than throwing.
        return (roles != null && roles.contains("Admin"));
    }
    
}
