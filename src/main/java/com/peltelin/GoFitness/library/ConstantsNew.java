package com.peltelin.GoFitness.library;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ListView;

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

	public static void configSideMenu(SharedPreferences prefs, Context context, Activity activity, ListView listView, String currentModeId) {
		// TODO side-menu issue
	}

	public static boolean checkIfExistActivityOnStack(Context context, String activityName) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(1);
		return !tasks.isEmpty() && tasks.get(0).topActivity != null
				&& tasks.get(0).topActivity.getClassName().endsWith("." + activityName);
	}
}
