/*
 * Immutable pairing of a link type with a public or private access type. It can be created only
 * through the static factories because the constructor is private. The access-type data context
 * checks the token's security flag against the access type and logs the link type. Seven
 * combinations are offered, and headless access has only a public variant.
 */
package com.mivirel.reporting.web.reporting;

/**
 * Maps report access type and link type
 * 
 */
public class ReportAccessType {

	private final ReportAccessTypeEnum accessTypeEnum;

	private final ReportAccessLinkTypeEnum accessLinkTypeEnum;

	/**
	 * The link type comes first and the access type second, the reverse of the field declaration
	 * order.
	 */
	private ReportAccessType(final ReportAccessLinkTypeEnum accessLinkTypeEnum,
			final ReportAccessTypeEnum accessTypeEnum) {
		this.accessLinkTypeEnum = accessLinkTypeEnum;
		this.accessTypeEnum = accessTypeEnum;
	}

	public ReportAccessTypeEnum getAccessTypeEnum() {
		return accessTypeEnum;
	}

	public ReportAccessLinkTypeEnum getAccessLinkTypeEnum() {
		return accessLinkTypeEnum;
	}

	// Below static methods used for combination of
	// ReportAccessLinkTypeEnum.Type and ReportAccessTypeEnum.Types
	public static ReportAccessType getPrivateEmbeddedReportContext() {
		return new ReportAccessType(ReportAccessLinkTypeEnum.EMBEDDED, ReportAccessTypeEnum.PRIVATE);
	}

	public static ReportAccessType getPublicEmbeddedReportContext() {
		return new ReportAccessType(ReportAccessLinkTypeEnum.EMBEDDED, ReportAccessTypeEnum.PUBLIC);
	}

	public static ReportAccessType getPrivateNavigationReportContext() {
		return new ReportAccessType(ReportAccessLinkTypeEnum.NAVIGATION, ReportAccessTypeEnum.PRIVATE);
	}

	public static ReportAccessType getPublicNavigationReportContext() {
		return new ReportAccessType(ReportAccessLinkTypeEnum.NAVIGATION, ReportAccessTypeEnum.PUBLIC);
	}

	public static ReportAccessType getPublicDownloadReportContext() {
		return new ReportAccessType(ReportAccessLinkTypeEnum.DOWNLOAD, ReportAccessTypeEnum.PUBLIC);
	}

	public static ReportAccessType getPrivateDownloadReportContext() {
		return new ReportAccessType(ReportAccessLinkTypeEnum.DOWNLOAD, ReportAccessTypeEnum.PRIVATE);
	}

	public static ReportAccessType getPublicHeadLessReportContext() {
		return new ReportAccessType(ReportAccessLinkTypeEnum.HEADLESS, ReportAccessTypeEnum.PUBLIC);
	}
}
