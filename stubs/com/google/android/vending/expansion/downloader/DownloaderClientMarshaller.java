package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.io.File;

/**
 * Replacement of the APK expansion downloader library's client side (the library is not served here):
 * the client stub that binds the download service and turns its messages into client calls, and the
 * start of that service when the main expansion file is missing.
 */
public class DownloaderClientMarshaller
{
	public static final int MSG_STATE_CHANGED = 1;						// arg1: the new state
	public static final int MSG_PROGRESS = 2;							// data: a DownloadProgressInfo under PARAM_PROGRESS
	public static final String PARAM_PROGRESS = "progress";

	public static final int NO_DOWNLOAD_REQUIRED = 0;
	public static final int DOWNLOAD_REQUIRED = 1;

	/**
	 * The client's stub for the given download service class
	 */
	public static IStub CreateStub (final IDownloaderClient a_Client, final Class<?> a_ServiceClass)
	{
		return (new IStub ()
		{
			private boolean m_Bound = false;
			private final Messenger m_Messenger = new Messenger (new Handler (Looper.getMainLooper ())
			{
				@Override
				public void handleMessage (Message a_Message)
				{
					if (a_Message.what == MSG_STATE_CHANGED)
						a_Client.onDownloadStateChanged (a_Message.arg1);
					else if (a_Message.what == MSG_PROGRESS)
						a_Client.onDownloadProgress ((DownloadProgressInfo)a_Message.getData ().getSerializable (PARAM_PROGRESS));
				}
			});
			private final ServiceConnection m_Connection = new ServiceConnection ()
			{
				public void onServiceConnected (ComponentName a_Name, IBinder a_Service)
				{
					a_Client.onServiceConnected (new Messenger (a_Service));
				}

				public void onServiceDisconnected (ComponentName a_Name) {}
			};

			public void connect (Context a_Context)
			{
				if (m_Bound == false)
					m_Bound = a_Context.bindService (new Intent (a_Context, a_ServiceClass), m_Connection, Context.BIND_AUTO_CREATE);
			}

			public void disconnect (Context a_Context)
			{
				if (m_Bound)
					a_Context.unbindService (m_Connection);
				m_Bound = false;
			}

			public Messenger getMessenger ()
			{
				return (m_Messenger);
			}
		});
	}

	/**
	 * Start the download service with the notification's intent, unless the main expansion file is already there
	 */
	public static int startDownloadServiceIfRequired (Context a_Context, PendingIntent a_NotificationIntent, Class<?> a_ServiceClass) throws PackageManager.NameNotFoundException
	{
		int lo_VersionCode = a_Context.getPackageManager ().getPackageInfo (a_Context.getPackageName (), 0).versionCode;
		if (new File (Helpers.generateSaveFileName (a_Context, Helpers.getExpansionAPKFileName (a_Context, true, lo_VersionCode))).exists ())
			return (NO_DOWNLOAD_REQUIRED);

		a_Context.startService (new Intent (a_Context, a_ServiceClass).putExtra (DownloaderService.EXTRA_NOTIFICATION_INTENT, a_NotificationIntent));
		return (DOWNLOAD_REQUIRED);
	}
}
