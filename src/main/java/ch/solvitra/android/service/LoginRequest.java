/*
 * A bean holding the one login request property, the device type.
 */
package ch.solvitra.android.service;

/**
 * Request DTO for login calls.
 */
public class LoginRequest {

	private String deviceType;

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}
}
