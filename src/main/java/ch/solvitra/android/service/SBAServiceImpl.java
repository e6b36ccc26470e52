/*
 * Talks to the cloud service over HttpURLConnection, writing request DTOs as JSON with one shared
 * Jackson mapper and reading JSON responses back into DTOs. Every connection starts in
 * getHttpURLConnection, which adds the app version and device type headers and turns off proxy and
 * caching. The authenticated variants also add a Basic Authorization header, built from
 * credentials passed in for login and from CredentialManager for every other call. Each operation
 * writes its body before calling getResponseCode, because that call sends the request. Status
 * codes are then mapped to return values or to ServiceException.
 */
package ch.solvitra.android.service;

import android.app.Application;
import android.util.Base64;

import ch.solvitra.android.model.Report;
import ch.solvitra.android.util.CredentialManager;
import ch.solvitra.android.util.VersionUtil;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.io.IOUtils;

import roboguice.util.Ln;

/**
 * Service layer that takes care of the communication (via JSON) with the sba cloud.
 * 
 */
@Singleton
public class SBAServiceImpl implements SBAService {

	/**
	 * Sent on every request with the app's version name, read through VersionUtil.
	 */
	private static final String HEADER_SBA_APP_VERSION = "X-SBA-APP-VERSION";

	private static final String HEADER_SBA_APP_DEVICETYPE = "X-SBA-APP-DEVICETYPE";

	private static final String JSON_CONTENT_TYPE = "application/json";

	private static final String JSON_ENCODING = "utf-8";

	/**
	 * Maximum number of attempts in updateDeviceInfoRetry. With the 5,000 ms pause after each
	 * failure, a run that never succeeds sleeps 10 × 5,000 = 50,000 ms before giving up.
	 */
	private static final int MAX_DEVICE_INFO_RETRIES = 10;
	private static final long DEVICE_INFO_RETRY_INTERVAL_MILLIS = 5000;

	@Inject
	private Application context;

	@Inject
	private CredentialManager credentialManager;

	/**
	 * Only stored and returned through setInvalidated and isInvalidated; nothing else in this
	 * class reads or changes it.
	 */
	private boolean invalidated = false;

	private ObjectMapper jsonMapper;

	public SBAServiceImpl() {
		Ln.d("Created SBA Service, base URL = " + getBaseURL());
		jsonMapper = new ObjectMapper();
		// Turning off FAIL_ON_UNKNOWN_PROPERTIES lets responses carry fields the DTOs lack without
		// failing deserialization.
		jsonMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}

	/**
	 * Gets an unauthenticated HTTP URL connection without proxy and without caching.
	 * 
	 * @param path URL path
	 * @return HttpURLConnection with the app version and device type headers set
	 */
	private HttpURLConnection getHttpURLConnection(final String path) throws IOException {
		URL url = null;
		try {
			// The path is appended as is, so every path passed in here starts with a slash. A
			// malformed result is turned into an unchecked IllegalStateException.
			url = new URL(getBaseURL() + path);
		} catch (MalformedURLException e) {
			throw new IllegalStateException("Malformed URL", e);
		}
		HttpURLConnection conn = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
		// Headers must be set before the connection is opened. Callers add their own headers and
		// body afterwards, and all of that still happens before connecting.
		conn.setRequestProperty(HEADER_SBA_APP_VERSION, VersionUtil.getAppVersionName(context));
		conn.setRequestProperty(HEADER_SBA_APP_DEVICETYPE, "ANDROID");
		conn.setUseCaches(false);
		return conn;
	}

	/**
	 * Constructs an HTTP basic auth header value from the username and the MD5 digest of the password.
	 */
	private String buildAuthorizationHeader(final String username, final String password) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			// The password never goes into the header itself. Its UTF-8 bytes are hashed with MD5,
			// and the Base64 of that digest takes the password's place in "username:digest", which
			// is then Base64-encoded again as the Basic credential.
			md5.update(password.getBytes("UTF-8"));
			String digest = Base64.encodeToString(md5.digest(), Base64.NO_WRAP);

			String nameAndPass = username + ":" + digest;
			return Base64.encodeToString(nameAndPass.getBytes("ISO-8859-1"), Base64.NO_WRAP);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private HttpURLConnection buildAuthenticatedPostRequest(final String relativeURL, final String[] credentials)
			throws IOException {
		HttpURLConnection conn = getHttpURLConnection(relativeURL);
		conn.setRequestMethod("POST");
		// credentials[0] is the username and credentials[1] the password.
		String authHeaderValue = "Basic " + buildAuthorizationHeader(credentials[0], credentials[1]);
		conn.setRequestProperty("Authorization", authHeaderValue);
		return conn;
	}

