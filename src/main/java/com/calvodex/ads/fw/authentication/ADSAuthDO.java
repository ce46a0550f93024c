package com.calvodex.ads.fw.authentication;

/**
 * An authenticator that can be offered at a login factor: the two-factor modes of
 * ADSTFAProviderModes are offered at the second factor, by MODE_ID.
 */
public class ADSAuthDO {

	private final Long id;
	private final String name;

	public ADSAuthDO(Long id, String name) {
		this.id = id;
		this.name = name;
	}

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
