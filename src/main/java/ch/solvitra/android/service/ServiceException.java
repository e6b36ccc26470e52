package ch.solvitra.android.service;

/**
 * Thrown when a call to the sba cloud fails.
 */
public class ServiceException extends Exception {

	public ServiceException() {
		super();
	}

	public ServiceException(String detailMessage) {
		super(detailMessage);
	}

	public ServiceException(Throwable throwable) {
		super(throwable);
	}

	public ServiceException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
}
