package com.calvodex.log360.server.db.changedb;

import com.calvodex.ads.fw.db.changedb.password.ADSChangeDBPasswordProvider;
import com.zoho.framework.utils.crypto.CryptoUtil;

/**
 * <P> THIS CLASS TO PERFORM ENCRYPT AND DECRYPT THE PASSWORD FOR LOG360 PRODUCT AS PER REQUIRED.
 * This class overrides CAM's ADSChangeDBPasswordProvider extension point.
 * 
 * @see com.calvodex.ads.fw.db.changedb.password.ADSChangeDBPasswordProvider
 * 
 */
public class Log360ChangeDBPasswordProvider extends  ADSChangeDBPasswordProvider{

	/**
	 * <p> THIS METHOD TO PERFORM ENCRYPT THE PASSWORD FOR LOG360 PRODUCT FOR FURTHER USE.
	 * @see com.calvodex.ads.fw.db.changedb.password.ADSChangeDBPasswordProvider#getEncryptedPassword(String)
	 */
	public String getEncryptedPassword(String password) throws Exception {
		// Null and empty passwords come back unchanged. Only non-empty values are encrypted, using
		// the same second argument, 2, as decryption.
		if(password!=null && !password.equals("")){
			password = CryptoUtil.encrypt(password,2);		
		}
		return password;
	}
	
	/**
	 * <p> THIS METHOD TO PERFORM DECRYPT THE ENCRYPTED PASSWORD PROVODED BY USER TO CHECK FOR EQUALITY.
	 * @see com.calvodex.ads.fw.db.changedb.password.ADSChangeDBPasswordProvider#getDecryptedPassword(String)
	 */
	public String getDecryptedPassword(String password) throws Exception{
		// Must use the same second argument as encryption so values round-trip. Null and empty
		// values pass through.
		if(password!=null && !password.equals("")){
			password = CryptoUtil.decrypt(password,2);	
		}
		return password;
	}
}
