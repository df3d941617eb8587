package com.peltelin.GoFitness;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.peltelin.GoFitness.library.ConstantsNew;

/**
 * Service chooser of ModusOperandi 7: the chosen modes in a full-screen list. It stays below the
 * screen of the chosen service, so going back returns here.
 */
public class Sendingdata_serverActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_service);

		SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
		ListView listViewServices = (ListView) findViewById(R.id.listViewServices);

		ConstantsNew.configSideMenu(prefs, getApplicationContext(), this, listViewServices, "");

		listViewServices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ConstantsNew.startMode(Sendingdata_serverActivity.this, ConstantsNew.allOptionsIds.get(position));
			}
		});
	}
}
