/*
 * Builds the offline map cache folder amapsdk/offlineMap under external storage, creating missing
 * folders, and returns its path with a trailing slash, or an empty string when storage isn't
 * mounted.
 */
package com.lansaren.business.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class OffLineMapUtils {
	public static  String getSdCacheDir(Context context) {
		String pathStr = "";
		// When external storage is not mounted the result is an empty string, so callers must
		// check for it before using the path.
		if (android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			File sdDir = null;
			sdDir = Environment.getExternalStorageDirectory();

			File amapSdkDir = new File(sdDir, "amapsdk");
			if (!amapSdkDir.exists()) {
				// mkdir creates a single level and its result isn't checked; the parent is created
				// before the child for that reason.
				amapSdkDir.mkdir();
			}
			File offLineMapDir = new File(amapSdkDir, "offlineMap");
			if (!offLineMapDir.exists()) {
				offLineMapDir.mkdir();
			}
			pathStr = offLineMapDir.toString() + "/";

		} else {
			pathStr = "";
		}

		return pathStr;
	}
}
