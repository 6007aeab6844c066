package com.elvotro.aishua.android;

import android.util.Log;

/**
 * 
 * Check the type of the PDA, android version, support the highest frequency
 * 
 */
public class PhoneType {
	// Device name pattern and minimum Android major version; matching devices
	// record at the doubled sample rate, all others at the default rate
	public static String[][] TypeList = new String[][] { { "HTC ONE X", "4" } };

	/**
	 * The first pattern that matches the whole name decides the result. The major version is the
	 * text before the first dot, e.g. "4.0.4" gives 4, which meets a minimum of 4. A non-numeric
	 * major version throws NumberFormatException.
	 */
	public static boolean mathes(String PhoneName, String version) {
		int len = TypeList.length;
		for (int i = 0; i < len; i++) {
			if (PhoneName.matches(TypeList[i][0])) {

				int index = version.indexOf(".");
				if (index < 0)
					index = version.length();
				Log.d("elvotro", "android viersion start "
						+ Integer.valueOf(version.substring(0, index))
						+ " set version "
						+ Integer.valueOf(TypeList[i][1]));
				if (Integer.valueOf(version.substring(0, index)) >= Integer
						.valueOf(TypeList[i][1]))
					return true;
				else
					return false;
			}
		}
		return false;
	}
}
