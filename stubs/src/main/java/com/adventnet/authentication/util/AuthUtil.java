// Stand-in for the maker's authentication layer: the current user's credential (per thread), user
// and role lookups, and passwords. A password is kept in AaaPassword (ACCOUNT_ID, PASSWORD, SALT,
// ALGORITHM) as PBKDF2 with HMAC-SHA256, 100000 iterations, a random 16-byte salt and a 256-bit
// result, both in Base64.
package com.adventnet.authentication.util;

import com.adventnet.authentication.Credential;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class AuthUtil {

    private static final String ALGORITHM = "PBKDF2WithHmacSHA256";
    private static final int ITERATIONS = 100000;
    private static final ThreadLocal<Credential> CREDENTIAL = new ThreadLocal<>();

    public static Credential getUserCredential() {
        return CREDENTIAL.get();
    }

    /** Sets the credential the current thread runs as; null clears it. */
    public static void setUserCredential(Credential credential) {
        if (credential == null) {
            CREDENTIAL.remove();
        } else {
            CREDENTIAL.set(credential);
        }
    }

    /** The USER_ID of the login of that name in the domain, or null. */
    public static Long getUserId(String loginName, String domainName) throws DataAccessException {
        Row login = DataAccess.get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL))).getFirstRow("AaaLogin");
        return login == null ? null : (Long) login.get("USER_ID");
    }

    /** The ROLE_ID of the role of that name, or null. */
    public static Long getRoleId(String roleName) throws DataAccessException {
        Row role = DataAccess.get("AaaRole", new Criteria(Column.getColumn("AaaRole", "NAME"), roleName, QueryConstants.EQUAL)).getFirstRow("AaaRole");
        return role == null ? null : (Long) role.get("ROLE_ID");
    }

    /**
     * Sets the account's password. With an old password, the change is made only if it is the
     * stored one; without one (an administrator's reset) it is made as asked.
     */
    public static void changePasswordForUser(String loginName, String serviceName, String oldPassword, String newPassword, String domainName)
            throws Exception {
        Row account = AuthDBUtil.getAccountDO(loginName, serviceName, domainName).getFirstRow("AaaAccount");
        if (account == null) {
            throw new DataAccessException("No account " + loginName + " in domain " + domainName);
        }
        Object accountId = account.get("ACCOUNT_ID");
        DataObject stored = DataAccess.get("AaaPassword", new Criteria(Column.getColumn("AaaPassword", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
        Row password = stored.getFirstRow("AaaPassword");
        if (oldPassword != null && !matches(password, oldPassword)) {
            throw new IllegalArgumentException("The old password of " + loginName + " does not match");
        }
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        boolean isNew = password == null;
        if (isNew) {
            password = new Row("AaaPassword");
            password.set("ACCOUNT_ID", accountId);
        }
        password.set("PASSWORD", Base64.getEncoder().encodeToString(hash(newPassword, salt)));
        password.set("SALT", Base64.getEncoder().encodeToString(salt));
        password.set("ALGORITHM", ALGORITHM);
        if (isNew) {
            stored.addRow(password);
            DataAccess.add(stored);
        } else {
            stored.updateRow(password);
            DataAccess.update(stored);
        }
    }

    /** Whether the password is the stored one of the user's System account in the domain. */
    public static boolean validatePassword(String loginName, String password, String domainName) throws DataAccessException {
        Row account = AuthDBUtil.getAccountDO(loginName, AuthDBUtil.SERVICE_NAME, domainName).getFirstRow("AaaAccount");
        if (account == null) {
            return false;
        }
        return matches(DataAccess.get("AaaPassword", new Criteria(Column.getColumn("AaaPassword", "ACCOUNT_ID"), account.get("ACCOUNT_ID"),
                QueryConstants.EQUAL)).getFirstRow("AaaPassword"), password);
    }

    private static boolean matches(Row stored, String password) {
        if (stored == null || !ALGORITHM.equals(stored.get("ALGORITHM"))) {
            return false;
        }
        byte[] salt = Base64.getDecoder().decode((String) stored.get("SALT"));
        return MessageDigest.isEqual(Base64.getDecoder().decode((String) stored.get("PASSWORD")), hash(password, salt));
    }

    private static byte[] hash(String password, byte[] salt) {
        try {
            return SecretKeyFactory.getInstance(ALGORITHM).generateSecret(new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, 256)).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(ALGORITHM + " is not available", e);
        }
    }
}
