package com.calvodex.ads.fw.common.compliance.analyzer.constants;

/**
 * Values of the compliance analyzer.
 */
public interface ComplianceAnalyzerConstants {

	/** The result of checking one act (rule) of a policy, stored by its STATUS_ID. */
	enum ResponseStatusCode {
		COMPLIANT(1), NON_COMPLIANT(2), UNABLE_TO_VERIFY(3), NOT_APPLICABLE(4);

		private final int code;

		ResponseStatusCode(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}

		/** The status with this STATUS_ID, or null for an unknown one. */
		public static ResponseStatusCode getCode(int code) {
			for (ResponseStatusCode status : values()) {
				if (status.code == code) {
					return status;
				}
			}
			return null;
		}
	}
}
