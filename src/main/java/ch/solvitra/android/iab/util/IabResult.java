package ch.solvitra.android.iab.util;

/**
 * The outcome of an in-app billing operation: a response code (0 is success) and a message.
 */
public class IabResult {

	public static final int RESPONSE_OK = 0;

	int mResponse;
	String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public String getMessage() {
		return mMessage;
	}

	public boolean isSuccess() {
		return mResponse == RESPONSE_OK;
	}

	@Override
	public String toString() {
		return "IabResult: " + mMessage + " (response " + mResponse + ")";
	}
}
