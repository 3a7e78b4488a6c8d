/*
 * Drives GooglePlayDownloader the way a game script would, and checks what reaches Unity, which
 * UnityPlayer writes as log lines under tag "Unity" and MainActivityTest.UnityMessages reads back.
 * Each test starts from a fresh singleton and an empty OBB folder, then plays Android's part by
 * hand. Robolectric records bind and start requests instead of acting on them, so a test hands
 * over the service binder, passes the recorded start intent to onStartCommand, and idles the main
 * looper so the Messenger messages between the client stub and the service are delivered. The
 * service's licence check returns false for every application, so a real start ends in the
 * unlicensed state.
 */
package com.Bravivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith (RobolectricTestRunner.class)
public class GooglePlayDownloaderTest
{
	// Kept so tests can drive MainActivity's later lifecycle steps, such as stop and restart,
	// after setup.
	private ActivityController<MainActivity> m_Controller;
	private MainActivity m_Activity;
	private ShadowApplication m_Android;
	private GooglePlayDownloader m_Downloader;
	private File m_Obb;

	@Before
	public void Start () throws Exception
	{
		// The singleton outlives a test: each test starts a new game
		Field lo_Instance = GooglePlayDownloader.class.getDeclaredField ("ms_Instance");
		lo_Instance.setAccessible (true);
		lo_Instance.set (null, null);
		ShadowEnvironment.addExternalDir ("sdcard");											// The device's storage, with the OBB folder

		m_Controller = Robolectric.buildActivity (MainActivity.class, new Intent (Intent.ACTION_MAIN).addCategory (Intent.CATEGORY_LAUNCHER)).setup ();
		m_Activity = m_Controller.get ();
		m_Android = shadowOf (m_Activity.getApplication ());
		m_Downloader = GooglePlayDownloader.GetInstance ();
		// Helpers builds the name as main.<versionCode>.<package>.obb in getObbDir, here
		// main.1.com.Bravivel.obb; startDownloadServiceIfRequired tests this same path for
		// existence.
		m_Obb = new File (m_Activity.getObbDir (), "main.1.com.Bravivel.obb");
		// Deleted so no test sees a file left by another; a test that needs one writes it with
		// WriteObb.
		m_Obb.delete ();
	}

	// Creates or truncates the OBB file to exactly a_Size bytes without writing content; the Init
	// tests vary only this length.
	private void WriteObb (long a_Size) throws Exception
	{
		try (RandomAccessFile lo_File = new RandomAccessFile (m_Obb, "rw")) { lo_File.setLength (a_Size); }
	}

	/** Android's part: binding the download service gives this binder */
	private void BindServiceTo (IBinder a_Binder)
	{
		// Must run before StartDownload so the stub's bindService gets this binder through its
		// ServiceConnection.
		m_Android.setComponentNameAndServiceForBindService (new ComponentName (m_Activity, GooglePlayDownloaderService.class), a_Binder);
	}

	/** Init without the OBB file, then StartDownload, with Android creating, binding and starting the service */
	private void StartDownloadOfMissingFile ()
	{
		// create() runs DownloaderService.onCreate, which makes the notification channel that the
		// unlicensed notification is posted on.
		ServiceController<GooglePlayDownloaderService> lo_Service = Robolectric.buildService (GooglePlayDownloaderService.class).create ();
		BindServiceTo (lo_Service.get ().onBind (null));

		assertTrue (m_Downloader.Init ("Loader", "public-key"));
		assertFalse (m_Downloader.IsAlreadyDowloaded ());
		m_Downloader.StartDownload ();
		m_Android.getNextStartedService ();														// The bind
		Intent lo_Start = m_Android.getNextStartedService ();
		assertEquals (GooglePlayDownloaderService.class.getName (), lo_Start.getComponent ().getClassName ());
		// onStartCommand keeps the notification intent from the start intent's extra and runs the
		// licence check, which refuses, so the service moves to STATE_FAILED_UNLICENSED.
		lo_Service.get ().onStartCommand (lo_Start, 0, 1);
		// If the client's MSG_CLIENT_UPDATED was still queued when onStartCommand ran, SendState
		// found no client and sent nothing; handling it here makes the service send its current
		// state, so Unity gets the unlicensed state once.
		shadowOf (Looper.getMainLooper ()).idle ();
	}

