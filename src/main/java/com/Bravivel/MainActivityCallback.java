package com.Bravivel;

import android.content.Intent;

/**
 * Base class of the objects registered with MainActivity, which forwards its lifecycle events to them.
 *
 * Each event does nothing here, so a callback overrides only the events it needs.
 */
public abstract class MainActivityCallback
{
	public void OnActivityResult (int a_Request, int a_Response, Intent a_Data) {}

	public void OnDestroy () {}

	public void OnPause () {}

	public void OnRestart () {}

	public void OnResume () {}

	public void OnStart () {}

	public void OnStop () {}
}
