package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's host activity, which is not rebuilt here: a plain Activity for MainActivity to extend.
 */
public class UnityPlayerActivity extends Activity
{
}
