// Stand-in for the cocos2d-x engine's activity: the game's activity extends it; here it is a plain Activity.
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {
}
