// Stand-in for the maker's application-server service contract: a module service that the host
// (com.adventnet.mfw.Starter) creates and starts in the order of conf/host.conf, and stops and
// destroys in reverse order at shutdown.
package com.adventnet.mfw.service;

import com.adventnet.persistence.DataObject;

public interface Service {

    void create(DataObject serviceConfig) throws Exception;

    void start() throws Exception;

    void stop() throws Exception;

    void destroy() throws Exception;
}
