package com.peltelin.GoFitness;

import android.app.Activity;

public class OnVirtualGymChooseClasses extends Activity {
}
