package ch.solvitra.android.service;

import ch.solvitra.android.util.StringUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.net.HttpURLConnection;

/**
 * Response DTO from login calls.
 * <p>
 * A LoginResponse can be in several different states:
 * <ul>
 * <li>Status code 403: Subscription has expired.</li>
 * <li>Status code 200: Subscription is still valid.</li>
 * <li>All other status codes return unsuccessful login.</li>
 * </ul>
 */
public class LoginResponse {

	private int statusCode;

	/** Paid subscription valid to, possibly null. */
	private String subscriptionValidTo;

	/** True if the login was successful, i.e. the user successfully authenticated. */
	@JsonIgnore
	public boolean isLoginSuccessful() {
		return statusCode == HttpURLConnection.HTTP_OK || statusCode == HttpURLConnection.HTTP_FORBIDDEN;
	}

	/** True when the login was successful, but the user has no active subscription. */
	@JsonIgnore
	public boolean isSubscriptionExpired() {
		return statusCode == HttpURLConnection.HTTP_FORBIDDEN;
	}

	@JsonIgnore
	public int getStatusCode() {
		return statusCode;
	}

	@JsonIgnore
	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	@JsonIgnore
	public boolean hasSubscription() {
		return !StringUtils.isEmpty(subscriptionValidTo);
	}

	public String getSubscriptionValidTo() {
		return subscriptionValidTo;
	}

	public void setSubscriptionValidTo(String subscriptionValidTo) {
		this.subscriptionValidTo = subscriptionValidTo;
	}

	@Override
	public String toString() {
		return "LoginResponse [statusCode=" + statusCode + ", subscriptionValidTo=" + subscriptionValidTo + "]";
	}

}
