package com.peltelin.GoFitness.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.peltelin.GoFitness.OnVirtualGymGenericLoginActivity;
import com.peltelin.GoFitness.OnVirtualGymPTSessionLogin;
import com.peltelin.GoFitness.VirtualGymLoginActivity;
import com.peltelin.GoFitness.VirtualGymLoginClassActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * App-wide state shared by the screens: the start flag, the staff code, the chosen modes and the
 * options of the reservation being made.
 */
public class ConstantsNew {
	public static boolean firstEnter = true;
	// Só a resposta da licença traz o código de funcionário; sem ele nenhum texto (nem o campo vazio) o aceita
	public static String LOGIN_FUNCIONARIO_AULAS = null;

	public static ArrayList<String> allOptions = new ArrayList<String>();
	public static ArrayList<String> allOptionsIds = new ArrayList<String>();

	public static ArrayList<Integer> reservationEmpIDs = new ArrayList<Integer>();
	public static ArrayList<String> reservationEmpDescs = new ArrayList<String>();
	public static ArrayList<Integer> reservationOptionsIDs = new ArrayList<Integer>();
	public static ArrayList<String> reservationOptionsDescs = new ArrayList<String>();
	public static ArrayList<String> reservationOptionsDescsSenha = new ArrayList<String>();
	public static ArrayList<String> reservationOptionsDescsButton = new ArrayList<String>();
	public static ArrayList<String> reservationOptionsCriterioAdicionarReserva = new ArrayList<String>();

	/**
	 * Lists the chosen modes in the side menu, the current one checked. Tapping another one opens
	 * its screen in place of this one.
	 */
	public static void configSideMenu(SharedPreferences prefs, Context context, final Activity activity, final ListView listView, final String currentModeId) {
		// The two prefs are parallel comma lists (names and ids) saved by chooseMode.
		if (allOptions.isEmpty() && !prefs.getString("modusOperandiNewIds", "").equals("")) {
			for (String option : prefs.getString("modusOperandiNew", "").split(",")) {
				allOptions.add(option);
			}
			for (String id : prefs.getString("modusOperandiNewIds", "").split(",")) {
				allOptionsIds.add(id);
			}
		}

		listView.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_single_choice, allOptions));
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		final int currentIndex = allOptionsIds.indexOf(currentModeId);
		if (currentIndex >= 0) {
			listView.setItemChecked(currentIndex, true);
		}

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position == currentIndex) {
					return;
				}
				startMode(activity, allOptionsIds.get(position));
				activity.finish();
			}
		});
	}

	/**
	 * Opens the login screen of a mode: 1 training plans, 2 classes, 3 PT, any other the generic
	 * reservation login of that type.
	 */
	public static void startMode(Activity activity, String modeId) {
		Intent mainScreen;
		if (modeId.equals("1")) {
			mainScreen = new Intent(activity, VirtualGymLoginActivity.class);
		} else if (modeId.equals("2")) {
			mainScreen = new Intent(activity, VirtualGymLoginClassActivity.class);
		} else if (modeId.equals("3")) {
			mainScreen = new Intent(activity, OnVirtualGymPTSessionLogin.class);
		} else {
			mainScreen = new Intent(activity, OnVirtualGymGenericLoginActivity.class);
			mainScreen.putExtra("currentModeId", modeId);
		}
		mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(mainScreen);
	}

	/**
	 * Shows a message that Ok, Back or the timer after 10 seconds closes; closing it runs onClose.
	 */
	public static void showClosingMessage(Activity activity, String title, String message, DialogInterface.OnDismissListener onClose) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton("Ok", null);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		final AlertDialog alertDialog = builder.create();
		alertDialog.setOnDismissListener(onClose);
		alertDialog.show();
		new CountDownTimer(10000, 1000) {
			public void onTick(long millisUntilFinished) {
			}

			public void onFinish() {
				alertDialog.dismiss();
			}
		}.start();
	}

	public static boolean checkIfExistActivityOnStack(Context context, String activityName) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(1);
		return !tasks.isEmpty() && tasks.get(0).topActivity != null
				&& tasks.get(0).topActivity.getClassName().endsWith("." + activityName);
	}
}