	@Test
	public void InitAcceptsAFileOfTheExpectedSize () throws Exception
	{
		// Init keeps a file of this size and reports it downloaded; one byte less is rejected in
		// the next test.
		WriteObb (1048576);
		assertTrue (m_Downloader.Init ("Loader", "public-key"));
		assertTrue (m_Downloader.IsAlreadyDowloaded ());
		assertEquals (m_Obb.getPath (), m_Downloader.GetExpansionFilename ());
		assertEquals ("public-key", m_Downloader.GetPublicKey ());

		m_Downloader.StartDownload ();
		// With the file in place, StartDownload asks Android for neither a bind nor a service
		// start.
		assertNull (m_Android.getNextStartedService ());
	}

	@Test
	public void InitDeletesAFileOfAnotherSize () throws Exception
	{
		// One byte short of the accepted 1048576: Init still returns true but removes the file.
		WriteObb (1048575);
		assertTrue (m_Downloader.Init ("Loader", "public-key"));
		assertFalse (m_Downloader.IsAlreadyDowloaded ());
		assertFalse (m_Obb.exists ());
	}

	@Test
	public void StartDownloadIsRefusedByTheLicenceServer ()
	{
		StartDownloadOfMissingFile ();
		// Exactly one message: the unlicensed state reaches Unity as NewState with the "ERROR:"
		// prefix and the service's notification text.
		assertEquals (List.of ("Loader.NewState (\"ERROR:Application is unlicensed\")"), MainActivityTest.UnityMessages ());

		NotificationManager lo_Manager = (NotificationManager)m_Activity.getSystemService (Context.NOTIFICATION_SERVICE);
		// SetState posted notification 1 with the PendingIntent that StartDownload put in the
		// start intent; it must reopen MainActivity as a launcher start.
		Notification lo_Notification = shadowOf (lo_Manager).getAllNotifications ().get (0);
		Intent lo_Back = shadowOf (lo_Notification.contentIntent).getSavedIntent ();
		assertEquals (MainActivity.class.getName (), lo_Back.getComponent ().getClassName ());
		assertEquals (Intent.ACTION_MAIN, lo_Back.getAction ());
		assertEquals (Set.of (Intent.CATEGORY_LAUNCHER), lo_Back.getCategories ());
	}

	@Test
	public void PauseAndContinueReachTheService ()
	{
		StartDownloadOfMissingFile ();
		m_Downloader.PauseDownload (true);
		shadowOf (Looper.getMainLooper ()).idle ();
		// Index 0 is the unlicensed state from the start; MSG_PAUSE sets STATE_PAUSED_BY_REQUEST,
		// reported as "PAUSED:" plus the notification text.
		assertEquals ("Loader.NewState (\"PAUSED:Paused by request\")", MainActivityTest.UnityMessages ().get (1));
		assertTrue (m_Downloader.IsDownloadPaused ());

		m_Downloader.PauseDownload (false);
		shadowOf (Looper.getMainLooper ()).idle ();
		assertFalse (m_Downloader.IsDownloadPaused ());
		// MSG_CONTINUE runs the licence check again, so the download fails as unlicensed a second
		// time instead of resuming.
		assertEquals ("Loader.NewState (\"ERROR:Application is unlicensed\")", MainActivityTest.UnityMessages ().get (2));
	}

	@Test
	public void ActivityStopAndStartDisconnectAndConnectTheStub ()
	{
		StartDownloadOfMissingFile ();
		// Stopping the activity must unbind the stub's connection, leaving one unbound connection
		// and no live binding; restart binds again.
		m_Controller.pause ().stop ();
		assertEquals (1, m_Android.getUnboundServiceConnections ().size ());
		assertTrue (m_Android.getBoundServiceConnections ().isEmpty ());
		m_Controller.restart ();
		assertEquals (1, m_Android.getBoundServiceConnections ().size ());
	}

