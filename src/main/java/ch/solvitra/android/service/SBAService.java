package ch.solvitra.android.service;

import ch.solvitra.android.model.Report;

import java.io.InputStream;

/**
 * Interface to SBAService
 * 
 * @see SBAServiceImpl
 * 
 */
public interface SBAService {

	/**
	 * Query server for a new refdata version.
	 * 
	 * @param version the current refdata version
	 * @throws ServiceException if a refdata version could not be retrieved.
	 * @return return true if a new refdata version is available.
	 */
	boolean checkForUpdate(int version) throws ServiceException;

	/**
	 * Download new refdata version from server.
	 */
	InputStream downloadNewRefData(int version) throws ServiceException;

	/**
	 * Login to server.
	 * 
	 * @return LoginResponse
	 */
	LoginResponse login(String username, String password) throws ServiceException;

	/**
	 * Get sightings from the cloud.
	 */
	SightingsResponse getSightings(int offset, int length, int version) throws ServiceException;

	/**
	 * Fetch an original photo for a sighting.
	 * 
	 * @param sightingId the id of the sighting
	 * @return an <code>InputStream</code> from which the original photo can be read
	 * @throws ServiceException if the photo could not be obtained for whatever reason
	 */
	InputStream fetchPhoto(String sightingId) throws ServiceException;

	/**
	 * Upload a report
	 */
	void uploadReport(Report report) throws ServiceException;

	/**
	 * Update device info.
	 */
	DeviceInfoResponse updateDeviceInfoRetry(DeviceInfoRequest request) throws ServiceException;

	/**
	 * Upload registration info.
	 */
	RegisterResponse updateRegistration(RegisterRequest request) throws ServiceException;

	/**
	 * Set auth invalidated state.
	 */
	void setInvalidated(boolean invalidated);

	/**
	 * Get auth invalidated state.
	 */
	boolean isInvalidated();

}
