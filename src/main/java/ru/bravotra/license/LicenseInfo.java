/*
 * Immutable holder of license dates and an expiry flag, rendered into the license form; the status
 * text is derived from the flag rather than stored.
 */
package ru.bravotra.license;

public final class LicenseInfo {
	private String issueDate, openDate, expiryDate;
	private boolean expired;
		
	LicenseInfo(String issueDate, String openDate, String expiryDate, boolean expired, String licenseId) {		
		this.issueDate = issueDate;
		this.openDate = openDate;
		this.expiryDate = expiryDate;		
		this.expired = expired;
	}
	
	public final String getOpenDate() {
		return openDate;
	}
	
	public final String getIssueDate() {
		return issueDate;
	}
	
	public final String getExpiryDate() {
		return expiryDate;
	}
	
	/**
	 * Returns "Просрочена" when expired, otherwise "Действительна".
	 */
	public final String getStatus() {
		return (expired ? "Просрочена" : "Действительна");
	}
	
}
