/*
 * ServiceException subtype thrown by SBAServiceImpl.getSightings on HTTP 403, so callers can tell
 * a refused authorization from other service failures.
 */
package ch.solvitra.android.service;

public class NotAuthorizedException extends ServiceException {

	public NotAuthorizedException() {
		super();
	}

	public NotAuthorizedException(String detailMessage) {
		super(detailMessage);
	}

	public NotAuthorizedException(Throwable throwable) {
		super(throwable);
	}

	public NotAuthorizedException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
}
