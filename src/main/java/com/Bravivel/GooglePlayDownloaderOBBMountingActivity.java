package com.Bravivel;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

/**
 * This class allows to load Google Play OBB file
 */
public class GooglePlayDownloaderOBBMountingActivity extends Activity
{
	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);


		// Create a runnable that will be called after some delay to notify unity that the level can be loaded
		Runnable lo_SendUnityLevelLoadRequest = new Runnable ()
		{
			public void run ()
			{
				// Get informations
				String lo_GameObjectName = getIntent ().getStringExtra ("GameObjectName");

				// Call back the unity loading request (the host activity may be gone, as after a process restore)
				if (MainActivity.GetInstance () != null)
					MainActivity.GetInstance ().SendUnityMessage (lo_GameObjectName, "CanLoadLevel", "");

				// Pull down the mounting activity
				finish ();
				if (MainActivity.GetInstance () != null)
					overridePendingTransition (MainActivity.GetInstance ().GetResourceID ("push_down_in", "anim"), MainActivity.GetInstance ().GetResourceID ("push_down_out", "anim"));
			}
		};

		// Use handler to make a delay before calling unity
		Handler lo_Handler = new Handler ();
		// Unity receives CanLoadLevel 350 ms after this activity is created, then the activity
		// closes, with the push-down transition while the host activity exists. The handler posts
		// to the creating thread's looper.
		lo_Handler.postDelayed (lo_SendUnityLevelLoadRequest, 350L);
	}
}
