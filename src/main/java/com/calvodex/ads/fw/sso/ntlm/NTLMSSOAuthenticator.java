package com.calvodex.ads.fw.sso.ntlm;

import com.calvodex.ads.fw.authentication.ADSAuthenticator;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.security.auth.login.LoginException;

/**
 * NTLM single sign-on from the Authorization header of the browser of a domain computer. The
 * user and domain come from the NTLM authenticate message; the domain's NTLM service proves them.
 * The product's subclass is named under authenticator.ntlm in framework_impl.properties.
 */
public class NTLMSSOAuthenticator extends ADSAuthenticator {

	@Override
	public boolean authenticate() throws LoginException {
		String header = request.getHeader("Authorization");
		if (header == null || !header.startsWith("NTLM ")) {
			throw new LoginException("ads.login.ntlm.credentials_not_sent");
		}
		byte[] message = Base64.getDecoder().decode(header.substring(5).trim());
		if (message.length < 12 || !new String(message, 0, 7, StandardCharsets.US_ASCII).equals("NTLMSSP")) {
			throw new LoginException("ads.login.ntlm.invalid_message");
		}
		if (readInt(message, 8) != 3) {
			// A negotiate message: the browser waits for the provider's challenge.
			if (!NTLMSSOUtil.isNTLMJarPresent()) {
				throw new LoginException("ads.login.ntlm.provider_not_installed");
			}
			throw new LoginException("ads.login.ntlm.challenge_required");
		}
		if (message.length < 64) {
			throw new LoginException("ads.login.ntlm.invalid_message");
		}
		boolean unicode = (readInt(message, 60) & 0x1) != 0;
		domainName = readField(message, 28, unicode);
		loginName = readField(message, 36, unicode);
		NTLMSSOSettings.getNTLMService(domainName);
		// The provider's proof of the authenticate message is not reachable from this build.
		throw new LoginException("ads.login.ntlm.provider_not_supported");
	}

	private static int readInt(byte[] message, int offset) {
		return (message[offset] & 0xFF) | (message[offset + 1] & 0xFF) << 8 | (message[offset + 2] & 0xFF) << 16 | (message[offset + 3] & 0xFF) << 24;
	}

	/**
	 * A security buffer: length (2 bytes), allocated (2), offset (4).
	 */
	private static String readField(byte[] message, int position, boolean unicode) throws LoginException {
		int length = (message[position] & 0xFF) | (message[position + 1] & 0xFF) << 8;
		int offset = readInt(message, position + 4);
		if (offset < 0 || offset + length > message.length) {
			throw new LoginException("ads.login.ntlm.invalid_message");
		}
		Charset charset = unicode ? StandardCharsets.UTF_16LE : StandardCharsets.US_ASCII;
		return new String(message, offset, length, charset);
	}
}