	@Test
	public void ServiceEventsReachUnity () throws Exception
	{
		// This test plays a licensed service: it keeps the client's Messenger and sends it what a download would
		final Messenger[] lo_Client = new Messenger[1];
		// The handler keeps the replyTo of each message, which for MSG_CLIENT_UPDATED is the
		// client stub's Messenger; no DownloaderService runs here, so no unlicensed state is sent.
		BindServiceTo (new Messenger (new Handler (Looper.getMainLooper ())
		{
			@Override
			public void handleMessage (Message a_Message) { lo_Client[0] = a_Message.replyTo; }
		}).getBinder ());
		m_Downloader.Init ("Loader", "public-key");
		m_Downloader.StartDownload ();
		// Delivers the bind and the client's registration, so lo_Client[0] is set before the sends
		// below.
		shadowOf (Looper.getMainLooper ()).idle ();

		DownloadProgressInfo lo_Progress = new DownloadProgressInfo ();
		lo_Progress.mOverallTotal = 100;
		lo_Progress.mOverallProgress = 40;
		lo_Progress.mTimeRemaining = 5000;
		lo_Progress.mCurrentSpeed = 1.5f;
		// Built the way the client stub reads it: MSG_PROGRESS with the DownloadProgressInfo under
		// PARAM_PROGRESS in the data bundle.
		Message lo_ProgressMessage = Message.obtain (null, DownloaderClientMarshaller.MSG_PROGRESS);
		Bundle lo_Data = new Bundle ();
		lo_Data.putSerializable (DownloaderClientMarshaller.PARAM_PROGRESS, lo_Progress);
		lo_ProgressMessage.setData (lo_Data);
		lo_Client[0].send (lo_ProgressMessage);
		lo_Client[0].send (Message.obtain (null, DownloaderClientMarshaller.MSG_STATE_CHANGED, IDownloaderClient.STATE_COMPLETED, 0));
		// 99 matches none of IDownloaderClient's states, which run from 1 to 14.
		lo_Client[0].send (Message.obtain (null, DownloaderClientMarshaller.MSG_STATE_CHANGED, 99, 0));
		shadowOf (Looper.getMainLooper ()).idle ();

		// Progress is sent as total;progress;time remaining;speed, here 100;40;5000;1.5;
		// STATE_COMPLETED gives DownloadFinished with empty text, and the unknown state gives
		// "UNKNOWN:" and its number.
		assertEquals (List.of ("Loader.DownloadProgress (\"100;40;5000;1.5\")", "Loader.DownloadFinished (\"\")", "Loader.NewState (\"UNKNOWN:99\")"), MainActivityTest.UnityMessages ());
	}

	@Test
	public void MountOBBLetsUnityLoadTheLevelAfter350ms ()
	{
		m_Downloader.Init ("Loader", "public-key");
		// MountOBB asks Android to start an activity entered with the push_up_in animation; the
		// test builds that activity itself from the recorded intent.
		m_Downloader.MountOBB ();
		Intent lo_Started = shadowOf (m_Activity).getNextStartedActivity ();
		assertEquals (m_Activity.GetResourceID ("push_up_in", "anim"), shadowOf (m_Activity).getPendingTransitionEnterAnimationResourceId ());
		// The 350 ms count from onCreate
		GooglePlayDownloaderOBBMountingActivity lo_Mounting = Robolectric.buildActivity (GooglePlayDownloaderOBBMountingActivity.class, lo_Started).create ().get ();

		// At 349 ms nothing has reached Unity; one more millisecond sends CanLoadLevel, finishes
		// the mounting activity and sets the push_down_out exit animation.
		shadowOf (Looper.getMainLooper ()).idleFor (Duration.ofMillis (349));
		assertTrue (MainActivityTest.UnityMessages ().isEmpty ());
		shadowOf (Looper.getMainLooper ()).idleFor (Duration.ofMillis (1));
		assertEquals (List.of ("Loader.CanLoadLevel (\"\")"), MainActivityTest.UnityMessages ());
		assertTrue (lo_Mounting.isFinishing ());
		assertEquals (m_Activity.GetResourceID ("push_down_out", "anim"), shadowOf (lo_Mounting).getPendingTransitionExitAnimationResourceId ());
	}
}
