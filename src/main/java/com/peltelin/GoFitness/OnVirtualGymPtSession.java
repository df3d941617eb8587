package com.peltelin.GoFitness;

import android.app.Activity;

public class OnVirtualGymPtSession extends Activity {
}
