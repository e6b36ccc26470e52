package ch.solvitra.android.service;

import java.net.HttpURLConnection;

/**
 * Response of a device info update: 200 when the stored device info was unchanged, 201 when it
 * changed.
 */
public class DeviceInfoResponse {

	private int statusCode;

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public boolean isSuccessful() {
		return statusCode == HttpURLConnection.HTTP_OK || isDeviceInfoChanged();
	}

	public boolean isDeviceInfoChanged() {
		return statusCode == HttpURLConnection.HTTP_CREATED;
	}

	@Override
	public String toString() {
		return "DeviceInfoResponse [statusCode=" + statusCode + "]";
	}
}
