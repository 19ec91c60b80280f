// Stand-in for Unity's player activity (the engine is not rebuilt): the launcher activity that
// hosts the game and on which the plug-in runs.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
