/*
 * Builds one exercise-image URL for each entry of a training plan and passes each one to an
 * ImageLoader. The loader is created with the first exercise, and every image is aimed at the same
 * button. All of this loading starts in the constructor, so creating the adapter is enough to
 * request every image.
 */
package com.peltelin.GoFitness.lazyImages;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageButton;

import com.peltelin.GoFitness.library.Constants;
import com.peltelin.GoFitness.library.ListaPlanoTreino;
import com.peltelin.GoFitness.library.SubPlanoTreino;

public class LazyAdapter {
	private Activity activity;
	private LayoutInflater inflater=null;
	private ListaPlanoTreino planoTreino;
	
	// Imagem loader
	public ImageLoader imageLoader;
	// Button onde vai ser a imagem
	public ImageButton bt_imagemExercicio;
	private SubPlanoTreino firstExercise;
	
	public LazyAdapter(Activity a, ListaPlanoTreino mainPlano, ImageButton bt_imagemExercicio, SubPlanoTreino firstExercise) {
		this.firstExercise = firstExercise;
		this.planoTreino = mainPlano;
        activity = a;
        
        // initialize the inflater
        inflater =(LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
       
        // inicializar assets
        imageLoader = new ImageLoader(activity.getApplicationContext(), firstExercise);
        // Must be assigned before getImagesOfExercises runs, since every DisplayImage call
        // receives this button.
        this.bt_imagemExercicio = bt_imagemExercicio;
		// get all images of exercises
		getImagesOfExercises();
	}
	
	public void getImagesOfExercises() {
		// Indexes run from 0 to size-1 through receberExercicioPorId, and null entries are
		// skipped.
		int size = planoTreino.receberTamanho();
		String url = "";
		// iterate all exercisess
		for (int i = 0; i < size; i++) {
			SubPlanoTreino exe = planoTreino.receberExercicioPorId(i);
			if (exe != null) {
				// get type and id of each exercise
				String className = (exe.getClass().getSimpleName());
				String idExercise = exe.getIdExercicio();
				if (className.equalsIgnoreCase("Musculacao")) {
					url = Constants.AMAZON_IMAGES_URL + "musculacao/" + idExercise +
							".png";
				}else if (className.equalsIgnoreCase("TreinoFuncional")) {
					url = Constants.AMAZON_IMAGES_URL + "treinoFuncional/" + idExercise +
							".png";
				}else if (className.equalsIgnoreCase("CardioFitness")) {
					url = Constants.AMAZON_IMAGES_URL + "cardioFitness/" + idExercise +
							".png";
				}else {
					url = Constants.AMAZON_IMAGES_URL + "alongamentos/" + idExercise +
							".png";
				}
				
				// load the image of the exercise
				imageLoader.DisplayImage(url, exe, bt_imagemExercicio);
			}
		}
	}
}
