// Stand-in for the maker's request-security layer: how many requests of an action rule one key may
// make in a window. The key is the client address, the session (by the authentication provider's
// cookie), or a value the product works out from the request (a dynamic key, named by keyName).
package com.adventnet.iam.security;

public class ThrottlesRule {

    public enum KeyType {
        IP, SESSION, DYNAMIC
    }

    private final KeyType keyType;
    private final String keyName;
    private final int limit;
    private final long windowMillis;

    public ThrottlesRule(KeyType keyType, String keyName, int limit, long windowMillis) {
        this.keyType = keyType;
        this.keyName = keyName;
        this.limit = limit;
        this.windowMillis = windowMillis;
    }

    public KeyType getKeyType() {
        return keyType;
    }

    public String getKeyName() {
        return keyName;
    }

    public int getLimit() {
        return limit;
    }

    public long getWindowMillis() {
        return windowMillis;
    }
}
