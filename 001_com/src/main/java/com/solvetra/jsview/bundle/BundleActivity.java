package com.solvetra.jsview.bundle;

import android.app.Activity;

public class BundleActivity extends Activity {
}
