package com.Bravivel;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import com.google.android.vending.expansion.downloader.DownloaderService;

/**
 * The start (README.md): Robolectric plays Android and the example plays the game's script. The log
 * it prints shows each message that Unity gets (tag "Unity"). It is not part of the test run.
 */
@RunWith (RobolectricTestRunner.class)
public class Example
{
	@Test
	public void Run ()
	{
		ShadowLog.stream = System.out;

		// Android launches the game, on a device with external storage (the OBB folder)
		ShadowEnvironment.addExternalDir ("sdcard");
		MainActivity lo_Activity = Robolectric.buildActivity (MainActivity.class, new Intent (Intent.ACTION_MAIN).addCategory (Intent.CATEGORY_LAUNCHER)).setup ().get ();
		ShadowApplication lo_Android = shadowOf (lo_Activity.getApplication ());
		DownloaderService lo_Service = Robolectric.buildService (GooglePlayDownloaderService.class).create ().get ();
		lo_Android.setComponentNameAndServiceForBindService (new ComponentName (lo_Activity, GooglePlayDownloaderService.class), lo_Service.onBind (null));

		// The game's script
		GooglePlayDownloader lo_Downloader = GooglePlayDownloader.GetInstance ();
		lo_Downloader.Init ("Downloader", "the game's public key");
		lo_Downloader.StartDownload ();

		// Android binds the service and starts it with StartDownload's intents
		lo_Android.getNextStartedService ();
		lo_Service.onStartCommand (lo_Android.getNextStartedService (), 0, 1);
		shadowOf (Looper.getMainLooper ()).idle ();

		lo_Downloader.PauseDownload (true);
		shadowOf (Looper.getMainLooper ()).idle ();
		lo_Downloader.PauseDownload (false);
		shadowOf (Looper.getMainLooper ()).idle ();

		lo_Downloader.MountOBB ();
		// Android opens the mounting activity
		Robolectric.buildActivity (GooglePlayDownloaderOBBMountingActivity.class, shadowOf (lo_Activity).getNextStartedActivity ()).setup ();
		shadowOf (Looper.getMainLooper ()).idleFor (Duration.ofMillis (350));
	}
}
