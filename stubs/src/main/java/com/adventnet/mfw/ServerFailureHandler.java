// Stand-in for the maker's application-server failure hook: the host hands a failed start to the
// class named by failure.handler in conf/host.conf.
package com.adventnet.mfw;

public interface ServerFailureHandler {

    void handle(ServerFailureException exception);
}
