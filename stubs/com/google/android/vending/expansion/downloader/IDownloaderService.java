package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * Replacement of the APK expansion downloader library's service interface (the library is not served here):
 * what a client asks of the download service.
 */
public interface IDownloaderService
{
	void requestPauseDownload ();

	void requestContinueDownload ();

	void onClientUpdated (Messenger a_Client);
}
