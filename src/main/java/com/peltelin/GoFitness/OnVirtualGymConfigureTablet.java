/*
 * Collects the tablet's first setup and writes it to the com.onvirtualgym.tablet preferences.
 * onCreate clears the mode selection, calls OnVirtualGymUpdateApp.getAllModes and requests the gym
 * list. chooseGym and chooseMode then fill gymName and selectedIndexs from AllGyms and modos.
 * saveConfiguration requires both, turns the chosen mode ids into ModusOperandi and stores the
 * printer and card settings. It then hands the editor to configNewModusOperandi and restarts the
 * app through triggerRebirth.
 */
package com.peltelin.GoFitness;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.peltelin.GoFitness.library.Constants;
import com.peltelin.GoFitness.library.ConstantsNew;
import com.peltelin.GoFitness.library.RestClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Primeira configuração do tablet: ginásio, modos de operação, impressora e leitor de cartões.
 * Ao guardar, a aplicação recomeça no ecrã de escolha do modo.
 */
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
	public static boolean[] checkedModos = new boolean[0];
	public static ArrayList<Integer> ids = new ArrayList<Integer>();
	public static ArrayList<String> desc = new ArrayList<String>();
	public static ArrayList<Integer> seletedItems = new ArrayList<Integer>();
	public static ArrayList<CharSequence> spinner_text = new ArrayList<CharSequence>();
	/**
	 * Holds the positions ticked in the mode dialog, in tick order; the field is static, so
	 * onCreate clears it before each configuration.
	 */
	public static List<Integer> selectedIndexs = new ArrayList<Integer>();

	private Button spinnerGym, spinnerModes;
	private CheckBox checkBoxUsePrinter, checkBoxUseCard, checkBoxOnlyCard;
	private RadioGroup radioGroupPrinter, radioGroupTipoRFID;
	private EditText editTextPrinterIp, editTextCountEndPoint;
	/**
	 * Null until a gym is picked, and saveConfiguration refuses to save while it is null.
	 */
	private String gymName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.configure_tablet);

		spinnerGym = (Button) findViewById(R.id.spinner_gym);
		spinnerModes = (Button) findViewById(R.id.spinner_modes);
		checkBoxUsePrinter = (CheckBox) findViewById(R.id.checkBoxUsePrinter);
		radioGroupPrinter = (RadioGroup) findViewById(R.id.radioGroupPrinter);
		editTextPrinterIp = (EditText) findViewById(R.id.editTextPrinterIp);
		editTextCountEndPoint = (EditText) findViewById(R.id.editTextCountEndPoint);
		checkBoxUseCard = (CheckBox) findViewById(R.id.checkBoxUseCard);
		radioGroupTipoRFID = (RadioGroup) findViewById(R.id.radioGroupTipoRFID);
		checkBoxOnlyCard = (CheckBox) findViewById(R.id.checkBoxOnlyCard);

		// Nenhum modo escolhido até o utilizador os marcar
		selectedIndexs.clear();
		// The mode dialog shows whatever modos and checkedModos hold at the moment chooseMode
		// runs.
		OnVirtualGymUpdateApp.getAllModes();
		try {
			getAllGyms();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Restarts the app at the launcher in a fresh task, with the start state of a new launch: the
	 * launcher routes again and the side menu reloads its options from the saved modes.
	 */
	public static void triggerRebirth(Context context) {
		ConstantsNew.firstEnter = true;
		ConstantsNew.allOptions.clear();
		ConstantsNew.allOptionsIds.clear();
		// makeRestartActivityTask clears the existing task, so no earlier screen stays behind the
		// new chooser.
		Intent intent = Intent.makeRestartActivityTask(new ComponentName(context, OnVirtualGymChooseTabletMode.class));
		context.startActivity(intent);
	}

	/**
	 * Info acerca de todos os ginásios
	 **/
	private void getAllGyms() throws UnsupportedEncodingException {
		StringEntity entity = new StringEntity(new JSONObject().toString(), "UTF-8");
		RestClient.postJson(this, Constants.BASE_URL, Constants.ALL_GYMS_URL_CONF, entity, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				// A fresh list is assigned on every reply, so a refused request leaves AllGyms
				// empty instead of keeping an older list.
				AllGyms = new ArrayList<String>();
				try {
					JSONObject json = new JSONObject(new String(response, "UTF-8"));
					// The flag is read as a string and then parsed, so both 1 and "1" in the reply
					// count as success.
					if (Integer.parseInt(json.getString("successGetAllGyms")) == 1) {
						JSONArray json_Gyms = json.getJSONArray("getAllGyms");
						for (int i = 0; i < json_Gyms.length(); i++) {
							AllGyms.add(json_Gyms.getJSONObject(i).getString("descricao"));
						}
					} else {
						showAlertDialogMessage("Falha no pedido",
								"Lamentamos, mas ocorreu uma falha no pedido da listagem dos clubes.\nPor favor, tente de novo.");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
				// This only reports the failure; the gym list is requested just once, in onCreate.
				showAlertDialogMessage("Falha de Comunicação",
						"Lamentamos, houve um problema de comunicação com o servidor.\n\nPor favor, tente novamente.");
			}
		});
	}

	public void chooseGym(View v) {
		// If the gym request has not answered or has failed, AllGyms is empty, the dialog has no
		// items and gymName stays null.
		new AlertDialog.Builder(this)
				.setTitle("Escolha o Ginásio")
				.setItems(AllGyms.toArray(new String[AllGyms.size()]), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						gymName = AllGyms.get(which);
						spinnerGym.setText("Ginásio:\n" + gymName);
					}
				}).create().show();
	}

	/* Botão de selecção dos modos de operação */
	public void chooseMode(View v) {
		new AlertDialog.Builder(this)
				.setTitle("Escolha os Modos de Operação")
				.setMultiChoiceItems(modos, checkedModos, new DialogInterface.OnMultiChoiceClickListener() {
					public void onClick(DialogInterface dialog, int indexSelected, boolean isChecked) {
						if (isChecked) {
							selectedIndexs.add(indexSelected);
						} else {
							// Integer.valueOf makes remove drop the matching value; remove(int)
							// would drop the element at that position instead.
							selectedIndexs.remove(Integer.valueOf(indexSelected));
						}
					}
				})
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						StringBuilder spinner_modes_msg = new StringBuilder("Modos:");
						for (int i = 0; i < modos.length; i++) {
							if (checkedModos[i])
								spinner_modes_msg.append("\n- " + modos[i]);
						}
						// The label lists modes from checkedModos, while the empty check uses
						// selectedIndexs.
						spinnerModes.setText(selectedIndexs.isEmpty() ? "Selecionar Modos" : spinner_modes_msg.toString());
					}
				}).create().show();
	}

	public void saveConfiguration(View v) {
		if (gymName == null || selectedIndexs.isEmpty()) {
			Toast.makeText(this, "Escolha o ginásio e pelo menos um modo.", Toast.LENGTH_SHORT).show();
			return;
		}

		boolean planos = false, aulas = false, pt = false;
		// Each chosen position sets the flag for its id when that id is 1, 2 or 3; any other id
		// sets none.
		for (Integer index : selectedIndexs) {
			planos |= ids.get(index) == 1;
			aulas |= ids.get(index) == 2;
			pt |= ids.get(index) == 3;
		}
		// Os mesmos códigos do chooseMode das definições; só tipos de reserva do ginásio: 7,
		// o ecrã de escolha do serviço
		int modusOperandi = 7;
		// For example, ids 1 and 3 give planos and pt, so 3; ids 1, 2 and 3 give 5; choosing only
		// ids outside 1 to 3 leaves 7.
		if (planos && aulas && pt)
			modusOperandi = 5;
		else if (planos && aulas)
			modusOperandi = 2;
		else if (planos && pt)
			modusOperandi = 3;
		else if (aulas && pt)
			modusOperandi = 4;
		else if (planos)
			modusOperandi = 0;
		else if (aulas)
			modusOperandi = 1;
		else if (pt)
			modusOperandi = 6;

		SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
		SharedPreferences.Editor editorPrefs = prefs.edit();
		editorPrefs.putString("gymName", gymName);
		editorPrefs.putInt("ModusOperandi", modusOperandi);

		// printer_mod: 1 impressora de rede (printer_ip), 2 Bluetooth, 3 USB
		editorPrefs.putBoolean("use_printer", checkBoxUsePrinter.isChecked());
		if (checkBoxUsePrinter.isChecked()) {
			int printerMod = 1;
			// Bluetooth gives 2 and USB gives 3; any other choice, including none, keeps 1.
			if (radioGroupPrinter.getCheckedRadioButtonId() == R.id.radioPrinterBluetooth)
				printerMod = 2;
			else if (radioGroupPrinter.getCheckedRadioButtonId() == R.id.radioPrinterUsb)
				printerMod = 3;
			editorPrefs.putInt("printer_mod", printerMod);
			// ModoConexao is Bluetooth only for mode 2; network and USB both store Wifi.
			editorPrefs.putString("ModoConexao", printerMod == 2 ? "Bluetooth" : "Wifi");
			if (printerMod == 1)
				editorPrefs.putString("printer_ip", editTextPrinterIp.getText().toString().trim());
			// countEndPoint is written only for USB with a non-empty field; otherwise any earlier
			// value stays in the preferences.
			if (printerMod == 3 && editTextCountEndPoint.length() > 0)
				editorPrefs.putInt("countEndPoint", Integer.parseInt(editTextCountEndPoint.getText().toString()));
		}

		if (checkBoxUseCard.isChecked()) {
			editorPrefs.putBoolean("useCard", true);
			// Decimal and converted hexadecimal come from their own radio buttons; any other
			// choice, including none, stores HEXADECIMAL.
			if (radioGroupTipoRFID.getCheckedRadioButtonId() == R.id.radioRFIDDecimal)
				editorPrefs.putString("TipoRFID", "DECIMAL");
			else if (radioGroupTipoRFID.getCheckedRadioButtonId() == R.id.radioRFIDHexadecimalConv)
				editorPrefs.putString("TipoRFID", "HEXADECIMALCONV");
			else
				editorPrefs.putString("TipoRFID", "HEXADECIMAL");
			// As mesmas chaves das respostas SIM/NÃO das definições (showAlertDialogMessageHideLogin)
			editorPrefs.putString("cardAndLogin", "YES");
			// visibleLogin and visibleLoginSaved are written only when "only card" is unchecked;
			// otherwise earlier values stay as they were.
			if (!checkBoxOnlyCard.isChecked()) {
				editorPrefs.putString("visibleLogin", "YES");
				editorPrefs.putString("visibleLoginSaved", "YES");
			}
		} else
			editorPrefs.putString("onlyCard", "YES");

		// Guarda também modusOperandiNew e modusOperandiNewIds, e aplica todo o editor
		OnVirtualGymUpdateApp.configNewModusOperandi(editorPrefs);

		// The editor has already been applied by configNewModusOperandi, so the restarted app
		// reads the new values.
		triggerRebirth(this);
		finish();
	}

	private void showAlertDialogMessage(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		// Ok only closes the dialog, and this screen stays open.
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.create().show();
	}
}
