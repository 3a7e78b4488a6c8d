package com.Bravivel;

import com.google.android.vending.expansion.downloader.DownloaderService;

/**
 * The service that downloads the OBB file, with the public key given to GooglePlayDownloader.Init
 */
public class GooglePlayDownloaderService extends DownloaderService
{
	@Override
	public String getPublicKey ()
	{
		return (GooglePlayDownloader.GetInstance ().GetPublicKey ());
	}
}
