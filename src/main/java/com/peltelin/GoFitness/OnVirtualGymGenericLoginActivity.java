/*
 * Runs a kiosk login screen for one reservation mode. Members identify by card reader, by member
 * number or by username and password. The server then either books the reservation itself or
 * returns options for the next screen. onCreate and onResume both run correctPrefs and then
 * initAtivity. initAtivity reads the mode from the launching intent, checks the tablet licence by
 * MAC address when needed and lays out the screen from preferences. When a reader vendor id is
 * stored, it also registers a USB receiver. Card bytes flow from the serial callback through
 * tvAppend into goToReservation(2), and typed input flows through startCredentialsLogin into
 * goToReservation(1). All paths share the "com.onvirtualgym.tablet" preferences and the
 * reservation lists in ConstantsNew.
 */
package com.peltelin.GoFitness;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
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
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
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
import com.peltelin.GoFitness.printerLibrary.ClientPrinter;
import com.peltelin.GoFitness.printerLibrary.StrategyPrinterContext;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Several methods reopen the same preferences file by name into a local variable instead of using
 * the prefs field, so both refer to the same stored keys.
 */
public class OnVirtualGymGenericLoginActivity extends Activity {

	private EditText editTextPassword;
	private EditText editTextUsername;
	private EditText editTextUsernameRFID;
	private EditText editTextNumSocio;
	private LinearLayout valid, invalid, linearLayoutRepeatRequest, linearLayoutLoginFuncionario, linearLayoutSessaoPt, linearLayoutOldMenu, linearLayoutSeparator;
	private ProgressBar progressBar;
	private Button buttonLogin, bt_regist, bt_connect, buttonChooseClass;
	private String macAdressWiFi, tipoLogin;
	private TextView versionName, textPageTitle, textViewPasseCartao;
	/**
	 * Percentage of the screen width given to the side menu, read with a default of 30;
	 * configScreen turns it into layout weights.
	 */
	int sideMenuSize;
	/**
	 * Assigned in importAssets, which must run before any method that reads it.
	 */
	SharedPreferences prefs;
	/**
	 * Held so configDecorView can remove the previous keyboard listener before adding a new one,
	 * because initAtivity runs on every create and every resume.
	 */
	ViewTreeObserver.OnGlobalLayoutListener layoutListener;


	/**
	 * Binds every view field and the prefs field. It must run after setContentView and before the
	 * other methods, which all dereference these fields. buttonLogin and bt_connect are bound to
	 * the same view id, so enabling or hiding either one acts on the same button.
	 */
	public void importAssets() {
		prefs = getSharedPreferences("com.onvirtualgym.tablet",
				Context.MODE_PRIVATE);

		versionName = (TextView) findViewById(R.id.versionName);
		textPageTitle = (TextView) findViewById(R.id.textPageTitle);
		textViewPasseCartao = (TextView) findViewById(R.id.textViewPasseCartao);

		editTextPassword = (EditText) findViewById(R.id.editTextPassword);
		editTextUsername = (EditText) findViewById(R.id.editTextUsername);
		editTextUsernameRFID = (EditText) findViewById(R.id.editTextUsernameRFID);
		editTextNumSocio = (EditText) findViewById(R.id.editTextNumSocio);

		valid = (LinearLayout) findViewById(R.id.linearLayoutValidPlanoTreino);
		invalid = (LinearLayout) findViewById(R.id.linearLayoutInvalidPlanoTreino);
		linearLayoutRepeatRequest = (LinearLayout) findViewById(R.id.linearLayoutRepeatRequest);
		linearLayoutLoginFuncionario = (LinearLayout) findViewById(R.id.linearLayoutLoginFuncionario);
		linearLayoutSessaoPt = (LinearLayout) findViewById(R.id.linearLayoutSessaoPt);

		linearLayoutOldMenu = (LinearLayout) findViewById(R.id.linearLayoutOldMenu);
		linearLayoutSeparator = (LinearLayout) findViewById(R.id.linearLayoutSeparator);

		buttonLogin =  (Button) findViewById(R.id.bt_connect);
		bt_regist = (Button) findViewById(R.id.bt_regist);
		bt_connect = (Button) findViewById(R.id.bt_connect);
		buttonChooseClass = (Button) findViewById(R.id.buttonChooseClass);
		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
	}

	/**
	 * Loads the layout, binds the views and shows the app version. correctPrefs must run before
	 * initAtivity because it sets tipoLogin, which configScreen and enableLogin compare without a
	 * null check.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.generic_login);

		importAssets();

		// A failed package lookup only leaves the version label empty; setup continues.
		try {
			PackageInfo pInfo = this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0);
			versionName.setText("VERSÃO ATUAL - " + pInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		hideKeyboard();
		correctPrefs();
        initAtivity();
	}
    /**
     * Mode id taken from the launching intent, plus its display text. Both are sent with each
     * login and passed on to the next screen.
     */
    String currentModeID;
    String currentModeDesc;
	/**
	 * Resets the screen to a fresh login state. It is called from onCreate and again from
	 * onResume, so each step must tolerate running twice. The receiver is unregistered before it
	 * is registered, and the layout listener is replaced rather than added again.
	 */
	public void initAtivity() {
        sideMenuSize = prefs.getInt("sideMenuSize", 30);
		Bundle getBundle = this.getIntent().getExtras();
		// With no extras, currentModeID keeps its previous value (null on first creation) and the
		// title is not changed.
		if (getBundle != null) {
			if (getBundle.containsKey("currentModeId")) {
                currentModeID = (String) getBundle.get("currentModeId");
			} else {
                currentModeID = "Não disponivel";
			}
            // The two lists are parallel, so the description is at the same index as the id. With
            // ids ["3","7"] and currentModeID "7", index 1 picks the second description. When no
            // id matches, currentModeDesc keeps its old value.
            int index = 0;
            for (String id : ConstantsNew.allOptionsIds) {
                if (id.equals(currentModeID)) {
                    currentModeDesc = ConstantsNew.allOptions.get(index);
                    textPageTitle.setText(currentModeDesc);
                }
                index++;
            }
		}
        // Activity is set to 1 while this screen is shown, and onBackPressed removes it. Clearing
        // loginUser matters because tvAppend and the serial callback drop card data while that key
        // exists.
        prefs.edit().putInt("Activity", 1).apply();
		prefs.edit().remove("loginUser").apply();
        editTextPassword.setText("");
        editTextUsername.setText("");
        editTextUsernameRFID.setText("");
        editTextNumSocio.setText("");
		// The licence check runs only while no MAC preference is stored and the intent does not
		// carry MACADRESS equal to "sim". The screen is first shown as invalid, and
		// validateMacAdress switches it to valid on a positive reply.
		if (prefs.contains("MAC") == false) {
			if (getBundle != null) {
				String nameBundle = getBundle.getString("MACADRESS");
				if (nameBundle != null) {
					if(nameBundle.equals("sim") == false) {
						makeValid(false);
						validateMacAdress();
					}
				} else {
					makeValid(false);
					validateMacAdress();
				}
			} else {
				makeValid(false);
				validateMacAdress();
			}
		}

		// With a card reader configured, registration is hidden and every input field is cleared
		// again.
		if (prefs.contains("VendorIDRFID")) {
            bt_regist.setVisibility(View.GONE);
			prefs.edit().remove("loginUser").apply();
			editTextUsername.setText("");
			editTextPassword.setText("");
            editTextUsernameRFID.setText("");
            editTextNumSocio.setText("");
		} else {
            bt_regist.setVisibility(View.VISIBLE);
		}

		// configScreen depends on tipoLogin and visibleLogin from correctPrefs. configEvents adds
		// the username Enter handler only when VendorIDRFID is present.
		configDecorView();
		configScreen();
		configEvents();

		// The filter includes attach and detach actions, but onReceive acts only on
		// ACTION_USB_PERMISSION, the reply to onClickStart's request.
		if (prefs.contains("VendorIDRFID")) {
			usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);

			IntentFilter filter = new IntentFilter();
			filter.addAction(ACTION_USB_PERMISSION);
			filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
			filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
			// Unregistering first keeps a single registration when initAtivity runs again on
			// resume.
			unregReceiver();
			registerReceiver(broadcastReceiverGenericLogin, filter);

			onClickStart();
		} else {
			unregReceiver();
		}

