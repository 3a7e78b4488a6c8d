package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * Replacement of the APK expansion downloader library's service proxy (the library is not served here):
 * each request is a message to the download service's Messenger.
 */
public class DownloaderServiceMarshaller
{
	static final int MSG_PAUSE = 1;
	static final int MSG_CONTINUE = 2;
	static final int MSG_CLIENT_UPDATED = 3;							// replyTo: the client's Messenger

	public static IDownloaderService CreateProxy (final Messenger a_Service)
	{
		return (new IDownloaderService ()
		{
			public void requestPauseDownload () { Send (MSG_PAUSE, null); }

			public void requestContinueDownload () { Send (MSG_CONTINUE, null); }

			public void onClientUpdated (Messenger a_Client) { Send (MSG_CLIENT_UPDATED, a_Client); }

			private void Send (int a_What, Messenger a_ReplyTo)
			{
				Message lo_Message = Message.obtain (null, a_What);
				lo_Message.replyTo = a_ReplyTo;
				try
				{
					a_Service.send (lo_Message);
				}
				catch (RemoteException e)
				{
					e.printStackTrace ();
				}
			}
		});
	}
}
