package ch.solvitra.android.util;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * A component that conveniently stores and retrieves login credentials
 * on the device, and also sets and maintains flags for login failures.
 */
@Singleton
public class CredentialManager {

	/**
	 * All keys live in the shared "sba" preferences file that other components also use, so names
	 * must stay unique there.
	 */
	private static final String PREF_STORED_USERNAME = "username";
	private static final String PREF_STORED_PASSWORD = "password";
	private static final String PREF_LAST_LOGIN_FAILED = "lastLoginFailed";

	@Inject
	private Application application;	

	
	/**
	 * Get the login credentials stored on the device, if any.
	 */
	public String[] getStoredCredentials() {
		SharedPreferences prefs = getPrefs();
		// Only a complete pair counts as stored; a username without a password yields null.
		if(prefs.contains(PREF_STORED_USERNAME) && prefs.contains(PREF_STORED_PASSWORD)) {
			// Index 0 holds the username, index 1 the password.
			String[] credentials = new String[2];
			credentials[0] = prefs.getString(PREF_STORED_USERNAME, "");
			credentials[1] = prefs.getString(PREF_STORED_PASSWORD, "");
			return credentials;
		}
		return null;
	}
	

	private SharedPreferences getPrefs() {
		// The same file name is used elsewhere for other settings.
		return application.getSharedPreferences("sba", Context.MODE_PRIVATE);
	}


	/**
	 * Clear any stored login credentials (and the lastLoginFailed flag).
	 */
	public synchronized void clearStoredCredentials() {
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.remove(PREF_STORED_USERNAME);
		editor.remove(PREF_STORED_PASSWORD);
		// Removing the failure flag here means a later login starts without a stale failure mark.
		editor.remove(PREF_LAST_LOGIN_FAILED);
		// commit writes synchronously, so the cleared state is persisted before the method
		// returns.
		editor.commit();
	}		


	/**
	 * Store the given login credentials.
	 * 
	 * @param 	username	Username to store
	 * @param	password	Password to store
	 */
	public synchronized void setStoredCredentials(String username, String password) {
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.putString(PREF_STORED_USERNAME, username);
		editor.putString(PREF_STORED_PASSWORD, password);
		editor.commit();
	}		
	
	
	/**
	 * Returns true if the last login attempt has failed.
	 */
	public synchronized boolean isLastLoginFailedFlagSet() {
		return getPrefs().getBoolean(PREF_LAST_LOGIN_FAILED, false);
	}

	
	/**
	 * Call this method after a failed login.
	 * Note that the lastLoginFailed flag will remain set until one
	 * of the clearStoredCredentials or clearLastLoginFailedFlag methods is called.
	 */
	public synchronized void setLastLoginFailedFlag() {
		getPrefs().edit().putBoolean(PREF_LAST_LOGIN_FAILED, true).commit();
	}


	/**
	 * Clear the lastLoginFailedFlag.
	 */
	public synchronized void clearLastLoginFailedFlag() {
		getPrefs().edit().remove(PREF_LAST_LOGIN_FAILED).commit();
	}

}
