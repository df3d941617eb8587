package com.peltelin.GoFitness.lazyImages;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageButton;

import com.peltelin.GoFitness.library.SubPlanoTreino;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads the exercise images in the background, each one only once: the cache is shared by every
 * loader, so a new LazyAdapter for another exercise takes the images already loaded. The button
 * shows the image of the exercise on display (the first one given); the button's tag holds that
 * image's url, so a load that ends after the member chose another exercise does not cover it.
 */
public class ImageLoader {
	private static Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	private static Set<String> aCarregar = Collections.synchronizedSet(new HashSet<String>());
	private static ExecutorService executorService = Executors.newFixedThreadPool(3);
	private Handler handler = new Handler(Looper.getMainLooper());
	private SubPlanoTreino firstExercise;

	public ImageLoader(Context context, SubPlanoTreino firstExercise) {
		this.firstExercise = firstExercise;
	}

	public void DisplayImage(final String url, SubPlanoTreino exercise, final ImageButton button) {
		if (exercise == firstExercise) {
			button.setTag(url);
			// until its image arrives (or when it fails) the button keeps the plain placeholder
			if (cache.containsKey(url)) {
				button.setImageBitmap(cache.get(url));
			} else {
				button.setImageDrawable(null);
			}
		}
		if (cache.containsKey(url) || !aCarregar.add(url)) {
			return;
		}
		executorService.submit(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = getBitmap(url);
				if (bitmap != null) {
					cache.put(url, bitmap);
				}
				aCarregar.remove(url);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (bitmap != null && url.equals(button.getTag())) {
							button.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	private Bitmap getBitmap(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			InputStream is = conn.getInputStream();
			try {
				return BitmapFactory.decodeStream(is);
			} finally {
				is.close();
				conn.disconnect();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}
}
