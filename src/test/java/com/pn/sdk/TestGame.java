package com.pn.sdk;

import android.app.Activity;

/** The game's launcher activity in the tests. */
public class TestGame extends Activity {
}
