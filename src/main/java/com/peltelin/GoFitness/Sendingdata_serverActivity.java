package com.peltelin.GoFitness;

import android.app.Activity;

public class Sendingdata_serverActivity extends Activity {
}
