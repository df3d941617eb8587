/*
 * Signs a member, a staff member or a card holder into the group-class booking screen, then hands
 * the credential to OnVirtualGymChooseClasses. The login can be a typed member number, a username
 * and password, or a card tag that arrives as bytes from a USB serial reader. Each path ends in
 * loginNew or loginGuest, which add the device MAC address and finish this activity. Screen state
 * lives in one SharedPreferences file, read through keys such as onlyCard, cardAndLogin,
 * visibleLogin, VendorIDRFID, TipoRFID and loginUser. correctPrefs must run before initAtivity
 * because it sets tipoLogin, and onResume repeats both calls. When no MAC key is stored, a license
 * request to the server also fills the static staff and update codes that the key listeners
 * compare against.
 */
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
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

//activity para aulas de grupo
public class VirtualGymLoginClassActivity extends Activity {
	private EditText editTextNumSocio;
	private EditText editTextNumSocioRFID;
	private EditText editTextUsername, editTextPassword;
	/**
	 * valid and invalid show the outcome of the license check, and linearLayoutRepeatRequest is
	 * made visible only when that check fails, so the user can retry.
	 */
	private LinearLayout valid, invalid, linearLayoutRepeatRequest, linearLayoutMain, linearLayoutReservaAula, gymll, linearLayoutLoginFuncionario, linearLayoutOldMenu;
	private TextView versionName, textViewgymName, textViewClassroom;
	private Button buttonLogin;
	private SharedPreferences prefs;
	private ImageView imageViewFunc;
	/**
	 * tipoLogin is filled from the tipoLogin2 preference by correctPrefs, and macAdressWiFi keeps
	 * the last address computed by any login or license path.
	 */
	private String tipoLogin, macAdressWiFi;
	private LinearLayout linearLayoutSeparator;
	/**
	 * Toggled by taps on linearLayoutLoginFuncionario: true while the staff-only password layout
	 * is shown.
	 */
	private Boolean flagLoginFunc = false;
	ProgressDialog progressDialog;

	/**
	 * Takes a View so it can serve as a click handler; it hides the keyboard first, then relies on
	 * onBackPressed to also clear the Activity and loginUser preferences.
	 */
	public void backToChooseMode(View v) {
		hideKeyboard();
		onBackPressed();
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_virtual_gym_login_class);

		versionName = (TextView) findViewById(R.id.versionName);
		// Cleared on every creation so that no card read is carried over from an earlier instance.
		flagCardRead = false;
		prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

		// A stored value of 1 hides the button that opens class choice without a login; the
		// default -1 leaves it visible.
		Integer ModusOperandi = prefs.getInt("ModusOperandi", -1);
		if (ModusOperandi == 1) {
			findViewById(R.id.buttonChooseClass).setVisibility(View.GONE);
		}

		hideKeyboard();

		PackageInfo pInfo;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionName.setText("VERSÃO ATUAL - " + pInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		editTextNumSocio = (EditText) findViewById(R.id.editTextNumSocio);
		editTextNumSocioRFID = (EditText) findViewById(R.id.editTextNumSocioRFID);
		editTextUsername = (EditText) findViewById(R.id.editTextUsername);
		editTextPassword = (EditText) findViewById(R.id.editTextPassword);
		valid = (LinearLayout) findViewById(R.id.linearLayoutValidPlanoTreino);
		invalid = (LinearLayout) findViewById(R.id.linearLayoutInvalidPlanoTreino);
		linearLayoutRepeatRequest = (LinearLayout) findViewById(R.id.linearLayoutRepeatRequest);
		textViewClassroom = (TextView) findViewById(R.id.textViewClassroom);
		linearLayoutReservaAula = (LinearLayout) findViewById(R.id.linearLayoutReservaAula);
		imageViewFunc = (ImageView) findViewById(R.id.imageViewFunc);
		linearLayoutLoginFuncionario = (LinearLayout) findViewById(R.id.linearLayoutLoginFuncionario);
		linearLayoutOldMenu = (LinearLayout) findViewById(R.id.linearLayoutOldMenu);
		linearLayoutSeparator = (LinearLayout) findViewById(R.id.linearLayoutSeparator);

		// loginUser works as a lock in tvAppend that discards reader input; clearing it here keeps
		// a stale lock from blocking the first card read.
		prefs.edit().remove("loginUser").commit();

		editTextNumSocio.setText("");
		editTextNumSocioRFID.setText("");

		// correctPrefs must come first: initAtivity calls tipoLogin.equals, and tipoLogin stays
		// null until correctPrefs assigns it.
		correctPrefs();
		initAtivity();
	}

