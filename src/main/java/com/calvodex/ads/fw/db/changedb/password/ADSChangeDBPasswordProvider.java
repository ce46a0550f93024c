package com.calvodex.ads.fw.db.changedb.password;

/**
 * How a product keeps the database password in its settings. The class the change-DB tool uses is
 * named by password_provider in <server.home>/conf/changedb.conf.
 */
public abstract class ADSChangeDBPasswordProvider {

    public abstract String getEncryptedPassword(String password) throws Exception;

    public abstract String getDecryptedPassword(String password) throws Exception;
}
