package ch.solvitra.android.view;

import android.app.AlertDialog;
import android.content.Context;

import ch.solvitra.android.R;

public class DialogUtils {

	/**
	 * Shows a simple pre-designed error dialog.
	 * 
	 * @param	context			Context to use for creating the dialog
	 * @param	resErrorMessage	Resource file ID of the error message to show
	 */
	public static void showErrorDialog(Context context, int resErrorMessage) {
		// A null listener makes the OK button just dismiss the dialog; the context must be able to
		// show a window, such as an Activity.
		new AlertDialog.Builder(context).setMessage(resErrorMessage)
		.setPositiveButton(R.string.ok, null)
		.show();		
	}
	

	/**
	 * Shows a simple pre-designed informational dialog (no error). 
	 * 
	 * @param	context			Context to use for creating the dialog
	 * @param	resInfoMessage	Resource file ID of the information message to show
	 */
	public static void showInfoDialog(Context context, int resInfoMessage) {
		new AlertDialog.Builder(context).setMessage(resInfoMessage)
		.setPositiveButton(R.string.ok, null)
		.show();		
	}
	
	
}