	/**
	 * Runs from onCreate and again from every onResume, so each step must tolerate repeats: the
	 * layout listener and the USB receiver are both removed before being added again.
	 */
	public void initAtivity() {
		final View decorView = getWindow().peekDecorView();

		editTextPassword.setVisibility(View.GONE);

		String estudio = prefs.getString("classRoomDescrition", "");
		int estudioSize = prefs.getInt("classRoomSize", 0);
		int estudioSizeSelected = prefs.getInt("classRoomSizeSelected", 0);

		// The studio label appears only when a description exists and not every room is selected;
		// for example, a size of 3 with 3 selected hides it.
		if (estudio.length() > 0 && estudioSize != estudioSizeSelected) {
			textViewClassroom.setVisibility(View.VISIBLE);
			// Drops the word "Estúdio" and turns comma separators into bars, so "Estúdio 1,
			// Estúdio 2" becomes " 1 |  2".
			String estudiosFinal = estudio.replace("Estúdio", "").replaceAll(", ", " | ");
			textViewClassroom.setText("ESTÚDIO(S): " + estudiosFinal);
		} else {
			textViewClassroom.setVisibility(View.GONE);
		}

		// Marks this screen as the current one; onBackPressed removes the marker again.
		prefs.edit().putInt("Activity", 1).commit();
		prefs.edit().remove("imprimirAulas").commit();
		Bundle bundle = this.getIntent().getExtras();
		// With a card reader configured, a member number passed in the extras is ignored and the
		// field is left empty for tag input.
		if (prefs.contains("VendorIDRFID")) {
			prefs.edit().remove("loginUser").commit();
			editTextNumSocio.setText("");
		} else {
			if (bundle != null) {
				editTextNumSocio.setText(bundle.getString("numSocio"));
				bundle.remove("numSocio");
			}
		}

		// verificar se a app tem licença para funcionar
		try {
			// The license is checked only while no MAC key is stored and the caller did not pass
			// MACADRESS set to "sim"; a null bundle also triggers the check. makeValid(false)
			// hides the menu until the server answers.
			if (!prefs.contains("MAC")) {
				if (bundle != null) {
					String nameBundle = bundle.getString("MACADRESS");
					if (!"sim".equals(nameBundle)) {
						makeValid(false);
						validateMacAdress();
					}
				} else {
					makeValid(false);
					validateMacAdress();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		textViewgymName = (TextView) findViewById(R.id.textViewgymName);
		linearLayoutMain = (LinearLayout) findViewById(R.id.ll1);
		buttonLogin = (Button) findViewById(R.id.bt_connectClass);

		// The old listener is removed before a new one is added, so repeated calls from onResume
		// do not stack one listener per resume.
		decorView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
		decorView.getViewTreeObserver().addOnGlobalLayoutListener(
				layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						Rect visibleFrame = new Rect();
						decorView.getWindowVisibleDisplayFrame(visibleFrame);
						int screenHeight = decorView.getRootView().getHeight();
						// The part of the screen below the visible frame is taken as keyboard
						// height; on a 1200 px screen with a visible bottom of 700, 500 exceeds
						// 180 (15%), so the keyboard counts as shown.
						int keypadHeight = screenHeight - visibleFrame.bottom;
						if (keypadHeight > screenHeight * 0.15) { // se o teclado estiver visivel
							if (prefs.contains("onlyCard")) {
								versionName.setVisibility(View.GONE);
							} else if (prefs.contains("cardAndLogin")) {
								if (prefs.contains("visibleLogin")) {
									versionName.setVisibility(View.GONE);
								} else {
									versionName.setVisibility(View.GONE);
								}
							}

						} else {
							if (prefs.contains("onlyCard")) {
								versionName.setVisibility(View.VISIBLE);
							} else if (prefs.contains("cardAndLogin")) {
								if (prefs.contains("visibleLogin")) {
									versionName.setVisibility(View.VISIBLE);
								} else {
									versionName.setVisibility(View.VISIBLE);
								}
							}
						}
					}
				});

		// onlyCard, and cardAndLogin with visibleLogin, show the typed-login fields. cardAndLogin
		// without visibleLogin shows only the card field and a swipe prompt. With neither key set,
		// field visibility stays as the layout defines it.
		if (prefs.contains("onlyCard")) {
			linearLayoutReservaAula.setVisibility(View.GONE);
			textViewgymName.setText(prefs.getString("gymName", ""));
			buttonLogin.setVisibility(View.VISIBLE);
			// tipoLogin picks between the single member-number field and the username/password
			// pair; any value other than "Número de Sócio" selects the pair.
			if (tipoLogin.equals("Número de Sócio")) {
				editTextNumSocio.setVisibility(View.VISIBLE);
				editTextUsername.setVisibility(View.GONE);
				editTextPassword.setVisibility(View.GONE);
			} else {
				editTextNumSocio.setVisibility(View.GONE);
				editTextUsername.setVisibility(View.VISIBLE);
				editTextPassword.setVisibility(View.VISIBLE);
			}
			editTextNumSocioRFID.setVisibility(View.GONE);
		} else if (prefs.contains("cardAndLogin")) {
			if (prefs.contains("visibleLogin")) {
				linearLayoutReservaAula.setVisibility(View.GONE);
				textViewgymName.setText(prefs.getString("gymName", ""));
				buttonLogin.setVisibility(View.VISIBLE);
				if (tipoLogin.equals("Número de Sócio")) {
					editTextNumSocio.setVisibility(View.VISIBLE);
					editTextUsername.setVisibility(View.GONE);
					editTextPassword.setVisibility(View.GONE);
				} else {
					editTextNumSocio.setVisibility(View.GONE);
					editTextUsername.setVisibility(View.VISIBLE);
					editTextPassword.setVisibility(View.VISIBLE);
				}
				editTextNumSocioRFID.setVisibility(View.GONE);
			} else {
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
				linearLayoutReservaAula.setVisibility(View.GONE);
				textViewgymName.setText("Passe o seu cartão no leitor de cartões.");
				buttonLogin.setVisibility(View.GONE);
				editTextNumSocio.setVisibility(View.GONE);
				editTextNumSocioRFID.setVisibility(View.VISIBLE);
			}
		}

		// The first tap clears every field and shows only the password field, whose text is later
		// compared with LOGIN_FUNCIONARIO_AULAS. The second tap restores the typed or card layout,
		// depending on visibleLogin.
		linearLayoutLoginFuncionario.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!flagLoginFunc) {
					flagLoginFunc = true;
					textViewgymName.setText("LOGIN EXCLUSIVO PARA FUNCIONÁRIOS");
					linearLayoutReservaAula.setVisibility(View.GONE);
					buttonLogin.setVisibility(View.VISIBLE);
					editTextNumSocio.setVisibility(View.GONE);
					editTextUsername.setVisibility(View.GONE);
					editTextPassword.setVisibility(View.VISIBLE);
					editTextNumSocioRFID.setVisibility(View.GONE);

					editTextNumSocio.setText("");
					editTextUsername.setText("");
					editTextPassword.setText("");
					editTextNumSocioRFID.setText("");
				} else {
					flagLoginFunc = false;
					if (prefs.contains("visibleLogin")) {
						linearLayoutReservaAula.setVisibility(View.GONE);
						textViewgymName.setText(prefs.getString("gymName", ""));
						buttonLogin.setVisibility(View.VISIBLE);
						if (tipoLogin.equals("Número de Sócio")) {
							editTextNumSocio.setVisibility(View.VISIBLE);
							editTextUsername.setVisibility(View.GONE);
							editTextPassword.setVisibility(View.GONE);
						} else {
							editTextNumSocio.setVisibility(View.GONE);
							editTextUsername.setVisibility(View.VISIBLE);
							editTextPassword.setVisibility(View.VISIBLE);
						}
						editTextNumSocioRFID.setVisibility(View.GONE);
					} else {
						getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
						linearLayoutReservaAula.setVisibility(View.GONE);
						textViewgymName.setText("Passe o seu cartão no leitor de cartões.");
						buttonLogin.setVisibility(View.GONE);
						editTextNumSocio.setVisibility(View.GONE);
						editTextNumSocioRFID.setVisibility(View.VISIBLE);
						editTextPassword.setVisibility(View.GONE);
					}
				}
			}
		});

		// Handles Enter in the member-number field; any other key returns false, so the field
		// still receives normal typing.
		editTextNumSocio.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// If the event is a key-down event on the "enter" button
				if ((event.getAction() == KeyEvent.ACTION_DOWN)
						&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
					// Perform action on key press
					hideKeyboard();

					// CODIGO_ATUALIZAR_APP is filled by a successful license response; typing it
					// here opens the update screen instead of logging in.
					if (editTextNumSocio.getText().toString().equals(Constants.CODIGO_ATUALIZAR_APP)) {
						editTextNumSocio.setText("");
						Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymUpdateApp.class);
						mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(mainScreen);
						return true;
					} else if (prefs.contains("onlyCode")) {
						if (editTextPassword.getText().toString().equals(ConstantsNew.LOGIN_FUNCIONARIO_AULAS)) {
							loginGuest();
							return true;
						} else {
							editTextNumSocio.setText("");
							linearLayoutReservaAula.setVisibility(View.GONE);
							getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
							textViewgymName.setText("Passe o seu cartão no leitor de cartões.");
							buttonLogin.setVisibility(View.GONE);
							editTextNumSocio.setVisibility(View.GONE);
							editTextNumSocioRFID.setVisibility(View.VISIBLE);
							prefs.edit().remove("onlyCode").commit();
							return true;
						}
					} else {
						// The staff code in the password field wins over any typed member number;
						// loginGuest then stores that number as numSocio.
						if (editTextPassword.getText().toString().equals(ConstantsNew.LOGIN_FUNCIONARIO_AULAS)) {
							loginGuest();
							return true;
						} else {
							SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
							// With the number field empty, any text already in the card field is
							// used as a tag (type 3).
							if (editTextNumSocio.length() == 0) {
								// vamos perguntar se existe tag rfid para poder
								// fazer login
								if (editTextNumSocioRFID.length() != 0) {
									if (prefs.contains("numSocio")) {
										prefs.edit().remove("numSocio").commit();
									}

									String[] dados = new String[1];
									dados[0] = editTextNumSocioRFID.getText().toString();
									try {
										loginNew(3, dados);
									} catch (JSONException e) {
										e.printStackTrace();
									}
									editTextNumSocioRFID.setText("");
									return true;
								} else {
									// When both fields are empty, only a toast is shown and
									// control reaches the final return false, so the Enter event
									// is not consumed.
									Toast.makeText(VirtualGymLoginClassActivity.this,
											"Introduza o seu número de sócio correcto.",
											Toast.LENGTH_SHORT).show();

								}
							} else {
								if (prefs.contains("numSocio")) {
									prefs.edit().remove("numSocio").commit();
								}

								// With a card reader configured, the number field is read as a
								// card tag. DECIMAL runs it through hex2decimal, HEXADECIMALCONV
								// parses it as a decimal long and converts it to hex, and any
								// other value, including the "Vazio" default, passes unchanged.
								if (prefs.contains("VendorIDRFID")) {
									if (prefs.contains("numSocio")) {
										prefs.edit().remove("numSocio").commit();
									}
									String tagRFID = editTextNumSocio.getText().toString();

									if (prefs.getString("TipoRFID", "Vazio").equals("DECIMAL")) {
										tagRFID = String.valueOf(CalculationUtilities.hex2decimal(tagRFID));
									} else if (prefs.getString("TipoRFID", "Vazio").equals("HEXADECIMALCONV")) {
										try {
											// Non-numeric input makes Long.valueOf throw; the
											// exception is ignored and the raw tag is sent as
											// typed.
											tagRFID = CalculationUtilities.decimal2hex(Long.valueOf(tagRFID));
										} catch (Exception e) {
										}
									}

									String[] dados = new String[1];
									dados[0] = tagRFID;
									try {
										loginNew(3, dados);
									} catch (JSONException e) {
										e.printStackTrace();
									}
									editTextNumSocio.setText("");
									return true;
								} else {

									// Without a card reader, the typed text is sent as a plain
									// member number (type 2).
									String[] dados = new String[1];
									dados[0] = editTextNumSocio.getText().toString();
									try {
										loginNew(2, dados);
									} catch (JSONException e) {
										e.printStackTrace();
									}
									editTextNumSocio.setText("");
									return true;
								}
							}
						}
					}
				}

				return false;
			}
		});

		// Handles Enter in the card field; the same TipoRFID conversion as above is applied before
		// a type-3 login.
		editTextNumSocioRFID.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// If the event is a key-down event on the "enter" button
				if ((event.getAction() == KeyEvent.ACTION_DOWN)
						&& (keyCode == KeyEvent.KEYCODE_ENTER)) {

					if (prefs.contains("onlyCode")) {
						if (editTextPassword.getText().toString().equals(ConstantsNew.LOGIN_FUNCIONARIO_AULAS)) {
							loginGuest();
							flagCardRead = false;
							return true;
						} else {
							editTextNumSocioRFID.setText("");
							linearLayoutReservaAula.setVisibility(View.GONE);
							getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
							textViewgymName.setText("Passe o seu cartão no leitor de cartões.");
							buttonLogin.setVisibility(View.GONE);
							editTextNumSocio.setVisibility(View.GONE);
							editTextNumSocioRFID.setVisibility(View.VISIBLE);
							prefs.edit().remove("onlyCode").commit();
							return true;
						}
					} else {
						// Perform action on key press
						if (editTextPassword.getText().toString().equals(ConstantsNew.LOGIN_FUNCIONARIO_AULAS)) {
							loginGuest();
							flagCardRead = false;
							return true;
						} else {
							// vamos ver se tem login ou cartão rfid
							if (editTextNumSocioRFID.length() == 0) {
								Toast.makeText(VirtualGymLoginClassActivity.this,
										"Introduza o seu número de sócio correcto.",
										Toast.LENGTH_SHORT).show();
							} else {
								SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet",
										Context.MODE_PRIVATE);
								if (prefs.contains("numSocio")) {
									prefs.edit().remove("numSocio").commit();
								}
								String tagRFID = editTextNumSocioRFID.getText().toString();
								if (prefs.getString("TipoRFID", "Vazio").equals("DECIMAL")) {

									tagRFID = String.valueOf(CalculationUtilities.hex2decimal(tagRFID));

								} else if (prefs.getString("TipoRFID", "Vazio").equals("HEXADECIMALCONV")) {
									try {
										tagRFID = CalculationUtilities.decimal2hex(Long.valueOf(tagRFID));
									} catch (Exception e) {
									}
								}
								String[] dados = new String[1];
								dados[0] = tagRFID;
								try {
									loginNew(3, dados);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								editTextNumSocioRFID.setText("");
								return true;
							}
						}
					}
				}
				return false;
			}
		});

		// Fetched before both branches because onClickStart and the VendorID loop below both
		// enumerate devices through it.
		usbManagerGroupClasses = (UsbManager) getSystemService(Context.USB_SERVICE);
		// The receiver is unregistered before each registration so repeated initAtivity calls
		// never register it twice; onClickStart then asks permission for the reader, and the grant
		// arrives as ACTION_USB_PERMISSION.
		if (prefs.contains("VendorIDRFID")) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(ACTION_USB_PERMISSION);
			filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
			filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
			unregReceiver();
			registerReceiver(broadcastReceiverGroupClasses, filter);
			onClickStart();
		} else {
			unregReceiver();
		}

		// A separate VendorID preference also triggers a permission request. The receiver,
		// however, opens a port only for a device whose vendor id equals VendorIDRFID.
		if (prefs.contains("VendorID")) {
			SharedPreferences prefs = getSharedPreferences(
					"com.onvirtualgym.tablet", Context.MODE_PRIVATE);
			HashMap<String, UsbDevice> usbDevices = usbManagerGroupClasses.getDeviceList();
			if (!usbDevices.isEmpty()) {
				boolean keep = true;
				for (Map.Entry<String, UsbDevice> entry : usbDevices.entrySet()) {

					device = entry.getValue();
					int deviceVID = device.getVendorId();

					// Vendor ids are stored as decimal strings; a non-numeric stored value makes
					// parseInt throw, while the default "0" simply matches nothing.
					if (deviceVID == Integer.parseInt(prefs.getString("VendorID", "0"))) {
						PendingIntent pi = PendingIntent.getBroadcast(this, 0,
								new Intent(ACTION_USB_PERMISSION), 0);
						usbManagerGroupClasses.requestPermission(device, pi);
						keep = false;
					} else {
						keep = true;
					}

					// keep is reset on each pass, so the loop stops at the first device whose
					// vendor id matches and requests permission only for that one.
					if (!keep)
						break;
				}
			}
		}
		ConstantsNew.configSideMenu(prefs, getApplicationContext(), VirtualGymLoginClassActivity.this, (ListView) findViewById(R.id.listViewMenu), "2");

	}

	// metodo para mostrar que a validação foi com sucesso
	public void makeValid(boolean bool) {
		final ListView listViewMenu = (ListView) findViewById(R.id.listViewMenu);
		if (bool) {
			valid.setVisibility(View.VISIBLE);
			listViewMenu.setVisibility(View.VISIBLE);
			invalid.setVisibility(View.GONE);
		} else {
			valid.setVisibility(View.GONE);
			listViewMenu.setVisibility(View.GONE);
			invalid.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onDestroy() {
		// Unregisters the receiver and closes any open serial port so the USB connection is
		// released. The progress dialog from loginClass is dismissed so its window does not
		// outlive the activity; the gc calls are only hints to the runtime.
		super.onDestroy();
		unregReceiver();
		if (serialPort != null) serialPort.close();
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		System.gc();
		Runtime.getRuntime().gc();
	}

	/**
	 * Unregistering a receiver that is not registered throws; swallowing that exception is what
	 * lets the code call this before every registration.
	 */
	public void unregReceiver() {
		try {
			if (broadcastReceiverGroupClasses != null) {
				unregisterReceiver(broadcastReceiverGroupClasses);
			}
		} catch (Exception e) {

		}
	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed only schedules the finish, so the preference clean-up below still
		// runs.
		super.onBackPressed();
		SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
		prefs.edit().remove("Activity").commit();
		if (prefs.contains("loginUser")) {
			prefs.edit().remove("loginUser").commit();
		}
	}

	/**
	 * Derives the effective visibleLogin and VendorIDRFID keys for this screen from the per-screen
	 * settings, keeping saved copies so that a removed key can be restored later.
	 */
	public void correctPrefs() {

		tipoLogin = prefs.getString("tipoLogin2",
				"Número de Sócio");

		// Changes queued on this editor are not visible to prefs reads until apply. For example,
		// on the first run the read of VendorIDRFIDSaved at the restore step falls back to the
		// current VendorIDRFID value.
		SharedPreferences.Editor editor = prefs.edit();

		// Snapshots the global visibleLogin as visibleLoginSaved, once, and only while no
		// per-screen visibility setting exists yet.
		if (!prefs.contains("visibleLoginTipoLogin")
				&& !prefs.contains("visibleLoginTipoLogin2")
				&& !prefs.contains("visibleLoginTipoLogin3")
				&& !prefs.contains("visibleLoginTipoLogin4")
				&& prefs.contains("visibleLogin")
				&& !prefs.contains("visibleLoginSaved")
				 ) {
			editor.putString("visibleLoginSaved", "YES");
		}

		// Stores the reader vendor id once in VendorIDRFIDSaved, so it survives being removed when
		// card use is switched off for this screen.
		if (prefs.contains("VendorIDRFID")
				&& !prefs.contains("VendorIDRFIDSaved")) {
			editor.putString("VendorIDRFIDSaved", prefs.getString("VendorIDRFID", ""));
		}

		// A per-screen value of "S" forces visibleLogin on and any other value removes it; without
		// that setting, visibleLogin follows the saved snapshot.
		if (prefs.contains("visibleLoginTipoLogin2")) {
			if (prefs.getString("visibleLoginTipoLogin2", "S").equals("S")) {
				editor.putString("visibleLogin", "YES");
			} else {
				editor.remove("visibleLogin");
			}
		} else if (prefs.contains("visibleLoginSaved")) {
			editor.putString("visibleLogin", "YES");
		} else {
			editor.remove("visibleLogin");

		}

		if ((prefs.contains("VendorIDRFID") || prefs.contains("VendorIDRFIDSaved"))) {
			// usarCartaoTipoLogin2 defaults to "S", which restores VendorIDRFID from the saved
			// copy; any other value removes it, so this screen ignores the reader while the saved
			// copy remains for other screens.
			if (prefs.getString("usarCartaoTipoLogin2", "S").equals("S")) {
				editor.putString("VendorIDRFID", prefs.getString("VendorIDRFIDSaved", prefs.getString("VendorIDRFID", "")));
			} else {
				editor.remove("VendorIDRFID");
			}
		}

		editor.apply();

	}

	// correr metodo ao se aceder à activity
	@Override
	protected void onResume() {
		super.onResume();
		hideKeyboard();
		SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
		prefs.edit().putInt("Activity", 1).commit();
		// onlyCode never outlives a return to this screen.
		prefs.edit().remove("onlyCode").commit();
		editTextNumSocioRFID.setText("");
		correctPrefs();

		// The default of 30 gives the left pane a weight of 0.7 and the right menu pane 0.3.
		int sideMenuSize = prefs.getInt("sideMenuSize", 30);

		if (prefs.contains("onlyCard")) {
			linearLayoutReservaAula.setVisibility(View.GONE);
			textViewgymName.setText(prefs.getString("gymName", ""));
			buttonLogin.setVisibility(View.VISIBLE);
			if (tipoLogin.equals("Número de Sócio")) {
				editTextNumSocio.setVisibility(View.VISIBLE);
				editTextUsername.setVisibility(View.GONE);
				editTextPassword.setVisibility(View.GONE);
			} else {
				editTextNumSocio.setVisibility(View.GONE);
				editTextUsername.setVisibility(View.VISIBLE);
				editTextPassword.setVisibility(View.VISIBLE);
			}
			editTextNumSocioRFID.setVisibility(View.GONE);
		} else if (prefs.contains("cardAndLogin")) {
			if (prefs.contains("visibleLogin")) {
				linearLayoutReservaAula.setVisibility(View.GONE);
				textViewgymName.setText(prefs.getString("gymName", ""));
				buttonLogin.setVisibility(View.VISIBLE);
				if (tipoLogin.equals("Número de Sócio")) {
					editTextNumSocio.setVisibility(View.VISIBLE);
					editTextUsername.setVisibility(View.GONE);
					editTextPassword.setVisibility(View.GONE);
				} else {
					editTextNumSocio.setVisibility(View.GONE);
					editTextUsername.setVisibility(View.VISIBLE);
					editTextPassword.setVisibility(View.VISIBLE);
				}
				editTextNumSocioRFID.setVisibility(View.GONE);
			} else {
				linearLayoutReservaAula.setVisibility(View.GONE);
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
				textViewgymName.setText("Passe o seu cartão no leitor de cartões.");
				buttonLogin.setVisibility(View.GONE);
				editTextNumSocio.setVisibility(View.GONE);
				editTextNumSocioRFID.setVisibility(View.VISIBLE);
			}
		}



		LinearLayout left = (LinearLayout) findViewById(R.id.linearLayoutLeft);
		LinearLayout right = (LinearLayout) findViewById(R.id.linearLayoutRight);

		// With at most one option, the right pane is hidden and the left pane takes the full
		// weight.
		if (ConstantsNew.allOptions.size() > 1) {
			LinearLayout.LayoutParams paramsLeft = (LinearLayout.LayoutParams) left.getLayoutParams();
			paramsLeft.weight = 1.0f - ((float) sideMenuSize / 100);
			left.setLayoutParams(paramsLeft);
			LinearLayout.LayoutParams paramsRight = (LinearLayout.LayoutParams) right.getLayoutParams();
			paramsRight.weight = (float) sideMenuSize / 100;
			right.setLayoutParams(paramsRight);
		} else {
			LinearLayout.LayoutParams paramsLeft = (LinearLayout.LayoutParams) left.getLayoutParams();
			paramsLeft.weight = 1.0f;
			left.setLayoutParams(paramsLeft);
			right.setVisibility(View.GONE);
		}

		// Focus goes to the number field when visibleLogin is set and to the card field otherwise.
		correctFocus();


		boolean def= false;
		if("GoFitness".equals("MarFitness")){
			def = true;
		}
		boolean useOldMenu = prefs.getBoolean("useOldMenu", def);
		if (useOldMenu) {
			linearLayoutOldMenu.setVisibility(View.VISIBLE);
			linearLayoutSeparator.setVisibility(View.VISIBLE);
		} else {
			linearLayoutOldMenu.setVisibility(View.GONE);
			linearLayoutSeparator.setVisibility(View.GONE);
		}

		// Without a reader, the username field takes digits only in member-number mode. With a
		// reader, the number field accepts text, because tags typed there may be hex and pass
		// through hex2decimal.
		if (!prefs.contains("VendorIDRFID")) {
			if (tipoLogin.equals("Número de Sócio")) {
				editTextUsername.setInputType(InputType.TYPE_CLASS_NUMBER);
			} else {
				editTextUsername.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
			}
		} else {
			editTextNumSocio.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
		}

		initAtivity();

		// The flag is removed before triggerRebirth, so the restart happens once instead of on
		// every resume.
		if (prefs.contains("restartApp") && prefs.getBoolean("restartApp", false)) {

				prefs.edit().remove("restartApp").apply();
				OnVirtualGymConfigureTablet.triggerRebirth(getApplicationContext());

		}

	}

	private void correctFocus() {
		if (prefs.contains("visibleLogin")) {
			if (tipoLogin.equals("Credências de entrada na aplicação")) {
				editTextNumSocio.requestFocus();
			} else {
				editTextNumSocio.requestFocus();
			}
		} else {
			editTextNumSocioRFID.requestFocus();
		}
	}

	// metodo para repetir o pedido em caso de falha em validar a licença
	public void repetirPedido(View v) {
		try {
			// verificar se a app tem licença para funcionar
			SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
			if (!prefs.contains("MAC")) {
				Bundle getBundle = this.getIntent().getExtras();

				if (getBundle != null) {
					String nameBundle = getBundle.getString("MACADRESS");
					if (!"sim".equals(nameBundle)) {
						makeValid(false);
						validateMacAdress();
					}
				} else {
					makeValid(false);
					validateMacAdress();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	// alert dialog de mensagem para mostrar o Mac Address que não está na BD
	private void showAlertDialogMessage(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				VirtualGymLoginClassActivity.this);

		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	// metodo para chamara a nova interface para escolher as atividades
	public void startChooseClasses(View v) {
		Bundle b = new Bundle();
		// From API 23 the address comes from the wlan0 interface; getMacAddr never returns null,
		// so the ethernet fallback below is reached only from the WifiManager branch.
		if (Build.VERSION.SDK_INT >= 23) {
			macAdressWiFi = getMacAddr();
		} else {
			macAdressWiFi = getMacAddress(this.getBaseContext());
		}
		prefs.edit().putString("valorMacAdress", macAdressWiFi).commit();
		if (macAdressWiFi == null) {
			macAdressWiFi = getMacAddressEthernet();
			prefs.edit().putString("valorMacAdress", macAdressWiFi).commit();
		}
		b.putString("macAddress", macAdressWiFi);
		Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymChooseClasses.class);
		b.putString("tipoPedido", "1");
		mainScreen.putExtras(b);
		mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(mainScreen);
		flagCardRead = false;
		finish();
	}

	// esconder o teclado do ecrã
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

	// login com o número de sócio ou as credenciais e abrir a escolha de aulas
	public void connectToServer_DataBaseClass(View v)
			throws UnsupportedEncodingException, JSONException {
		flagCardRead = false;
		// escondemos o teclado
		hideKeyboard();

		SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

		if (editTextNumSocio.getText().toString()
				.equals(Constants.CODIGO_ATUALIZAR_APP)
				|| editTextPassword.getText().toString()
				.equals(Constants.CODIGO_ATUALIZAR_APP)) {
			editTextNumSocio.setText("");
			editTextPassword.setText("");
			Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymUpdateApp.class);
			mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(mainScreen);
		} else if (prefs.contains("onlyCode")) {
			if (editTextPassword.getText().toString().equals(ConstantsNew.LOGIN_FUNCIONARIO_AULAS)) {
				loginGuest();
				flagCardRead = false;
			} else {
				editTextNumSocio.setText("");
				linearLayoutReservaAula.setVisibility(View.GONE);
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
				textViewgymName.setText("Passe o seu cartão no leitor de cartões.");
				buttonLogin.setVisibility(View.GONE);
				editTextNumSocio.setVisibility(View.GONE);
				editTextNumSocioRFID.setVisibility(View.VISIBLE);
				prefs.edit().remove("onlyCode").commit();
			}
		} else {
			if (editTextPassword.getText().toString().equals(ConstantsNew.LOGIN_FUNCIONARIO_AULAS)) {
				loginGuest();
				flagCardRead = false;
			} else {
				// Any numSocio left by an earlier staff login is removed so it does not carry over
				// to this member.
				if (prefs.contains("numSocio")) {
					prefs.edit().remove("numSocio").commit();
				}

				if (tipoLogin.equals("Número de Sócio")) {
					String[] dados = new String[1];
					dados[0] = editTextNumSocio.getText().toString();
					try {
						loginNew(2, dados);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					editTextNumSocio.setText("");
				} else {
					String[] dados = new String[2];
					dados[0] = editTextUsername.getText().toString();
					dados[1] = editTextPassword.getText().toString();
					try {
						loginNew(1, dados);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					editTextUsername.setText("");
					editTextPassword.setText("");
				}
			}

		}
	}

	// verifica o macAdress para ver se está na BD
	public void validateMacAdress() throws JSONException,
			UnsupportedEncodingException {
		linearLayoutRepeatRequest.setVisibility(View.GONE);

		final SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

		if (Build.VERSION.SDK_INT >= 23) {
			macAdressWiFi = getMacAddr();
		} else {
			macAdressWiFi = getMacAddress(this.getBaseContext());
		}
		prefs.edit().putString("valorMacAdress", macAdressWiFi).commit();
		// verificar se não é um tablet e se é tentar obter o mac address
		// através de ethernet
		if (macAdressWiFi == null) {
			macAdressWiFi = getMacAddressEthernet();
			prefs.edit().putString("valorMacAdress", macAdressWiFi).commit();
		}

		// HTTP call
		RequestParams params = new RequestParams();
		params.put("method", "checkLicenseTablets");
		params.put("gymName",
				prefs.getString("gymName", ""));
		params.put("macAddress", macAdressWiFi);
		RestClient.get("apiUsers.php", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
										  byte[] response) {
						String stringResponse = "";
						try {
							stringResponse = new String(response, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						try {
							JSONObject json = new JSONObject(stringResponse);
							// Only a successCheckLicenseTablets value of "1" counts as licensed;
							// any other number takes the invalid branch.
							if (Integer.parseInt(json
									.getString("successCheckLicenseTablets")) == 1) {
								makeValid(true);
								// ir buscar o código de funcionário e o pin
								// para a atualização do dispositivo
								ConstantsNew.LOGIN_FUNCIONARIO_AULAS = json.getJSONArray(
										"checkLicenseTablets").getJSONObject(0)
										.getString("codigo");

								Constants.CODIGO_ATUALIZAR_APP = json
										.getJSONArray(
												"checkLicenseTablets")
										.getJSONObject(0)
										.getString("codigoConfiguracoes");
							} else {
								makeValid(false);
								Toast.makeText(
										getBaseContext(),
										"Uso inválido da app. Esta aplicação é de uso exclusivo no clube.\nPor favor, verifique a sua licença junto do fornecedor.",
										Toast.LENGTH_LONG).show();
								linearLayoutRepeatRequest
										.setVisibility(View.VISIBLE);
								showAlertDialogMessage("Erro", ""
										+ macAdressWiFi);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							makeValid(false);
							linearLayoutRepeatRequest.setVisibility(View.VISIBLE);
							Toast.makeText(
									getBaseContext(),
									"Uso inválido da app. Esta aplicação é de uso exclusivo no clube.\nPor favor, verifique a sua licença junto do fornecedor.",
									Toast.LENGTH_LONG).show();
							showAlertDialogMessage("Erro", "" + macAdressWiFi);
						}

					}

					@Override
					public void onFailure(int i, Header[] headers,
										  byte[] bytes, Throwable throwable) {
						linearLayoutRepeatRequest.setVisibility(View.VISIBLE);
						Toast.makeText(
								getBaseContext(),
								"Uso inválido da app. Esta aplicação é de uso exclusivo no clube.\nPor favor, verifique a sua licença junto do fornecedor.",
								Toast.LENGTH_LONG).show();
						showAlertDialogMessage("Erro", "" + macAdressWiFi);
						makeValid(false);
					}
				});
	}

	// getting macaddress dos tablets através da rede
	public String getMacAddress(Context context) {
		// wifi
		WifiManager wimanager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		String macAddress = null;
		if (wimanager.isWifiEnabled()) {
			WifiInfo wifiInfo = wimanager.getConnectionInfo();
			if (wifiInfo != null) {
				NetworkInfo.DetailedState state = WifiInfo.getDetailedStateOf(wifiInfo.getSupplicantState());
				if (state == NetworkInfo.DetailedState.CONNECTED || state == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
					macAddress = wifiInfo.getMacAddress();
				}
			}
		}
		return macAddress;
	}

	/**
	 * Reads the whole file in chunks of 1024 chars until read returns -1; the buffer's initial
	 * capacity of 1000 only sets its starting size.
	 */
	public static String loadFileAsString(String fileName) throws IOException {
		StringBuffer fileData = new StringBuffer(1000);
		BufferedReader reader = new BufferedReader(new FileReader(fileName));
		char[] buf = new char[1024];
		int numRead = 0;
		while ((numRead = reader.read(buf)) != -1) {
			String readData = String.valueOf(buf, 0, numRead);
			fileData.append(readData);
		}
		reader.close();
		return fileData.toString();

	}

	public String getMacAddressEthernet() {
		String mac = null;
		try {
			String ethDeviceBaseDir = "/sys/class/net/eth0/";
			String macFile = "address";
			// The first 17 chars hold a colon-separated address such as "AA:BB:CC:DD:EE:FF" and
			// drop the trailing newline of the sysfs file; an IOException leaves mac null.
			mac = loadFileAsString(ethDeviceBaseDir + macFile).toUpperCase()
					.substring(0, 17);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return mac;
	}

	/**
	 * Only the wlan0 interface is used. It returns "" when that interface has no hardware address,
	 * and the fixed string below when wlan0 is absent or enumeration throws.
	 */
	public static String getMacAddr() {
		try {
			List<NetworkInterface> all = Collections.list(NetworkInterface
					.getNetworkInterfaces());
			for (NetworkInterface nif : all) {
				if (!nif.getName().equalsIgnoreCase("wlan0"))
					continue;

				byte[] macBytes = nif.getHardwareAddress();
				if (macBytes == null) {
					return "";
				}

				StringBuilder res1 = new StringBuilder();
				for (byte b : macBytes) {
					// b & 0xFF removes the sign of the byte, and toHexString writes no leading
					// zero, so the bytes 0x0A and 0xFF become "a:ff". This is lower case and may
					// have single digits, unlike the ethernet form.
					res1.append(Integer.toHexString(b & 0xFF) + ":");
				}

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
	 * Requests permission for the first attached device whose vendor id matches VendorIDRFID; the
	 * grant is handled in broadcastReceiverGroupClasses.
	 */
	public void onClickStart() {
		SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

		HashMap<String, UsbDevice> usbDevices = usbManagerGroupClasses.getDeviceList();
		if (!usbDevices.isEmpty()) {
			boolean keep = true;
			for (Map.Entry<String, UsbDevice> entry : usbDevices.entrySet()) {
				device = entry.getValue();
				int deviceVID = device.getVendorId();
				if (deviceVID == Integer.parseInt(prefs.getString("VendorIDRFID", "0"))) {
					PendingIntent pi = PendingIntent.getBroadcast(this, 0,
							new Intent(ACTION_USB_PERMISSION), 0);
					usbManagerGroupClasses.requestPermission(device, pi);
					keep = false;
				} else {
					keep = true;
				}

				if (!keep)
					break;
			}
		}

	}

	/**
	 * The same action string is used for the PendingIntent and for the receiver filter, so the
	 * grant reaches onReceive.
	 */
	public static final String ACTION_USB_PERMISSION = "com.peltelin.GoFitness.VirtualGymLoginClassActivity.USB_PERMISSION";
	UsbManager usbManagerGroupClasses;
	UsbDevice device;
	UsbSerialDevice serialPort = null;
	private Boolean flagCardRead = false;
	/**
	 * Kept in a field so initAtivity can remove the previous listener before adding a new one.
	 */
	ViewTreeObserver.OnGlobalLayoutListener layoutListener;

	/**
	 * On a granted permission for a device matching VendorIDRFID, closes any earlier port and
	 * opens a new one at 9600 baud, 8 data bits, 1 stop bit, no parity and no flow control. It
	 * then starts asynchronous reads into mCallbackGroupClasses; any exception is silently
	 * dropped.
	 */
	BroadcastReceiver broadcastReceiverGroupClasses = new BroadcastReceiver() {
		@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_USB_PERMISSION.equals(action)) {
				synchronized (this) {
					UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						if (device != null) {
							try {
								SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

								if (device.getVendorId() == Integer
										.parseInt(prefs.getString("VendorIDRFID", "0"))) {
									if (serialPort != null) serialPort.close();
									UsbDeviceConnection connection = usbManagerGroupClasses.openDevice(device);
									serialPort = UsbSerialDevice
											.createUsbSerialDevice(device, connection, 0);

									if (serialPort != null) {
										if (serialPort.open()) {
											serialPort.setBaudRate(9600);

											serialPort
													.setDataBits(UsbSerialInterface.DATA_BITS_8);
											serialPort
													.setStopBits(UsbSerialInterface.STOP_BITS_1);
											serialPort
													.setParity(UsbSerialInterface.PARITY_NONE);
											serialPort
													.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF);
											serialPort.read(mCallbackGroupClasses);
										}
									}
								}
							} catch (Exception e) {
							}
						}
					}
				}
			}
		}
	};

	/**
	 * The serial library calls this off the UI thread, which is why tvAppend posts its work with
	 * runOnUiThread. Data is kept only while this activity is on the stack and a reader is
	 * configured; a failing stack check drops it.
	 */
	UsbSerialInterface.UsbReadCallback mCallbackGroupClasses = new UsbSerialInterface.UsbReadCallback() {

		@Override
		public void onReceivedData(byte[] bytes) {
			boolean onStack = false;
			try {
				onStack = ConstantsNew.checkIfExistActivityOnStack(getApplicationContext(), "VirtualGymLoginClassActivity");
			} catch (Exception e) {
				return;
			}
			if (onStack && prefs.contains("VendorIDRFID")) {
				flagCardRead = true;
				try {
					String data = new String(bytes, "UTF-8");
					data.concat("/n");
					tvAppend(editTextNumSocioRFID, data);

				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Reader chunks can arrive split, so text builds up in the field until a chunk contains a
	 * newline. That chunk triggers the TipoRFID conversion and loginClass.
	 */
	private void tvAppend(EditText tv, CharSequence text) {
		final EditText ftv = tv;
		final CharSequence ftext = text;
		final SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// While loginUser is set, new chunks are discarded. The lock is lifted only when
				// the card field is already empty, and the chunk that lifts it is dropped too.
				if (prefs.contains("loginUser")) {
					if (editTextNumSocioRFID.getText().toString().length() == 0) {
						prefs.edit().remove("loginUser").apply();
					}
				} else {
					ftv.append(ftext);
					if (ftext.toString().contains("\n")) {
						try {
							if (prefs.getString("TipoRFID", "Vazio").equals("DECIMAL")) {
								editTextNumSocioRFID.setText("" + CalculationUtilities.hex2decimal(editTextNumSocioRFID.getText().toString()));
							} else if (prefs.getString("TipoRFID", "Vazio").equals("HEXADECIMALCONV")) {
								// HEXADECIMALCONV trims the text before Long.valueOf. A
								// NumberFormatException from either conversion shows a read-error
								// toast, and no login is attempted.
								editTextNumSocioRFID.setText(CalculationUtilities.decimal2hex(Long.valueOf(editTextNumSocioRFID.getText().toString().trim())));
							}
							loginClass();
						} catch (NumberFormatException e) {
							Toast.makeText(getBaseContext(), "Erro ao ler o cartão", Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		});
	}

	/**
	 * Shows a progress dialog and sets the loginUser lock before sending the trimmed card text as
	 * a type-3 login, so reader data arriving meanwhile is ignored.
	 */
	public void loginClass() {
		SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
		try {
			progressDialog = ProgressDialog.show(this, "", "A carregar mapa de aulas.\n\nPor favor aguarde...");
			prefs.edit().putString("loginUser", "1")
					.apply();
			String[] dados = new String[1];
			dados[0] = editTextNumSocioRFID.getText().toString().trim();
			try {
				loginNew(3, dados);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			editTextNumSocioRFID.setText("");
		} catch (RuntimeException e) {
			if (prefs.contains("VendorIDRFID")) {
				prefs.edit().remove("loginUser").commit();
				editTextNumSocio.setText("");

				if (checkIfExistPtLoginActivityOnStack()) {
					Toast.makeText(getBaseContext(), "Erro na leitura do Cartão.\n\nPor favor tente novamente...", Toast.LENGTH_LONG).show();
					Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymPTSessionLogin.class);
					mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(mainScreen);
					finish();
				} else if (checkIfExistLoginUserActivityOnStack()) {
					Toast.makeText(getBaseContext(), "Erro na leitura do Cartão.\n\nPor favor tente novamente...", Toast.LENGTH_LONG).show();
					Intent mainScreen = new Intent(getApplicationContext(), VirtualGymLoginActivity.class);
					mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(mainScreen);
					finish();
				} else if (checkIfExistLoginClassActivityOnStack()) {
					Toast.makeText(getBaseContext(), "Erro na leitura do Cartão.\n\nPor favor tente novamente...", Toast.LENGTH_LONG).show();
					Intent mainScreen = new Intent(getApplicationContext(), VirtualGymLoginClassActivity.class);
					mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(mainScreen);
					finish();
				}
				editTextNumSocioRFID.setText("");
			}

		}
	}

	/**
	 * Only the top task is examined (getRunningTasks(1)), and it matches when its top activity's
	 * short component name contains the given class name. Any Throwable is logged and the method
	 * returns false.
	 */
	public Boolean checkIfExistPtLoginActivityOnStack() {
		try {
			ActivityManager am = (ActivityManager) getApplicationContext()
					.getSystemService(Context.ACTIVITY_SERVICE);
			// The first in the list of RunningTasks is always the foreground
			// task.
			List<ActivityManager.RunningTaskInfo> alltasks = am.getRunningTasks(1);
			for (ActivityManager.RunningTaskInfo aTask : alltasks) {
				Log.i("login activity =", "===============================");
				Log.i("login activity =", "aTask.baseActivity: "
						+ aTask.baseActivity.flattenToShortString());
				Log.i("login activity =",
						"aTask.baseActivity: " + aTask.baseActivity.getClassName());
				Log.i("login activity =", "aTask.topActivity: "
						+ aTask.topActivity.flattenToShortString());
				Log.i("login activity =",
						"aTask.topActivity: " + aTask.topActivity.getClassName());
				Log.i("login activity =", "===============================");

				if (aTask.topActivity.flattenToShortString().contains(
						"OnVirtualGymPTSessionLogin")) { // got what I wanted, so it
					// stops looking,
					// otherwise it keeps going
					// until the loop is done.
					return true;
				}
			}
		} catch (Throwable t) {
			Log.i("MAINACTIVITY",
					"Throwable caught: " + t.getMessage(), t);
		}
		return false;
	}

	public Boolean checkIfExistLoginUserActivityOnStack() {
		try {
			ActivityManager am = (ActivityManager) getApplicationContext()
					.getSystemService(Context.ACTIVITY_SERVICE);
			// The first in the list of RunningTasks is always the foreground
			// task.
			List<ActivityManager.RunningTaskInfo> alltasks = am.getRunningTasks(1);
			for (ActivityManager.RunningTaskInfo aTask : alltasks) {
				Log.i("login activity =", "===============================");
				Log.i("login activity =", "aTask.baseActivity: "
						+ aTask.baseActivity.flattenToShortString());
				Log.i("login activity =",
						"aTask.baseActivity: " + aTask.baseActivity.getClassName());
				Log.i("login activity =", "aTask.topActivity: "
						+ aTask.topActivity.flattenToShortString());
				Log.i("login activity =",
						"aTask.topActivity: " + aTask.topActivity.getClassName());
				Log.i("login activity =", "===============================");

				if (aTask.topActivity.flattenToShortString().contains(
						"VirtualGymLoginActivity")) { // got what I wanted, so it
					// stops looking,
					// otherwise it keeps going
					// until the loop is done.
					return true;
				}
			}
		} catch (Throwable t) {
			Log.i("MAINACTIVITY",
					"Throwable caught: " + t.getMessage(), t);
		}
		return false;
	}

	public Boolean checkIfExistLoginClassActivityOnStack() {
		try {
			ActivityManager am = (ActivityManager) getApplicationContext()
					.getSystemService(Context.ACTIVITY_SERVICE);
			// The first in the list of RunningTasks is always the foreground
			// task.
			List<ActivityManager.RunningTaskInfo> alltasks = am.getRunningTasks(1);
			for (ActivityManager.RunningTaskInfo aTask : alltasks) {
				Log.i("login activity =", "===============================");
				Log.i("login activity =", "aTask.baseActivity: "
						+ aTask.baseActivity.flattenToShortString());
				Log.i("login activity =",
						"aTask.baseActivity: " + aTask.baseActivity.getClassName());
				Log.i("login activity =", "aTask.topActivity: "
						+ aTask.topActivity.flattenToShortString());
				Log.i("login activity =",
						"aTask.topActivity: " + aTask.topActivity.getClassName());
				Log.i("login activity =", "===============================");

				if (aTask.topActivity.flattenToShortString().contains(
						"VirtualGymLoginClassActivity")) { // got what I wanted, so
					// it stops looking,
					// otherwise it keeps going
					// until the loop is done.
					return true;
				}
			}
		} catch (Throwable t) {
			Log.i("MAINACTIVITY",
					"Throwable caught: " + t.getMessage(), t);
		}
		return false;
	}

	/**
	 * tipo 1 sends username and password, tipo 2 a member number, and any other value a card tag.
	 * Every call also passes the MAC address and tipoPedido "1", starts the class-choice screen
	 * and finishes this activity.
	 */
	public void loginNew(Integer tipo, String[] dados) throws JSONException {

		JSONObject jsonInput = new JSONObject();
		jsonInput.put("gymName",
				prefs.getString("gymName", ""));

		Bundle b = new Bundle();

		if (tipo == 1) {
			b.putString("username", dados[0]);
			b.putString("password", dados[1]);
		} else if (tipo == 2) {
			b.putString("numSocio", dados[0]);
		} else {
			b.putString("tagRFID", dados[0]);
		}

		if (Build.VERSION.SDK_INT >= 23) {
			macAdressWiFi = getMacAddr();
		} else {
			macAdressWiFi = getMacAddress(this.getBaseContext());
		}
		prefs.edit().putString("valorMacAdress", macAdressWiFi).commit();
		// verificar se não é um tablet e se é tentar obter o mac address
		// através de ethernet
		if (macAdressWiFi == null) {
			macAdressWiFi = getMacAddressEthernet();
			prefs.edit().putString("valorMacAdress", macAdressWiFi).commit();
		}

		b.putString("macAddress", macAdressWiFi);
		Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymChooseClasses.class);
		b.putString("tipoPedido", "1");
		mainScreen.putExtras(b);
		mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(mainScreen);
		flagCardRead = false;
		finish();
	}




	/**
	 * Staff path: after the put, remove and put below, numSocio ends up holding exactly the number
	 * field's text, which may be empty. The class screen receives imprimirAulas "3" in place of
	 * tipoPedido.
	 */
	public void loginGuest(){
		Bundle b = new Bundle();

		if (Build.VERSION.SDK_INT >= 23) {
			macAdressWiFi = getMacAddr();
		} else {
			macAdressWiFi = getMacAddress(this.getBaseContext());
		}
		prefs.edit().putString("valorMacAdress", macAdressWiFi).commit();
		// verificar se não é um tablet e se é tentar obter o mac address
		// através de ethernet
		if (macAdressWiFi == null) {
			macAdressWiFi = getMacAddressEthernet();
			prefs.edit().putString("valorMacAdress", macAdressWiFi).commit();

		}
		b.putString("macAddress", macAdressWiFi);
		prefs.edit().putString("numSocio", "1000000")
				.apply();
		if (prefs.contains("numSocio")) {
			prefs.edit().remove("numSocio").commit();
		}
		prefs.edit().putString("numSocio",editTextNumSocio.getText().toString()).commit();
		Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymChooseClasses.class);
		b.putString("imprimirAulas", "3");
		mainScreen.putExtras(b);
		mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(mainScreen);
		finish();
	}

}
