package com.google.android.vending.expansion.downloader;

import java.io.Serializable;

/**
 * Replacement of the APK expansion downloader library's progress record (the library is not served here).
 */
public class DownloadProgressInfo implements Serializable
{
	public long mOverallTotal;				// Bytes to download
	public long mOverallProgress;			// Bytes downloaded
	public long mTimeRemaining;				// Milliseconds left
	public float mCurrentSpeed;				// Current speed
}