	/**
	 * Builds a POST request to an authenticated resource using the stored credentials. The HTTP
	 * header "Authorization" will be set accordingly.
	 * 
	 * @param relativeURL URL on the server, relative to the base URL
	 * @return configured <code>HttpURLConnection</code> ready to make the request
	 * @throws IOException if there was an I/O error creating the connection
	 */
	private HttpURLConnection buildAuthenticatedPostRequest(final String relativeURL) throws IOException {
		String[] credentials = credentialManager.getStoredCredentials();
		if (credentials == null) {
			// Fails early with a clear message instead of indexing into a null array further down.
			throw new IllegalStateException("No stored credentials");
		}
		return buildAuthenticatedPostRequest(relativeURL, credentials);
	}

	/**
	 * Builds an unauthenticated HEAD request.
	 * 
	 * @param relativeURL URL on the server, relative to the base URL
	 * @return configured <code>HttpURLConnection</code> ready to make the request
	 * @throws IOException if there was an I/O error creating the connection
	 */
	private HttpURLConnection buildHeadRequest(String relativeURL) throws IOException {
		HttpURLConnection conn = getHttpURLConnection(relativeURL);
		conn.setRequestMethod("HEAD");
		return conn;
	}

	/**
	 * Builds an unauthenticated GET request.
	 * 
	 * @param relativeURL URL on the server, relative to the base URL
	 * @return configured <code>HttpURLConnection</code> ready to make the request
	 * @throws IOException if there was an I/O error creating the connection
	 */
	private HttpURLConnection buildGetRequest(String relativeURL) throws IOException {
		return getHttpURLConnection(relativeURL);
	}

	private HttpURLConnection buildAuthenticatedGetRequest(String relativeURL) throws IOException {
		HttpURLConnection conn = buildGetRequest(relativeURL);
		String[] credentials = credentialManager.getStoredCredentials();
		// Uses the same stored-credential Basic header as the POST variant.
		String authHeaderValue = "Basic " + buildAuthorizationHeader(credentials[0], credentials[1]);
		conn.setRequestProperty("Authorization", authHeaderValue);
		return conn;
	}

	/**
	 * Sets a DTO as a JSON request body.
	 */
	private void setJSONRequestBody(final HttpURLConnection conn, final Object requestDto) throws IOException {
		String requestBody = jsonMapper.writeValueAsString(requestDto);
		// setDoOutput must come before getOutputStream, and the Content-Type header must be set
		// before the stream opens, because headers cannot change once the connection is
		// established.
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", JSON_CONTENT_TYPE);
		IOUtils.write(requestBody, conn.getOutputStream(), JSON_ENCODING);
	}

