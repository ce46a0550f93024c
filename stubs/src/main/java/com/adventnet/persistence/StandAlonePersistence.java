// Stand-in for the maker's persistence layer: persistence for a tool that runs outside the server.
// The database runs on its own, so starting and stopping concern this program's use of it.
package com.adventnet.persistence;

public class StandAlonePersistence {

    public void startServer() {
        PersistenceInitializer.initializeDB(null);
    }

    public void stopDB() {
        PersistenceInitializer.stopDB();
    }
}
