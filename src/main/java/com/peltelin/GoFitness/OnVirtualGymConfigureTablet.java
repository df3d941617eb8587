package com.peltelin.GoFitness;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OnVirtualGymConfigureTablet extends Activity {
	// Gyms and studios (getConfigurationsDataTablet)
	public static ArrayList<String> AllGyms = new ArrayList<String>();
	public static CharSequence[] AllClassRoom = new CharSequence[0];
	public static boolean[] arrayClassroom = new boolean[0];
	public static HashMap<Integer, String> classRoomMap = new HashMap<>();
	public static ArrayList<Integer> classRoomID = new ArrayList<>();
	public static ArrayList<Integer> seletedItemsRoomClass = new ArrayList<Integer>();
	public static ArrayList<CharSequence> spinner_text_class_room = new ArrayList<CharSequence>();
	// Modes (getAllReserveItems)
	public static CharSequence[] modos = new CharSequence[0];
	public static boolean[] array = new boolean[0];
	public static ArrayList<Integer> ids = new ArrayList<Integer>();
	public static ArrayList<String> desc = new ArrayList<String>();
	public static ArrayList<Integer> seletedItems = new ArrayList<Integer>();
	public static ArrayList<CharSequence> spinner_text = new ArrayList<CharSequence>();
	public static List<Integer> selectedIndexs = new ArrayList<Integer>();

	public static void triggerRebirth(Context context) {
		// TODO configuration issue
	}
}
