/*
 * Holds subscription and device details that SBAServiceImpl.updateRegistration serializes as the
 * JSON body of the register call, using Jackson through these getters. toString lists every field
 * except osVersion.
 */
package ch.solvitra.android.service;

public class RegisterRequest {
	
	private String subscriptionId;
	/**
	 * Held as a plain string; this class does no date parsing.
	 */
	private String subscriptionValidTo;
	
	private String deviceType;
	
	private String osVersion;
	
	public String getDeviceType() {
		return deviceType;
	}
	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}
	
	public String getOsVersion() {
		return osVersion;
	}
	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public String getSubscriptionId() {
		return subscriptionId;
	}
	public void setSubscriptionId(String subscriptionId) {
		this.subscriptionId = subscriptionId;
	}
	public String getSubscriptionValidTo() {
		return subscriptionValidTo;
	}
	public void setSubscriptionValidTo(String subscriptionValidTo) {
		this.subscriptionValidTo = subscriptionValidTo;
	}
	@Override
	public String toString() {
		return "RegisterRequest [subscriptionId=" + subscriptionId
				+ ", subscriptionValidTo=" + subscriptionValidTo
				+ ", deviceType=" + deviceType + "]";
	}
}
