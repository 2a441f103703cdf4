package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's player activity, the host engine that no registry serves: a plain Activity
 * for MainActivity to extend, so that the project's code runs without Unity.
 */
public class UnityPlayerActivity extends Activity
{
}
