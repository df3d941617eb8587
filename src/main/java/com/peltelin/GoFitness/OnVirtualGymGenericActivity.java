package com.peltelin.GoFitness;

import android.app.Activity;

public class OnVirtualGymGenericActivity extends Activity {
}
