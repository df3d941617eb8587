package com.peltelin.GoFitness.lazyImages;

import android.content.Context;
import android.widget.ImageButton;

import com.peltelin.GoFitness.library.SubPlanoTreino;

public class ImageLoader {
	public ImageLoader(Context context, SubPlanoTreino firstExercise) {
	}

	public void DisplayImage(String url, SubPlanoTreino exercise, ImageButton button) {
		// TODO training-plan issue
	}
}
