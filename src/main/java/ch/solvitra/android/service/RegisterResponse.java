/*
 * A bean with one property, the status code of a registration update; unlike DeviceInfoResponse,
 * it has no success test, so callers read the code as it is.
 */
package ch.solvitra.android.service;

/**
 * Response of a registration update.
 */
public class RegisterResponse {

	private int statusCode;

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}
}