	@Override
	public LoginResponse login(String email, String password) throws ServiceException {
		LoginRequest request = new LoginRequest();
		request.setDeviceType("ANDROID");
		try {
			// Login uses the credentials being tested, not the stored ones.
			HttpURLConnection conn = buildAuthenticatedPostRequest("/login", new String[] { email, password });
			setJSONRequestBody(conn, request);
			LoginResponse responseDTO = null;
			int responseCode = conn.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				responseDTO = jsonMapper.readValue(conn.getInputStream(), LoginResponse.class);
				responseDTO.setStatusCode(conn.getResponseCode());
			} else if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
				// For 403 the body is read from the error stream, because
				// HttpURLConnection.getInputStream throws for status codes of 400 and above. The
				// 403 body still carries subscriptionValidTo, and LoginResponse reports it as an
				// expired subscription.
				responseDTO = jsonMapper.readValue(conn.getErrorStream(), LoginResponse.class);
				responseDTO.setStatusCode(conn.getResponseCode());
			} else {
				Ln.i("Login failed, got HTTP status code %d", responseCode);
				// Any other status gives an empty response that holds only the status code, so
				// isLoginSuccessful returns false and hasSubscription checks a null date.
				responseDTO = new LoginResponse();
				responseDTO.setStatusCode(conn.getResponseCode());
			}
			return responseDTO;
		} catch (IOException e) {
			Ln.e(e, "Login failed for username='" + email + "'");
			throw new ServiceException(e);
		}
	}

	@Override
	public SightingsResponse getSightings(int start, int rows, int version) throws ServiceException {
		SightingsRequest requestDTO = new SightingsRequest();
		requestDTO.setStart(start);
		requestDTO.setRows(rows);
		requestDTO.setRefDataVersion(version);
		try {
			HttpURLConnection conn = buildAuthenticatedPostRequest("/list");
			setJSONRequestBody(conn, requestDTO);
			int responseCode = conn.getResponseCode();
			switch (responseCode) {
			case HttpURLConnection.HTTP_OK:
				return jsonMapper.readValue(conn.getInputStream(), SightingsResponse.class);
			case HttpURLConnection.HTTP_FORBIDDEN:
				// A 403 gets its own exception type; every other non-200 code becomes a plain
				// ServiceException carrying the code.
				throw new NotAuthorizedException();
			default:
				throw new ServiceException("Unknown HTTP status code (" + responseCode + ")");
			}
		} catch (IOException e) {
			throw new ServiceException(e);
		}
	}

	@Override
	public InputStream fetchPhoto(String sightingId) throws ServiceException {
		try {
			HttpURLConnection conn = buildAuthenticatedGetRequest(String.format("/sighting/%s/photo", sightingId));
			// The photo stream is returned open and is not closed here, so the caller is left to
			// close it. Error statuses surface from getInputStream as an IOException, which is
			// wrapped in ServiceException.
			return conn.getInputStream();
		} catch (IOException e) {
			throw new ServiceException(e);
		}
	}

	@Override
	public void uploadReport(Report report) throws ServiceException {
		try {
			HttpURLConnection conn = buildAuthenticatedPostRequest("/report");
			setJSONRequestBody(conn, report);
			int responseCode = conn.getResponseCode();
			// A 403 is logged and returned exactly like a 200, so only other codes and I/O errors
			// reach the caller as exceptions.
			if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
				Ln.i("Successfully uploaded report");
				return;
			} else {
				throw new ServiceException("Unable to upload report (HTTP status code: " + responseCode + ")");
			}
		} catch (IOException e) {
			throw new ServiceException("Unable to upload report", e);
		}
	}

	@Override
	public DeviceInfoResponse updateDeviceInfoRetry(DeviceInfoRequest deviceInfoRequest) throws ServiceException {
		for (int i = 0; i < MAX_DEVICE_INFO_RETRIES; i++) {
			try {
				Ln.d("Attempting to update deviceInfo: " + deviceInfoRequest);
				// Each attempt opens a fresh connection, because an HttpURLConnection cannot be
				// sent twice.
				HttpURLConnection conn = buildAuthenticatedPostRequest("/deviceinfo");
				setJSONRequestBody(conn, deviceInfoRequest);
				DeviceInfoResponse response = new DeviceInfoResponse();
				response.setStatusCode(conn.getResponseCode());
				if (response.isSuccessful()) {
					Ln.i("Successfully updated device info (sc=%d)", response.getStatusCode());
					return response;
				} else {
					Ln.w("Failed to update deviceInfo, will retry...");
					// A non-success status leads to a pause and another attempt. An IOException or
					// an interruption ends the loop at once through the catch blocks below.
					Thread.sleep(DEVICE_INFO_RETRY_INTERVAL_MILLIS);
				}
			} catch (IOException e) {
				throw new ServiceException("Unable to update device info", e);
			} catch (InterruptedException e) {
				throw new ServiceException("Unable to update device info", e);
			}
		}
		throw new ServiceException("Unable to update device info");
	}

	@Override
	public RegisterResponse updateRegistration(RegisterRequest requestDTO) throws ServiceException {
		try {
			HttpURLConnection conn = buildAuthenticatedPostRequest("/register");
			setJSONRequestBody(conn, requestDTO);
			RegisterResponse responseDTO = new RegisterResponse();
			// The status code is not checked here; the caller reads it from the returned response.
			responseDTO.setStatusCode(conn.getResponseCode());
			return responseDTO;
		} catch (IOException e) {
			throw new ServiceException("Unable to update registration", e);
		}
	}

	@Override
	public void setInvalidated(boolean invalidated) {
		this.invalidated = invalidated;
	}

	@Override
	public boolean isInvalidated() {
		return invalidated;
	}

	@Override
	public boolean checkForUpdate(int version) throws ServiceException {
		boolean newVersionAvailable = false;
		try {
			// For version 7 the request is a HEAD to "/checkforupdate/7", so no body is
			// downloaded. 200 means a newer version exists and 304 means none does; any other code
			// is logged and reported as no update.
			HttpURLConnection conn = buildHeadRequest(String.format("/checkforupdate/%d", version));
			int responseCode = conn.getResponseCode();
			switch (responseCode) {
			case HttpURLConnection.HTTP_OK:
				newVersionAvailable = true;
				break;
			case HttpURLConnection.HTTP_NOT_MODIFIED:
				newVersionAvailable = false;
				break;
			default:
				Ln.w("Invalid HTTP status code %d received while checking for refdata update, treating as false",
						responseCode);
			}
		} catch (IOException e) {
			throw new ServiceException(e);
		}
		return newVersionAvailable;
	}

	@Override
	public InputStream downloadNewRefData(int version) throws ServiceException {
		try {
			// Uses the same path as checkForUpdate, but as a GET, so a 200 carries the refdata
			// archive. The open stream goes to the caller, who owns it from then on.
			HttpURLConnection conn = buildGetRequest(String.format("/checkforupdate/%d", version));
			int responseCode = conn.getResponseCode();
			switch (responseCode) {
			case HttpURLConnection.HTTP_OK:
				return conn.getInputStream();
			default:
				Ln.w("Invalid HTTP status code %d received while downloading refdata update", responseCode);
				throw new ServiceException(String.format(
						"Invalid HTTP status code %d received while downloading refdata update", responseCode));
			}
		} catch (IOException e) {
			throw new ServiceException("Failed to download new refdata", e);
		}
	}

	/**
	 * Get the base URL for the cloud. The system property sba.service.url points it elsewhere.
	 * 
	 */
	private String getBaseURL() {
		// The system property sba.service.url overrides the built-in default. The value is read on
		// every call, so a change to the property applies to the next connection.
		return System.getProperty("sba.service.url", "https://service.example/app/service");
	}
}
