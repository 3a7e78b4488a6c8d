package com.Bravivel;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Messenger;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * This class allows to download OBB file from the Google Play.
 *
 * If  the file  already downloaded it is  compared  to the  good size and will  be  re-downloaded if  wrong size.
 */
public class GooglePlayDownloader extends MainActivityCallback implements IDownloaderClient
{
	// Variables -----------------------------------------------
	//
	static final String LOGNAME = "GooglePlayDownloader";						// All logs will be done with MainActivity with this tag

	private static GooglePlayDownloader ms_Instance = null;						// Singleton design pattern
	private static String ms_PublicKey = "";									// The public key used to check for GooglePlay (MUST be set by the user)

	private String m_GameObjectName = "";										// The name of the"listener" game object we'll use to forward events
	private String m_ObbFilename = "";											// The OBB's filename
	private String m_OBBFullFilename = "";										// The OBB's filename full path

	private boolean m_DownloadIsRequired = false;								// True if the download must be done
	private IDownloaderService m_RemoteService = null;							// The remote download service
	private IStub m_DownloaderClientStub = null;								// The download client stub
	private boolean m_DownloadIsPaused = false;									// True to indicate that the download is in a pause state
	//
	// ---------------------------------------------------------

	/**
	 * Get the single instance of this class
	 */
	public static GooglePlayDownloader GetInstance ()
	{
		if (ms_Instance == null) ms_Instance = new GooglePlayDownloader ();
		return (ms_Instance);
	}

	/**
	 * Retuen the OBB's filename which needs to be loaded
	 */
	public String GetExpansionFilename () { return (m_OBBFullFilename); }

	/**
	 * Retuen the public key used to connect to Google Play Download service
	 */
	public String GetPublicKey () { return (ms_PublicKey); }

	/**
	 * Init this class for the specified game object name
	 */
	public boolean Init (String a_GameObjectName, String a_PublicKey)
	{
		// Init does its work only once. After a successful run m_GameObjectName is non-empty, so
		// later calls return true without re-reading anything. A failed run leaves the name empty,
		// so the next call retries. An empty a_GameObjectName makes every call re-run.
		if (m_GameObjectName.length () == 0)
		{
			// By default download is required. We now need to check if this is true or not
			m_DownloadIsRequired = true;

			// We are going to get the expected OBB file size from a raw resource file
			int lo_RawResID = MainActivity.GetInstance ().getResources ().getIdentifier ("expansioninfo", "raw", MainActivity.GetInstance ().getPackageName ());
			// getIdentifier returns 0 when no raw resource named "expansioninfo" exists, and Init
			// then fails.
			if (lo_RawResID > 0)
			{
				InputStream lo_RawResInputStream = MainActivity.GetInstance ().getResources ().openRawResource (lo_RawResID);
				InputStreamReader lo_InputStreamReader = new InputStreamReader (lo_RawResInputStream);
				BufferedReader lo_BufferedReader = new BufferedReader (lo_InputStreamReader);
				StringBuilder lo_Text = new StringBuilder ();

				try
				{
					String lo_Line;
					// readLine strips line breaks, so a size split over lines is joined: "12" then
					// "345" gives "12345".
					while ((lo_Line = lo_BufferedReader.readLine()) != null)
					{
						lo_Text.append(lo_Line);
					}
					lo_BufferedReader.close ();
					lo_InputStreamReader.close ();
					lo_RawResInputStream.close ();
				}
				catch (IOException e)
				{
					MainActivity.GetInstance ().LogError (LOGNAME, "IO Exception: " + e.getMessage ());
					return (false);
				}

				MainActivity.GetInstance ().Log (LOGNAME, "OBB info = " + lo_Text.toString () + " byte(s)");
				int lo_InfoFileSize;
				try
				{
					// The whole resource text must be a plain integer such as "104857600".
					// Surrounding spaces or any other characters make parseInt throw, and Init
					// fails.
					lo_InfoFileSize = Integer.parseInt (lo_Text.toString ());
				}
				catch (NumberFormatException e)
				{
					MainActivity.GetInstance ().LogError (LOGNAME, "Failed to extract the expansion info data");
					return (false);
				}

				try
				{
					PackageInfo lo_PackageInfo = MainActivity.GetInstance ().getPackageManager ().getPackageInfo (MainActivity.GetInstance ().getPackageName (), 0);
					// Right away we'll look to see whether the obb has already been downloaded
					m_ObbFilename = Helpers.getExpansionAPKFileName (MainActivity.GetInstance (), true, lo_PackageInfo.versionCode);
					MainActivity.GetInstance ().Log (LOGNAME, "Looking for '" + m_ObbFilename + "'");
					m_OBBFullFilename = Helpers.generateSaveFileName (MainActivity.GetInstance (), m_ObbFilename);

					// Now we'll check to see if the file we intend to get the access to is a valid file
					File lo_ObbFileHandler = new File (m_OBBFullFilename);
					if (lo_ObbFileHandler.exists ())
					{
						// Only the size is compared, never the content, so a file of the right
						// size is accepted as is.
						int lo_FileSize = (int)lo_ObbFileHandler.length ();
						if (lo_FileSize != lo_InfoFileSize)
						{
							// Delete the file because it's not good
							MainActivity.GetInstance ().Log (LOGNAME, "OBB Filesize mismatch ( " + Integer.toString (lo_FileSize) + " != " + Integer.toString (lo_InfoFileSize) + " )");
							// m_DownloadIsRequired stays true here, so StartDownload will fetch
							// the file again.
							lo_ObbFileHandler.delete ();
						}
						else
						{
							MainActivity.GetInstance ().Log (LOGNAME, "OBB Filesize match! ( " + Integer.toString (lo_FileSize) + " byte(s) )");
							// This is the only place that clears the flag and skips the download.
							m_DownloadIsRequired = false;
						}
					}
					else
					{
						MainActivity.GetInstance ().Log (LOGNAME, "File not found. Must download it");
					}
				}
				catch (PackageManager.NameNotFoundException e)
				{
					MainActivity.GetInstance ().LogError (LOGNAME, "Failed to get package information: " + e.getMessage ());
					return (false);
				}
			}
			else
			{
				MainActivity.GetInstance ().LogError (LOGNAME, "Failed to find the expansion info resource ID");
				return (false);
			}

			// Now let's remember the information locally to make the download
			m_GameObjectName = a_GameObjectName;
			ms_PublicKey = a_PublicKey;
		}
		// From now on the activity's start and stop reach OnStart and OnStop (a second registration is refused)
		MainActivity.GetInstance ().RegisterCallback (this);
		return (true);
	}

