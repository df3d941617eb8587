package com.peltelin.GoFitness;

import android.app.Activity;

public class VirtualGymRegistCodeConfirmEmailActivity extends Activity {
}
