package com.peltelin.GoFitness;

import android.app.Activity;

public class OnVirtualGymRegistActivity extends Activity {
}
