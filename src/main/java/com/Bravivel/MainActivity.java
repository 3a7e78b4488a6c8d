package com.Bravivel;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * This is the Unity host activity. It forwards lifecycle events to registered callbacks and
 * delivers messages to Unity through a reflected static method.
 */
public class MainActivity extends UnityPlayerActivity
{
	// Variables -----------------------------------------------
	//
	static final String LOGNAME = "MainActivity";				// All logs will be done with this tag

	private static MainActivity mso_Instance = null;			// Singleton design pattern

	private boolean m_EnableLog = true;							// True if the logging mecanism is enabled
	private ArrayList<MainActivityCallback> m_CallbackList = new ArrayList<MainActivityCallback> ();
																// The callback object list
	private Method m_UnitySendMessage;							// How to get access to engine data
	//
	// ---------------------------------------------------------


	/**
	 * Reteive the single instance (null if the activity is not created)
	 */
	public static MainActivity GetInstance ()
	{
		// This is null before onCreate and after onDestroy, and callers dereference it directly.
		return (mso_Instance);
	}


	// Public Methods  -----------------------------------------
	//
	/**
	 * Allows to (de)activate the log!
	 */
	public void EnableLogging (boolean a_Enable)
	{
		m_EnableLog = a_Enable;
	}

	/**
	 * Return the application package name as instanciated in the manifest
	 */
	public String GetApplicationPackageName ()
	{
		return (getPackageName ());
	}

	/**
	 * Retreive the application title
	 */
	public String GetApplicationTitle ()
	{
		return (getString (getApplicationInfo ().labelRes));
	}

	/**
	 * Retrieve the resource ID for the specified ressource (type can be "drawable", "layout", "id", ...)
	 */
	public int GetResourceID (String a_Name, String a_Type)
	{
		return (getResources ().getIdentifier (a_Name, a_Type, getPackageName ()));
	}

	/**
	 * Indicates to the caller if the callback object is registered or not
	 */
	public boolean IsCallbackRegistered (MainActivityCallback a_Callback)
	{
		return (m_CallbackList.contains (a_Callback));
	}

	/**
	 * True if log mecanism is enabled
	 */
	public boolean IsLoggingEnabled ()
	{
		return (m_EnableLog);
	}

	/**
	 * Display a new log (if enabled)
	 */
	public void Log (String a_Tag, String a_Text)
	{
		if (m_EnableLog)
		{
			// Tags get a "MainActivity:" prefix unless they already start with it, so
			// "GooglePlayDownloader" logs as "MainActivity:GooglePlayDownloader".
			if (a_Tag.startsWith ("MainActivity"))
				Log.v (a_Tag, a_Text);
			else
				Log.v ("MainActivity:" + a_Tag, a_Text);
		}
	}

	/**
	 * Display a new log (if enabled)
	 */
	public void LogError (String a_Tag, String a_Text)
	{
		if (m_EnableLog)
		{
			if (a_Tag.startsWith ("MainActivity"))
				Log.e (a_Tag, a_Text);
			else
				Log.e ("MainActivity:" + a_Tag, a_Text);
		}
	}

	/**
	 * Display a new log (if enabled)
	 */
	public void LogWarning (String a_Tag, String a_Text)
	{
		if (m_EnableLog)
		{
			if (a_Tag.startsWith ("MainActivity"))
				Log.w (a_Tag, a_Text);
			else
				Log.w ("MainActivity:" + a_Tag, a_Text);
		}
	}

	/**
	 * Allows to register callback object
	 */
	public boolean RegisterCallback (MainActivityCallback a_Callback)
	{
		boolean lo_Result = false;

		// Duplicates are refused so each callback gets each event once. It returns false if the
		// callback is already registered.
		if (m_CallbackList.contains (a_Callback) == false)
		{
			lo_Result = true;
			m_CallbackList.add (a_Callback);
		}

		return (lo_Result);
	}

