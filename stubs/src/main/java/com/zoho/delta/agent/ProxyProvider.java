// Stand-in for the maker's patch agent: the proxy the agent reaches the patch source through (null
// for none).
package com.zoho.delta.agent;

import com.zoho.tools.util.ProxyProperties;

public interface ProxyProvider {

    ProxyProperties getProxyProperties();
}
