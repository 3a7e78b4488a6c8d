package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

/**
 * Replacement of the APK expansion downloader library's client stub interface (the library is not served here):
 * the client's end of the connection to the download service.
 */
public interface IStub
{
	void connect (Context a_Context);

	void disconnect (Context a_Context);

	Messenger getMessenger ();
}
