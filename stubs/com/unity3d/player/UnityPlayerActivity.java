// Stand-in for Unity's player activity: Unity is the host program that loads these plug-ins and is
// not rebuilt here. It is only the activity that VIRE_Activity starts to return to the game.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
