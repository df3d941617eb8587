package com.peltelin.GoFitness;

import android.app.Activity;

public class VirtualGymListExercisesActivity extends Activity {
}
