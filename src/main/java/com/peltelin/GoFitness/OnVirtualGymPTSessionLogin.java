package com.peltelin.GoFitness;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.peltelin.GoFitness.library.CalculationUtilities;
import com.peltelin.GoFitness.library.Constants;
import com.peltelin.GoFitness.library.ConstantsNew;
import com.peltelin.GoFitness.library.RestClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.UnsupportedEncodingException;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnVirtualGymPTSessionLogin extends Activity {
	private EditText editTextPassword ;
	private EditText editTextUsername ;
	private EditText editTextUsernameRFID ;
	private EditText editTextNumSocio;
	private Button buttonLogin;
	UsbManager usbManager;
	UsbDevice device;
	UsbSerialDevice serial;
	/**
	 * Action carried by the PendingIntent given to UsbManager.requestPermission;
	 * broadcastReceiverPtLogin filters on this same string, so the permission answer is delivered
	 * back to this screen.
	 */
	public final String ACTION_USB_PERMISSION = "com.peltelin.GoFitness.OnVirtualGymPTSessionLogin.USB_PERMISSION";
	private String nomeUser;
	private String numeroSocio;
	private ProgressBar progressBar;
	private ProgressDialog progressDialog;
	private String numeroFuncinario;
	private String nickName;
	private SharedPreferences prefs;
	private LinearLayout linearLayoutSessaoPt;
	private LinearLayout linearLayoutLoginFuncionario;
	private TextView textViewPasseCartao;
	private Button bt_connect;
	private LinearLayout linearLayoutOldMenu;
	private LinearLayout linearLayoutSeparator;
	private Button bt_regist;
	private LinearLayout linearLayoutMain;
	private String tipoLogin;
	private LinearLayout valid;
	private LinearLayout invalid;
	private LinearLayout linearLayoutRepeatRequest;
	private String idPagamentoSessoes;
	private  String duracao;
	/**
	 * Static parallel lists filled from the getOtherPtEmployees array of a login response: index i
	 * of otherEmpIDs and index i of otherEmpDescs describe the same employee. onCreate replaces
	 * both with empty lists, and they are cleared and refilled only when a response contains that
	 * key.
	 */
	public static ArrayList<String> otherEmpIDs;
	public static ArrayList<String> otherEmpDescs;
	/**
	 * NPS questionnaire ids from the last login response. Each response resets them to null, and
	 * they are set only when it has a questionariosNPS object; every navigation path forwards them
	 * only when both are non-null.
	 */
	Integer idQuestionariosNPS = null;
	Integer idTipoQuestionarioNPS = null;
	private TextView versionName;
	/**
	 * Last MAC address read for licence checks and logins; it can be null on older SDKs when both
	 * the Wi-Fi and the eth0 reads fail.
	 */
	private String macAdressWiFi;

	/**
	 * Per-response duration data: the map holds idPagamentoSessoes to duracao for the
	 * getSessionOfUser path, and the list holds durations in array order for the getPtTablet path.
	 */
	HashMap<String, String> duracaoAulaPt;
	ArrayList<String> duracaoAulaPtList;
	/**
	 * Kept in a field so initAtivity can remove the previous listener before adding a new one;
	 * initAtivity runs on create and again on every resume, and without the removal keyboard
	 * listeners would pile up on the decor view.
	 */
	ViewTreeObserver.OnGlobalLayoutListener layoutListener;

	/**
	 * Inflates the layout, binds views and then runs correctPrefs before initAtivity; the order
	 * matters because correctPrefs sets tipoLogin, which initAtivity reads with equals and would
	 * otherwise see as null.
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_trainer_session_login);

		versionName = (TextView) findViewById(R.id.versionName);
		// Both static lists are replaced with new empty ones here, so data from an earlier screen
		// instance is gone until the next login response refills them.
		otherEmpIDs = new ArrayList<String>();
		otherEmpDescs = new ArrayList<String>();
		PackageInfo pInfo = null;
		try {
			// Shows the installed version name in the footer; if the package lookup fails the
			// label keeps its layout text.
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionName.setText("VERSÃO ATUAL - " + pInfo.versionName);
			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		editTextPassword = (EditText) findViewById(R.id.editTextPassword);
		editTextUsername = (EditText) findViewById(R.id.editTextUsername);
		editTextUsernameRFID = (EditText) findViewById(R.id.editTextUsernameRFID);
		editTextNumSocio = (EditText) findViewById(R.id.editTextNumSocio);
		valid = (LinearLayout) findViewById(R.id.linearLayoutValidPlanoTreino);
		invalid = (LinearLayout) findViewById(R.id.linearLayoutInvalidPlanoTreino);
		linearLayoutRepeatRequest = (LinearLayout) findViewById(R.id.linearLayoutRepeatRequest);
		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		textViewPasseCartao = (TextView) findViewById(R.id.textViewPasseCartao);
		bt_connect = (Button)findViewById(R.id.bt_connect);
		linearLayoutSessaoPt = (LinearLayout) findViewById(R.id.linearLayoutSessaoPt);
		prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
		linearLayoutLoginFuncionario = (LinearLayout) findViewById(R.id.linearLayoutLoginFuncionario);
		linearLayoutOldMenu = (LinearLayout) findViewById(R.id.linearLayoutOldMenu);
		linearLayoutSeparator = (LinearLayout) findViewById(R.id.linearLayoutSeparator);
		bt_regist = (Button) findViewById(R.id.bt_regist);
		hideKeyboard();
		correctPrefs();
		initAtivity();
		
	}
	
	/**
	 * Resets the screen for a new member and wires it up. It clears the inputs and the loginUser
	 * key, may start the licence check, installs the keyboard listener and key handlers, applies
	 * the mode-specific layout twice, and registers the card reader receiver. It runs from
	 * onCreate and again from onResume, so everything it adds must tolerate repeated calls.
	 */
	public void initAtivity() {
		final View decorView = getWindow().peekDecorView();
		// The choose-class button is hidden only when the stored ModusOperandi is 6; the default
		// -1 leaves it visible.
		Integer ModusOperandi = prefs.getInt("ModusOperandi", -1);

		if(ModusOperandi == 6) {
			findViewById(R.id.buttonChooseClass).setVisibility(View.GONE);
		}

		// Writes 1 under Activity, which onBackPressed removes. It also drops loginUser, because
		// while that key exists tvAppend and the card callback discard reader data instead of
		// logging in.
		prefs.edit().putInt("Activity", 1).commit();
		prefs.edit().remove("loginUser").commit();
		editTextPassword.setText("");
		editTextUsername.setText("");
		editTextUsernameRFID.setText("");
		editTextNumSocio.setText("");
		// A launching intent may prefill username and password; the keys are removed from the
		// extras bundle after being read.
		Bundle bundle = getIntent().getExtras();

		if (bundle != null) {
			editTextPassword.setText(bundle.getString("password"));
			bundle.remove("password");
			editTextUsername.setText(bundle.getString("username"));
			bundle.remove("username");
		}


		// The licence check runs only when no "MAC" key is stored. If the intent has extras, the
		// check is also skipped when the MACADRESS extra equals "sim". makeValid(false) hides the
		// main panel and menu until validateMacAdress gets a success reply.
		try {
			if(!prefs.contains("MAC")){
			if (bundle != null) {
				String nameBundle =  bundle.getString("MACADRESS");
				
				if(!nameBundle.equals("sim")){
					makeValid(false);
					validateMacAdress();
				}
			}else{
				makeValid(false);
				validateMacAdress();
			}
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}


		
		// With a card reader configured (VendorIDRFID present), the register button is hidden and
		// every input is cleared again; otherwise the button is shown.
		if(prefs.contains("VendorIDRFID")){
			bt_regist.setVisibility(View.GONE);
			prefs.edit().remove("loginUser").commit();
			editTextUsername.setText("");
			editTextPassword.setText("");
			editTextUsernameRFID.setText("");
			editTextNumSocio.setText("");
		}else{
			bt_regist.setVisibility(View.VISIBLE);
		}
		// Removes the listener from an earlier initAtivity call before adding the new one, so only
		// one keyboard watcher stays attached.
		decorView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
		decorView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override public void onGlobalLayout() {
				Rect visibleFrame = new Rect();
				decorView.getWindowVisibleDisplayFrame(visibleFrame);
				// Estimates the soft keyboard height as the root view height minus the bottom of
				// the visible frame. Example: root 1200 px and visible bottom 700 px give 500 px;
				// that is above 1200 × 0.15 = 180, so the keyboard counts as open.
				int screenHeight = decorView.getRootView().getHeight();

				// visibleFrame.bottom is the position above soft keypad or device button.
				// if keypad is shown, the visibleFrame.bottom is smaller than that before.
				int keypadHeight = screenHeight - visibleFrame.bottom;

				// While the keyboard is open, the employee login link and the version label are
				// hidden in both onlyCard and cardAndLogin modes, freeing space above the
				// keyboard. When it closes, the label returns, but the link returns only in
				// cardAndLogin mode without visibleLogin.
				if (keypadHeight > screenHeight * 0.15) { // 0.15 ratio is perhaps enough to determine keypad height.
					// keyboard is opened
					if(prefs.contains("onlyCard")){
						linearLayoutLoginFuncionario.setVisibility(View.GONE);
						versionName.setVisibility(View.GONE);
					}else if(prefs.contains("cardAndLogin")){
						if(prefs.contains("visibleLogin")) {
							linearLayoutLoginFuncionario.setVisibility(View.GONE);
							versionName.setVisibility(View.GONE);
						}else{
							linearLayoutLoginFuncionario.setVisibility(View.GONE);
							versionName.setVisibility(View.GONE);
						}
					}				} else {
					if(prefs.contains("onlyCard")){
						linearLayoutLoginFuncionario.setVisibility(View.GONE);
						versionName.setVisibility(View.VISIBLE);
					}else if(prefs.contains("cardAndLogin")){
						if(prefs.contains("visibleLogin")) {
							linearLayoutLoginFuncionario.setVisibility(View.GONE);
							versionName.setVisibility(View.VISIBLE);
						}else{
							linearLayoutLoginFuncionario.setVisibility(View.VISIBLE);
							versionName.setVisibility(View.VISIBLE);
						}
					}				}
			}
		});
		// First layout pass by mode. onlyCard shows username, password and connect. cardAndLogin
		// with visibleLogin shows either credentials or member number, depending on tipoLogin.
		// cardAndLogin without visibleLogin shows the card prompt and the employee link. With
		// neither flag these views keep their current visibility.
		if(prefs.contains("onlyCard")){
			linearLayoutSessaoPt.setVisibility(View.GONE);
			textViewPasseCartao.setVisibility(View.GONE);
			bt_connect.setVisibility(View.VISIBLE);
			editTextUsername.setVisibility(View.VISIBLE);
			editTextUsernameRFID.setVisibility(View.GONE);
			editTextPassword.setVisibility(View.VISIBLE);
			linearLayoutLoginFuncionario.setVisibility(View.GONE);
		}else if(prefs.contains("cardAndLogin")){
			if(prefs.contains("visibleLogin")) {
				linearLayoutSessaoPt.setVisibility(View.GONE);
				textViewPasseCartao.setVisibility(View.GONE);
				bt_connect.setVisibility(View.VISIBLE);
				editTextUsername.setVisibility(View.VISIBLE);
				editTextUsernameRFID.setVisibility(View.GONE);
				editTextPassword.setVisibility(View.VISIBLE);
				linearLayoutLoginFuncionario.setVisibility(View.GONE);




				// tipoLogin comes from correctPrefs. Only the exact credentials label selects
				// username and password; any other value shows the member-number field.
				if(tipoLogin.equals("Credências de entrada na aplicação")){
					editTextPassword.setVisibility(View.VISIBLE);
					editTextUsername.setVisibility(View.VISIBLE);
					editTextNumSocio.setVisibility(View.GONE);
					bt_regist.setVisibility(View.VISIBLE);
				}else{
					editTextPassword.setVisibility(View.GONE);
					editTextUsername.setVisibility(View.GONE);
					editTextNumSocio.setVisibility(View.VISIBLE);
					bt_regist.setVisibility(View.GONE);
				}
			}else{
				linearLayoutSessaoPt.setVisibility(View.GONE);
				textViewPasseCartao.setVisibility(View.VISIBLE);
				bt_connect.setVisibility(View.GONE);
				editTextUsername.setVisibility(View.GONE);
				editTextPassword.setVisibility(View.GONE);
				linearLayoutLoginFuncionario.setVisibility(View.VISIBLE);

			}

		}
		// Tapping the employee link switches to username and password and sets onlyCode. While
		// onlyCode is set, the Enter handlers and connectToServer_DataBasePT accept only the
		// configuration code; any other entry restores the card layout, clears the fields and
		// removes onlyCode instead of logging in.
		linearLayoutLoginFuncionario.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				linearLayoutSessaoPt.setVisibility(View.GONE);
				bt_connect.setVisibility(View.VISIBLE);
				editTextUsername.setVisibility(View.VISIBLE);
				editTextUsernameRFID.setVisibility(View.GONE);
				editTextPassword.setVisibility(View.VISIBLE);
				linearLayoutLoginFuncionario.setVisibility(View.VISIBLE);
				prefs.edit().putString("onlyCode", "YES").apply();
			}
		});
		// buttonLogin is looked up by the same id as bt_connect, so both fields refer to one
		// button; disabling buttonLogin disables the visible connect button.
		linearLayoutMain = (LinearLayout) findViewById(R.id.ll1);
		buttonLogin = (Button) findViewById(R.id.bt_connect);

		

		// Enter in the password field runs checks in this order: the configuration code opens
		// OnVirtualGymUpdateApp; onlyCode handling; with a card reader configured, any text in
		// password or username starts a card-type login (2); otherwise both fields must be filled
		// for a credentials login (1). handled stays false when only a toast is shown, so the key
		// event is not consumed.
		editTextPassword.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v,int keyCode,KeyEvent event)
			{ boolean handled = false;
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))
				{
					hideKeyboard();
					if(editTextPassword.getText().toString().equals(Constants.CODIGO_ATUALIZAR_APP)) {
						editTextPassword.setText("");
						Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymUpdateApp.class);
						mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(mainScreen);
						handled = true;
					}else if(prefs.contains("onlyCode")){
						if(editTextPassword.getText().toString().equals(Constants.CODIGO_ATUALIZAR_APP)) {
							editTextPassword.setText("");
							prefs.edit().remove("loginUser").commit();
							Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymUpdateApp.class);
							mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(mainScreen);
							handled = true;
						}else{
							linearLayoutSessaoPt.setVisibility(View.GONE);
							textViewPasseCartao.setVisibility(View.VISIBLE);
							bt_connect.setVisibility(View.GONE);
							editTextUsername.setVisibility(View.GONE);
							editTextPassword.setVisibility(View.GONE);
							linearLayoutLoginFuncionario.setVisibility(View.VISIBLE);
							editTextPassword.setText("");
							editTextUsername.setText("");
							editTextUsernameRFID.setText("");
							prefs.edit().remove("onlyCode").commit();
							handled = true;
						}
					}else if(editTextPassword.getText().toString().equals(Constants.CODIGO_ATUALIZAR_APP)) {
						editTextPassword.setText("");
						prefs.edit().remove("loginUser").commit();
						Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymUpdateApp.class);
						mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(mainScreen);
						handled = true;
					}else {
						// In card-type login goToPtReservation takes the tag from the username
						// field first, so typed text in these fields is sent as tagRFID, not as
						// username and password.
						if (editTextPassword.length() != 0 && prefs.contains("VendorIDRFID")) {
							goToPtReservation(2);
							handled = true;
						} else if (editTextUsername.length() != 0 && prefs.contains("VendorIDRFID")) {
							goToPtReservation(2);
							handled = true;
						} else {
							if (editTextPassword.length() == 0) {
								Toast.makeText(OnVirtualGymPTSessionLogin.this, "Introduz a tua password.", Toast.LENGTH_SHORT).show();
							} else if (editTextUsername.length() == 0) {
								Toast.makeText(OnVirtualGymPTSessionLogin.this, "Introduz o teu username.", Toast.LENGTH_SHORT).show();
							} else {
								progressBar.setVisibility(View.VISIBLE);
								goToPtReservation(1);
							handled = true;
						}			}			}			}			return handled;} });



		// Same decision order as the password handler, except that the username field is tested
		// before the password field for the card-type shortcut.
		editTextUsername.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v,int keyCode,KeyEvent event)
			{ boolean handled = false;
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))
				{

					hideKeyboard();
					if(editTextPassword.getText().toString().equals(Constants.CODIGO_ATUALIZAR_APP)) {
						editTextPassword.setText("");
						Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymUpdateApp.class);
						mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(mainScreen);
						handled = true;
					}else if(prefs.contains("onlyCode")){
						if(editTextPassword.getText().toString().equals(Constants.CODIGO_ATUALIZAR_APP)) {
							editTextPassword.setText("");
							prefs.edit().remove("loginUser").commit();
							Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymUpdateApp.class);
							mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(mainScreen);
							handled = true;
						}else{
							linearLayoutSessaoPt.setVisibility(View.GONE);
							textViewPasseCartao.setVisibility(View.VISIBLE);
							bt_connect.setVisibility(View.GONE);
							editTextUsername.setVisibility(View.GONE);
							editTextPassword.setVisibility(View.GONE);
							linearLayoutLoginFuncionario.setVisibility(View.VISIBLE);
							editTextPassword.setText("");
							editTextUsername.setText("");
							editTextUsernameRFID.setText("");
							prefs.edit().remove("onlyCode").commit();
							handled = true;
						}
					}else if(editTextPassword.getText().toString().equals(Constants.CODIGO_ATUALIZAR_APP)) {
						editTextPassword.setText("");
						prefs.edit().remove("loginUser").commit();
						Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymUpdateApp.class);
						mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(mainScreen);
						handled = true;
					}else {
						if (editTextUsername.length() != 0 && prefs.contains("VendorIDRFID")) {
							goToPtReservation(2);
							handled = true;
						} else if (editTextPassword.length() != 0 && prefs.contains("VendorIDRFID")) {
							goToPtReservation(2);
							handled = true;
						} else {
							if (editTextPassword.length() == 0) {
								Toast.makeText(OnVirtualGymPTSessionLogin.this, "Introduz a tua password.", Toast.LENGTH_SHORT).show();
							} else if (editTextUsername.length() == 0) {
								Toast.makeText(OnVirtualGymPTSessionLogin.this, "Introduz o teu username.", Toast.LENGTH_SHORT).show();
							} else {
								progressBar.setVisibility(View.VISIBLE);

								goToPtReservation(1);
								handled = true;
							}
						}
					}
				}
				return handled;}
		});

		// Enter in the hidden RFID field submits whatever the reader or a keyboard typed there. An
		// empty field only shows a toast; any other text, apart from the configuration code,
		// starts a card-type login.
		editTextUsernameRFID.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v,int keyCode,KeyEvent event)
			{ boolean handled = false;
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))
				{

					hideKeyboard();
					if(editTextUsernameRFID.getText().toString().equals(Constants.CODIGO_ATUALIZAR_APP)) {
						editTextUsernameRFID.setText("");
						Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymUpdateApp.class);
						mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(mainScreen);
						handled = true;
					}else if(prefs.contains("onlyCode")){
						if(editTextUsernameRFID.getText().toString().equals(Constants.CODIGO_ATUALIZAR_APP)) {
							editTextUsernameRFID.setText("");
							prefs.edit().remove("loginUser").commit();
							Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymUpdateApp.class);
							mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(mainScreen);
							handled = true;
						}else{
							linearLayoutSessaoPt.setVisibility(View.GONE);
							textViewPasseCartao.setVisibility(View.VISIBLE);
							bt_connect.setVisibility(View.GONE);
							editTextUsername.setVisibility(View.GONE);
							editTextPassword.setVisibility(View.GONE);
							linearLayoutLoginFuncionario.setVisibility(View.VISIBLE);
							editTextPassword.setText("");
							editTextUsername.setText("");
							editTextUsernameRFID.setText("");
							prefs.edit().remove("onlyCode").commit();
							handled = true;
						}
					}else if(editTextUsernameRFID.getText().toString().equals(Constants.CODIGO_ATUALIZAR_APP)) {
						editTextUsernameRFID.setText("");
						prefs.edit().remove("loginUser").commit();
						Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymUpdateApp.class);
						mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(mainScreen);
						handled = true;
					}else {
						if (editTextUsernameRFID.length() == 0) {
							Toast.makeText(OnVirtualGymPTSessionLogin.this, "Introduz o teu username.", Toast.LENGTH_SHORT).show();
						} else {
							progressBar.setVisibility(View.VISIBLE);
							goToPtReservation(2);
							handled = true;
						}


					}
				}
				return handled;}
		});

		// Enter in the member-number field submits only when a card reader is configured, and then
		// through the card path, which falls back to this field when username and RFID are empty.
		// Without VendorIDRFID the key does nothing beyond hiding the keyboard, and the connect
		// button is the way to log in.
		editTextNumSocio.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v,int keyCode,KeyEvent event)
			{ boolean handled = false;
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))
				{

					hideKeyboard();
					if(editTextNumSocio.getText().toString().equals(Constants.CODIGO_ATUALIZAR_APP)) {
						editTextNumSocio.setText("");
						Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymUpdateApp.class);
						mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(mainScreen);
						handled = true;
					}else if(prefs.contains("onlyCode")){
						if(editTextNumSocio.getText().toString().equals(Constants.CODIGO_ATUALIZAR_APP)) {
							editTextNumSocio.setText("");
							prefs.edit().remove("loginUser").commit();
							Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymUpdateApp.class);
							mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(mainScreen);
							handled = true;
						}else{
							linearLayoutSessaoPt.setVisibility(View.GONE);
							textViewPasseCartao.setVisibility(View.VISIBLE);
							bt_connect.setVisibility(View.GONE);
							editTextUsername.setVisibility(View.GONE);
							editTextPassword.setVisibility(View.GONE);
							linearLayoutLoginFuncionario.setVisibility(View.VISIBLE);
							editTextPassword.setText("");
							editTextUsername.setText("");
							editTextUsernameRFID.setText("");
							prefs.edit().remove("onlyCode").commit();
							handled = true;
						}
					}else if(editTextNumSocio.getText().toString().equals(Constants.CODIGO_ATUALIZAR_APP)) {
						editTextNumSocio.setText("");
						prefs.edit().remove("loginUser").commit();
						Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymUpdateApp.class);
						mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(mainScreen);
						handled = true;
					}else {
						if (prefs.contains("VendorIDRFID")) {
							progressBar.setVisibility(View.VISIBLE);
								goToPtReservation(2);
								handled = true;
						}
					}
				}
				return handled;}
		});

		// Second layout pass, run after the listeners are set, which decides the final state. In
		// card-only mode (cardAndLogin without visibleLogin) it also hides the soft keyboard, sets
		// the card prompt text, shows the RFID field and hides member number and register. Unlike
		// the first pass, the onlyCard branch here leaves the employee link untouched.
		if(prefs.contains("onlyCard")){
			linearLayoutSessaoPt.setVisibility(View.GONE);
			textViewPasseCartao.setVisibility(View.GONE);
			bt_connect.setVisibility(View.VISIBLE);
			editTextUsername.setVisibility(View.VISIBLE);
			editTextUsernameRFID.setVisibility(View.GONE);
			editTextPassword.setVisibility(View.VISIBLE);
		}else if(prefs.contains("cardAndLogin")){
			if(prefs.contains("visibleLogin")) {
				linearLayoutSessaoPt.setVisibility(View.GONE);
				textViewPasseCartao.setVisibility(View.GONE);
				bt_connect.setVisibility(View.VISIBLE);
				editTextUsername.setVisibility(View.VISIBLE);
				editTextUsernameRFID.setVisibility(View.GONE);
				editTextPassword.setVisibility(View.VISIBLE);
				


				if(tipoLogin.equals("Credências de entrada na aplicação")){
					editTextPassword.setVisibility(View.VISIBLE);
					editTextUsername.setVisibility(View.VISIBLE);
					editTextNumSocio.setVisibility(View.GONE);
					bt_regist.setVisibility(View.VISIBLE);
				}else{
					editTextPassword.setVisibility(View.GONE);
					editTextUsername.setVisibility(View.GONE);
					editTextNumSocio.setVisibility(View.VISIBLE);
					bt_regist.setVisibility(View.GONE);
				}

			}else{
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
				linearLayoutSessaoPt.setVisibility(View.GONE);
				textViewPasseCartao.setVisibility(View.VISIBLE);
				textViewPasseCartao.setText("Passe o seu cartão no leitor de cartões.");
				editTextUsernameRFID.setVisibility(View.VISIBLE);
				bt_regist.setVisibility(View.GONE);
				bt_connect.setVisibility(View.GONE);
				editTextUsername.setVisibility(View.GONE);
				editTextPassword.setVisibility(View.GONE);

				editTextNumSocio.setVisibility(View.GONE);

			}
		}

		// The receiver is registered only when a card reader vendor id is stored. unregReceiver
		// runs first so that repeated initAtivity calls keep a single registration; it ignores the
		// error when nothing is registered.
		usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
		if(prefs.contains("VendorIDRFID")){
			IntentFilter filter = new IntentFilter();
			filter.addAction(ACTION_USB_PERMISSION);
			filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
			filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
			unregReceiver();
			registerReceiver(broadcastReceiverPtLogin, filter);
			// Requests permission for a reader that is already plugged in; the answer arrives in
			// broadcastReceiverPtLogin.
			onClickStart();
		}else{
			unregReceiver();
		}
		// Also asks permission for a device matching the separate VendorID key. The receiver opens
		// only devices whose vendor id equals VendorIDRFID, so this request alone does not start a
		// serial connection here. The loop stops at the first match and leaves device pointing at
		// the last entry examined.
		if(prefs.contains("VendorID")){
			prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
			HashMap<String, UsbDevice> usbDevices = usbManager.getDeviceList();
			if(!usbDevices.isEmpty()) {
				for (Map.Entry<String, UsbDevice> entry : usbDevices.entrySet()) {
					device = entry.getValue();
					int deviceVID = device.getVendorId();
					if (deviceVID == Integer.parseInt(prefs.getString("VendorID", "0"))) {
						PendingIntent pi = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
						usbManager.requestPermission(device, pi);
						break;
					}
				}
			}
		}
		ListView lv = (ListView) findViewById(R.id.listViewMenu);

		// Builds the side menu list from prefs; "3" is passed as given.
		ConstantsNew.configSideMenu(prefs, getApplicationContext(), this, lv, "3");
		
	}

	/**
	 * After the default back handling, drops Activity and loginUser so the next screen does not
	 * inherit them.
	 */
	@Override    
	public void onBackPressed() {
		super.onBackPressed();  
		prefs.edit().remove("Activity").commit();
		if(prefs.contains("loginUser")){
			prefs.edit().remove("loginUser").commit();
		}
	}

	/**
	 * Maps the settings kept for this login type (keys ending in TipoLogin3) onto the generic
	 * visibleLogin and VendorIDRFID keys that the rest of the class reads. VendorIDRFIDSaved keeps
	 * a copy of the reader id so it can be restored after being removed. Example: with
	 * VendorIDRFID "1234" and usarCartaoTipoLogin3 "N", VendorIDRFID is removed while
	 * VendorIDRFIDSaved stays "1234"; once the flag is back to "S", VendorIDRFID is rewritten as
	 * "1234". All edits go into one editor and are applied together at the end.
	 */
	public void correctPrefs() {
		// Defaults to member-number login when no tipoLogin3 value is stored.
		tipoLogin = prefs.getString("tipoLogin3", "Número de Sócio");
		SharedPreferences.Editor editor = prefs.edit();

		// visibleLoginSaved is recorded only when none of the four per-type visibility keys exist,
		// so an older plain visibleLogin setting survives the mapping below.
		if (!prefs.contains("visibleLoginTipoLogin") && !prefs.contains("visibleLoginTipoLogin2") && !prefs.contains("visibleLoginTipoLogin3") && !prefs.contains("visibleLoginTipoLogin4")) {
			if (prefs.contains("visibleLogin") && !prefs.contains("visibleLoginSaved"))
				editor.putString("visibleLoginSaved", "YES");
		}

		if (prefs.contains("VendorIDRFID") && !prefs.contains("VendorIDRFIDSaved"))
			editor.putString("VendorIDRFIDSaved", prefs.getString("VendorIDRFID", ""));


		// visibleLoginTipoLogin3 decides visibleLogin when present: "S" sets it and anything else
		// removes it. Without that key the saved copy decides, and with neither the key is
		// removed.
		if (prefs.contains("visibleLoginTipoLogin3")) {
			if (prefs.getString("visibleLoginTipoLogin3", "S").equals("S"))
				editor.putString("visibleLogin", "YES");
			else
				editor.remove("visibleLogin");
		} else if (prefs.contains("visibleLoginSaved"))
			editor.putString("visibleLogin", "YES");
		else
			editor.remove("visibleLogin");

		if (prefs.contains("VendorIDRFID") || prefs.contains("VendorIDRFIDSaved")) {
			if (prefs.getString("usarCartaoTipoLogin3", "S").equals("S"))
				editor.putString("VendorIDRFID", prefs.getString("VendorIDRFIDSaved", prefs.getString("VendorIDRFID", "")));
			else
				editor.remove("VendorIDRFID");
		}

		// apply writes asynchronously, but SharedPreferences updates its in-memory values at once,
		// so initAtivity right after sees the new keys.
		editor.apply();
	}

	/**
	 * Each return to the screen clears onlyCode, reruns correctPrefs and initAtivity (so on first
	 * launch initAtivity runs twice), clears the inputs and applies the mode layout a third time.
	 * It then sizes the columns, sets focus and input type, and may restart the app.
	 */
	@Override
	protected void onResume() {
		super.onResume();


		hideKeyboard();

		prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

		prefs.edit().putInt("Activity", 1).commit();
		prefs.edit().remove("onlyCode").commit();

		correctPrefs();

		initAtivity();

		// The side menu gets sideMenuSize percent of the width, default 30. Example: 30 gives the
		// left column weight 0.7 and the right 0.3. With one option or none the right column is
		// hidden and the left takes weight 1.
		int sideMenuSize = prefs.getInt("sideMenuSize", 30);

		editTextUsername.setText("");
		editTextPassword.setText("");
		editTextUsernameRFID.setText("");
		editTextNumSocio.setText("");
		if(prefs.contains("onlyCard")){
			linearLayoutSessaoPt.setVisibility(View.GONE);
			textViewPasseCartao.setVisibility(View.GONE);
			bt_connect.setVisibility(View.VISIBLE);
			editTextUsername.setVisibility(View.VISIBLE);
			editTextUsernameRFID.setVisibility(View.GONE);
			editTextPassword.setVisibility(View.VISIBLE);
		}else if(prefs.contains("cardAndLogin")){
			if(prefs.contains("visibleLogin")) {
				linearLayoutSessaoPt.setVisibility(View.GONE);
				textViewPasseCartao.setVisibility(View.GONE);
				bt_connect.setVisibility(View.VISIBLE);
				editTextUsername.setVisibility(View.VISIBLE);
				editTextUsernameRFID.setVisibility(View.GONE);
				editTextPassword.setVisibility(View.VISIBLE);
				if(tipoLogin.equals("Credências de entrada na aplicação")){
					editTextPassword.setVisibility(View.VISIBLE);
					editTextUsername.setVisibility(View.VISIBLE);
					editTextNumSocio.setVisibility(View.GONE);
					bt_regist.setVisibility(View.VISIBLE);
				}else{
					editTextPassword.setVisibility(View.GONE);
					editTextUsername.setVisibility(View.GONE);
					editTextNumSocio.setVisibility(View.VISIBLE);
					bt_regist.setVisibility(View.GONE);
				}
			}else{
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
				linearLayoutSessaoPt.setVisibility(View.GONE);
				textViewPasseCartao.setVisibility(View.VISIBLE);
				textViewPasseCartao.setText("Passe o seu cartão no leitor de cartões.");
				bt_regist.setVisibility(View.GONE);
				editTextUsernameRFID.setVisibility(View.VISIBLE);
				bt_connect.setVisibility(View.GONE);
				editTextUsername.setVisibility(View.GONE);
				editTextPassword.setVisibility(View.GONE);
				editTextNumSocio.setVisibility(View.GONE);

			}
		}
		LinearLayout linearLayoutLeft = (LinearLayout) findViewById(R.id.linearLayoutLeft);
		LinearLayout linearLayoutRight = (LinearLayout) findViewById(R.id.linearLayoutRight);
		if (ConstantsNew.allOptions.size() > 1) {
			LinearLayout.LayoutParams paramsLeft = (LinearLayout.LayoutParams) linearLayoutLeft.getLayoutParams();
			paramsLeft.weight = 1 - (sideMenuSize / 100f);
			linearLayoutLeft.setLayoutParams(paramsLeft);
			LinearLayout.LayoutParams paramsRight = (LinearLayout.LayoutParams) linearLayoutRight.getLayoutParams();
			paramsRight.weight = sideMenuSize / 100f;
			linearLayoutRight.setLayoutParams(paramsRight);
		} else {
			LinearLayout.LayoutParams paramsLeft = (LinearLayout.LayoutParams) linearLayoutLeft.getLayoutParams();
			paramsLeft.weight = 1;
			linearLayoutLeft.setLayoutParams(paramsLeft);
			linearLayoutRight.setVisibility(View.GONE);
		}

		correctFocus();

		boolean defaultValueOldMenu = false;
		if ("GoFitness".equals("MarFitness")) {
			defaultValueOldMenu = true;
		}
		// The old-menu block and its separator are shown only when useOldMenu is true;
		// defaultValueOldMenu is used when the key is absent.
		boolean useOldMenu = prefs.getBoolean("useOldMenu", defaultValueOldMenu);

		if (useOldMenu) {
			linearLayoutOldMenu.setVisibility(View.VISIBLE);
			linearLayoutSeparator.setVisibility(View.VISIBLE);
		} else {
			linearLayoutOldMenu.setVisibility(View.GONE);
			linearLayoutSeparator.setVisibility(View.GONE);
		}

		// Without a card reader the member-number field takes digits only. With a reader, Enter in
		// this field submits through the card path, so non-digit text is allowed.
		if (!prefs.contains("VendorIDRFID")) {
			editTextNumSocio.setInputType(InputType.TYPE_CLASS_NUMBER);
		} else {
			editTextNumSocio.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
		}

		// A stored restartApp flag set to true is removed before
		// OnVirtualGymConfigureTablet.triggerRebirth runs, so the restart happens once.
		if (prefs.contains("restartApp")) {
			boolean restart = prefs.getBoolean("restartApp", false);
			if (restart) {
				prefs.edit().remove("restartApp").apply();
				OnVirtualGymConfigureTablet.triggerRebirth(getApplicationContext());
			}
		}

	}


	/**
	 * Puts focus on the field the current mode reads: credentials mode focuses username,
	 * member-number mode focuses member number, and card-only mode focuses the RFID field that
	 * tvAppend writes into.
	 */
	private void correctFocus() {
		prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
		if (prefs.contains("visibleLogin")) {
			if (tipoLogin.equals("Credências de entrada na aplicação")) {
				editTextUsername.requestFocus();
			} else {
				editTextNumSocio.requestFocus();
			}
		} else {
			editTextUsernameRFID.requestFocus();
		}
	}

	/**
	 * Unregisters the USB receiver and closes any open serial connection so the reader is released
	 * when the screen goes away; the gc calls only ask the runtime to collect.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregReceiver();
		if (serial != null) serial.close();

		System.gc();
		Runtime.getRuntime().gc();

	}

	/**
	 * Any exception is swallowed, including the one unregisterReceiver throws when the receiver
	 * was never registered, so callers can unregister without checking first.
	 */
	public void unregReceiver() {
		try {
			if (broadcastReceiverPtLogin != null) {
				unregisterReceiver(broadcastReceiverPtLogin);
			}
		} catch (Exception e) {
		}
	}
	/**
	 * Leaves the screen through onBackPressed, which also clears Activity and loginUser.
	 */
	public void backToChooseMode(View view) {
		hideKeyboard();

		onBackPressed();
	}




	/**
	 * Builds and posts the login request. buttonOrCard 2 sends a card tag taken from the first
	 * non-empty of the username, RFID and member-number fields, converted according to TipoRFID.
	 * Any other value sends username and password or numSocio, depending on tipoLogin. The
	 * response handler decides between opening the session screen, showing a dialog, or showing a
	 * toast.
	 */
	public void goToPtReservation(final int buttonOrCard) {
		StringEntity entity = null;
		JSONObject jsonParams = new JSONObject();
		progressBar.setVisibility(View.VISIBLE);
		prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
		try{
			// If the progress dialog cannot be shown, the method stops without sending. When a
			// card reader is configured it first clears the inputs and restarts whichever login
			// screen is on top of the task, with a card-read error toast.
			progressDialog = ProgressDialog.show(OnVirtualGymPTSessionLogin.this,"", "A carregar treinos disponíveis.\n\nPor favor aguarde...");
		}catch (RuntimeException e1) {
			if (prefs.contains("VendorIDRFID")) {
				prefs.edit().remove("loginUser").commit();
				editTextPassword.setText("");
				editTextUsername.setText("");
				editTextUsernameRFID.setText("");
				if (checkIfExistLoginClassActivityOnStack() == true) {
					Toast.makeText(getBaseContext(), "Erro na leitura do Cartão.\n\nPor favor tente novamente...", Toast.LENGTH_LONG).show();
					Intent mainScreen = new Intent(getApplicationContext(), VirtualGymLoginClassActivity.class);
					mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(mainScreen);
					finish();
					return;
				} else if (checkIfExistLoginUserActivityOnStack() == true) {
					Toast.makeText(getBaseContext(), "Erro na leitura do Cartão.\n\nPor favor tente novamente...", Toast.LENGTH_LONG).show();
					Intent mainScreen = new Intent(getApplicationContext(), VirtualGymLoginActivity.class);
					mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(mainScreen);
					finish();
					return;
				} else if (checkIfExistPtLoginActivityOnStack() == true) {
					Toast.makeText(getBaseContext(), "Erro na leitura do Cartão.\n\nPor favor tente novamente...", Toast.LENGTH_LONG).show();
					Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymPTSessionLogin.class);
					mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(mainScreen);
					finish();
					return;
				}
			}
			return;
		}
		try {
			// An entity with an empty JSON object is built first. If anything below throws before
			// the final entity is built, this empty-object body is what gets posted. The dialog is
			// dismissed here, so during the request only the progress bar stays visible.
			entity = new StringEntity(jsonParams.toString(), "UTF-8");
			if (progressDialog != null)
				progressDialog.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}


		// The connect button stays disabled until onSuccess, onFailure or a dialog handler
		// re-enables it.
		buttonLogin.setEnabled(false);

		try {
			jsonParams.put("gymName", prefs.getString("gymName", ""));
			
				// Card path. The fields are cleared right after reading so the next card read
				// starts from an empty field.
				if(buttonOrCard == 2){
					String valorEditText = editTextUsername.getText().toString();
					if (valorEditText.length() == 0)
						valorEditText = editTextUsernameRFID.getText().toString();

					if (valorEditText.length() == 0)
						valorEditText = editTextNumSocio.getText().toString();

					editTextUsername.setText("");
					editTextUsernameRFID.setText("");
					editTextNumSocio.setText("");

					// DECIMAL sends the value returned by CalculationUtilities.hex2decimal.
					// HEXADECIMALCONV parses the text as a decimal long and passes it to
					// decimal2hex, keeping the text unchanged if that fails. Any other TipoRFID
					// sends the text as read. The value is trimmed before sending, which also
					// strips a trailing newline from the reader.
					if(prefs.getString("TipoRFID","Vazio").equals("DECIMAL"))
						valorEditText = String.valueOf(CalculationUtilities.hex2decimal(valorEditText));
					else if(prefs.getString("TipoRFID","Vazio").equals("HEXADECIMALCONV"))
					{
						// on failure the tag is sent unchanged
						try
						{
							valorEditText = CalculationUtilities.decimal2hex(Long.valueOf(valorEditText.trim()));
						}
						catch(Exception ex)
						{
						}
					}

					jsonParams.put("tagRFID",valorEditText.trim());
				}else{
						// Typed path: the credentials label sends username and password, "Número
						// de Sócio" sends numSocio, and any other tipoLogin value adds neither.
						if (tipoLogin.equals("Credências de entrada na aplicação")) {
							jsonParams.put("username",editTextUsername.getText().toString());
							jsonParams.put("password",editTextPassword.getText().toString());
						} else if(tipoLogin.equals("Número de Sócio")){
							jsonParams.put("numSocio",editTextNumSocio.getText().toString());
						}
				}
			
			// showName is sent as 1 only when the stored showName setting is exactly "Sim";
			// otherwise 0.
			if(prefs.getString("showName","Não").equals("Sim"))
				jsonParams.put("showName",1);
			else
				jsonParams.put("showName",0); 

			editTextUsername.setText("");
			editTextUsernameRFID.setText("");

			// SDK 23 and later read the wlan0 interface; older versions ask WifiManager. Whatever
			// was found, possibly null, is stored under valorMacAdress, and a null result falls
			// back to the eth0 address, which is stored again.
			if (Build.VERSION.SDK_INT >= 23) {
				macAdressWiFi = getMacAddr();
			} else {
				macAdressWiFi = getMacAddress(getBaseContext());

			}

			prefs.edit().putString("valorMacAdress", macAdressWiFi).commit();

			if(macAdressWiFi == null){
				macAdressWiFi = getMacAddressEthernet();

				prefs.edit().putString("valorMacAdress", macAdressWiFi).commit();
			}

			jsonParams.put("macAddress", macAdressWiFi);

			// typeOfLogin is always 3 for this screen.
			jsonParams.put("typeOfLogin",3);
			entity = new StringEntity(jsonParams.toString(), "UTF-8");

		} catch (Exception e) {
			e.printStackTrace();
		}
		// POSTs the JSON body to the loginGenericReservation method under Constants.BASE_URL; the
		// callbacks below re-enable the button and refocus the input field.
		RestClient.postJson(getBaseContext(),Constants.BASE_URL,"apiCalendarAndSchedule.php?method=loginGenericReservation", entity, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {

				correctFocus();

				buttonLogin.setEnabled(true);
				String stringResponse = "";
				try {
					stringResponse = new String(response, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				progressBar.setVisibility(View.GONE);

				// Duration containers are rebuilt for every response so values from an earlier
				// member cannot leak into the next session screen.
				duracaoAulaPt = new HashMap<String, String>();
				duracaoAulaPtList = new ArrayList<String>();

				prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
				JSONObject json;
				try {
					json = new JSONObject(stringResponse);
					idQuestionariosNPS = null;
					idTipoQuestionarioNPS = null;

					if (json.has("questionariosNPS")) {
						JSONObject questionariosNPS = json.getJSONObject("questionariosNPS");
						idQuestionariosNPS = questionariosNPS.getInt("idQuestionarios");
						idTipoQuestionarioNPS = questionariosNPS.getInt("idTipoQuestionario");
					}

					// A token in the response is stored as accessToken for later requests.
					if(json.has("token"))
						prefs.edit().putString("accessToken", json.getString("token")).apply();


					// Status dispatch on successLoginGenericReservation. Any non-1 status with
					// both title and message shows the server's own dialog; 0 shows a generic
					// failure; 1 opens the session; 6 handles an exhausted pack; other values show
					// the message or a default text. Example:
					// {"successLoginGenericReservation":"6","message":"m","title":"t"} takes the
					// first branch, while the same object without title reaches the 6 branch.
					if (Integer.parseInt(json.getString("successLoginGenericReservation")) != 1 && json.has("message") && json.has("title")) {
						showAlertDialogMessage(json.getString("title"), json.getString("message"));
					} else if (Integer.parseInt(json.getString("successLoginGenericReservation")) == 0) {
						showAlertDialogMessage("Falha ao realizar o login.", "Por favor, tente novamente.");
					} else {
						if (Integer.parseInt(json.getString("successLoginGenericReservation")) == 1) {
							JSONObject json2 = null;
							JSONArray json_arrayData;
							JSONObject json_data;
							json2 = new JSONObject(stringResponse);

							// Each array is looped fully and every element overwrites the same
							// fields, so with several entries the last one wins.
							json_arrayData = json2.getJSONArray("getUserTablet");
							for (int i = 0; i < json_arrayData.length(); i++) {
								json_data = json_arrayData.getJSONObject(i);

								
								nomeUser = json_data.getString("nome");
								numeroSocio = json_data.getString("numSocio");
							}


							JSONArray json_arrayData_client_manager = json2.getJSONArray("getClientManagerTablet");
							for (int i = 0; i < json_arrayData_client_manager.length(); i++) {
								JSONObject json_data_client_manager = json_arrayData_client_manager.getJSONObject(i);

								numeroFuncinario = json_data_client_manager.getString("numFuncionario");
								nickName = json_data_client_manager.getString("nickname");

							}

							// getSessionOfUser takes priority: it sends versionOfPt "1" and the
							// id-to-duration map. Otherwise getPtTablet sends versionOfPt "0" and
							// the duration list. With neither key nothing is opened and no message
							// is shown, though the button is already enabled again.
							if (new JSONObject(stringResponse).has("getSessionOfUser")) {
								JSONArray json_arrayData_session_of_user = json2.getJSONArray("getSessionOfUser");
								for (int i = 0; i < json_arrayData_session_of_user.length(); i++) {
									JSONObject json_data_Session_of_user = json_arrayData_session_of_user.getJSONObject(i);
									idPagamentoSessoes = json_data_Session_of_user.getString("idPagamentoSessoes");
									duracao = json_data_Session_of_user.getString("duracao");
									duracaoAulaPt.put(idPagamentoSessoes,duracao);
								}
								
								Intent myIntent = new Intent(OnVirtualGymPTSessionLogin.this, OnVirtualGymPtSession.class);
								myIntent.putExtra("versionOfPt", String.valueOf(1));
								myIntent.putExtra("nomeUser", nomeUser);
								myIntent.putExtra("numeroSocio", numeroSocio);
								myIntent.putExtra("numeroFuncinario", numeroFuncinario);
								myIntent.putExtra("nickName", nickName);
								myIntent.putExtra("mylist", duracaoAulaPt);
								if (idQuestionariosNPS != null && idTipoQuestionarioNPS != null) {
									myIntent.putExtra("idQuestionariosNPS", idQuestionariosNPS);
									myIntent.putExtra("idTipoQuestionarioNPS", idTipoQuestionarioNPS);
								}


								OnVirtualGymPTSessionLogin.this.startActivity(myIntent);
								OnVirtualGymPTSessionLogin.this.finish();

							}else if(new JSONObject(stringResponse).has("getPtTablet")){
								JSONArray json_arrayData_Pt = json2.getJSONArray("getPtTablet");
								for (int i = 0; i < json_arrayData_Pt.length(); i++) {
									JSONObject json_data_pt = json_arrayData_Pt.getJSONObject(i);
									duracaoAulaPtList.add(json_data_pt.getString("duracao"));
								}
								
								Intent myIntent = new Intent(OnVirtualGymPTSessionLogin.this, OnVirtualGymPtSession.class);
								myIntent.putExtra("versionOfPt", String.valueOf(0));
								myIntent.putExtra("nomeUser", nomeUser);
								myIntent.putExtra("numeroSocio", numeroSocio);
								myIntent.putExtra("numeroFuncinario", numeroFuncinario);
								myIntent.putExtra("nickName", nickName);
								myIntent.putExtra("mylist", duracaoAulaPtList);
								if (idQuestionariosNPS != null && idTipoQuestionarioNPS != null) {
									myIntent.putExtra("idQuestionariosNPS", idQuestionariosNPS);
									myIntent.putExtra("idTipoQuestionarioNPS", idTipoQuestionarioNPS);
								}


								OnVirtualGymPTSessionLogin.this.startActivity(myIntent);
								OnVirtualGymPTSessionLogin.this.finish();
							}
						}else if(Integer.parseInt(json.getString("successLoginGenericReservation")) == 6){

							// The 6 branch reads message, which must exist here. Without
							// getPtTablet it only informs the member. With it, askOnDialog offers
							// to continue, and the progress bar and disabled button stay until the
							// member answers.
							String message = json.getString("message");
							if (!json.has("getPtTablet")) {
								showAlertDialogMessage("Pack de sessões esgotadas.", message);
							} else {
								progressBar.setVisibility(View.VISIBLE);
								buttonLogin.setEnabled(false);
								askOnDialog("Pack de sessões esgotadas.", message, json);
							}
						}else{
							if (new JSONObject(stringResponse).has("message")) {
								showAlertDialogMessage("Falha ao realizar o login.", new JSONObject(stringResponse).getString("message"));
							} else {
								showAlertDialogMessage("Falha ao realizar o login.", "Lamentamos, mas não foi possivel efectuar o login.\nPor favor, tente novamente!");
							}
						}

						// Runs for every branch after the server-dialog case, so the static
						// employee lists are refreshed from this response even after startActivity
						// has been called.
						if(new JSONObject(stringResponse).has("getOtherPtEmployees")) {
							otherEmpIDs.clear();
							otherEmpDescs.clear();
							JSONArray getOtherPtEmployees = json.getJSONArray("getOtherPtEmployees");
							for (int i = 0; i < getOtherPtEmployees.length(); i++) {
								JSONObject otherEmployee = getOtherPtEmployees.getJSONObject(i);
								otherEmpIDs.add(otherEmployee.getString("numFuncionario"));
								otherEmpDescs.add(otherEmployee.getString("nickname"));
							}
						}
					}

				} catch (JSONException e) {
					// A response that is not valid JSON or lacks an expected key sets ptSession to
					// "SIM" and shows a retry toast; the button was already re-enabled at the
					// start of onSuccess.
					e.printStackTrace();
					prefs.edit().putString("ptSession", "SIM").apply();
					Toast.makeText(getBaseContext(), "Falha ao realizar o login.\n\nPor favor, tente novamente.", Toast.LENGTH_LONG).show();
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
				// Network or HTTP failure: the progress bar is hidden, the button is re-enabled
				// and focus returns to the input field, so the member can retry at once.
				progressBar.setVisibility(View.GONE);
				buttonLogin.setEnabled(true);
				correctFocus();
				Toast.makeText(getBaseContext(), "Falhou a comunicação com o servidor.\n\nPor favor, tente novamente.", Toast.LENGTH_LONG).show();

			}
		});



	}

	/**
	 * Non-cancellable dialog used when the session pack is exhausted. SIM parses the same user,
	 * manager and getPtTablet arrays as a normal login and opens the session screen with
	 * versionOfPt "0", clearing screens above it. NÃO clears every input and re-enables login. The
	 * durations list is reset first so only this response's values are sent.
	 */
	private void askOnDialog(String title, String message, final JSONObject json) {
		duracaoAulaPtList = new ArrayList<>();

		AlertDialog.Builder builder;
		// On Lollipop and later the dialog uses the Material alert theme; older versions use the
		// default builder style.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
		} else {
			builder = new AlertDialog.Builder(this);
		}
		builder.setCancelable(false);
		builder.setTitle(title)
				.setMessage(message)
				.setPositiveButton("SIM", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						buttonLogin.setEnabled(true);
						progressBar.setVisibility(View.GONE);

						try {
							if (json.has("getPtTablet")) {
								JSONArray json_arrayData = json.getJSONArray("getUserTablet");
								for (int i = 0; i < json_arrayData.length(); i++) {
									JSONObject json_data = json_arrayData.getJSONObject(i);

									nomeUser = json_data.getString("nome");
									numeroSocio = json_data.getString("numSocio");
								}

								JSONArray json_arrayData_client_manager = json.getJSONArray("getClientManagerTablet");
								for (int i = 0; i < json_arrayData_client_manager.length(); i++) {
									JSONObject json_data_client_manager = json_arrayData_client_manager.getJSONObject(i);

									numeroFuncinario = json_data_client_manager.getString("numFuncionario");
									nickName = json_data_client_manager.getString("nickname");

								}
								JSONArray json_arrayData_Pt = json.getJSONArray("getPtTablet");
								for (int i = 0; i < json_arrayData_Pt.length(); i++) {
									JSONObject json_data_pt = json_arrayData_Pt.getJSONObject(i);
									duracaoAulaPtList.add(json_data_pt.getString("duracao"));
								}
								Intent myIntent = new Intent(OnVirtualGymPTSessionLogin.this, OnVirtualGymPtSession.class);
								myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								myIntent.putExtra("versionOfPt", String.valueOf(0));
								myIntent.putExtra("nomeUser", nomeUser);
								myIntent.putExtra("numeroSocio", numeroSocio);
								myIntent.putExtra("numeroFuncinario", numeroFuncinario);
								myIntent.putExtra("nickName", nickName);
								myIntent.putExtra("mylist", duracaoAulaPtList);
								if (idQuestionariosNPS != null && idTipoQuestionarioNPS != null) {
									myIntent.putExtra("idQuestionariosNPS", idQuestionariosNPS);
									myIntent.putExtra("idTipoQuestionarioNPS", idTipoQuestionarioNPS);
								}


								OnVirtualGymPTSessionLogin.this.startActivity(myIntent);
								OnVirtualGymPTSessionLogin.this.finish();
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}


					}
				})
				.setNegativeButton("NÃO", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						editTextPassword.setText("");
						editTextUsername.setText("");
						editTextUsernameRFID.setText("");
						editTextNumSocio.setText("");
						buttonLogin.setEnabled(true);
						progressBar.setVisibility(View.GONE);

					}
				})
				.setIcon(android.R.drawable.ic_dialog_alert)
				.show();
	}

	/**
	 * true shows the licensed panel and the side menu and hides the invalid-licence panel; false
	 * does the reverse.
	 */
	public void makeValid(boolean valid) {
		ListView lv = (ListView)findViewById(R.id.listViewMenu);
		if (valid) {
			this.valid.setVisibility(View.VISIBLE);
			lv.setVisibility(View.VISIBLE);
			this.invalid.setVisibility(View.GONE);
		}
		else {
			this.valid.setVisibility(View.GONE);
			lv.setVisibility(View.GONE);
			this.invalid.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Handler for the retry view shown after a failed licence check; it repeats the same MAC check
	 * as initAtivity, with the same skip rules for a stored MAC key or a MACADRESS extra of "sim".
	 */
	public void repetirPedido(View v){
		//Ligar ao servidor
		try {
			prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
			if(!prefs.contains("MAC")){
			Bundle bundle = getIntent().getExtras();
			if (bundle != null) {
				String nameBundle =  bundle.getString("MACADRESS");
				
				if(!nameBundle.equals("sim")){
					makeValid(false);
					validateMacAdress();
				}
			}else{
				makeValid(false);
				validateMacAdress();
			}
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}	
	}
	
	/**
	 * Shows a message dialog that closes itself after 10 seconds unless Ok was pressed. The
	 * ClicarOk key links the two paths. Example: Ok at 3 s sets ClicarOk, so at 10 s the timer
	 * skips clearing and dismissing and only removes the key. With no press, the key is absent at
	 * 10 s, so the fields are cleared and the dialog dismissed. Either way the button is
	 * re-enabled and the key removed.
	 */
	private void showAlertDialogMessage(final String title, final String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				prefs.edit().remove("loginUser").commit();
				editTextUsername.setText("");
				editTextPassword.setText("");
				editTextUsernameRFID.setText("");
				buttonLogin.setEnabled(true);
				prefs.edit().putString("ClicarOk", "NAO").commit();

			}
		});
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		final AlertDialog alertDialog = builder.create();
		// A failing show, for example while the activity is finishing, is ignored; the timer still
		// runs and re-enables the button.
		try {
			alertDialog.show();
		} catch (Exception e) {
		}
		// closes the dialog by itself after 10 seconds unless Ok was pressed
		new CountDownTimer(10000, 1000) {

			public void onTick(long millisUntilFinished) {
			}

			public void onFinish() {
				if(alertDialog!=null && !prefs.contains("ClicarOk")){
					prefs.edit().remove("loginUser").commit();
					editTextUsername.setText("");
					editTextPassword.setText("");
					editTextUsernameRFID.setText("");
					alertDialog.dismiss();
				}
				
				buttonLogin.setEnabled(true);
				prefs.edit().remove("ClicarOk").commit();

			}

		}.start();
	}
	
	/**
	 * Opens the session screen without member or employee extras, forwarding only the NPS ids when
	 * both are set.
	 */
	public void startChooseClasses(View view){
		Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymPtSession.class);
		mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if(idQuestionariosNPS != null && idTipoQuestionarioNPS != null) {
			mainScreen.putExtra("idQuestionariosNPS",idQuestionariosNPS );
			mainScreen.putExtra("idTipoQuestionarioNPS",idTipoQuestionarioNPS );
		}
		startActivity(mainScreen);
		finish();
	}
	
	/**
	 * Hides the soft keyboard only while an input accepts text. When nothing has focus,
	 * getCurrentFocus returns null and the resulting exception is caught and printed.
	 */
	private void hideKeyboard() {
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		try {
			if (inputManager.isAcceptingText()) {
				inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Connect button handler. The configuration code in password or member number opens the update
	 * screen. Under onlyCode any other entry returns to card mode. Otherwise the fields required
	 * by tipoLogin are checked and a typed login (1) is sent. Unlike the Enter handlers, it never
	 * takes the card path.
	 */
	public void connectToServer_DataBasePT(View v) throws UnsupportedEncodingException, JSONException {
		hideKeyboard();

		prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

		if(editTextPassword.getText().toString().equals(Constants.CODIGO_ATUALIZAR_APP)) {
			editTextPassword.setText("");
			Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymUpdateApp.class);
			mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(mainScreen);
		}else if(editTextNumSocio.getText().toString().equals(Constants.CODIGO_ATUALIZAR_APP)) {
			editTextNumSocio.setText("");
			Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymUpdateApp.class);
			mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(mainScreen);
		}else if(prefs.contains("onlyCode")){
			if(editTextPassword.getText().toString().equals(Constants.CODIGO_ATUALIZAR_APP)) {
				editTextPassword.setText("");
				prefs.edit().remove("loginUser").commit();
				Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymUpdateApp.class);
				mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(mainScreen);
			}else{
				linearLayoutSessaoPt.setVisibility(View.GONE);
				textViewPasseCartao.setVisibility(View.VISIBLE);
				bt_connect.setVisibility(View.GONE);
				editTextUsername.setVisibility(View.GONE);
				editTextPassword.setVisibility(View.GONE);
				linearLayoutLoginFuncionario.setVisibility(View.VISIBLE);
				editTextPassword.setText("");
				editTextUsername.setText("");
				editTextUsernameRFID.setText("");
				prefs.edit().remove("onlyCode").commit();
			}
		}else if(editTextPassword.getText().toString().equals(Constants.CODIGO_ATUALIZAR_APP)) {
			editTextPassword.setText("");
			prefs.edit().remove("loginUser").commit();
			Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymUpdateApp.class);
			mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(mainScreen);
		}else {
			if (tipoLogin.equals("Credências de entrada na aplicação")) {
				if (editTextPassword.length() == 0) {
					Toast.makeText(this, "Introduza a sua password.", Toast.LENGTH_SHORT).show();
					return;
				} else if (editTextUsername.length() == 0) {
					Toast.makeText(this, "Introduza o seu username.", Toast.LENGTH_SHORT).show();
					return;
				}
			} else {
				if (editTextNumSocio.length() == 0) {
					Toast.makeText(this, "Introduza o seu numero de sócio.", Toast.LENGTH_SHORT).show();
					return;
				}
			}
			progressBar.setVisibility(View.VISIBLE);
			goToPtReservation(1);
		}
	}
	
	/**
	 * Asks the server whether this tablet's MAC address is licensed for the gym. On success it
	 * stores two codes from the first checkLicenseTablets entry in static fields; one of them,
	 * CODIGO_ATUALIZAR_APP, is the configuration code every input handler compares against. Any
	 * non-1 status, parse error or network failure marks the screen invalid, shows the retry view
	 * and a dialog containing the MAC address that was sent.
	 */
	public void validateMacAdress() throws JSONException, UnsupportedEncodingException {


		// The retry view is hidden while a check is in flight and shown again only by a failure
		// path.
		linearLayoutRepeatRequest.setVisibility(View.GONE);
		prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);


		if (Build.VERSION.SDK_INT >= 23) {
			macAdressWiFi = getMacAddr();
		} else {
			macAdressWiFi = getMacAddress(getBaseContext());
		}

		prefs.edit().putString("valorMacAdress", macAdressWiFi).commit();

		if(macAdressWiFi == null){
			macAdressWiFi = getMacAddressEthernet();

			prefs.edit().putString("valorMacAdress", macAdressWiFi).commit();
		}

		RequestParams params = new RequestParams();

		params.put("method","checkLicenseTablets");
		params.put("gymName", prefs.getString("gymName","") );
		params.put("macAddress",macAdressWiFi);

				RestClient.get("apiUsers.php", params, new AsyncHttpResponseHandler() {
					
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] response) {
						String stringResponse = "";
						try {
							stringResponse = new String(response, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						JSONObject json ;
						try {
							json = new JSONObject(stringResponse);

							if (Integer.parseInt(json.getString("successCheckLicenseTablets")) == 1) {
								makeValid(true);
								ConstantsNew.LOGIN_FUNCIONARIO_AULAS = json.getJSONArray("checkLicenseTablets").getJSONObject(0).getString("codigo");
								Constants.CODIGO_ATUALIZAR_APP = json.getJSONArray("checkLicenseTablets").getJSONObject(0).getString("codigoConfiguracoes");
							}else{
								makeValid(false);
								Toast.makeText(getBaseContext(), "Uso inválido da app. Esta aplicação é de uso exclusivo no clube.\nPor favor, verifique a sua licença junto do fornecedor.", Toast.LENGTH_LONG).show();
								linearLayoutRepeatRequest.setVisibility(View.VISIBLE);
								showAlertDialogMessage("Erro",""+macAdressWiFi);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							makeValid(false);
							linearLayoutRepeatRequest.setVisibility(View.VISIBLE);
							Toast.makeText(getBaseContext(), "Uso inválido da app. Esta aplicação é de uso exclusivo no clube.\nPor favor, verifique a sua licença junto do fornecedor.", Toast.LENGTH_LONG).show();
							showAlertDialogMessage("Erro",""+macAdressWiFi);
						}
					}
					
					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {

						linearLayoutRepeatRequest.setVisibility(View.VISIBLE);
						Toast.makeText(getBaseContext(), "Uso inválido da app. Esta aplicação é de uso exclusivo no clube.\nPor favor, verifique a sua licença junto do fornecedor.", Toast.LENGTH_LONG).show();
						showAlertDialogMessage("Erro",""+macAdressWiFi);
						makeValid(false);
					}
				});
	}

	/**
	 * Opens the registration screen, names this screen in the loginActivity extra, and finishes
	 * this one.
	 */
	public void changeToRegistActivity(View v) {
		Intent registScreen = new Intent(getApplicationContext(), OnVirtualGymRegistActivity.class);
		registScreen.putExtra("loginActivity", "OnVirtualGymPTSessionLogin");

		startActivity(registScreen);

		finish();
	}
	
	/**
	 * Returns the Wi-Fi MAC only when Wi-Fi is enabled and the supplicant state maps to CONNECTED
	 * or OBTAINING_IPADDR; in every other case it returns null, which callers answer with the eth0
	 * fallback.
	 */
	public String getMacAddress(Context context) {
		WifiManager wimanager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		String macAddress = null;
		if (wimanager.isWifiEnabled()) {
			WifiInfo wifiInfo = wimanager.getConnectionInfo();
			if (wifiInfo != null) {
				NetworkInfo.DetailedState state = WifiInfo.getDetailedStateOf(wifiInfo
						.getSupplicantState());
				if (state == NetworkInfo.DetailedState.CONNECTED
						|| state == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
					macAddress = wifiInfo.getMacAddress();
				}
			}
		}
		return macAddress;
	}

	/**
	 * Reads a whole text file into a string in 1024-character chunks; I/O errors reach the caller.
	 */
	public static String loadFileAsString(String fileName)
			throws java.io.IOException {
		StringBuffer fileData = new StringBuffer(1000);
		BufferedReader reader = new BufferedReader(new FileReader(fileName));
		char[] buf = new char[1024];
		int numRead = 0;
		while ((numRead = reader.read(buf)) != -1) {
			String readData = String.valueOf(buf, 0, numRead);
			fileData.append(readData);
			buf = new char[1024];
		}
		reader.close();
		return fileData.toString();
	}

	/**
	 * Reads the eth0 address from sysfs, upper-cases it and keeps the first 17 characters, the
	 * length of six two-digit hex groups with colons. Example: "00:11:22:33:44:55\n" is 18
	 * characters and becomes "00:11:22:33:44:55". Returns null when the file cannot be read.
	 */
	public String getMacAddressEthernet() {
		String macAddress = null;
		try {
			macAddress = loadFileAsString("/sys/class/net/eth0/address")
					.toUpperCase().substring(0, 17);
		} catch (java.io.IOException e) {
			e.printStackTrace();
		}
		return macAddress;
	}

	/**
	 * Scans network interfaces for wlan0 and formats its hardware address as colon-separated
	 * lowercase hex without zero padding. Example: bytes 0x02 and 0x0A give "2:a". Returns an
	 * empty string when wlan0 has no hardware address, and the constant 02:00:00:00:00:00 when
	 * wlan0 is missing or enumeration throws; it never returns null.
	 */
	public static String getMacAddr() {
		try {
			List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface nif : all) {
				if (!nif.getName().equalsIgnoreCase("wlan0")) continue;
				byte[] macBytes = nif.getHardwareAddress();
				if (macBytes == null) {
					return "";
				}

				StringBuilder res1 = new StringBuilder();
				for (byte b : macBytes) {
					res1.append(Integer.toHexString(b & 0xFF) + ":");
				}

				// Drops the trailing colon added after the last byte.
				if (res1.length() > 0) {
					res1.deleteCharAt(res1.length() - 1);
				}
				return res1.toString();
			}
		} catch (Exception ex) {
		}


		return "02:00:00:00:00:00";

	}

	/**
	 * Requests USB permission for the first attached device whose vendor id equals the stored
	 * VendorIDRFID; with no devices attached nothing is requested.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	public void onClickStart() {
		prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
		HashMap<String, UsbDevice> usbDevices = usbManager.getDeviceList();

		if(!usbDevices.isEmpty()) {
			for (Map.Entry<String, UsbDevice> entry : usbDevices.entrySet()) {
				device = entry.getValue();
				int deviceVID = device.getVendorId();
				if (deviceVID == Integer.parseInt(prefs.getString("VendorIDRFID", "0"))) {
					PendingIntent pi = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
					usbManager.requestPermission(device, pi);
					break;
				}
			}
		}
	}

	/**
	 * Handles only ACTION_USB_PERMISSION. The attached and detached actions are also in the filter
	 * but are not acted on here. When permission is granted for a device with the VendorIDRFID
	 * vendor id, any earlier serial link is closed and a new one is opened at 9600 baud, 8 data
	 * bits, 1 stop bit, no parity and no flow control, with mCallbackPtSession receiving reads.
	 */
	BroadcastReceiver broadcastReceiverPtLogin = new BroadcastReceiver() {

		@Override
		@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (ACTION_USB_PERMISSION.equals(action)) {
				synchronized (this) {
					UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					if(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						if(device != null){
							try {
								prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
								if(device.getVendorId() == Integer.parseInt(prefs.getString("VendorIDRFID", "0"))){
									UsbDeviceConnection connection = usbManager.openDevice(device);
									if (serial != null) serial.close();
									serial = UsbSerialDevice.createUsbSerialDevice(device, connection, 0);
									if(serial != null){
										if(serial.open()){
											serial.setBaudRate(9600);
											serial.setDataBits(UsbSerialInterface.DATA_BITS_8);
											serial.setStopBits(UsbSerialInterface.STOP_BITS_1);
											serial.setParity(UsbSerialInterface.PARITY_NONE);
											serial.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF);
											serial.read(mCallbackPtSession);
										}
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}

			}
		}

	};
	/**
	 * Receives raw bytes from the reader. Data is ignored unless this screen appears in the
	 * activity stack check, a reader is configured and loginUser is absent; a failing stack check
	 * drops the data. Otherwise the bytes are decoded as UTF-8 and handed to tvAppend, which moves
	 * the work onto the UI thread.
	 */
	UsbSerialInterface.UsbReadCallback mCallbackPtSession = new UsbSerialInterface.UsbReadCallback() {

		@Override
		public void onReceivedData(byte[] bytes) {

			boolean onStack = false;
			try {
				onStack = ConstantsNew.checkIfExistActivityOnStack(getApplicationContext(), "OnVirtualGymPTSessionLogin");
			} catch (Exception e) {
				return;
			}
			if (onStack) {
				if (prefs.contains("VendorIDRFID")) {
					prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
					try {
						// While loginUser exists, reads are discarded; the key is removed once the
						// RFID field is empty, so the next card read is accepted.
						if(prefs.contains("loginUser")) {
							if(editTextUsernameRFID.getText().toString().length() == 0) {
								prefs.edit().remove("loginUser").commit();
							}
						}else{
							String data = new String(bytes, "UTF-8");
							data.concat("/n");
							tvAppend(editTextUsernameRFID, data);
						}
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();						
					}
				}
			}
		}

	};

	/**
	 * Reader data can arrive in several chunks, so each chunk is appended to the field. The login
	 * is submitted only once a chunk contains a comma or a newline. In DECIMAL mode the whole
	 * field is checked before submitting. If it is not hex, a toast is shown and the field keeps
	 * its text.
	 */
	private void tvAppend(EditText tv, CharSequence text) {
		final EditText ftv = tv;
		final CharSequence ftext = text;
		prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Checked again on the UI thread because loginUser can change between the reader
				// callback and this Runnable.
				if(prefs.contains("loginUser")) {
					if(editTextUsernameRFID.getText().toString().length() == 0) {
						prefs.edit().remove("loginUser").commit();
					}
					return;
				}
				ftv.append(ftext);

				// Only a chunk containing a comma or newline submits. Example: chunks "04A1" then
				// "B2\n" leave "04A1B2\n" in the field, and the second chunk starts
				// goToPtReservation(2), which clears the field.
				if (ftext.toString().contains(",") || ftext.toString().contains("\n")) {
					try {
						// A DECIMAL read is only checked here: goToPtReservation converts it.
						if ((prefs.getString("TipoRFID", "Vazio")).equals("DECIMAL")) {
							CalculationUtilities.hex2decimal(editTextUsernameRFID.getText().toString());
						}
						goToPtReservation(2);
					}catch (NumberFormatException e1) {
						Toast.makeText(getBaseContext(), "Erro ao ler o cartão", Toast.LENGTH_SHORT).show();
					}
				}

			}
		});
	}

	/**
	 * Looks only at the most recent task (getRunningTasks(1)) and returns true when its top
	 * activity's short component name contains VirtualGymLoginClassActivity; any error is logged
	 * and gives false. goToPtReservation uses it to decide which login screen to restart.
	 */
	public Boolean checkIfExistLoginClassActivityOnStack() {
		try {
			ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> alltasks = am.getRunningTasks(1);
			for (ActivityManager.RunningTaskInfo aTask : alltasks) {
				Log.i("login activity =", "===============================");
				Log.i("login activity =", "aTask.baseActivity: " + aTask.baseActivity.flattenToShortString());
				Log.i("login activity =", "aTask.baseActivity: " + aTask.baseActivity.getClassName());
				Log.i("login activity =", "aTask.topActivity: " + aTask.topActivity.flattenToShortString());
				Log.i("login activity =", "aTask.topActivity: " + aTask.topActivity.getClassName());
				Log.i("login activity =", "===============================");
				if (aTask.topActivity.flattenToShortString().contains("VirtualGymLoginClassActivity")) {
					return true;
				}
			}
		} catch (Throwable t) {
			Log.i("MAINACTIVITY", "Throwable caught: "
					+ t.getMessage(), t);
		}
		return false;
	}

	/**
	 * Same check as above for VirtualGymLoginActivity; the class-login screen's name does not
	 * contain this text, so the two checks do not overlap.
	 */
	public Boolean checkIfExistLoginUserActivityOnStack() {
		try {
			ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> alltasks = am.getRunningTasks(1);
			for (ActivityManager.RunningTaskInfo aTask : alltasks) {
				Log.i("login activity =", "===============================");
				Log.i("login activity =", "aTask.baseActivity: " + aTask.baseActivity.flattenToShortString());
				Log.i("login activity =", "aTask.baseActivity: " + aTask.baseActivity.getClassName());
				Log.i("login activity =", "aTask.topActivity: " + aTask.topActivity.flattenToShortString());
				Log.i("login activity =", "aTask.topActivity: " + aTask.topActivity.getClassName());
				Log.i("login activity =", "===============================");
				if (aTask.topActivity.flattenToShortString().contains("VirtualGymLoginActivity")) {
					return true;
				}
			}
		} catch (Throwable t) {
			Log.i("MAINACTIVITY", "Throwable caught: "
					+ t.getMessage(), t);
		}
		return false;
	}



	/**
	 * Same check for this screen's own class name, tried last by goToPtReservation when the
	 * progress dialog cannot be shown.
	 */
	public Boolean checkIfExistPtLoginActivityOnStack() {
		try {
			ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> alltasks = am.getRunningTasks(1);
			for (ActivityManager.RunningTaskInfo aTask : alltasks) {
				Log.i("login activity =", "===============================");
				Log.i("login activity =", "aTask.baseActivity: " + aTask.baseActivity.flattenToShortString());
				Log.i("login activity =", "aTask.baseActivity: " + aTask.baseActivity.getClassName());
				Log.i("login activity =", "aTask.topActivity: " + aTask.topActivity.flattenToShortString());
				Log.i("login activity =", "aTask.topActivity: " + aTask.topActivity.getClassName());
				Log.i("login activity =", "===============================");
				if (aTask.topActivity.flattenToShortString().contains("OnVirtualGymPTSessionLogin")) {
					return true;
				}
			}
		} catch (Throwable t) {
			Log.i("MAINACTIVITY", "Throwable caught: "
					+ t.getMessage(), t);
		}
		return false;
	}



}
