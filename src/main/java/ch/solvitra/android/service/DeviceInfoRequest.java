/*
 * A bean carrying this device's push token, device type, OS version and language, with a getter
 * and a setter for each property.
 */
package ch.solvitra.android.service;

/**
 * Request DTO carrying the device's push token and description.
 */
public class DeviceInfoRequest {

	private String deviceToken;

	private String deviceType;

	private String osVersion;

	private String language;

	public String getDeviceToken() {
		return deviceToken;
	}

	public void setDeviceToken(String deviceToken) {
		this.deviceToken = deviceToken;
	}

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

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	@Override
	public String toString() {
		// The device token is not part of the string, so logging the request does not print it.
		return "DeviceInfoRequest [deviceType=" + deviceType + ", osVersion=" + osVersion + ", language=" + language + "]";
	}
}
