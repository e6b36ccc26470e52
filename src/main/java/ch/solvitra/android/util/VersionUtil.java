package ch.solvitra.android.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class VersionUtil {

	/**
	 * @return	The versionName of the app's manifest, or null if the package cannot be found
	 */
	public static String getAppVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

}
