/*
 * Turns an Android API level number into the name of its Build.VERSION_CODES constant, for example
 * 21 into "LOLLIPOP". Levels with no case here, such as 30, fall through to "ANDROID".
 */
package com.lorderel.app.util;

import android.os.Build;

public class VersionCodeUtil {

	
	/**
	 * The cases work because Build.VERSION_CODES fields are compile-time int constants. Each case
	 * maps one level to its name, so an unrecognised value never throws and the method never
	 * returns null.
	 */
	public static String getOSName(int versionCode) {
        switch (versionCode) {
        case Build.VERSION_CODES.BASE:
            return "BASE";
        case Build.VERSION_CODES.BASE_1_1:
            return "BASE_1_1";
        case Build.VERSION_CODES.CUPCAKE:
            return "CUPCAKE";
        case Build.VERSION_CODES.DONUT:
            return "DONUT";
        case Build.VERSION_CODES.ECLAIR:
            return "ECLAIR";
        case Build.VERSION_CODES.ECLAIR_0_1:
            return "ECLAIR_0_1";
        case Build.VERSION_CODES.ECLAIR_MR1:
            return "ECLAIR_MR1";
        case Build.VERSION_CODES.FROYO:
            return "FROYO";
        case Build.VERSION_CODES.GINGERBREAD:
            return "GINGERBREAD";
        case Build.VERSION_CODES.GINGERBREAD_MR1:
            return "GINGERBREAD_MR1";
        case Build.VERSION_CODES.HONEYCOMB:
            return "HONEYCOMB";
        case Build.VERSION_CODES.HONEYCOMB_MR1:
            return "HONEYCOMB_MR1";
        case Build.VERSION_CODES.HONEYCOMB_MR2:
            return "HONEYCOMB_MR2";
        case Build.VERSION_CODES.ICE_CREAM_SANDWICH:
            return "ICE_CREAM_SANDWICH";
        case Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1:
            return "ICE_CREAM_SANDWICH_MR1";
        case Build.VERSION_CODES.JELLY_BEAN:
            return "JELLY_BEAN";
        case Build.VERSION_CODES.JELLY_BEAN_MR1:
        	return "JELLY_BEAN_MR1";
        case Build.VERSION_CODES.JELLY_BEAN_MR2:
        	return "JELLY_BEAN_MR2";
        case Build.VERSION_CODES.KITKAT:
            return "KITKAT";
        case Build.VERSION_CODES.KITKAT_WATCH:
            return "KITKAT_WATCH";
        case Build.VERSION_CODES.LOLLIPOP:
            return "LOLLIPOP";
        case Build.VERSION_CODES.LOLLIPOP_MR1:
            return "LOLLIPOP_MR1";
        // For M and N the name gets an "ANDROID_" prefix, unlike the earlier cases, which return
        // the bare constant name.
        case Build.VERSION_CODES.M:
        	return "ANDROID_M";
        case Build.VERSION_CODES.N:
        	return "ANDROID_N";
        default:
            return "ANDROID";
        }
    }
}