	/**
	 * Indicate if everything is already downloaded or if some data needs to be downloaded
	 */
	public boolean IsAlreadyDowloaded ()
	{
		// Before Init runs, m_DownloadIsRequired is still false, so this returns true.
		return (m_DownloadIsRequired == false);
	}

	/**
	 * Tells is the download is in a pause state
	 */
	public boolean IsDownloadPaused ()
	{
		return (m_DownloadIsPaused);
	}

	/**
	 * Launch a fake level loading call
	 */
	public void MountOBB ()
	{
		// Open the mounting activity
		Intent lo_MountingIntent = new Intent (MainActivity.GetInstance (), GooglePlayDownloaderOBBMountingActivity.class);
		// The mounting activity reads this extra to address its CanLoadLevel message.
		lo_MountingIntent.putExtra ("GameObjectName", m_GameObjectName);
		MainActivity.GetInstance ().startActivity (lo_MountingIntent);
		MainActivity.GetInstance ().overridePendingTransition (MainActivity.GetInstance ().GetResourceID ("push_up_in", "anim"), MainActivity.GetInstance ().GetResourceID ("push_up_out", "anim"));
	}

	@Override
	public void OnStart ()
	{
		// The stub exists only once StartDownload's UI-thread task has run, so earlier lifecycle
		// events do nothing here.
		if (m_DownloaderClientStub != null)
			m_DownloaderClientStub.connect (MainActivity.GetInstance ());
	}

	@Override
	public void OnStop ()
	{
		if (m_DownloaderClientStub != null)
			m_DownloaderClientStub.disconnect (MainActivity.GetInstance ());
	}

	/**
	 * Allows to pause or resume the download process.
	 */
	public void PauseDownload (boolean a_Pause)
	{
		// Until onServiceConnected sets the proxy, the call is ignored and m_DownloadIsPaused is
		// left unchanged.
		if (m_RemoteService != null)
		{
			m_DownloadIsPaused = a_Pause;
			if (a_Pause)
				m_RemoteService.requestPauseDownload ();
			else
				m_RemoteService.requestContinueDownload ();
		}
	}