	/**
	 * Send a message to unity
	 */
	public void SendUnityMessage (String a_GameObjectName, String a_FunctionName, String a_Text)
	{
		// If the lookup in onCreate failed, messages are dropped without any log.
		if (m_UnitySendMessage != null)
		{
			try
			{
				// The receiver is null because UnitySendMessage is static.
				m_UnitySendMessage.invoke (null, a_GameObjectName, a_FunctionName, a_Text);
			}
			catch (IllegalArgumentException e)
			{
				LogError (LOGNAME, "UnitySendMessage: IllegalArgumentException: " + e.getMessage ());
			}
			catch (IllegalAccessException e)
			{
				LogError (LOGNAME, "UnitySendMessage: IllegalAccessException: " + e.getMessage ());
			}
			catch (InvocationTargetException e)
			{
				LogError (LOGNAME, "UnitySendMessage: InvocationTargetException: " + e.getMessage ());
			}
		}
	}

	/**
	 * Allows to unregister callback object
	 */
	public boolean UnregisterCallback (MainActivityCallback a_Callback)
	{
		boolean lo_Result = false;

		if (m_CallbackList.contains (a_Callback))
		{
			lo_Result = true;
			m_CallbackList.remove (a_Callback);
		}

		return (lo_Result);
	}
	//
	// ---------------------------------------------------------


	// Event forwarder  ----------------------------------------
	//
	@Override
	public void onActivityResult (int request, int response, Intent data)
	{
		for (int i = 0; i < m_CallbackList.size (); i++)
			m_CallbackList.get (i).OnActivityResult (request, response, data);
		// Callbacks see the result before the base class does.
		super.onActivityResult (request, response, data);
	}

	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		// The instance is published right after super.onCreate so callbacks and Unity calls can
		// reach it from then on.
		mso_Instance = this;
		try
	    {
			// The method is resolved by name at runtime. Any failure is only logged and leaves
			// m_UnitySendMessage null.
			Class<?> lo_UnityPlayerClass = Class.forName ("com.unity3d.player.UnityPlayer");
			m_UnitySendMessage = lo_UnityPlayerClass.getMethod ("UnitySendMessage", String.class, String.class, String.class);
	    } 
		catch (ClassNotFoundException e) 
	    {
			LogError (LOGNAME, "Could not find the unity player class");
	    }
	    catch (Exception e)
	    {
	    	LogError (LOGNAME, "Unknown exception: " + e.getMessage ());
	    }
	}

	@Override
	protected void onDestroy ()
	{
		// Callbacks receive OnDestroy before the list is cleared and the instance is dropped.
		for (int i = 0; i < m_CallbackList.size (); i++)
			m_CallbackList.get (i).OnDestroy ();

		m_CallbackList.clear ();
		m_CallbackList = null;
		mso_Instance = null;
		super.onDestroy ();
	}

	@Override
	protected void onNewIntent (Intent intent)
	{
		// We store the new intent as the current one
		super.onNewIntent (intent);
		// This keeps getIntent current; StartDownload copies its action and categories into the
		// notification intent.
		setIntent (intent);
	}

	@Override
	protected void onPause ()
	{
		// Pause and stop notify callbacks before super, while start, restart and resume notify
		// them after super.
		for (int i = 0; i < m_CallbackList.size (); i++)
			m_CallbackList.get (i).OnPause ();
		super.onPause ();
	}

	@Override
	protected void onRestart ()
	{
		super.onRestart ();
		for (int i = 0; i < m_CallbackList.size (); i++)
			m_CallbackList.get (i).OnRestart ();
	}

	@Override
	protected void onResume ()
	{
		super.onResume ();
		for (int i = 0; i < m_CallbackList.size (); i++)
			m_CallbackList.get (i).OnResume ();
	}

	@Override
	protected void onStart ()
	{
		super.onStart ();
		for (int i = 0; i < m_CallbackList.size (); i++)
			m_CallbackList.get (i).OnStart ();
	}

	@Override
	protected void onStop ()
	{
		for (int i = 0; i < m_CallbackList.size (); i++)
			m_CallbackList.get (i).OnStop ();
		super.onStop ();
	}
	//
	// ---------------------------------------------------------
}