        // Fills the side menu for the current mode; configScreen decides how wide it is.
        ConstantsNew.configSideMenu(prefs, getApplicationContext(), OnVirtualGymGenericLoginActivity.this, (ListView) findViewById(R.id.listViewMenu), currentModeID);

        // Leaves the fields empty, the progress bar hidden and focus on the input for the active
        // login method.
        enableLogin();
	}

	/**
	 * Reconciles the visibility and card-reader keys with the newer "...TipoLogin4" settings and
	 * sets tipoLogin. The backup keys visibleLoginSaved and VendorIDRFIDSaved keep the original
	 * values. This lets a setting that was switched off and then on again restore them.
	 */
	public void correctPrefs () {
		// Falls back to the member-number literal when no login type is stored; later code
		// compares tipoLogin only against exact literals.
		tipoLogin = prefs.getString("tipoLogin4", "Número de Sócio");
		SharedPreferences.Editor editor = prefs.edit();
		// Only when none of the newer visibility keys exist is an existing visibleLogin recorded
		// as saved, so it survives the recompute below.
		if (prefs.contains("visibleLoginTipoLogin") == false && prefs.contains("visibleLoginTipoLogin2") == false && prefs.contains("visibleLoginTipoLogin3") == false && prefs.contains("visibleLoginTipoLogin4") == false) {
			if (prefs.contains("visibleLogin") && prefs.contains("visibleLoginSaved") == false) {
				editor.putString("visibleLoginSaved", "YES");
			}
		}
		if (prefs.contains("VendorIDRFID") && prefs.contains("VendorIDRFIDSaved") == false) {
			editor.putString("VendorIDRFIDSaved", prefs.getString("VendorIDRFID", ""));
		}
		// When visibleLoginTipoLogin4 is stored, it decides alone: "S" turns visibleLogin on and
		// any other value removes it.
		if (prefs.contains("visibleLoginTipoLogin4")) {
			if (prefs.getString("visibleLoginTipoLogin4","S").equals("S")) {
				editor.putString("visibleLogin", "YES");
			} else {
				editor.remove("visibleLogin");
			}
		} else {
			if (prefs.contains("visibleLoginSaved")) {
				editor.putString("visibleLogin", "YES");
			} else {
				editor.remove("visibleLogin");
			}
		}

		// If usarCartaoTipoLogin4 is missing or "S", VendorIDRFID is rewritten from the saved
		// copy; any other value removes it, switching off the reader setup in initAtivity. The
		// nested default matters on a first run: the saved copy written above is not yet visible
		// to these reads, so VendorIDRFID itself is used.
		if (prefs.contains("VendorIDRFID") || prefs.contains("VendorIDRFIDSaved")) {
			if (prefs.getString("usarCartaoTipoLogin4","S").equals("S")) {
				editor.putString("VendorIDRFID", prefs.getString("VendorIDRFIDSaved", prefs.getString("VendorIDRFID", "")));
			} else {
				editor.remove("VendorIDRFID");
			}
		}
		// All edits land together here; every read in this method sees the values from before the
		// call.
		editor.apply();
	}

	/**
	 * Runs the whole setup again on each return to the screen, so changes made on other screens
	 * take effect. On first launch, setup therefore runs in both onCreate and onResume.
	 */
	protected void onResume() {
		super.onResume();
        correctPrefs();
        initAtivity();
        sideMenuSize = prefs.getInt("sideMenuSize", 30);
		configScreen();
		// The default compares two different literals, so it is false; the old menu shows only
		// when useOldMenu is stored as true.
		boolean defaultValueOldMenu = "GoFitness".equals("MarFitness");
		boolean useOldMenu = prefs.getBoolean("useOldMenu", defaultValueOldMenu);
		if (useOldMenu) {
			linearLayoutOldMenu.setVisibility(View.VISIBLE);
			linearLayoutSeparator.setVisibility(View.VISIBLE);
		} else {
			linearLayoutOldMenu.setVisibility(View.GONE);
			linearLayoutSeparator.setVisibility(View.GONE);
		}
		// The username keyboard follows the login type only when no reader is configured; with a
		// reader it always takes text with autocomplete.
		if (!prefs.contains("VendorIDRFID")) {
			if (tipoLogin.equals("Número de Sócio")) {
				// InputType.TYPE_CLASS_NUMBER gives a numeric keypad for member numbers.
				editTextUsername.setInputType(InputType.TYPE_CLASS_NUMBER);
			} else {
				editTextUsername.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
			}
		} else {
			editTextUsername.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
		}
		// restartApp is removed before the restart is triggered, so one request causes one
		// restart.
		if (prefs.contains("restartApp")  && prefs.getBoolean("restartApp", false)) {
			prefs.edit().remove("restartApp").apply();
			OnVirtualGymConfigureTablet.triggerRebirth(getApplicationContext());
		}
	}

	/**
	 * Stops card input by unregistering the receiver and closing the serial port; the port is
	 * still null if no reader was ever opened.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregReceiver();
		if (serialPort != null) serialPort.close();
		System.gc();
		Runtime.getRuntime().gc();
	}

	/**
	 * unregisterReceiver throws when the receiver is not registered. The exception is swallowed,
	 * so this can be called before the first registration and more than once during teardown.
	 */
	public void unregReceiver() {
		try {
			if (broadcastReceiverGenericLogin != null) {
				unregisterReceiver(broadcastReceiverGenericLogin);
			}
		} catch (Exception e) {

		}
	}

	/**
	 * getCurrentFocus can return null when no view has focus; the resulting exception is caught
	 * and only logged.
	 */
	private void hideKeyboard() {
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		try {
			if (inputManager.isAcceptingText())
				inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Switches between the licensed layout (valid panel plus side menu) and the unlicensed panel.
	 * Only a positive reply in validateMacAdress calls it with true.
	 */
	public void makeValid(boolean bool) {
		ListView listView1 = (ListView) findViewById(R.id.listViewMenu);
		if (bool) {
			valid.setVisibility(View.VISIBLE);
			listView1.setVisibility(View.VISIBLE);
			invalid.setVisibility(View.GONE);
		} else {
			valid.setVisibility(View.GONE);
			listView1.setVisibility(View.GONE);
			invalid.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Asks the server whether this tablet's MAC address holds a licence for the stored gym. On
	 * success it stores two codes from the first checkLicenseTablets entry in static fields.
	 * CODIGO_ATUALIZAR_APP is the code the key handlers compare against to open the update screen.
	 * A negative reply, a malformed reply or a failed request all leave the screen invalid and
	 * show the retry panel and the address.
	 */
	public void validateMacAdress() {
		linearLayoutRepeatRequest.setVisibility(View.GONE);
		final SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet",
				Context.MODE_PRIVATE);

		// From API 23 the address comes from the wlan0 interface; earlier versions ask
		// WifiManager, which returns null unless Wi-Fi is connected or obtaining an address.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			macAdressWiFi = getMacAddr();
		} else {
			macAdressWiFi = getMacAddress(getBaseContext());
		}

		// commit writes synchronously, unlike the apply calls used elsewhere, so valorMacAdress is
		// on disk before the request goes out.
		prefs.edit().putString("valorMacAdress", macAdressWiFi).commit();

		// Only a null address falls back to the eth0 file, which can itself give null.
		if (macAdressWiFi == null) {
			macAdressWiFi = getMacAddressEthernet();
			prefs.edit().putString("valorMacAdress", macAdressWiFi).commit();
		}

		final RequestParams params = new RequestParams();
		params.put("method", "checkLicenseTablets");
		params.put("gymName", prefs.getString("gymName", ""));
		params.put("macAddress", macAdressWiFi);
		RestClient.get("apiUsers.php", params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
								  byte[] response) {
				String result = "";
				try {
					result = new String(response, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				try {
					JSONObject obj = new JSONObject(result);
					// The flag arrives as a string; only the value 1 counts as licensed.
					int successCheckLicenseTablets = Integer.parseInt(obj
							.getString("successCheckLicenseTablets"));
					if (successCheckLicenseTablets == 1) {
						makeValid(true);

						// Both codes come from element 0. An empty array throws JSONException,
						// which is handled like an invalid licence.
						ConstantsNew.LOGIN_FUNCIONARIO_AULAS = obj
								.getJSONArray("checkLicenseTablets")
								.getJSONObject(0).getString("codigo");
						Constants.CODIGO_ATUALIZAR_APP = obj.getJSONArray("checkLicenseTablets").getJSONObject(0).getString("codigoConfiguracoes");
					} else {
						makeValid(false);
						Toast.makeText(
								getBaseContext(),
								"Uso inválido da app. Esta aplicação é de uso exclusivo no clube.\nPor favor, verifique a sua licença junto do fornecedor.",
								Toast.LENGTH_LONG).show();
						linearLayoutRepeatRequest.setVisibility(View.VISIBLE);
						showAlertDialogMessage("Erro", "" + macAdressWiFi);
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

			// A network or HTTP failure is reported exactly like a refused licence, and the retry
			// panel lets the user run the check again.
			@Override
			public void onFailure(int statusCode, Header[] headers,
								  byte[] responseBody, Throwable error) {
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

	/**
	 * Hides the staff login link and the version text while the soft keyboard is open. The
	 * keyboard is treated as open when more than 15% of the root height is covered. For example,
	 * with a height of 1200 and visibleFrame.bottom of 900, 300 exceeds 180, so both are hidden.
	 */
	public void configDecorView() {
		// peekDecorView returns the window's existing decor view; it exists here because
		// setContentView ran in onCreate.
		final View decorView = getWindow().peekDecorView();
		// Removing the stored listener before adding a new one keeps a single keyboard listener
		// across repeated initAtivity calls.
		decorView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
		decorView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Rect visibleFrame = new Rect();
				decorView.getWindowVisibleDisplayFrame(visibleFrame);

				int screenHeight = decorView.getRootView().getHeight();
				int keypadHeight = screenHeight - visibleFrame.bottom;

				if (keypadHeight > screenHeight * 0.15) {
					linearLayoutLoginFuncionario.setVisibility(View.GONE);
                    versionName.setVisibility(View.GONE);
				} else {
					// With the keyboard closed, visibility is restored only in cardAndLogin mode:
					// visibleLogin keeps the staff link hidden, otherwise it is shown.
					if (prefs.contains("cardAndLogin")) {
						if (prefs.contains("visibleLogin")) {
							linearLayoutLoginFuncionario.setVisibility(View.GONE);
							versionName.setVisibility(View.VISIBLE);
						} else {
							linearLayoutLoginFuncionario.setVisibility(View.VISIBLE);
							versionName.setVisibility(View.VISIBLE);
						}
					}
				}
			}
		});
	}

	/**
	 * Chooses visible inputs from the cardAndLogin, visibleLogin and onlyCard flags, tipoLogin and
	 * ModusOperandi, then splits the width between form and side menu. The first cardAndLogin
	 * block and the later if/else chain set some of the same views. Because the chain runs last,
	 * its values stand wherever the two differ.
	 */
	public void configScreen() {
		if (prefs.contains("cardAndLogin")) {
			if (prefs.contains("visibleLogin")) {
				linearLayoutSessaoPt.setVisibility(View.GONE);
				textViewPasseCartao.setVisibility(View.GONE);
				bt_connect.setVisibility(View.VISIBLE);
				editTextUsername.setVisibility(View.VISIBLE);
				editTextPassword.setVisibility(View.VISIBLE);
				linearLayoutLoginFuncionario.setVisibility(View.GONE);

				// Only the credentials literal shows username and password with registration. Any
				// other tipoLogin value shows the member-number field instead.
				if (tipoLogin.equals("Credências de entrada na aplicação")) {
					editTextPassword.setVisibility(View.VISIBLE);
					editTextUsername.setVisibility(View.VISIBLE);
					editTextNumSocio.setVisibility(View.GONE);
					bt_regist.setVisibility(View.VISIBLE);
				} else {
					editTextPassword.setVisibility(View.GONE);
					editTextUsername.setVisibility(View.GONE);
					editTextNumSocio.setVisibility(View.VISIBLE);
					bt_regist.setVisibility(View.GONE);
				}
			} else {
				linearLayoutSessaoPt.setVisibility(View.GONE);
				textViewPasseCartao.setVisibility(View.VISIBLE);
				bt_connect.setVisibility(View.GONE);
				editTextUsername.setVisibility(View.GONE);
				editTextPassword.setVisibility(View.GONE);
				linearLayoutLoginFuncionario.setVisibility(View.VISIBLE);
			}
		}

		// onlyCard is checked before cardAndLogin here; it shows username, password and the
		// connect button whatever the other flags say.
		if (prefs.contains("onlyCard")) {
			linearLayoutSessaoPt.setVisibility(View.GONE);
			textViewPasseCartao.setVisibility(View.GONE);
			bt_connect.setVisibility(View.VISIBLE);
			editTextUsername.setVisibility(View.VISIBLE);
			editTextPassword.setVisibility(View.VISIBLE);
		} else if (prefs.contains("cardAndLogin")) {
			if (prefs.contains("visibleLogin")) {
				linearLayoutSessaoPt.setVisibility(View.GONE);
				textViewPasseCartao.setVisibility(View.GONE);
				bt_connect.setVisibility(View.VISIBLE);
				editTextUsername.setVisibility(View.VISIBLE);
				editTextPassword.setVisibility(View.VISIBLE);
				if (tipoLogin.equals("Credências de entrada na aplicação")) {
					editTextPassword.setVisibility(View.VISIBLE);
					editTextUsername.setVisibility(View.VISIBLE);
					editTextNumSocio.setVisibility(View.GONE);
					bt_regist.setVisibility(View.VISIBLE);
				} else {
					editTextPassword.setVisibility(View.GONE);
					editTextUsername.setVisibility(View.GONE);
					editTextNumSocio.setVisibility(View.VISIBLE);
					bt_regist.setVisibility(View.GONE);
				}
			} else {
				// Card-only presentation keeps the soft keyboard hidden and leaves just the swipe
				// prompt.
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

				linearLayoutSessaoPt.setVisibility(View.GONE);
				textViewPasseCartao.setVisibility(View.VISIBLE);
				textViewPasseCartao.setText("Passe o seu cartão no leitor de cartões.");
				bt_regist.setVisibility(View.GONE);
				bt_connect.setVisibility(View.GONE);
				editTextUsername.setVisibility(View.GONE);
				editTextPassword.setVisibility(View.GONE);
				editTextNumSocio.setVisibility(View.GONE);
			}
		}

		LinearLayout linearLayoutLeft = (LinearLayout) findViewById(R.id.linearLayoutLeft);
		LinearLayout linearLayoutRight = (LinearLayout) findViewById(R.id.linearLayoutRight);

		// With more than one option, form and menu share the width by weight. For example,
		// sideMenuSize 30 gives the form 0.7 and the menu 0.3. With one option or none, the form
		// gets weight 1 and the menu is removed from the layout.
		if (ConstantsNew.allOptions.size() > 1) {
			LinearLayout.LayoutParams paramsLeft = (LinearLayout.LayoutParams)linearLayoutLeft.getLayoutParams();
			paramsLeft.weight = 1.0F - sideMenuSize/100.0F;
			linearLayoutLeft.setLayoutParams(paramsLeft);

			LinearLayout.LayoutParams paramsRight = (LinearLayout.LayoutParams)linearLayoutRight.getLayoutParams();
			paramsRight.weight = sideMenuSize/100.0F;
			linearLayoutRight.setLayoutParams(paramsRight);

		} else {
			LinearLayout.LayoutParams paramsLeft = (LinearLayout.LayoutParams)linearLayoutLeft.getLayoutParams();
			paramsLeft.weight = 1.0F;
			linearLayoutLeft.setLayoutParams(paramsLeft);

			linearLayoutRight.setVisibility(LinearLayout.GONE);
		}

        // ModusOperandi 6, 0 or 1 hide the class-choice button. An unset value (-1) or any other
        // value leaves the button as it already was.
        Integer ModusOperandi = this.prefs.getInt("ModusOperandi", -1);
        if (ModusOperandi == 6 || ModusOperandi == 0 || ModusOperandi == 1) {
            findViewById(R.id.buttonChooseClass).setVisibility(View.GONE);
        }
        // The RFID field, which collects characters read from the card, is shown only when a
        // reader vendor id is stored.
        if (prefs.contains("VendorIDRFID")) {
            editTextUsernameRFID.setVisibility(View.VISIBLE);
        } else {
            editTextUsernameRFID.setVisibility(View.GONE);
        }
	}

	/**
	 * Attaches the click and key handlers. Each key handler first compares the entered text with
	 * Constants.CODIGO_ATUALIZAR_APP and opens the update screen on a match. Otherwise it handles
	 * the onlyCode staff flow or starts a login through goToReservation.
	 */
	public void configEvents() {
		// The staff link reveals the username and password inputs and stores onlyCode. The next
		// submission then either opens the update screen on the code or resets to the card prompt.
		linearLayoutLoginFuncionario.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				linearLayoutSessaoPt.setVisibility(View.GONE);
				bt_connect.setVisibility(View.VISIBLE);
				editTextUsername.setVisibility(View.VISIBLE);
				editTextPassword.setVisibility(View.VISIBLE);
				linearLayoutLoginFuncionario.setVisibility(View.VISIBLE);

				prefs.edit().putString("onlyCode", "YES").apply();
			}
		});

		editTextPassword.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((event.getAction() == KeyEvent.ACTION_DOWN)
						&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
					// The update code is checked before the mode flags, so it opens the update
					// screen in any mode.
					if (editTextPassword.getText().toString().equals(Constants.CODIGO_ATUALIZAR_APP)) {
						editTextPassword.setText("");
						Intent mainScreen = new Intent(
								getApplicationContext(),
								OnVirtualGymUpdateApp.class);
						mainScreen
								.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(mainScreen);

						return true;
					}
					// In onlyCode mode, any input other than the code does not log in. The form is
					// hidden, the fields are cleared and the flag is removed, returning to the
					// card prompt.
					if (prefs.contains("onlyCode")) {
						if (editTextPassword.getText().toString().equals(Constants.CODIGO_ATUALIZAR_APP)) {
							editTextPassword.setText("");
							prefs.edit().remove("loginUser").commit();
							Intent mainScreen = new Intent(
									getApplicationContext(),
									OnVirtualGymUpdateApp.class);
							mainScreen
									.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(mainScreen);

							return true;
						} else {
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
							return true;
						}
					} else {
						if (editTextPassword.getText().toString().equals(Constants.CODIGO_ATUALIZAR_APP)) {
							editTextPassword.setText("");
							prefs.edit().remove("loginUser").commit();
							Intent mainScreen = new Intent(
									getApplicationContext(),
									OnVirtualGymUpdateApp.class);
							mainScreen
									.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(mainScreen);

							return true;
						} else if (editTextPassword.length() == 0) {
							// After a validation toast the handler returns false, so the Enter
							// event is not consumed.
							Toast.makeText(OnVirtualGymGenericLoginActivity.this, "Introduz a tua password.", Toast.LENGTH_SHORT).show();
						} else if (editTextUsername.length() == 0) {
							Toast.makeText(OnVirtualGymGenericLoginActivity.this, "Introduz o teu username.", Toast.LENGTH_SHORT).show();
						} else {
							goToReservation(1);
							return true;
						}
					}
				}
				return false;
			}
		});

        // This handler exists only with a reader configured. It applies the password handler's
        // checks and reads the password field for the update code.
        if (prefs.contains("VendorIDRFID")) {
           bt_regist.setVisibility(View.GONE);
			editTextUsername.setOnKeyListener(new View.OnKeyListener() {
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
						hideKeyboard();
						if (editTextPassword.getText().toString().equals(Constants.CODIGO_ATUALIZAR_APP)) {
							editTextPassword.setText("");

							Intent mainScreen = new Intent(
									getApplicationContext(),
									OnVirtualGymUpdateApp.class);
							mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(mainScreen);

							return true;
						}
						if (prefs.contains("onlyCode")) {
							if (editTextPassword.getText().toString().equals(Constants.CODIGO_ATUALIZAR_APP)) {
								editTextPassword.setText("");
								prefs.edit().remove("loginUser").commit();
								Intent mainScreen = new Intent(
										getApplicationContext(),
										OnVirtualGymUpdateApp.class);
								mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(mainScreen);
								return true;
							} else {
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

								return true;
							}
						} else {
							if (editTextPassword.getText().toString().equals(Constants.CODIGO_ATUALIZAR_APP)) {
								editTextPassword.setText("");
								prefs.edit().remove("loginUser").commit();
								Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymUpdateApp.class);
								mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(mainScreen);
								return true;
							} else if (editTextPassword.length() == 0) {
								Toast.makeText(OnVirtualGymGenericLoginActivity.this, "Introduz a tua password.", Toast.LENGTH_SHORT).show();
							} else if (editTextUsername.length() == 0) {
								Toast.makeText(OnVirtualGymGenericLoginActivity.this, "Introduz o teu username.", Toast.LENGTH_SHORT).show();
							} else {
								goToReservation(1);
								return true;
							}
						}

					}
					return false;
				}
			});

        }
		// Enter in the card field submits its contents as a card login through goToReservation(2);
		// an empty field shows a read-failure toast instead.
		editTextUsernameRFID.setOnKeyListener((new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((event.getAction() == KeyEvent.ACTION_DOWN)
						&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
					hideKeyboard();
					if (editTextUsernameRFID.getText().toString().equals(Constants.CODIGO_ATUALIZAR_APP)) {
						editTextUsernameRFID.setText("");
						Intent mainScreen = new Intent(
								getApplicationContext(),
								OnVirtualGymUpdateApp.class);
						mainScreen
								.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(mainScreen);
						return true;
					}
					if (prefs.contains("onlyCode")) {
						if (editTextUsernameRFID.getText().toString().equals(Constants.CODIGO_ATUALIZAR_APP)) {
							editTextUsernameRFID.setText("");
							prefs.edit().remove("loginUser").commit();
							Intent mainScreen = new Intent(
									getApplicationContext(),
									OnVirtualGymUpdateApp.class);
							mainScreen
									.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(mainScreen);
							return true;
						} else {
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

							return true;
						}
					} else {
						if (editTextUsernameRFID.getText().toString().equals(Constants.CODIGO_ATUALIZAR_APP)) {
							editTextUsernameRFID.setText("");
							prefs.edit().remove("loginUser").commit();
							Intent mainScreen = new Intent(
									getApplicationContext(),
									OnVirtualGymUpdateApp.class);
							mainScreen
									.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(mainScreen);
							return true;
						} else if (editTextUsernameRFID.length() == 0) {
							Toast.makeText(OnVirtualGymGenericLoginActivity.this, "Falha na leitura!", Toast.LENGTH_SHORT).show();
						} else {
							goToReservation(2);
							return true;
						}
					}

				}
				return false;
			}
		}));
		// Enter here, Enter in the member-number field and the connect button all go through
		// startCredentialsLogin.
		editTextPassword.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					startCredentialsLogin();
					return true;
				}
				return false;
			}
		});
		editTextNumSocio.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					startCredentialsLogin();
					return true;
				}
				return false;
			}
		});
		bt_connect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCredentialsLogin();
            }
        });
		// Clears the reservation lists the next screen reads, then goes back; onBackPressed also
		// removes the Activity marker and loginUser.
		buttonChooseClass.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ConstantsNew.reservationEmpIDs.clear();
				ConstantsNew.reservationEmpDescs.clear();
				ConstantsNew.reservationOptionsIDs.clear();
				ConstantsNew.reservationOptionsDescs.clear();
				ConstantsNew.reservationOptionsCriterioAdicionarReserva.clear();
				ConstantsNew.reservationOptionsDescsSenha.clear();
				ConstantsNew.reservationOptionsDescsButton.clear();

				hideKeyboard();
				onBackPressed();
			}
		});
	}

	/**
	 * Decides what a typed submission does. The update code in either the password or
	 * member-number field opens the update screen. In onlyCode mode, other input resets to the
	 * card prompt. Otherwise the fields tipoLogin requires must be non-empty before
	 * goToReservation(1); for example, an empty member number shows a toast and sends nothing.
	 */
	public void startCredentialsLogin () {
		if (editTextPassword.getText().toString().equals(Constants.CODIGO_ATUALIZAR_APP)) {
			editTextPassword.setText("");
			Intent mainScreen = new Intent(
					getApplicationContext(),
					OnVirtualGymUpdateApp.class);
			mainScreen
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(mainScreen);

		} else if (editTextNumSocio.getText().toString().equals(Constants.CODIGO_ATUALIZAR_APP)) {
			editTextNumSocio.setText("");
			Intent mainScreen = new Intent(
					getApplicationContext(),
					OnVirtualGymUpdateApp.class);
			mainScreen
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(mainScreen);
		} else if (prefs.contains("onlyCode")) {
			if (editTextPassword.getText().toString().equals(Constants.CODIGO_ATUALIZAR_APP)) {
				editTextPassword.setText("");
				prefs.edit().remove("loginUser").commit();
				Intent mainScreen = new Intent(
						getApplicationContext(),
						OnVirtualGymUpdateApp.class);
				mainScreen
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(mainScreen);
			} else {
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
		} else {
			if (editTextPassword.getText().toString().equals(Constants.CODIGO_ATUALIZAR_APP)) {
				editTextPassword.setText("");
				prefs.edit().remove("loginUser").commit();
				Intent mainScreen = new Intent(
						getApplicationContext(),
						OnVirtualGymUpdateApp.class);
				mainScreen
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(mainScreen);
			} else {
				// Credentials mode needs both fields. The password is checked first, so with both
				// empty only the password toast appears.
				if (tipoLogin.equals("Credências de entrada na aplicação")) {
					if (editTextPassword.length() == 0) {
						Toast.makeText(OnVirtualGymGenericLoginActivity.this, "Introduza a sua password.", Toast.LENGTH_SHORT).show();
						return;
					} if (editTextUsername.length() == 0) {
						Toast.makeText(OnVirtualGymGenericLoginActivity.this, "Introduza o seu username.", Toast.LENGTH_SHORT).show();
						return;
					}
				} else {
					if (editTextNumSocio.length() == 0) {
						Toast.makeText(OnVirtualGymGenericLoginActivity.this, "Introduza o seu numero de sócio.", Toast.LENGTH_SHORT).show();
						return;
					}
				}
				goToReservation(1);
			}
		}
	}

	/**
	 * The default back handling runs first and finishes the activity. After that, the Activity
	 * marker set in initAtivity and any pending loginUser are removed.
	 */
	@Override
	public void onBackPressed() {
        super.onBackPressed();
        SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet",
                Context.MODE_PRIVATE);
        prefs.edit().remove("Activity").commit();
		if (prefs.contains("loginUser")) {
			prefs.edit().remove("loginUser").commit();
		}
	}

	/**
	 * Returns to the idle state after a reply, after a failure or when the inactivity timer fires.
	 * Focus goes to the RFID field when a reader is configured; otherwise it goes to the username
	 * or member-number field according to tipoLogin.
	 */
	public void enableLogin() {
		progressBar.setVisibility(View.GONE);
		buttonLogin.setEnabled(true);

		editTextNumSocio.setText("");
		editTextPassword.setText("");
		editTextUsername.setText("");
		editTextUsernameRFID.setText("");

		if (prefs.contains("VendorIDRFID")) {
			hideKeyboard();
			editTextUsernameRFID.requestFocus();
		} else {
			if (tipoLogin.equals("Credências de entrada na aplicação")) {
				editTextUsername.requestFocus();
			} else {
				editTextNumSocio.requestFocus();
			}
		}
	}

	/**
	 * Posts one login as JSON to the loginGenericReservation method. buttonOrCard 2 sends the RFID
	 * field as tagRFID; 1 sends username and password, or numSocio, according to tipoLogin. The
	 * shared reservation lists are cleared first so entries from an earlier login never mix with
	 * this reply. The button stays disabled until enableLogin runs in a reply handler or in the
	 * catch below.
	 */
	public void goToReservation(final Integer buttonOrCard) {
		progressBar.setVisibility(View.VISIBLE);
		buttonLogin.setEnabled(false);
		ConstantsNew.reservationEmpIDs.clear();
		ConstantsNew.reservationEmpDescs.clear();
		ConstantsNew.reservationOptionsIDs.clear();
		ConstantsNew.reservationOptionsDescs.clear();
		ConstantsNew.reservationOptionsCriterioAdicionarReserva.clear();
		ConstantsNew.reservationOptionsDescsSenha.clear();
		ConstantsNew.reservationOptionsDescsButton.clear();

		JSONObject jsonParams = new JSONObject();
		try {
			jsonParams.put("gymName", prefs.getString("gymName", ""));

			// TipoRFID "DECIMAL" converts the read text from hex to decimal. "HEXADECIMALCONV"
			// converts decimal text to hex and keeps the raw text if it does not parse. Any other
			// value sends the text as read, trimmed. A DECIMAL conversion that throws reaches the
			// outer catch, so nothing is sent.
			if (buttonOrCard == 2) {
				String valorEditText = editTextUsernameRFID.getText().toString();
				Log.d("RESTCLIENT", "valorEditText -> "+valorEditText);
				if (prefs.getString("TipoRFID", "Vazio").equals("DECIMAL")) {
					valorEditText = String.valueOf(CalculationUtilities.hex2decimal(valorEditText));
				} else if (prefs.getString("TipoRFID", "Vazio").equals("HEXADECIMALCONV")) {
					try {
						valorEditText = CalculationUtilities.decimal2hex(Long.valueOf(valorEditText.trim()));
					} catch (Exception e) {}
				}
				jsonParams.put("tagRFID", valorEditText.trim());
			} else {
				// A tipoLogin matching neither literal sends no identity fields at all.
				if (tipoLogin .equals("Credências de entrada na aplicação")) {
					jsonParams.put("username", editTextUsername.getText().toString());
					jsonParams.put("password", editTextPassword.getText().toString());
				} else if (tipoLogin.equals("Número de Sócio")){
					jsonParams.put("numSocio", editTextNumSocio.getText().toString());
				}
			}
			// Only the username and RFID fields are cleared here; password and member number keep
			// their text until enableLogin runs.
			editTextUsername.setText("");
            editTextUsernameRFID.setText("");

			// The MAC address is looked up in the same order as in validateMacAdress and sent with
			// every login.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				macAdressWiFi = getMacAddr();
			} else {
				macAdressWiFi = getMacAddress(getBaseContext());
			}
			prefs.edit().putString("valorMacAdress", macAdressWiFi)
					.apply();

			if (macAdressWiFi == null) {
				macAdressWiFi = getMacAddressEthernet();
				prefs.edit().putString("valorMacAdress", macAdressWiFi)
						.apply();
			}
			jsonParams.put("macAddress", macAdressWiFi);
			jsonParams.put("idTiposReserva", currentModeID);
			// showName is 1 only for the stored value "Sim"; a missing key or any other value
			// sends 0.
			if (prefs.getString("showName", "Não").equals("Sim")) {
				jsonParams.put("showName", 1);
			} else {
				jsonParams.put("showName", 0);
			}
			StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");

			RestClient.postJson(
					getApplicationContext(),
					Constants.BASE_URL,
					"apiCalendarAndSchedule.php?method=loginGenericReservation",
					entity, new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode,
											  Header[] headers, byte[] response) {
							// The form is re-enabled before parsing, so it is usable again
							// whatever the reply contains.
							enableLogin();
							String result = "";
							try {
								result = new String(response, "UTF-8");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							try {
								JSONObject json = new JSONObject(result);
								// The survey ids are reset on each reply so ids from a previous
								// login are not forwarded. Both must be present to be passed on.
								idQuestionariosNPS = null;
								idTipoQuestionarioNPS = null;

								if (json.has("questionariosNPS")) {
									JSONObject questionariosNPS = json.getJSONObject("questionariosNPS");
									idQuestionariosNPS = questionariosNPS.getInt("idQuestionarios");
									idTipoQuestionarioNPS = questionariosNPS.getInt("idTipoQuestionario");
								}
								int successLoginGenericReservation = Integer
										.parseInt(json
												.getString("successLoginGenericReservation"));
								if (successLoginGenericReservation == 1) {
									if (json.has("token")) {
										prefs.edit().putString("accessToken", json.getString("token")).apply();
									}
									if (json.has("getEmployees")) {
										JSONArray employees = json
												.getJSONArray("getEmployees");
										for (int i = 0; i < employees
												.length(); i++) {
											JSONObject employee = employees
													.getJSONObject(i);
											ConstantsNew.reservationEmpIDs.add(employee
													.getInt("numFuncionario"));
											ConstantsNew.reservationEmpDescs.add(employee
													.getString("nickname"));
										}
									}

									if (json.has("getOptions")) {
										JSONArray options = json
												.getJSONArray("getOptions");
										for (int i = 0; i < options
												.length(); i++) {
											JSONObject option = options
													.getJSONObject(i);
											ConstantsNew.reservationOptionsIDs.add(option
													.getInt("idOpcoesReserva"));
											// criterioAdicionarReserva is optional. An empty
											// string is added when it is missing so the five
											// option lists stay aligned by index.
											if (option.has("criterioAdicionarReserva")) {
												ConstantsNew.reservationOptionsCriterioAdicionarReserva.add(option.getString("criterioAdicionarReserva"));
											} else {
												ConstantsNew.reservationOptionsCriterioAdicionarReserva.add("");
											}
											ConstantsNew.reservationOptionsDescs.add(option
													.getString("descricao"));
											ConstantsNew.reservationOptionsDescsSenha.add(option
													.getString("textoSenha"));
											ConstantsNew.reservationOptionsDescsButton.add(option
													.getString("textoQuiosque"));
										}
									}
									// numSocio is read on every successful reply; if it is
									// missing, the exception leads to the generic failure dialog.
									String numeroSocio = json
											.getString("numSocio");

									// When the server has already made the reservation, this
									// screen reports it. With use_printer true a ticket is printed
									// instead of the dialog, with no professor or option line.
									if (json.has("successAddGenericReservation")) {
										int successAddGenericReservation = json
												.getInt("successAddGenericReservation");
										if (successAddGenericReservation == 1) {
											String nomeSocio = null;
											if (json.has("nome")) {
												nomeSocio = json.getString("nome");
											}
											if (prefs.getBoolean("use_printer", false)) {
													new PrinterJobTicket(currentModeDesc, numeroSocio, null, null, prefs, nomeSocio).execute();
											} else {
												showAlertDialogMessage(
														"Reserva",
														"Reserva efetuada com sucesso");
											}


										} else {
											// The server's message replaces the default text
											// whenever the reply includes one.
											String errorMessage = "Lamentamos, mas não foi possivel efetuar a reserva!";
											if (json.has("message")) {
												errorMessage = json.getString("message");
											}
											showAlertDialogMessage(
													"Reserva", errorMessage);
										}
									} else {
										// Without successAddGenericReservation, the member, mode
										// and any survey ids go to the next screen, while the
										// lists filled above stay in ConstantsNew.
										Intent myIntent = new Intent(
												OnVirtualGymGenericLoginActivity.this,
												OnVirtualGymGenericActivity.class);
										myIntent.putExtra("numeroSocio", numeroSocio);
										if (json.has("nome")) {
											myIntent.putExtra("nome",json.getString("nome"));
										}
										myIntent.putExtra("currentModeDesc", currentModeDesc);
										myIntent.putExtra("currentModeID", currentModeID);
										if (idQuestionariosNPS != null && idTipoQuestionarioNPS != null) {
											myIntent.putExtra("idQuestionariosNPS", idQuestionariosNPS);
											myIntent.putExtra("idTipoQuestionarioNPS", idTipoQuestionarioNPS);
										}
										startActivity(myIntent);
									}
								} else {
									String errorMessage = "Lamentamos, mas não foi possivel verificar o número de sócio!";
									if (json.has("message")) {
										errorMessage = json.getString("message");
									}
									showAlertDialogMessage("Reserva",
											errorMessage);
								}
							} catch (Exception e) {
								e.printStackTrace();
								showAlertDialogMessage("Reserva",
										"Lamentamos, mas não foi possivel efetuar a reserva!");
							}
						}

						@Override
						public void onFailure(int statusCode,
											  Header[] headers, byte[] responseBody,
											  Throwable error) {
							enableLogin();
							showAlertDialogMessage("Reserva",
									"Lamentamos, mas ocorreu um erro ao comunicar com o servidor!");
						}

					});
		} catch (Exception e) {
			// An exception while building the request stops before anything is sent and restores
			// the form.
			e.printStackTrace();
			enableLogin();
		}
	}

	/**
	 * Prints a reservation ticket off the UI thread through the shared ClientPrinter context. The
	 * socket is opened, the ticket is printed, the paper is cut and the socket is closed, in that
	 * order. Any exception along the way sets error to false, skips the remaining steps and closes
	 * the socket.
	 */
	public static class PrinterJobTicket extends AsyncTask<Void, Void, Void> {

		String tipoReserva;
		String numSocio;
		String nomeProf;
		String opcao;
		SharedPreferences prefs;
		/**
		 * Starts true and is then set to openSocket's result; the catch sets it to false.
		 */
		boolean error;
		String nomeSocio;

		/**
		 * nomeProf and opcao may be null, which drops their lines from the ticket; goToReservation
		 * passes null for both.
		 */
		public PrinterJobTicket(String tipoReserva, String numSocio, String nomeProf, String opcao, SharedPreferences prefs, String nomeSocio) {
			this.tipoReserva = tipoReserva;
			this.numSocio = numSocio;
			this.nomeProf = nomeProf;
			this.opcao = opcao;
			this.prefs = prefs;
            this.error = true;
            this.nomeSocio = nomeSocio;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// The date appears only on the option line, so it is printed only when opcao is
				// set.
				SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy HH:mm");
				String date = DATE_FORMAT.format(new Date());

				StrategyPrinterContext strategyContext = ClientPrinter.getSingletonInstance().getContext();

				error = strategyContext.openSocket();

				// The "76mm" setting indents each line with four spaces; other printer sizes print
				// flush left.
				if (prefs.getString("tipoImpresora", "80mm").equals("76mm")) {
					strategyContext.printString("    " + tipoReserva +"\n", "center", "large"); //celltitle
					if (nomeProf != null) {
						strategyContext.printString("    (Prof: " + nomeProf +")\n", "center", "bold");
					}
					if (opcao != null)
						strategyContext.printString("\n    " + date +" - " + opcao + "\n\n", "left", "largenotbold");

					if (nomeSocio != null) {
                        strategyContext.printString("    " + nomeSocio + " - N.: " + numSocio, "left", "");
                    } else {
                        strategyContext.printString("    N.: " + numSocio, "left", "");
                    }

					if (prefs.getString("tipoImpresora", "80mm").equals("58mm")) {
						strategyContext.printString("\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n", "left", "");
					} else {
						strategyContext.printString("\n\n", "left", "");
					}
				} else {
					strategyContext.printString(tipoReserva +"\n", "center", "large"); //celltitle
					if (nomeProf != null) {
						strategyContext.printString("(Prof: " + nomeProf + ")\n", "center", "bold");
					}
					if (opcao != null)
						strategyContext.printString("\n" + date + " - " + opcao + "\n\n", "left", "largenotbold");

					if (nomeSocio != null) {
						strategyContext.printString(nomeSocio + " - N.: " + numSocio, "left", "");
					} else {
						strategyContext.printString("N.: " + numSocio, "left", "");
					}

					// A "58mm" setting ends the ticket with fifteen line feeds, any other size
					// with two, before the cut.
					if (prefs.getString("tipoImpresora", "80mm").equals("58mm")) {
						strategyContext.printString("\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n", "left", "");
					} else {
						strategyContext.printString("\n\n", "left", "");
					}
				}
				strategyContext.cut();
				strategyContext.closeSocket();

			} catch (Exception e) {
				error = false;
				try {
					ClientPrinter.getSingletonInstance().getContext().closeSocket();
				} catch (Exception e2) {
				}
			}
			return null;
		}

		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (error == false) {
			}
		}
	}

	/**
	 * Appends reader data to the RFID field. The views are touched only inside runOnUiThread.
	 * Characters accumulate until a chunk containing a comma or newline arrives, which submits the
	 * whole field as a card login.
	 */
	private void tvAppend(EditText tv, CharSequence text) {
		final EditText ftv = tv;
		final CharSequence ftext = text;
        final SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet",
                Context.MODE_PRIVATE);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// While loginUser is stored, the chunk is discarded. The flag is removed once the
				// RFID field is already empty, so the next read is accepted.
				if (prefs.contains("loginUser")) {
					if (editTextUsernameRFID.getText().toString().length() == 0) {
						prefs.edit().remove("loginUser").commit();
					}
				} else {
					ftv.append(ftext);
					// Example: chunks "04A1" and then "B2\n" build "04A1B2\n". The second chunk
					// triggers the submit, and goToReservation trims the newline before sending.
					if ((ftext.toString().contains(",")) || ftext.toString().contains("\n")) {
						try {
							// A DECIMAL read is only checked here: goToReservation converts it.
							if(prefs.getString("TipoRFID", "Vazio").equals("DECIMAL")) {
								CalculationUtilities.hex2decimal(editTextUsernameRFID.getText().toString());
							}
                            goToReservation(2);
						} catch (NumberFormatException ex) {
							// A value that fails the DECIMAL check shows a read error and sends
							// nothing; the text stays in the field.
							Toast.makeText(getBaseContext(), "Erro ao ler o cartão", Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		});
	}

	UsbManager usbManager;
	UsbDevice device;
	UsbSerialDevice serialPort;
	/**
	 * Action of the broadcast that carries the answer to the permission request; the receiver
	 * matches on this exact string.
	 */
	String ACTION_USB_PERMISSION = "com.peltelin.GoFitness.OnVirtualGymGenericLoginActivity.USB_PERMISSION";
	/**
	 * Finds the first attached USB device whose vendor id equals the stored VendorIDRFID and asks
	 * for permission to use it. The answer arrives at broadcastReceiverGenericLogin, which opens
	 * the port. The stored id is decimal text, so "1234" matches vendor id 1234. If no device
	 * matches, nothing is requested.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	public void onClickStart() {
        final SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet",
                Context.MODE_PRIVATE);
		HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
		if (!deviceList.isEmpty()){
			for (Map.Entry<String, UsbDevice> entry : deviceList.entrySet()){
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
	 * On granted permission for a device with the configured vendor id, opens it as a serial port
	 * with 9600 baud, 8 data bits, 1 stop bit, no parity and no flow control. It then starts
	 * asynchronous reads into mCallbackGeneric. Any earlier port is closed first, so one reader
	 * stays open.
	 */
	BroadcastReceiver broadcastReceiverGenericLogin = new BroadcastReceiver(){

		@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_USB_PERMISSION.equals(action)) {
				synchronized (this) {

					UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

					// A denied permission or a missing device leaves the reader closed until
					// initAtivity requests permission again on the next resume.
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						if(device != null){
							try {
								final SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet",
										Context.MODE_PRIVATE);
								int deviceVID = device.getVendorId();
								if (deviceVID == Integer.parseInt(prefs.getString("VendorIDRFID", "0"))) {
									UsbDeviceConnection connection = usbManager.openDevice(device);
									if (serialPort != null) serialPort.close();
									// A null port or a failed open leaves no reader reading; any
									// exception here is only logged.
									serialPort = UsbSerialDevice.createUsbSerialDevice(device, connection, 0);
									if(serialPort != null) {
                                    if (serialPort.open()){ //Set Serial Connection Parameters.
                                        serialPort.setBaudRate(9600);
                                        serialPort.setDataBits(UsbSerialInterface.DATA_BITS_8);
                                        serialPort.setStopBits(UsbSerialInterface.STOP_BITS_1);
                                        serialPort.setParity(UsbSerialInterface.PARITY_NONE);
                                        serialPort.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF);
                                        serialPort.read(mCallbackGeneric);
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

	UsbSerialInterface.UsbReadCallback mCallbackGeneric = new UsbSerialInterface.UsbReadCallback() {
		@Override
		public void onReceivedData(byte[] bytes) {
			// Data is used only while this activity is on the task stack and a reader is still
			// configured. A failing stack check drops the chunk. Accepted bytes are decoded as
			// UTF-8 and passed to tvAppend.
			boolean isActivitVisible=  false;
			try {
				isActivitVisible =  ConstantsNew.checkIfExistActivityOnStack(getApplicationContext(), "OnVirtualGymGenericLoginActivity");
			} catch (Exception e1) {
				return;
			}
			if (isActivitVisible) {
				if (prefs.contains("VendorIDRFID")) {
					try {
						SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet",
								Context.MODE_PRIVATE);
						if (prefs.contains("loginUser")) {
							if (editTextUsernameRFID.getText().toString().length() == 0) {
								prefs.edit().remove("loginUser").commit();
							}
						} else {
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
	 * Formats the wlan0 hardware address as lowercase hex separated by colons, without zero
	 * padding, so bytes 0x0A and 0x1B give "a:1b". It returns an empty string if wlan0 reports no
	 * address. The fixed fallback string is returned when wlan0 is absent or enumeration throws.
	 */
	public static String getMacAddr() {
		try {
			List<NetworkInterface> all = Collections
					.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface nif : all) {
				if (!nif.getName().equalsIgnoreCase("wlan0"))
					continue;

				byte[] macBytes = nif.getHardwareAddress();
				if (macBytes == null) {
					return "";
				}

				StringBuilder res1 = new StringBuilder();
				for (byte b : macBytes) {
					// Masking with 0xFF keeps bytes above 0x7F positive, so (byte)0xF0 gives "f0"
					// rather than "fffffff0".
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
	 * Used below API 23. Returns null when Wi-Fi is off, reports no connection info, or the
	 * supplicant is neither connected nor obtaining an address; callers then try eth0.
	 */
	public String getMacAddress(Context context) {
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
	 * Shows a one-button dialog and starts a 10-second timer. Ok clears loginUser and stores
	 * ClicarOk as "NAO". When the timer ends without that key, it clears loginUser and the fields
	 * and dismisses the dialog. Either way the timer then re-enables the login button and removes
	 * ClicarOk, so the next dialog starts unmarked.
	 */
	private void showAlertDialogMessage(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

        final SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet",
                Context.MODE_PRIVATE);

		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				prefs.edit().remove("loginUser").apply();
                prefs.edit().putString("ClicarOk", "NAO").apply();
			}
		});

		builder.setIcon(android.R.drawable.ic_dialog_alert);
		final AlertDialog alertDialog = builder.create();
		// show can throw once the activity window is gone; the failure is ignored and the timer
		// still runs.
		try {
			alertDialog.show();
		} catch (Exception e) {}

		new CountDownTimer(10000, 1000) {
			public void onTick(long millisUntilFinished) {

			}

			public void onFinish() {
				if (alertDialog != null) {
                    // ClicarOk is the only record that Ok was pressed; without it, the timer
                    // dismisses the dialog itself.
                    if (prefs.contains("ClicarOk") == false) {
                        prefs.edit().remove("loginUser").commit();
                        editTextUsername.setText("");
                        editTextPassword.setText("");
                        editTextUsernameRFID.setText("");
                        alertDialog.dismiss();
                    }
				}
                buttonLogin.setEnabled(true);
				prefs.edit().remove("ClicarOk").commit();
			}
		}.start();
	}

	/**
	 * Reads eth0's address from sysfs, upper-cases it and keeps the first 17 characters, which is
	 * six hex pairs plus five colons (12 + 5). This drops the trailing newline. It returns null
	 * when the file cannot be read.
	 */
	public String getMacAddressEthernet() {
		String macAddress = null;
		try {
			macAddress = loadFileAsString("/sys/class/net/eth0/address")
					.toUpperCase().substring(0, 17);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return macAddress;
	}

	/**
	 * Reads the whole file as text in 1024-character chunks; FileReader decodes with the platform
	 * default charset.
	 */
	public static String loadFileAsString(String filePath)
			throws java.io.IOException {
		StringBuffer fileData = new StringBuffer(1000);
		BufferedReader reader = new BufferedReader(new FileReader(filePath));
		char[] buf = new char[1024];
		int numRead = 0;
		while ((numRead = reader.read(buf)) != -1) {
			String readData = String.valueOf(buf, 0, numRead);
			fileData.append(readData);
		}
		reader.close();
		return fileData.toString();
	}

	/**
	 * Takes a View, as layout click handlers do. It opens registration with this screen's class
	 * name and the current mode id, then finishes this activity.
	 */
	public void changeToRegistActivity(View v) {
		Intent registScreen = new Intent(getApplicationContext(), OnVirtualGymRegistActivity.class);
		registScreen.putExtra("loginActivity", "OnVirtualGymGenericLoginActivity");
		registScreen.putExtra("currentModeId", currentModeID);

		startActivity(registScreen);

		finish();
	}

	/**
	 * Retry handler for the licence panel: it repeats the check under the same MAC and MACADRESS
	 * conditions as initAtivity.
	 */
	public void repetirPedido(View v) {
		SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet",
				Context.MODE_PRIVATE);
		if (prefs.contains("MAC") == false) {
			Bundle getBundle = this.getIntent().getExtras();
			if (getBundle != null) {
				String nameBundle = getBundle.getString("MACADRESS");
				if (nameBundle != null) {
					if (nameBundle.equals("sim") == false) {
						makeValid(false);
						validateMacAdress();
					}
				} else {
					makeValid(false);
					validateMacAdress();
				}
			} else {
				makeValid(false);
				validateMacAdress();
			}
		}
	}

	/**
	 * Survey ids from the latest login reply; goToReservation resets them before parsing each
	 * reply.
	 */
	Integer idQuestionariosNPS;
	Integer idTipoQuestionarioNPS;
	/**
	 * Runs enableLogin after 10 seconds without user interaction, clearing any half-typed input;
	 * onStop cancels the pending reset.
	 */
	private Handler disconnectHandler = new Handler();//Handler do disconnect

	private Runnable disconnectCallback = new Runnable() {
		@Override
		public void run() {
			enableLogin();
		}
	};//Action that I want to take to disconnect the user

	/**
	 * Removing before posting leaves at most one pending reset, so the 10 seconds always count
	 * from the latest interaction.
	 */
	public void resetDisconnectTimer() //timer Start
	{
		disconnectHandler.removeCallbacks(disconnectCallback);
		disconnectHandler.postDelayed(disconnectCallback,10000);//Aqui você configura o tempo de desconexão, dessa forma após 10 segundos, o handler chamará a runnable
	}

	public void stopDisconnectTimer() //timer Destroy
	{
		disconnectHandler.removeCallbacks(disconnectCallback);
	}

	/**
	 * The countdown is scheduled only from here, so no automatic reset happens before the first
	 * touch or key press.
	 */
	public void onUserInteraction() //método do activity que é chamado a todo clique na tela
	{
		resetDisconnectTimer();
	}

	/**
	 * Cancels the pending reset so enableLogin does not run while the screen is hidden; the next
	 * interaction after returning schedules it again.
	 */
	protected void onStop()
	{
		super.onStop();
		stopDisconnectTimer();
	}

}
