package ch.solvitra.android.util;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import ch.solvitra.android.model.Subscription;

import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * Class for storing and retrieving information about the user's "subscription" state.
 */
@Singleton
public class SubscriptionManager {

	private static final String PREF_PENDING_REGISTRATION_UPDATE = "pendingRegistrationUpdate";

	@Inject
	private Application application;	
	
	/**
	 * Held only in memory; unlike the pending update timestamp, it is not persisted across process
	 * restarts.
	 */
	private Subscription currentSubscription;
	
	
	public void setCurrentSubscription(Subscription subscription) {
		this.currentSubscription = subscription;
	}
	
	public Subscription getCurrentSubscription() {
		return this.currentSubscription;
	}
	
	
	private SharedPreferences getPrefs() {
		// Same "sba" file as other components, so the key name must stay unique there.
		return application.getSharedPreferences("sba", Context.MODE_PRIVATE);
	}
	

	/**
	 * Record the timestamp of a pending registration update.
	 * 
	 * @param 	timestamp	Timestamp of the pending registration update
	 */
	public void storePendingRegistrationUpdate(long timestamp) {
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.putLong(PREF_PENDING_REGISTRATION_UPDATE, timestamp);
		editor.commit();		
	}
	
	
	/**
	 * Clear information about a pending registration update.
	 */
	public void clearPendingRegistrationUpdate() {
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.remove(PREF_PENDING_REGISTRATION_UPDATE);
		editor.commit();		
	}
	
	
	/**
	 * Retrieve the timestamp of a pending registration update.
	 * If no registration update is pending, null is returned.
	 */
	public Long getPendingRegistrationUpdate() {
		SharedPreferences prefs = getPrefs();
		// Checking contains separates a missing key from a stored value; the -1 default is never
		// returned for an absent key.
		if(prefs.contains(PREF_PENDING_REGISTRATION_UPDATE)) {
			return prefs.getLong(PREF_PENDING_REGISTRATION_UPDATE, -1);
		}
		return null;
	}
	
}
