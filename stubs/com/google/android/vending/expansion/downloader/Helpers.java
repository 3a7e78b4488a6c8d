package com.google.android.vending.expansion.downloader;

import android.content.Context;

import java.io.File;

/**
 * Replacement of the APK expansion downloader library's file name helpers (the library is not served here).
 */
public class Helpers
{
	/**
	 * Android's name of an expansion file: main.<versionCode>.<package>.obb, or patch.… when it is not the main file
	 */
	public static String getExpansionAPKFileName (Context a_Context, boolean a_MainFile, int a_VersionCode)
	{
		return ((a_MainFile ? "main." : "patch.") + a_VersionCode + "." + a_Context.getPackageName () + ".obb");
	}

	/**
	 * The full path of that file in the application's OBB folder
	 */
	public static String generateSaveFileName (Context a_Context, String a_FileName)
	{
		return (new File (a_Context.getObbDir (), a_FileName).getPath ());
	}
}
