package ch.solvitra.android.iab.util;

/**
 * Exception thrown when something went wrong with in-app billing.
 */
public class IabException extends Exception {

	IabResult mResult;

	public IabException(IabResult r) {
		this(r, null);
	}

	public IabException(int response, String message) {
		this(new IabResult(response, message));
	}

	/**
	 * r must not be null: its message becomes the exception message, and it is kept for
	 * getResult().
	 */
	public IabException(IabResult r, Exception cause) {
		super(r.getMessage(), cause);
		mResult = r;
	}

	public IabException(int response, String message, Exception cause) {
		this(new IabResult(response, message), cause);
	}

	/** Returns the {@link IabResult} that initiated this exception. */
	public IabResult getResult() {
		return mResult;
	}
}
