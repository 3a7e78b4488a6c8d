/*
 * Checks MainActivity's own services on an activity built by Robolectric: publishing the instance,
 * forwarding messages to Unity, the callback registry and the lifecycle events it forwards, tagged
 * logging with its on/off switch, application facts, and intent replacement. UnityMessages reads
 * back what UnityPlayer logs under tag "Unity" and is shared with GooglePlayDownloaderTest.
 */
package com.Bravivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith (RobolectricTestRunner.class)
public class MainActivityTest
{
	private ActivityController<MainActivity> m_Controller;
	private MainActivity m_Activity;

	/** What Unity got, one "object.method ("text")" a message */
	static List<String> UnityMessages ()
	{
		List<String> lo_Messages = new ArrayList<String> ();
		for (ShadowLog.LogItem lo_Item : ShadowLog.getLogsForTag ("Unity"))
			lo_Messages.add (lo_Item.msg);
		return (lo_Messages);
	}

	@Before
	public void Start ()
	{
		// setup() runs create, start and resume, so the activity is already resumed when a test
		// begins.
		m_Controller = Robolectric.buildActivity (MainActivity.class).setup ();
		m_Activity = m_Controller.get ();
	}

	@Test
	public void StartPublishesInstanceAndMessagesReachUnity ()
	{
		assertEquals (m_Activity, MainActivity.GetInstance ());
		// Formatted as object.method ("text"), here Loader.Ping ("hello").
		m_Activity.SendUnityMessage ("Loader", "Ping", "hello");
		assertEquals (List.of ("Loader.Ping (\"hello\")"), UnityMessages ());
	}

	@Test
	public void LifecycleReachesRegisteredCallbacksOnly ()
	{
		final List<String> lo_Events = new ArrayList<String> ();
		MainActivityCallback lo_Registered = new MainActivityCallback ()
		{
			@Override public void OnActivityResult (int a_Request, int a_Response, Intent a_Data) { lo_Events.add ("result " + a_Request + " " + a_Response); }
			@Override public void OnDestroy () { lo_Events.add ("destroy"); }
			@Override public void OnPause () { lo_Events.add ("pause"); }
			@Override public void OnRestart () { lo_Events.add ("restart"); }
			@Override public void OnResume () { lo_Events.add ("resume"); }
			@Override public void OnStart () { lo_Events.add ("start"); }
			@Override public void OnStop () { lo_Events.add ("stop"); }
		};
		// Registered and then unregistered, so its OnStart must never run, even though restart
		// leads to onStart.
		MainActivityCallback lo_Unregistered = new MainActivityCallback ()
		{
			@Override public void OnStart () { lo_Events.add ("unregistered"); }
		};

		assertTrue (m_Activity.RegisterCallback (lo_Registered));
		// A second registration of the same object is refused, as is removing one that is not
		// registered.
		assertFalse (m_Activity.RegisterCallback (lo_Registered));
		assertTrue (m_Activity.RegisterCallback (lo_Unregistered));
		assertTrue (m_Activity.UnregisterCallback (lo_Unregistered));
		assertFalse (m_Activity.UnregisterCallback (lo_Unregistered));
		assertTrue (m_Activity.IsCallbackRegistered (lo_Registered));
		assertFalse (m_Activity.IsCallbackRegistered (lo_Unregistered));

		m_Activity.onActivityResult (7, 1, null);
		m_Controller.pause ().stop ().restart ().resume ().pause ().stop ().destroy ();
		// restart brings onRestart and then onStart, so "restart" precedes "start"; each event
		// reaches the one registered callback once.
		assertEquals (List.of ("result 7 1", "pause", "stop", "restart", "start", "resume", "pause", "stop", "destroy"), lo_Events);
	}

	@Test
	public void LogsCarryTheTagPrefixUnlessDisabled ()
	{
		m_Activity.Log ("GooglePlayDownloader", "verbose");
		m_Activity.LogWarning ("MainActivity", "warning");
		m_Activity.LogError ("Other", "error");
		// Tags get the "MainActivity:" prefix, except the tag "MainActivity" itself, which is kept
		// as is.
		assertEquals ("verbose", ShadowLog.getLogsForTag ("MainActivity:GooglePlayDownloader").get (0).msg);
		assertEquals ("warning", ShadowLog.getLogsForTag ("MainActivity").get (0).msg);
		assertEquals ("error", ShadowLog.getLogsForTag ("MainActivity:Other").get (0).msg);

		// With logging off, none of the three levels writes anything.
		m_Activity.EnableLogging (false);
		assertFalse (m_Activity.IsLoggingEnabled ());
		m_Activity.Log ("Off", "v");
		m_Activity.LogWarning ("Off", "w");
		m_Activity.LogError ("Off", "e");
		assertTrue (ShadowLog.getLogsForTag ("MainActivity:Off").isEmpty ());
	}

	@Test
	public void ApplicationFacts ()
	{
		assertEquals ("com.Bravivel", m_Activity.GetApplicationPackageName ());
		assertEquals ("OBB Game", m_Activity.GetApplicationTitle ());
		// Lookup is by name and type: push_up_in exists as an anim but not as raw, where 0 means
		// not found.
		assertNotEquals (0, m_Activity.GetResourceID ("push_up_in", "anim"));
		assertEquals (0, m_Activity.GetResourceID ("push_up_in", "raw"));
	}

	@Test
	public void NewIntentBecomesTheCurrentIntent ()
	{
		Intent lo_Intent = new Intent ("com.Bravivel.NEW").addCategory ("com.Bravivel.CATEGORY");
		// newIntent must replace the intent that getIntent returns.
		m_Controller.newIntent (lo_Intent);
		assertEquals (lo_Intent, m_Activity.getIntent ());
	}
}
