/*
 * String names for the public key, private key, symmetric key and key algorithm entries in
 * key-detail JSON objects.
 */
package com.calvodex.log360.server.security.constants;

public class SecurityConstants {
    public static final String PUBLIC_KEY = "PUBLIC_KEY";

    public static final String PRIVATE_KEY = "PRIVATE_KEY";

    public static final String SYMMETRIC_KEY = "SYMMETRIC_KEY";

    public static final String KEY_ALGORITHM = "KEY_ALGORITHM";
}