	/**
	 * Start the OBB download process
	 */
	public void StartDownload ()
	{
		// This does nothing when Init found a matching file or has not set the flag.
		if (m_DownloadIsRequired)
		{
			m_DownloadIsPaused = false;

			// Build an Intent to start this activity from the Notification
			MainActivity.GetInstance ().runOnUiThread (new Runnable ()
			{
				public void run ()
				{
					// The stub is created on the UI thread, so OnStart and OnStop called before
					// this task runs still see null.
					m_DownloaderClientStub = DownloaderClientMarshaller.CreateStub (GooglePlayDownloader.GetInstance (), GooglePlayDownloaderService.class);
					m_DownloaderClientStub.connect (MainActivity.GetInstance ());

					try
					{
						// Using the same intent filter as whatever the main activity is appears to work well
						// You only need to provide some filter for the main activity to be able to resume activity
						// in the state chaning events
						Intent lo_Intent = MainActivity.GetInstance ().getIntent ();
						Intent lo_MainActivityIntent = new Intent (MainActivity.GetInstance (), MainActivity.GetInstance ().getClass ());
						// NEW_TASK and CLEAR_TOP make a tap on the notification bring back the
						// existing activity instead of stacking a new one.
						lo_MainActivityIntent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						lo_MainActivityIntent.setAction (lo_Intent.getAction ());
						// getCategories returns null when the intent has no categories.
						if (lo_Intent.getCategories () != null)
						{
							for (String category : lo_Intent.getCategories ())
							{
								lo_MainActivityIntent.addCategory (category);
							}
						}

						// FLAG_UPDATE_CURRENT makes an existing pending intent with request code 0
						// take this intent's extras.
						PendingIntent lo_PendingIntent = PendingIntent.getActivity (MainActivity.GetInstance (), 0, lo_MainActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
						// The service starts only if the library finds files still missing. A
						// NameNotFoundException is only printed, and Unity is not told.
						DownloaderClientMarshaller.startDownloadServiceIfRequired (MainActivity.GetInstance (), lo_PendingIntent, GooglePlayDownloaderService.class);
					}
					catch (PackageManager.NameNotFoundException e)
					{
						e.printStackTrace ();
					}
				}
			});
		}
	}

	@Override
	public void onDownloadProgress (DownloadProgressInfo progress)
	{
		// Store all informations in a string array
		String lo_DownloadProgressData = Long.toString (progress.mOverallTotal) + ";";
		lo_DownloadProgressData += Long.toString (progress.mOverallProgress) + ";";
		lo_DownloadProgressData += Long.toString (progress.mTimeRemaining) + ";";
		lo_DownloadProgressData += Float.toString (progress.mCurrentSpeed);

		// Send this data to unity
		MainActivity.GetInstance ().SendUnityMessage (m_GameObjectName, "DownloadProgress", lo_DownloadProgressData);
	}

	@Override
	public void onDownloadStateChanged (int newState)
	{
		// An empty state means no NewState message. Only STATE_COMPLETED leaves it empty, and it
		// sends DownloadFinished instead.
		String lo_DownloadState = "";
		MainActivity.GetInstance ().Log (LOGNAME, "onDownloadStateChanged: " + Integer.toString (newState));

		switch (newState)
		{
			case IDownloaderClient.STATE_COMPLETED:
				// Call back the unity OnDownloadFinished event
				MainActivity.GetInstance ().SendUnityMessage (m_GameObjectName, "DownloadFinished", "");
				break;

			case IDownloaderClient.STATE_CONNECTING:
				lo_DownloadState = "CONNECTING";
				break;

			case IDownloaderClient.STATE_DOWNLOADING:
				// The service may resume by itself or from the notification
				m_DownloadIsPaused = false;
				lo_DownloadState = "DOWNLOADING";
				break;

			case IDownloaderClient.STATE_FETCHING_URL:
				lo_DownloadState = "FETCHING_URL";
				break;

			case IDownloaderClient.STATE_IDLE:
				lo_DownloadState = "IDLE";
				break;

			// =================================== Paused states (download can continue right away)

			case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
				// Only these four paused states set the flag. PauseDownload, StartDownload and the
				// downloading state clear it.
				m_DownloadIsPaused = true;
				lo_DownloadState = "PAUSED:Paused by request";
				break;

			case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
				m_DownloadIsPaused = true;
				lo_DownloadState = "PAUSED:WIFI disabled, need cellular permission";
				break;

			case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
				m_DownloadIsPaused = true;
				lo_DownloadState = "PAUSED:Need cellular permission";
				break;

			case IDownloaderClient.STATE_PAUSED_ROAMING:
				m_DownloadIsPaused = true;
				lo_DownloadState = "PAUSED:Roaming";
				break;

			// =================================== End of paused states

			case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
				// Unlike the cases above, this one leaves m_DownloadIsPaused unchanged.
				lo_DownloadState = "PAUSED:SDCARD unavailable";
				break;

			// =================================== Error (not handled by the OS, these errors can drive application)

			case IDownloaderClient.STATE_FAILED_UNLICENSED:
				lo_DownloadState = "ERROR:Application is unlicensed";
				break;

			case IDownloaderClient.STATE_FAILED_FETCHING_URL:
				lo_DownloadState = "ERROR:Failed to fetch URL";
				break;

			case IDownloaderClient.STATE_FAILED_CANCELED:
				lo_DownloadState = "ERROR:Canceled";
				break;

			case IDownloaderClient.STATE_FAILED:
				lo_DownloadState = "ERROR:Unknown reason";
				break;

			default:
				// Unlisted codes reach Unity as "UNKNOWN:<code>", for example "UNKNOWN:42".
				lo_DownloadState = "UNKNOWN:" + Integer.toString (newState);
				break;
		}

		// Send the new state information to Unity if needed
		if (lo_DownloadState.length () > 0)
			MainActivity.GetInstance ().SendUnityMessage (m_GameObjectName, "NewState", lo_DownloadState);
	}

	@Override
	public void onServiceConnected (Messenger m)
	{
		// PauseDownload has no effect until this proxy is set. onClientUpdated gives the service
		// this stub's messenger so that progress and state callbacks reach this instance.
		m_RemoteService = DownloaderServiceMarshaller.CreateProxy (m);
		m_RemoteService.onClientUpdated (m_DownloaderClientStub.getMessenger ());
	}
}
