package com.google.android.vending.expansion.downloader;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * Replacement of the APK expansion downloader library's service base class (the library is not served here).
 *
 * It keeps its client's Messenger, reports each state to the client and to a notification, and asks the
 * licence server for the files at each start and continue. That server is Google Play's and is not rebuilt:
 * its stand-in refuses every application, so there is no download code.
 */
public abstract class DownloaderService extends Service
{
	static final String EXTRA_NOTIFICATION_INTENT = "NotificationIntent";
	private static final String CHANNEL = "download";

	private Messenger m_Client = null;
	private PendingIntent m_NotificationIntent = null;
	private int m_State = IDownloaderClient.STATE_IDLE;
	private final Messenger m_Messenger = new Messenger (new Handler (Looper.getMainLooper ())
	{
		@Override
		public void handleMessage (Message a_Message)
		{
			if (a_Message.what == DownloaderServiceMarshaller.MSG_CLIENT_UPDATED)
			{
				m_Client = a_Message.replyTo;
				SendState ();
			}
			else if (a_Message.what == DownloaderServiceMarshaller.MSG_PAUSE)
				SetState (IDownloaderClient.STATE_PAUSED_BY_REQUEST, "Paused by request");
			else if (a_Message.what == DownloaderServiceMarshaller.MSG_CONTINUE)
				AskForFiles ();
		}
	});

	/**
	 * The application's public key, which the licence server checks
	 */
	public abstract String getPublicKey ();

	@Override
	public void onCreate ()
	{
		super.onCreate ();
		((NotificationManager)getSystemService (NOTIFICATION_SERVICE)).createNotificationChannel (new NotificationChannel (CHANNEL, "Download", NotificationManager.IMPORTANCE_LOW));
	}

	@Override
	public IBinder onBind (Intent a_Intent)
	{
		return (m_Messenger.getBinder ());
	}

	@Override
	public int onStartCommand (Intent a_Intent, int a_Flags, int a_StartId)
	{
		m_NotificationIntent = a_Intent.getParcelableExtra (EXTRA_NOTIFICATION_INTENT);
		AskForFiles ();
		return (START_NOT_STICKY);
	}

	/**
	 * Stand-in for Google Play's licence server: it refuses every application, whatever its key
	 */
	private static boolean IsLicensed (String a_PackageName, String a_PublicKey)
	{
		return (false);
	}

	private void AskForFiles ()
	{
		if (IsLicensed (getPackageName (), getPublicKey ()) == false)
			SetState (IDownloaderClient.STATE_FAILED_UNLICENSED, "Application is unlicensed");
	}

	private void SetState (int a_State, String a_Text)
	{
		m_State = a_State;
		SendState ();

		((NotificationManager)getSystemService (NOTIFICATION_SERVICE)).notify (1, new Notification.Builder (this, CHANNEL)
			.setSmallIcon (android.R.drawable.stat_sys_download)
			.setContentTitle (getApplicationInfo ().loadLabel (getPackageManager ()))
			.setContentText (a_Text)
			.setContentIntent (m_NotificationIntent)
			.build ());
	}

	private void SendState ()
	{
		if (m_Client != null)
		{
			try
			{
				m_Client.send (Message.obtain (null, DownloaderClientMarshaller.MSG_STATE_CHANGED, m_State, 0));
			}
			catch (RemoteException e)
			{
				e.printStackTrace ();
			}
		}
	}
}
