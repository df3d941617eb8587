/*
 * Runs a gym tablet's member login screen: it checks the tablet licence by MAC address, signs a
 * member in by username and password, by member number or by an RFID card read from a USB serial
 * reader, and then loads the member's training plan into preferences and the ListaPlanoTreino
 * singleton before opening VirtualGymListExercisesActivity. The preferences file
 * "com.onvirtualgym.tablet" is the shared state: keys such as onlyCard, cardAndLogin, visibleLogin
 * and VendorIDRFID choose the visible inputs, and correctPrefs must run before initAtivity. Logins
 * go through loginUser or loginUserWOutPassword, whose reply reaches loadTrainingPlan, which opens
 * the next screen after three parsing steps report.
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
import android.os.Handler;
import android.text.InputType;
import android.text.format.DateFormat;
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
import com.peltelin.GoFitness.library.Alongamentos;
import com.peltelin.GoFitness.library.CalculationUtilities;
import com.peltelin.GoFitness.library.CardioFitness;
import com.peltelin.GoFitness.library.Constants;
import com.peltelin.GoFitness.library.ConstantsNew;
import com.peltelin.GoFitness.library.ListaPlanoTreino;
import com.peltelin.GoFitness.library.Musculacao;
import com.peltelin.GoFitness.library.RestClient;
import com.peltelin.GoFitness.library.TreinoFuncional;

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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymLoginActivity extends Activity {
    /**
     * Member data parsed from the getUser array of a login reply; with several entries the last
     * one wins. id_planoTreino and numEsquema become null when the server sends the text "null",
     * and numEsquema must parse to a value above 0 for the plan to be saved and loaded.
     */
    private String id_planoTreino, numEsquema, numSocio, nome, sexo, idade, codigo, dataDeNascimento;
    private ProgressBar progressBar;
    private TextView gymName, versionName;
    private Button buttonLogin;
    /**
     * Pending error for the current login reply; the end of each onSuccess shows a dialog only
     * when errorMsg is non-null, so a null errorMsg means nothing is reported.
     */
    private String errorTitle, errorMsg;
    private EditText editTextUsername;
    private EditText editTextPassword;
    private EditText editTextUsernameRFID;
    /**
     * macAdressWiFi is the device identifier sent with every request, taken from wlan0,
     * WifiManager or eth0. tipoLogin is set by correctPrefs and compared by exact text with
     * "Número de Sócio" and "Credências de entrada na aplicação" to choose member-number or
     * password login; any other value matches neither branch.
     */
    private String macAdressWiFi, tipoLogin;
    /**
     * valid and invalid are swapped by makeValid according to the licence check;
     * linearLayoutRepeatRequest is the retry panel shown when that check fails.
     */
    private LinearLayout linearLayoutMain, valid, invalid, linearLayoutPlanoTreino, linearLayoutLoginFuncionario, linearLayoutRepeatRequest, linearLayoutOldMenu, linearLayoutSeparator;
    private Handler mHandler = new Handler();
    /**
     * Exercise list filled by preencherExerciciosPlanoTreino; loadTrainingPlan re-reads it from
     * ListaPlanoTreino before each fill.
     */
    ListaPlanoTreino planoTreino = ListaPlanoTreino.getSingletonInstance();
    /**
     * Number of plan-loading steps finished for the current reply; checkCountHttpResponses
     * navigates when it reaches 3 and then sets it back to 0.
     */
    private int countHttpResponses = 0;
    private Button bt_connect, bt_regist;
    /**
     * Name and finishing date of the member's last plan from the login reply; both start empty and
     * are reassigned by each successful parse.
     */
    String lastTrainingPlan = "", lastTrainingPlanDate = "";
    /**
     * Set true by the serial read callback when card data arrives, and set false at the start of
     * every login and by the login button, so the Enter handlers can tell a card read from typed
     * input.
     */
    private Boolean flagCardRead = false;
    /**
     * The layout listener currently attached to the decor view; null before the first initAtivity
     * call.
     */
    ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    /**
     * Side menu width in percent, read in onResume with 30 as the default.
     */
    private int sideMenuSize;

    /**
     * The single loading dialog in use: loginUser and loadTrainingPlan assign it, and
     * checkCountHttpResponses, the error path of loadTrainingPlan and onDestroy dismiss it.
     */
    private ProgressDialog progressDialog;
    private TextView textViewPasseCartao;

    /**
     * Opened in onCreate; several methods open the same named file again into a local variable,
     * and getSharedPreferences returns the same data for the same name.
     */
    SharedPreferences prefs;

    /**
     * Survey identifiers from the optional questionariosNPS object of a login reply; reset to null
     * on each reply and passed to the exercise list only when both are set.
     */
    Integer idQuestionariosNPS, idTipoQuestionarioNPS;

    /**
     * Plan labels such as "PLANO A;PLANO B;" built by getTrainingPlans and saved as listOfPlans.
     */
    StringBuilder planos;

    protected final IntentFilter mIntentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        // All mode flags live in this file, so it must be opened before correctPrefs and
        // initAtivity read it.
        prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
        flagCardRead = false;
        versionName = (TextView) findViewById(R.id.versionName);
        linearLayoutRepeatRequest = (LinearLayout) findViewById(R.id.linearLayoutRepeatRequest);
        valid = (LinearLayout) findViewById(R.id.linearLayoutValidPlanoTreino);
        invalid = (LinearLayout) findViewById(R.id.linearLayoutInvalidPlanoTreino);
        linearLayoutLoginFuncionario = (LinearLayout) findViewById(R.id.linearLayoutLoginFuncionario);
        linearLayoutOldMenu = (LinearLayout) findViewById(R.id.linearLayoutOldMenu);
        linearLayoutSeparator = (LinearLayout) findViewById(R.id.linearLayoutSeparator);

        // correctPrefs must run first: it sets tipoLogin, which initAtivity dereferences, and
        // rewrites the visibleLogin and VendorIDRFID keys that initAtivity reads. onResume repeats
        // both calls, so on a fresh start they run twice.
        correctPrefs();
        initAtivity();
    }

    /**
     * Rebuilds the screen from the current preferences: the licence check when no MAC key is
     * stored, the inputs shown for onlyCard or cardAndLogin, the Enter handlers of each field and
     * the USB card reader. It runs from onCreate and again from every onResume, so each step
     * tolerates repetition: the layout listener is replaced and the broadcast receiver is
     * unregistered before it is registered again.
     */
    public void initAtivity() {
        View decorView = getWindow().peekDecorView();
        // ModusOperandi 0 hides the class-choice button; a missing key reads as -1 and leaves it
        // visible.
        Integer ModusOperandi = prefs.getInt("ModusOperandi", -1);

        if (ModusOperandi == 0) {
            findViewById(R.id.buttonChooseClass).setVisibility(View.GONE);
        }

        try {
            // Reads the installed version name of this package for the version label.
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName.setText("VERSÃO ATUAL - " + pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        editTextUsernameRFID = (EditText) findViewById(R.id.editTextUsernameRFID);
        editTextUsername = (EditText) findViewById(R.id.editTextUsername);
        editTextPassword = (EditText) findViewById(R.id.editTextPassword);
        textViewPasseCartao = (TextView) findViewById(R.id.textViewPasseCartao);
        bt_connect = (Button) findViewById(R.id.bt_connect);
        linearLayoutLoginFuncionario = (LinearLayout) findViewById(R.id.linearLayoutLoginFuncionario);
        bt_regist = (Button) findViewById(R.id.bt_regist);
        // Initialize main linear layout
        linearLayoutMain = (LinearLayout) findViewById(R.id.ll1);
        // Initialize the login button
        buttonLogin = (Button) findViewById(R.id.bt_connect);
        // Initialize progress bar
        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        linearLayoutPlanoTreino = (LinearLayout) findViewById(R.id.linearLayoutPlanoTreino);

        // Clears the card-read lock: tvAppend drops card data while loginUser is present, so a
        // lock left from an earlier attempt would block new reads.
        prefs.edit().remove("loginUser").commit();

        editTextUsernameRFID.setText("");
        editTextPassword.setText("");
        editTextUsername.setText("");
        // Activity=1 marks this screen as the current one in the shared preferences; onBackPressed
        // removes the key.
        prefs.edit().putInt("Activity", 1).commit();

        // The licence check runs only while no MAC key is stored, and is skipped when the
        // launching intent carries MACADRESS="sim". makeValid(false) hides the menu and login area
        // until the server replies.
        if (!prefs.contains("MAC")) {
            Bundle getBundle = getIntent().getExtras();
            if (getBundle != null) {
                String nameBundle = getBundle.getString("MACADRESS");
                if (!"sim".equals(nameBundle)) {
                    makeValid(false);
                    try {
                        validateMacAdress();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                makeValid(false);
                try {
                    validateMacAdress();
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }

        // With a card reader configured the lock and all three fields are cleared here as well,
        // before any reader data can arrive.
        if (prefs.contains("VendorIDRFID")) {
            prefs.edit().remove("loginUser").commit();
            editTextUsername.setText("");
            editTextPassword.setText("");
            editTextUsernameRFID.setText("");
        }

        // Visibility is decided on every layout pass from the current prefs. Preference changes
        // therefore take effect without a new listener; the one of the last call is removed first.
        decorView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

            public void onGlobalLayout() {

                Rect visibleFrame = new Rect();
                decorView.getWindowVisibleDisplayFrame(visibleFrame);

                // keypadHeight is the part of the root view below the visible frame. Example: root
                // 1200 px with visible bottom at 700 px gives 500 px, above 0.15 × 1200 = 180, so
                // the keyboard counts as open.
                int screenHeight = decorView.getRootView().getHeight();
                int keypadHeight = screenHeight - visibleFrame.bottom;

                // With the keyboard open, the staff-login link and version label are hidden in
                // both modes; with it closed, the version label returns and the staff link shows
                // only in cardAndLogin mode without visibleLogin. With neither mode key present
                // nothing changes.
                if (keypadHeight > screenHeight * 0.15) { // 0.15 ratio is perhaps enough to determine keypad height.
                    // keyboard is open
                    if (prefs.contains("onlyCard")) {
                        linearLayoutLoginFuncionario.setVisibility(View.GONE);
                        versionName.setVisibility(View.GONE);
                    } else if (prefs.contains("cardAndLogin")) {
                        if (prefs.contains("visibleLogin")) {
                            linearLayoutLoginFuncionario.setVisibility(View.GONE);
                            versionName.setVisibility(View.GONE);
                        } else {
                            linearLayoutLoginFuncionario.setVisibility(View.GONE);
                            versionName.setVisibility(View.GONE);
                        }
                    }
                } else {
                    // keyboard is not open
                    if (prefs.contains("onlyCard")) {
                        linearLayoutLoginFuncionario.setVisibility(View.GONE);
                        versionName.setVisibility(View.VISIBLE);
                    } else if (prefs.contains("cardAndLogin")) {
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

        // Initial layout per mode. onlyCard and cardAndLogin with visibleLogin show the username,
        // password, login and register controls without the RFID field; cardAndLogin without
        // visibleLogin shows only the RFID field and the staff link. With neither key these views
        // keep their layout defaults.
        if (prefs.contains("onlyCard")) {
            linearLayoutPlanoTreino.setVisibility(View.GONE);
            buttonLogin.setVisibility(View.VISIBLE);
            editTextPassword.setVisibility(View.VISIBLE);
            editTextUsername.setVisibility(View.VISIBLE);
            bt_regist.setVisibility(View.VISIBLE);
            editTextUsernameRFID.setVisibility(View.GONE);
            linearLayoutLoginFuncionario.setVisibility(View.GONE);

            // Member-number login needs no password, so the password field and register button are
            // hidden and the hint asks for the member number; the same adjustment is repeated
            // after each layout choice and at the end of initAtivity.
            if (tipoLogin.equals("Número de Sócio")) {
                editTextPassword.setVisibility(View.GONE);
                bt_regist.setVisibility(View.GONE);
                editTextUsername.setHint("Número de sócio");
            } else {
                editTextUsername.setHint("Nome de utilizador");
            }
        } else if (prefs.contains("cardAndLogin")) {
            if (prefs.contains("visibleLogin")) {
                linearLayoutPlanoTreino.setVisibility(View.GONE);
                buttonLogin.setVisibility(View.VISIBLE);
                editTextPassword.setVisibility(View.VISIBLE);
                editTextUsername.setVisibility(View.VISIBLE);
                bt_regist.setVisibility(View.VISIBLE);
                editTextUsernameRFID.setVisibility(View.GONE);
                linearLayoutLoginFuncionario.setVisibility(View.GONE);

                if (tipoLogin.equals("Número de Sócio")) {
                    editTextPassword.setVisibility(View.GONE);
                    bt_regist.setVisibility(View.GONE);
                    editTextUsername.setHint("Número de sócio");
                } else {
                    editTextUsername.setHint("Nome de utilizador");
                }
            } else {
                // Keeps the soft keyboard hidden when the screen opens on the card prompt.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                linearLayoutPlanoTreino.setVisibility(View.GONE);
                buttonLogin.setVisibility(View.GONE);
                editTextPassword.setVisibility(View.GONE);
                editTextUsername.setVisibility(View.GONE);
                bt_regist.setVisibility(View.GONE);
                editTextUsernameRFID.setVisibility(View.VISIBLE);
                linearLayoutLoginFuncionario.setVisibility(View.VISIBLE);

                if (tipoLogin.equals("Número de Sócio")) {
                    editTextPassword.setVisibility(View.GONE);
                    bt_regist.setVisibility(View.GONE);
                    editTextUsername.setHint("Número de sócio");
                } else {
                    editTextUsername.setHint("Nome de utilizador");
                }

            }
        }

        // Tapping the staff link shows the username and password fields and sets onlyCode, which
        // turns the next Enter or login press into a check for the configuration code alone: any
        // other entry returns to the card prompt and clears onlyCode.
        linearLayoutLoginFuncionario.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                linearLayoutPlanoTreino.setVisibility(View.GONE);
                buttonLogin.setVisibility(View.VISIBLE);
                editTextPassword.setVisibility(View.VISIBLE);
                editTextUsername.setVisibility(View.VISIBLE);
                bt_regist.setVisibility(View.GONE);
                editTextUsernameRFID.setVisibility(View.GONE);
                linearLayoutLoginFuncionario.setVisibility(View.VISIBLE);
                prefs.edit().putString("onlyCode", "YES").commit();

                if (tipoLogin.equals("Número de Sócio")) {
                    editTextPassword.setVisibility(View.GONE);
                    bt_regist.setVisibility(View.GONE);
                    editTextUsername.setHint("Número de sócio");
                } else {
                    editTextUsername.setHint("Nome de utilizador");
                }

            }
        });

        // Enter on the password field, checked in order: the configuration code opens
        // OnVirtualGymUpdateApp; onlyCode mode returns to the card prompt; a card read since the
        // last login, with a reader configured, logs in by card; an empty password or username
        // shows a toast; anything else starts a password login.
        editTextPassword.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean flagToRet;
                // Only the ACTION_DOWN of Enter is handled; the matching ACTION_UP returns false,
                // so one press starts one login.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    hideKeyboard();
                    // CODIGO_ATUALIZAR_APP is the code received from the licence check; typing it
                    // opens the update screen with FLAG_ACTIVITY_CLEAR_TOP instead of logging in.
                    if (editTextPassword.getText().toString().equals(Constants.CODIGO_ATUALIZAR_APP)) {
                        editTextPassword.setText("");
                        Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymUpdateApp.class);
                        mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(mainScreen);
                        flagToRet = true;
                    } else if (prefs.contains("onlyCode")) {

                        if (editTextPassword.getText().toString().equals(Constants.CODIGO_ATUALIZAR_APP)) {
                            editTextPassword.setText("");
                            prefs.edit().remove("loginUser").commit();
                            Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymUpdateApp.class);
                            mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(mainScreen);
                            flagToRet = true;
                        } else {
                            // Any other entry in onlyCode mode restores the card-only layout,
                            // empties every field and clears onlyCode, so the staff panel accepts
                            // nothing but the configuration code.
                            linearLayoutPlanoTreino.setVisibility(View.GONE);
                            textViewPasseCartao.setVisibility(View.VISIBLE);
                            bt_connect.setVisibility(View.GONE);
                            editTextUsername.setVisibility(View.GONE);
                            bt_regist.setVisibility(View.GONE);
                            editTextPassword.setVisibility(View.GONE);
                            linearLayoutLoginFuncionario.setVisibility(View.VISIBLE);

                            editTextPassword.setText("");
                            editTextUsername.setText("");
                            editTextUsernameRFID.setText("");

                            prefs.edit().remove("onlyCode").commit();
                            flagToRet = true;
                        }
                    } else if (editTextPassword.getText().toString().equals(Constants.CODIGO_ATUALIZAR_APP)) {
                        editTextPassword.setText("");
                        prefs.edit().remove("loginUser").commit();
                        Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymUpdateApp.class);
                        mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(mainScreen);
                        flagToRet = true;
                    } else if (editTextUsername.length() != 0 && flagCardRead && prefs.contains("VendorIDRFID")) {
                        try {
                            loginUser(2);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        flagToRet = true;
                    } else if (editTextPassword.length() != 0 && flagCardRead && prefs.contains("VendorIDRFID")) {
                        try {
                            loginUser(2);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        flagToRet = true;
                    } else if (editTextPassword.length() == 0) {
                        Toast.makeText(VirtualGymLoginActivity.this, "Introduz a tua password.", Toast.LENGTH_SHORT).show();
                        flagToRet = false;
                    } else if (editTextUsername.length() == 0) {
                        Toast.makeText(VirtualGymLoginActivity.this, "Introduz o teu username.", Toast.LENGTH_SHORT).show();
                        flagToRet = false;
                    } else {
                        // The progress bar is shown before the request; the response handlers hide
                        // it again.
                        progressBar.setVisibility(View.VISIBLE);
                        try {
                            loginUser(1);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        flagToRet = true;
                    }
                } else {
                    flagToRet = false;
                }
                return flagToRet;
            }
        });

        // The username field gets an Enter handler only when a card reader is configured, and the
        // register button is hidden in that case.
        if (prefs.contains("VendorIDRFID")) {
            bt_regist.setVisibility(View.GONE);
            editTextUsername.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean flagToRet;
                    if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                        hideKeyboard();
                        // Same order as the password handler, with two differences: after a card
                        // read Enter logs in by card even with an empty username, and otherwise
                        // tipoLogin chooses a password login, which needs both fields, or a
                        // member-number login, which needs only the username.
                        if (editTextPassword.getText().toString().equals(Constants.CODIGO_ATUALIZAR_APP)) {
                            editTextPassword.setText("");
                            Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymUpdateApp.class);
                            mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(mainScreen);
                            flagToRet = true;
                        } else if (prefs.contains("onlyCode")) {

                            if (editTextPassword.getText().toString().equals(Constants.CODIGO_ATUALIZAR_APP)) {
                                editTextPassword.setText("");
                                prefs.edit().remove("loginUser").commit();
                                Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymUpdateApp.class);
                                mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(mainScreen);
                                flagToRet = true;
                            } else {
                                linearLayoutPlanoTreino.setVisibility(View.GONE);
                                textViewPasseCartao.setVisibility(View.VISIBLE);
                                bt_connect.setVisibility(View.GONE);
                                editTextUsername.setVisibility(View.GONE);
                                bt_regist.setVisibility(View.GONE);
                                editTextPassword.setVisibility(View.GONE);
                                linearLayoutLoginFuncionario.setVisibility(View.VISIBLE);

                                editTextPassword.setText("");
                                editTextUsername.setText("");
                                editTextUsernameRFID.setText("");

                                prefs.edit().remove("onlyCode").commit();
                                flagToRet = true;
                            }
                        } else if (editTextPassword.getText().toString().equals(Constants.CODIGO_ATUALIZAR_APP)) {
                            editTextPassword.setText("");
                            prefs.edit().remove("loginUser").commit();
                            Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymUpdateApp.class);
                            mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(mainScreen);
                            flagToRet = true;
                        } else if (editTextUsername.length() != 0 && flagCardRead && prefs.contains("VendorIDRFID")) {
                            try {
                                loginUser(2);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            flagToRet = true;
                        } else if (flagCardRead && prefs.contains("VendorIDRFID")) {
                            try {
                                loginUser(2);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            flagToRet = true;
                        } else if (tipoLogin.equals("Credências de entrada na aplicação")) {
                            if (editTextUsername.length() == 0) {
                                Toast.makeText(VirtualGymLoginActivity.this, "Introduza o seu username.", Toast.LENGTH_SHORT).show();
                                flagToRet = false;
                            } else if (editTextPassword.length() == 0) {
                                Toast.makeText(VirtualGymLoginActivity.this, "Introduza a sua password.", Toast.LENGTH_SHORT).show();
                                flagToRet = false;
                            } else {
                                try {
                                    loginUser(1);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                                flagToRet = true;
                            }
                        } else if (tipoLogin.equals("Número de Sócio")) {
                            if (editTextUsername.length() == 0) {
                                Toast.makeText(VirtualGymLoginActivity.this, "Introduza o seu número de sócio.", Toast.LENGTH_SHORT).show();
                                flagToRet = false;
                            } else {
                                try {
                                    loginUserWOutPassword(1);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                flagToRet = true;
                            }
                        } else {
                            flagToRet = false;
                        }
                    } else {
                        flagToRet = false;
                    }
                    return flagToRet;
                }
            });
        }

        // Enter on the RFID field: the configuration code opens the update screen, onlyCode
        // returns to the card prompt, an empty field shows a toast, and any other value starts a
        // card login through loginUser(2).
        editTextUsernameRFID.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean flagToRet;
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    hideKeyboard();
                    if (editTextUsernameRFID.getText().toString().equals(Constants.CODIGO_ATUALIZAR_APP)) {
                        editTextUsernameRFID.setText("");
                        Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymUpdateApp.class);
                        mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(mainScreen);
                        flagToRet = true;
                    } else if (prefs.contains("onlyCode")) {

                        if (editTextUsernameRFID.getText().toString().equals(Constants.CODIGO_ATUALIZAR_APP)) {
                            editTextUsernameRFID.setText("");
                            prefs.edit().remove("loginUser").commit();
                            Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymUpdateApp.class);
                            mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(mainScreen);
                            flagToRet = true;
                        } else {
                            linearLayoutPlanoTreino.setVisibility(View.GONE);
                            textViewPasseCartao.setVisibility(View.VISIBLE);
                            bt_connect.setVisibility(View.GONE);
                            editTextUsername.setVisibility(View.GONE);
                            bt_regist.setVisibility(View.GONE);
                            editTextPassword.setVisibility(View.GONE);
                            linearLayoutLoginFuncionario.setVisibility(View.VISIBLE);

                            editTextPassword.setText("");
                            editTextUsername.setText("");
                            editTextUsernameRFID.setText("");

                            prefs.edit().remove("onlyCode").commit();
                            flagToRet = true;
                        }
                    } else if (editTextUsernameRFID.getText().toString().equals(Constants.CODIGO_ATUALIZAR_APP)) {
                        editTextUsernameRFID.setText("");
                        prefs.edit().remove("loginUser").commit();
                        Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymUpdateApp.class);
                        mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(mainScreen);
                        flagToRet = true;
                    } else if (editTextUsernameRFID.length() == 0) {
                        Toast.makeText(VirtualGymLoginActivity.this, "Introduz o teu username.", Toast.LENGTH_SHORT).show();
                        flagToRet = false;
                    } else {
                        progressBar.setVisibility(View.VISIBLE);
                        try {
                            loginUser(2);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        flagToRet = true;
                    }
                } else {
                    flagToRet = false;
                }
                return flagToRet;
            }
        });

        //**************LEITOR DE CARTOES********************//

        HashMap<String, UsbDevice> deviceList = null;
        int deviceVID;
        // usbManager must be set before onClickStart and the permission receiver use it.
        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);

        // With a reader configured, the receiver is registered for the permission action and
        // onClickStart requests access to the reader; the filter also lists attach and detach
        // actions, which onReceive ignores. unregReceiver runs first because initAtivity repeats
        // on every onResume and the receiver must not be registered twice.
        if (prefs.contains("VendorIDRFID")) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_USB_PERMISSION);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            unregReceiver();
            registerReceiver(broadcastReceiver, filter);

            onClickStart();
        } else {
            unregReceiver();
        }

        // VendorID names a second USB device; permission is requested for the first device in the
        // map's iteration order with that vendor id. The receiver opens a port only for a device
        // matching VendorIDRFID and is registered only when that key exists.
        if (prefs.contains("VendorID")) {
            SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
            deviceList = usbManager.getDeviceList();
            if (!deviceList.isEmpty()) {
                Iterator<Map.Entry<String, UsbDevice>> deviceIterator = deviceList.entrySet().iterator();
                while (deviceIterator.hasNext()) {
                    Map.Entry<String, UsbDevice> entry = deviceIterator.next();
                    device = entry.getValue();
                    deviceVID = device.getVendorId();
                    // Vendor ids are stored as decimal text; a missing key reads as "0".
                    if (deviceVID == Integer.parseInt(prefs.getString("VendorID", "0"))) {
                        PendingIntent pi = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
                        usbManager.requestPermission(device, pi);
                        break;
                    }
                }
            }
        }

        //**************FIM LEITOR DE CARTOES********************//

        if (tipoLogin.equals("Número de Sócio")) {
            editTextPassword.setVisibility(View.GONE);
            bt_regist.setVisibility(View.GONE);
            editTextUsername.setHint("Número de sócio");
        } else {
            editTextUsername.setHint("Nome de utilizador");
        }

        ConstantsNew.configSideMenu(prefs, getApplicationContext(), this, (ListView) findViewById(R.id.listViewMenu), "1");

    }

    /**
     * Opens the registration screen and finishes this instance, so it is no longer on the back
     * stack.
     */
    public void changeToRegistActivity(View v) {

        Intent registScreen = new Intent(getApplicationContext(), OnVirtualGymRegistActivity.class);
        startActivity(registScreen);
        finish();

    }

    /**
     * super.onBackPressed finishes the activity first; the Activity marker and any card-read lock
     * are then removed so the next screen starts without them.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
        prefs.edit().remove("Activity").commit();
        if (prefs.contains("loginUser")) {
            prefs.edit().remove("loginUser").commit();
        }
    }

    /**
     * Switches between the licensed view, with the valid panel and side menu, and the invalid
     * panel; called with false before the licence check and with its result afterwards.
     */
    public void makeValid(boolean bool) {
        ListView listViewMenu = (ListView) findViewById(R.id.listViewMenu);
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
    public void onDestroy() {
        super.onDestroy();
        // Releases what initAtivity and the receiver acquired: the permission receiver, the open
        // serial port and any loading dialog still showing.
        unregReceiver();
        if (serialPort != null) serialPort.close();

        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // Both calls only request a collection; the runtime decides whether one happens.
        System.gc();
        Runtime.getRuntime().gc();
    }

    /**
     * unregisterReceiver throws when the receiver is not registered; the exception is swallowed so
     * this can run before any registration, as initAtivity calls it.
     */
    public void unregReceiver() {
        try {
            if (broadcastReceiver != null) {
                unregisterReceiver(broadcastReceiver);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Hides the soft keyboard when an input method is active; getCurrentFocus returns null when no
     * view has focus, and the resulting exception is caught and only logged.
     */
    private void hideKeyboard() {
        // Hide the virtual keyboard
        InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        try {
            if (inputManager.isAcceptingText()) {
                inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Repeats the licence check under the same conditions as initAtivity; its View parameter lets
     * it serve as a click handler.
     */
    public void repetirPedido(View v) {
        SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
        if (!prefs.contains("MAC")) {
            Bundle getBundle = getIntent().getExtras();
            if (getBundle != null) {
                String nameBundle = getBundle.getString("MACADRESS");
                if (!"sim".equals(nameBundle)) {
                    makeValid(false);
                    try {
                        validateMacAdress();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                makeValid(false);
                try {
                    validateMacAdress();
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Login button handler: clears flagCardRead so an earlier card read does not turn this press
     * into a card login, then picks the password or member-number path from tipoLogin; other
     * tipoLogin values do nothing.
     */
    public void connectToServer_DataBasePT(View v) throws UnsupportedEncodingException, JSONException {
        flagCardRead = false;

        if (tipoLogin.equals("Credências de entrada na aplicação")) {
            loginWPassword();
        } else if (tipoLogin.equals("Número de Sócio")) {
            loginWOutPassword();
        }

    }

    /**
     * Button path of the password login, with the same checks as the password Enter handler except
     * the card-read cases; it shows the progress bar and calls loginUser(1) only when both fields
     * are filled.
     */
    public void loginWPassword() throws UnsupportedEncodingException, JSONException {

        hideKeyboard();

        SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
        if (editTextPassword.getText().toString().equals(Constants.CODIGO_ATUALIZAR_APP)) {
            editTextPassword.setText("");
            Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymUpdateApp.class);
            mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mainScreen);

        } else if (prefs.contains("onlyCode")) {

            if (editTextPassword.getText().toString().equals(Constants.CODIGO_ATUALIZAR_APP)) {
                editTextPassword.setText("");
                prefs.edit().remove("loginUser").commit();
                Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymUpdateApp.class);
                mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mainScreen);
            } else {
                linearLayoutPlanoTreino.setVisibility(View.GONE);
                textViewPasseCartao.setVisibility(View.VISIBLE);
                bt_connect.setVisibility(View.GONE);
                editTextUsername.setVisibility(View.GONE);
                bt_regist.setVisibility(View.GONE);
                editTextPassword.setVisibility(View.GONE);
                linearLayoutLoginFuncionario.setVisibility(View.VISIBLE);

                editTextPassword.setText("");
                editTextUsername.setText("");
                editTextUsernameRFID.setText("");

                prefs.edit().remove("onlyCode").commit();
            }
        } else if (editTextPassword.getText().toString().equals(Constants.CODIGO_ATUALIZAR_APP)) {
            editTextPassword.setText("");
            prefs.edit().remove("loginUser").commit();
            Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymUpdateApp.class);
            mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mainScreen);
        } else if (editTextPassword.length() == 0) {
            Toast.makeText(this, "Introduza a sua password.", Toast.LENGTH_SHORT).show();
        } else if (editTextUsername.length() == 0) {
            Toast.makeText(this, "Introduza o seu username.", Toast.LENGTH_SHORT).show();
        } else {

            progressBar.setVisibility(View.VISIBLE);

            loginUser(1);
        }
    }

    /**
     * Button path of the member-number login; here the configuration code is checked in the
     * username field, since no password field is used.
     */
    public void loginWOutPassword() throws JSONException {

        hideKeyboard();

        SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
        if (editTextUsername.getText().toString().equals(Constants.CODIGO_ATUALIZAR_APP)) {
            editTextUsername.setText("");
            prefs.edit().remove("loginUser").commit();
            Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymUpdateApp.class);
            mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mainScreen);
        } else if (prefs.contains("onlyCode")) {

            if (editTextUsername.getText().toString().equals(Constants.CODIGO_ATUALIZAR_APP)) {
                editTextUsername.setText("");
                prefs.edit().remove("loginUser").commit();
                Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymUpdateApp.class);
                mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mainScreen);
            } else {
                // Returns to the card prompt: the username field ends hidden, the staff panel
                // visible, and onlyCode is cleared so the next press is an ordinary login.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                editTextUsername.setText("");
                linearLayoutPlanoTreino.setVisibility(View.GONE);
                editTextUsername.setText("Passe o seu cartão no leitor de cartões.");
                buttonLogin.setVisibility(View.GONE);
                editTextUsername.setVisibility(View.GONE);
                editTextUsername.setVisibility(View.VISIBLE);
                linearLayoutLoginFuncionario.setVisibility(View.VISIBLE);
                editTextPassword.setVisibility(View.GONE);

                editTextUsername.setVisibility(View.GONE);
                prefs.edit().remove("onlyCode").commit();
            }
        } else if (editTextUsername.getText().toString().equals(Constants.CODIGO_ATUALIZAR_APP)) {
            editTextUsername.setText("");
            prefs.edit().remove("loginUser").commit();
            Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymUpdateApp.class);
            mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mainScreen);
        } else if (editTextUsername.length() == 0) {
            Toast.makeText(this, "Introduz o teu número de sócio.", Toast.LENGTH_SHORT).show();
        } else {
            // Disabled so a second press cannot start another request; both handlers of
            // loginUserWOutPassword enable it again.
            buttonLogin.setEnabled(false);

            errorMsg = null;
            errorTitle = null;

            progressBar.setVisibility(View.VISIBLE);

            loginUserWOutPassword(1);
        }
    }

    /**
     * Member-number login. It posts JSON with macAddress, tagRFID when buttonOrCard is 2 or
     * numSocio otherwise, gymName and typeOfLogin 1 to loginGenericReservation, then parses the
     * reply: a successful login stores the token and member data, and a positive numEsquema leads
     * to loadTrainingPlan.
     */
    private void loginUserWOutPassword(int buttonOrCard) throws JSONException {
        flagCardRead = false;
        errorMsg = null;
        errorTitle = null;
        progressBar.setVisibility(View.VISIBLE);
        SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
        JSONObject jsonParams = new JSONObject();

        // From Android M on the address comes from the wlan0 interface; earlier versions ask
        // WifiManager, which gives one only while connected. getMacAddr never returns null, so the
        // eth0 fallback below applies only on the WifiManager path.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            macAdressWiFi = getMacAddr();
        } else {
            macAdressWiFi = getMacAddress(getBaseContext());
        }

        // valorMacAdress is written before and after the fallback, so it ends holding the address
        // actually sent.
        prefs.edit().putString("valorMacAdress", macAdressWiFi).commit();
        if (macAdressWiFi == null) {
            macAdressWiFi = getMacAddressEthernet();
            prefs.edit().putString("valorMacAdress", macAdressWiFi).commit();
        }

        jsonParams.put("macAddress", macAdressWiFi);

        if (buttonOrCard == 2) {

            String valorEditText = editTextUsername.getText().toString();
            if (valorEditText.length() == 0) {
                valorEditText = editTextUsernameRFID.getText().toString();
            }

            // numSocio keeps the raw text read, before any TipoRFID conversion.
            numSocio = valorEditText;

            // TipoRFID chooses how the tag is sent: DECIMAL converts it with hex2decimal,
            // HEXADECIMALCONV parses it as a decimal number and converts it with decimal2hex,
            // keeping the raw text if that fails, and any other value, "Vazio" when unset, sends
            // it unchanged.
            if (prefs.getString("TipoRFID", "Vazio").equals("DECIMAL")) {
                valorEditText = "" + CalculationUtilities.hex2decimal(valorEditText);
            } else if (prefs.getString("TipoRFID", "Vazio").equals("HEXADECIMALCONV")) {
                try {
                    valorEditText = CalculationUtilities.decimal2hex(Long.valueOf(valorEditText));
                } catch (Exception e) {
                }
            }
            jsonParams.put("tagRFID", valorEditText);
        } else {
            jsonParams.put("numSocio", editTextUsername.getText().toString());
        }

        jsonParams.put("gymName", prefs.getString("gymName", ""));
        jsonParams.put("typeOfLogin", 1);
        StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");

        Log.d("Url", Constants.BASE_URL + "apiCalendarAndSchedule.php?method=loginGenericReservation");

        // The reply is handled asynchronously; this method returns right after posting.
        RestClient.postJson(this, Constants.BASE_URL, "apiCalendarAndSchedule.php?method=loginGenericReservation", entity, new AsyncHttpResponseHandler() {
            @Override
            // When the response returned by REST has Http response code '200'
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                // Focus returns to the input of the active mode before the reply is examined, on
                // success and on failure.
                correctFocus();

                String stringResponse = "";

                JSONObject json = null;

                try {
                    stringResponse = new String(response, "UTF-8");

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    prefs.edit().remove("loginUser").commit();
                    editTextUsername.setText("");
                }

                try {

                    // Hide progress bar
                    progressBar.setVisibility(View.GONE);
                    buttonLogin.setEnabled(true);
                    json = new JSONObject(stringResponse);

                    // Survey ids are reset first so a previous member's survey is never passed on.
                    idQuestionariosNPS = null;
                    idTipoQuestionarioNPS = null;

                    if (json.has("questionariosNPS")) {
                        JSONObject questionariosNPS = json.getJSONObject("questionariosNPS");
                        idQuestionariosNPS = questionariosNPS.getInt("idQuestionarios");
                        idTipoQuestionarioNPS = questionariosNPS.getInt("idTipoQuestionario");
                    }

                    // The server's own title and message are shown when the success value is not 1
                    // and both fields are present. Example: success "0" with title and message
                    // shows those; success "0" without them falls through to the generic failure
                    // text below.
                    if (Integer.parseInt(json.getString("successLoginGenericReservation")) == 1 || !json.has("message") || !json.has("title")) {
                        // Se o login for correto
                    } else {
                        showAlertDialogMessage(json.getString("title"), json.getString("message"));
                        return;
                    }

                    // In this method every value other than 0 stores the token and goes on to read
                    // the member data.
                    if (Integer.parseInt(json.getString("successLoginGenericReservation")) == 0) {
                        if (buttonOrCard == 2) {
                            showAlertDialogMessageToast("Falha na leitura do cartão.\nTente novamente.");
                            return;
                        } else {
                            showAlertDialogMessage("Falha Login", "A tua identificação está incorreta.");
                            return;
                        }
                    } else {
                        prefs.edit().putString("accessToken", json.getString("token")).apply();
                        editTextUsername.setEnabled(true);
                    }

                    // The reply is parsed a second time into json_login; both objects hold the
                    // same data.
                    JSONObject json_login = new JSONObject(stringResponse);
                    JSONArray json_UserData = json_login.getJSONArray("getUser");

                    for (int i = 0; i < json_UserData.length(); i++) {
                        JSONObject json_people = json_UserData.getJSONObject(i);

                        numSocio = json_people.getString("numSocio");
                        nome = json_people.getString("nome");
                        codigo = json_people.getString("codigo");
                        sexo = json_people.getString("sexo");
                        idade = json_people.getString("idade");
                        dataDeNascimento = json_people.getString("dataDeNascimento");
                        // The plan id and scheme arrive under the keys MAX(id_planoTreino) and
                        // MAX(numEsquema); the text "null" means no plan, which makes numEsquema
                        // null and leads to the "Plano inexistente" message below.
                        id_planoTreino = json_people.getString("MAX(id_planoTreino)");
                        numEsquema = json_people.getString("MAX(numEsquema)");
                        lastTrainingPlan = json_people.getString("nomePlano");
                        lastTrainingPlanDate = json_people.getString("dataFinalizacaoPlano");

                        if (id_planoTreino.equalsIgnoreCase("null")) {
                            id_planoTreino = null;
                            numEsquema = null;
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    errorTitle = "Erro no login";
                    errorMsg = "A tua identificação está incorreta.\nPor favor, tenta novamente.";
                }

                // val stays 0 when numEsquema is null or not a number, and the member is then not
                // saved. Example: "3" gives 3 and loads the plan; "0" gives 0, which saves nothing
                // and shows no message.
                int val = 0;

                try {
                    val = Integer.parseInt(numEsquema);
                } catch (Exception e) {
                    errorTitle = "Plano inexistente";
                    errorMsg = "Lamentamos, mas não tens plano de treino disponível.\nPor favor dirije-te ao teu treinador.";
                }

                if (val > 0) {
                    SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
                    final SharedPreferences.Editor editorPrefs = prefs.edit();
                    editorPrefs.putString("numSocio", numSocio);
                    editorPrefs.putString("nome", nome);
                    editorPrefs.putString("sexo", sexo);
                    editorPrefs.putString("idade", idade);
                    editorPrefs.putString("dataDeNascimento", dataDeNascimento);
                    editorPrefs.putString("codigo", codigo);
                    editorPrefs.putString("id_planoTreino", id_planoTreino);
                    editorPrefs.putString("numEsquema", numEsquema);
                    // The previous member's last plan is dropped, as in loginUser.
                    editorPrefs.remove("LastTrainingPlan");
                    // lastTrainingPlanDate arrives as dd/MM/yyyy and is stored as dd-MM-yyyy, the
                    // pattern getTrainingPlans compares with today; a date that fails to parse
                    // stores neither key.
                    if (lastTrainingPlan.length() > 0 && lastTrainingPlan != null && !lastTrainingPlan.equals("null")) {
                        try {
                            SimpleDateFormat curFormater2 = new SimpleDateFormat("dd/MM/yyyy");
                            Date dateObj2 = curFormater2.parse(lastTrainingPlanDate);
                            SimpleDateFormat postFormater2 = new SimpleDateFormat("dd-MM-yyyy");
                            lastTrainingPlanDate = postFormater2.format(dateObj2);
                            editorPrefs.putString("LastTrainingPlanDate", lastTrainingPlanDate);
                            editorPrefs.putString("LastTrainingPlan", lastTrainingPlan);
                        } catch (Exception e) {
                            Log.i("Exception : ", e.getMessage());
                        }
                    }

                    // commit writes synchronously, so getTrainingPlans, reached through
                    // loadTrainingPlan, reads these values.
                    editorPrefs.commit();
                    loadTrainingPlan(json);
                }

                if (errorMsg != null) {
                    showAlertDialogMessage(errorTitle, errorMsg);
                }
            }

            // On a network or HTTP error the login controls are restored, the card-read lock is
            // cleared so the next card can be read, and the username field is emptied.
            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

                correctFocus();

                progressBar.setVisibility(View.GONE);
                buttonLogin.setEnabled(true);
                Toast.makeText(getBaseContext(), "Falhou o acesso à internet...", Toast.LENGTH_LONG).show();
                prefs.edit().remove("loginUser").commit();
                editTextUsername.setText("");
            }
        });
    }

    /**
     * Password or card login, buttonOrCard 1 or 2. It sends username and password, or the card tag
     * converted by TipoRFID, with the device MAC and typeOfLogin 1 to loginGenericReservation.
     * Success value 1 saves the token and member data and, with a positive numEsquema, passes the
     * whole reply to loadTrainingPlan; values 0, 2 and 3 show a card toast or a login dialog.
     */
    public void loginUser(int buttonOrCard) throws JSONException, UnsupportedEncodingException {
        flagCardRead = false;
        // as in the member-number path: no message from the previous attempt is shown again
        errorMsg = null;
        errorTitle = null;
        JSONObject jsonParams = new JSONObject();
        StringEntity entity = null;

        progressBar.setVisibility(View.VISIBLE);

        SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

        // If the dialog cannot be shown the login is abandoned; with a card reader the lock and
        // fields are cleared and a login screen is restarted.
        try {
            progressDialog = ProgressDialog.show(VirtualGymLoginActivity.this, "", "A carregar treinos disponíveis.\n\nPor favor aguarde...");
        } catch (RuntimeException e1) {
            if (prefs.contains("VendorIDRFID")) {
                prefs.edit().remove("loginUser").commit();
                editTextPassword.setText("");
                editTextUsername.setText("");
                editTextUsernameRFID.setText("");
                // Only the top activity of the current task is checked: a class-login screen is
                // restarted first, then this login screen, then the session login; with none of
                // them on top nothing is restarted.
                if (checkIfExistLoginClassActivityOnStack()) {
                    Toast.makeText(getBaseContext(), "Erro na leitura do Cartão.\n\nPor favor tente novamente...", Toast.LENGTH_LONG).show();
                    Intent mainScreen = new Intent(getApplicationContext(), VirtualGymLoginClassActivity.class);
                    mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(mainScreen);
                    finish();
                    return;
                } else if (checkIfExistLoginUserActivityOnStack()) {
                    Toast.makeText(getBaseContext(), "Erro na leitura do Cartão.\n\nPor favor tente novamente...", Toast.LENGTH_LONG).show();
                    Intent mainScreen = new Intent(getApplicationContext(), VirtualGymLoginActivity.class);
                    mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(mainScreen);
                    finish();
                    return;
                } else if (checkIfExistPtLoginActivityOnStack()) {
                    Toast.makeText(getBaseContext(), "Erro na leitura do Cartão.\n\nPor favor tente novamente...", Toast.LENGTH_LONG).show();
                    Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymPTSessionLogin.class);
                    mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(mainScreen);
                    finish();
                    return;
                } else {
                    return;
                }
            }
            return;
        }

        try {
            // The dialog just shown is dismissed before the request is built; loadTrainingPlan
            // shows its own.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            if (buttonOrCard == 2) {

                // The tag comes from the username field when it has text, otherwise from the RFID
                // field that tvAppend fills.
                String valorEditText = editTextUsername.getText().toString();
                if (valorEditText.length() == 0) {
                    valorEditText = editTextUsernameRFID.getText().toString();
                }
                if (prefs.getString("TipoRFID", "Vazio").equals("DECIMAL")) {
                    valorEditText = "" + CalculationUtilities.hex2decimal(valorEditText);
                } else if (prefs.getString("TipoRFID", "Vazio").equals("HEXADECIMALCONV")) {
                    try {
                        // trim removes surrounding whitespace, such as the line feed that ends a
                        // card read in the RFID field, before the decimal parse.
                        valorEditText = CalculationUtilities.decimal2hex(Long.valueOf(valorEditText.trim()));
                    } catch (Exception e) {
                    }
                }
                // The tag is sent trimmed whichever TipoRFID applies.
                jsonParams.put("tagRFID", valorEditText.trim());
            } else {
                jsonParams.put("username", editTextUsername.getText().toString());
                jsonParams.put("password", editTextPassword.getText().toString());
            }

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                macAdressWiFi = getMacAddr();
            } else {
                macAdressWiFi = getMacAddress(getBaseContext());
            }

            prefs.edit().putString("valorMacAdress", macAdressWiFi).commit();
            if (macAdressWiFi == null) {
                macAdressWiFi = getMacAddressEthernet();
                prefs.edit().putString("valorMacAdress", macAdressWiFi).commit();
            }

            jsonParams.put("macAddress", macAdressWiFi);
            jsonParams.put("typeOfLogin", 1);
            entity = new StringEntity(jsonParams.toString(), "UTF-8");
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        Log.d("Url", Constants.BASE_URL + "apiCalendarAndSchedule.php?method=loginGenericReservation");

        RestClient.postJson(this, Constants.BASE_URL, "apiCalendarAndSchedule.php?method=loginGenericReservation", entity, new AsyncHttpResponseHandler() {
            @Override
            // When the response returned by REST has Http response code '200'
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                correctFocus();

                String stringResponse = "";

                JSONObject json = null;

                try {
                    stringResponse = new String(response, "UTF-8");

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();

                    prefs.edit().remove("loginUser").commit();

                    editTextUsernameRFID.setText("");
                    editTextPassword.setText("");
                    editTextUsername.setText("");

                }

                try {

                    // Hide progress bar
                    progressBar.setVisibility(View.GONE);
                    buttonLogin.setEnabled(true);
                    json = new JSONObject(stringResponse);

                    idQuestionariosNPS = null;
                    idTipoQuestionarioNPS = null;

                    if (json.has("questionariosNPS")) {
                        JSONObject questionariosNPS = json.getJSONObject("questionariosNPS");
                        idQuestionariosNPS = questionariosNPS.getInt("idQuestionarios");
                        idTipoQuestionarioNPS = questionariosNPS.getInt("idTipoQuestionario");

                    }

                    // As in loginUserWOutPassword, the server's text is shown when the value is
                    // not 1 and both title and message are present.
                    if (Integer.parseInt(json.getString("successLoginGenericReservation")) == 1 || !json.has("message") || !json.has("title")) {
                        // Se o login for correto
                    } else {
                        showAlertDialogMessage(json.getString("title"), json.getString("message"));
                        return;
                    }

                    // Values 0 and 2 are reported as wrong identification and 3 as an inactive
                    // member number; a card login shows only a toast in each case. A value outside
                    // 0 to 3 stores nothing and goes on to the plan check with the fields as they
                    // are.
                    if (Integer.parseInt(json.getString("successLoginGenericReservation")) == 0) {
                        if (buttonOrCard == 2) {
                            showAlertDialogMessageToast("Falha na leitura do cartão.\nTente novamente.");
                            return;
                        } else {
                            showAlertDialogMessage("Falha no Login", "A tua identificação está incorreta.");
                            return;
                        }
                    } else if (Integer.parseInt(json.getString("successLoginGenericReservation")) == 2) {
                        if (buttonOrCard == 2) {
                            showAlertDialogMessageToast("Falha na leitura do cartão.\nTente novamente.");
                            return;
                        } else {
                            showAlertDialogMessage("Falha no Login", "A tua identificação está incorreta.");
                            return;
                        }
                    } else if (Integer.parseInt(json.getString("successLoginGenericReservation")) == 3) {
                        if (buttonOrCard == 2) {
                            showAlertDialogMessageToast("Falha na leitura do cartão.\nTente novamente.");
                            return;
                        } else {
                            showAlertDialogMessage("Falha no Login", "O seu número de sócio não se encontra ativo.");
                            return;
                        }
                    } else if (Integer.parseInt(json.getString("successLoginGenericReservation")) == 1) {
                        // apply writes the token asynchronously; reads in this process see it at
                        // once.
                        prefs.edit().putString("accessToken", json.getString("token")).apply();
                        editTextPassword.setEnabled(true);
                        editTextUsername.setEnabled(true);

                        JSONObject json_login = new JSONObject(stringResponse);
                        JSONArray json_UserData = json_login.getJSONArray("getUser");

                        for (int i = 0; i < json_UserData.length(); i++) {
                            JSONObject json_people = json_UserData.getJSONObject(i);

                            numSocio = json_people.getString("numSocio");
                            nome = json_people.getString("nome");
                            codigo = json_people.getString("codigo");
                            sexo = json_people.getString("sexo");
                            idade = json_people.getString("idade");
                            dataDeNascimento = json_people.getString("dataDeNascimento");
                            id_planoTreino = json_people.getString("MAX(id_planoTreino)");
                            numEsquema = json_people.getString("MAX(numEsquema)");
                            lastTrainingPlan = json_people.getString("nomePlano");
                            lastTrainingPlanDate = json_people.getString("dataFinalizacaoPlano");

                            if (id_planoTreino.equalsIgnoreCase("null")) {
                                id_planoTreino = null;
                                numEsquema = null;
                            }
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    errorTitle = "Erro no login";
                    errorMsg = "A tua identificação está incorreta.\nPor favor, tenta novamente.";
                }

                // Same plan check as in loginUserWOutPassword: only a numEsquema that parses to a
                // value above 0 saves the member and loads the plan.
                int val = 0;

                try {
                    val = Integer.parseInt(numEsquema);
                } catch (Exception e) {
                    errorTitle = "Plano inexistente";
                    errorMsg = "Lamentamos, mas não tens plano de treino disponível.\nPor favor dirije-te ao teu treinador.";
                }

                if (val > 0) {
                    SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
                    final SharedPreferences.Editor editorPrefs = prefs.edit();
                    editorPrefs.putString("numSocio", numSocio);
                    editorPrefs.putString("nome", nome);
                    editorPrefs.putString("sexo", sexo);
                    editorPrefs.putString("idade", idade);
                    editorPrefs.putString("dataDeNascimento", dataDeNascimento);
                    editorPrefs.putString("codigo", codigo);
                    editorPrefs.putString("id_planoTreino", id_planoTreino);
                    editorPrefs.putString("numEsquema", numEsquema);
                    // The previous member's last plan is dropped, so a member who never finished
                    // a plan starts at plan "A".
                    editorPrefs.remove("LastTrainingPlan");
                    // The plan name is kept only when it holds a real name; a JSON null arrives as
                    // the text "null" and is skipped.
                    if (lastTrainingPlan.length() > 0 && lastTrainingPlan != null && !lastTrainingPlan.equals("null")) {
                        try {
                            SimpleDateFormat curFormater2 = new SimpleDateFormat("dd/MM/yyyy");
                            Date dateObj2 = curFormater2.parse(lastTrainingPlanDate);
                            SimpleDateFormat postFormater2 = new SimpleDateFormat("dd-MM-yyyy");
                            lastTrainingPlanDate = postFormater2.format(dateObj2);
                            editorPrefs.putString("LastTrainingPlanDate", lastTrainingPlanDate);
                            editorPrefs.putString("LastTrainingPlan", lastTrainingPlan);
                        } catch (Exception e) {
                            Log.i("Exception : ", e.getMessage());
                        }
                    }

                    editorPrefs.commit();
                    loadTrainingPlan(json);
                }

                if (errorMsg != null) {
                    showAlertDialogMessage(errorTitle, errorMsg);
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

                // Clears the lock and all three fields so a card read or typed login can start
                // over.
                correctFocus();

                progressBar.setVisibility(View.GONE);
                buttonLogin.setEnabled(true);
                Toast.makeText(getBaseContext(), "Falhou o acesso à internet...", Toast.LENGTH_LONG).show();
                prefs.edit().remove("loginUser").commit();

                editTextUsernameRFID.setText("");
                editTextPassword.setText("");
                editTextUsername.setText("");
            }
        });
    }

    /**
     * Shows the plan-loading dialog, re-reads the exercise singleton and runs the three steps that
     * each report to checkCountHttpResponses. The dialog stays up until the third report dismisses
     * it, or until a JSONException makes this method reset the count and dismiss it.
     */
    public void loadTrainingPlan(JSONObject json) {
        SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

        try {
            // If the dialog cannot be shown the plan is not loaded; with a card reader the lock
            // and fields are cleared and the login screen found on top of the task is restarted.
            progressDialog = ProgressDialog.show(VirtualGymLoginActivity.this, "", "A carregar plano de treino.\n\nPor favor aguarde...");
        } catch (RuntimeException e1) {
            if (prefs.contains("VendorIDRFID")) {
                prefs.edit().remove("loginUser").commit();
                editTextUsernameRFID.setText("");
                editTextPassword.setText("");
                editTextUsername.setText("");
                if (checkIfExistLoginClassActivityOnStack()) {
                    Toast.makeText(getBaseContext(), "Erro na leitura do Cartão.\n\nPor favor tente novamente...", Toast.LENGTH_LONG).show();
                    Intent mainScreen = new Intent(getApplicationContext(), VirtualGymLoginClassActivity.class);
                    mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(mainScreen);
                    finish();
                    return;
                } else if (checkIfExistPtLoginActivityOnStack()) {
                    Toast.makeText(getBaseContext(), "Erro na leitura do Cartão.\n\nPor favor tente novamente...", Toast.LENGTH_LONG).show();
                    Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymPTSessionLogin.class);
                    mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(mainScreen);
                    finish();
                    return;
                } else if (checkIfExistLoginUserActivityOnStack()) {
                    Toast.makeText(getBaseContext(), "Erro na leitura do Cartão.\n\nPor favor tente novamente...", Toast.LENGTH_LONG).show();
                    Intent mainScreen = new Intent(getApplicationContext(), VirtualGymLoginActivity.class);
                    mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(mainScreen);
                    finish();
                    return;
                } else {
                    return;
                }

            }
            return;
        }

        // The previous instance is removed only when receberTamanho reports exercises; planoTreino
        // is then read again from ListaPlanoTreino so the field refers to the current instance.
        if (planoTreino.receberTamanho() > 0) {
            planoTreino.removeSingletonInstance();
        }

        planoTreino = ListaPlanoTreino.getSingletonInstance();

        // All three steps must report for navigation to happen; a JSONException in one of them
        // skips the ones after it.
        try {
            preencherExerciciosPlanoTreino(json);
            preencherDadosPlanoTreino(json);
            getTrainingPlans(json);
        } catch (JSONException e) {
            e.printStackTrace();
            // The reset matters because the steps that finished already counted. Example: the
            // first step reports, the second throws, and the count goes from 1 back to 0; without
            // this the next login would navigate after only two reports.
            countHttpResponses = 0;
            progressDialog.dismiss();
        }
    }

    /**
     * Adds each entry of planExercises to planoTreino by typePlan: 1 TreinoFuncional, 2
     * CardioFitness, 3 Musculacao, 4 Alongamentos; other values are skipped. The first character
     * of plano identifies the plan the exercise belongs to.
     */
    public void preencherExerciciosPlanoTreino(JSONObject json) throws JSONException {

        JSONArray json_planData = json.getJSONArray("planExercises");
        for (int i = 0; i < json_planData.length(); i++) {
            JSONObject json_plano = json_planData.getJSONObject(i);
            switch (Integer.parseInt(json_plano.getString("typePlan"))) {
                case 1:
                    // Each constructor takes the fields in a fixed order with an empty string at
                    // one position; the order must match the constructor of the class being built.
                    planoTreino.insereExercicio(new TreinoFuncional(json_plano.getString("plano").charAt(0), json_plano.getString("nome"), json_plano.getString("sequencia"),
                            json_plano.getString("series"), json_plano.getString("carga"), json_plano.getString("repeticoes"), json_plano.getString("intervalo"), "",
                            json_plano.getString("especificacao"), json_plano.getString("id"), json_plano.getString("descricao"), json_plano.getString("tempo"),
                            json_plano.getString("observacoes")));
                    break;
                case 2:
                    planoTreino.insereExercicio(new CardioFitness(json_plano.getString("plano").charAt(0), json_plano.getString("nome"), json_plano.getString("sequencia"),
                            json_plano.getString("tempo"), json_plano.getString("velocidade"), json_plano.getString("inclinacaoNivel"), json_plano.getString("FCT"), "",
                            json_plano.getString("especificacao"), json_plano.getString("id"), json_plano.getString("observacoes")));
                    break;
                case 3:
                    planoTreino.insereExercicio(new Musculacao(json_plano.getString("plano").charAt(0), json_plano.getString("nome"), json_plano.getString("sequencia"),
                            json_plano.getString("series"), json_plano.getString("carga"), json_plano.getString("repeticoes"), json_plano.getString("intervalo"), "",
                            json_plano.getString("especificacao"), json_plano.getString("id"), json_plano.getString("descricao"), json_plano.getString("id_along"),
                            json_plano.getString("numeroMaq"), json_plano.getString("observacoes")));
                    break;
                case 4:
                    planoTreino.insereExercicio(new Alongamentos(json_plano.getString("plano").charAt(0), json_plano.getString("nome"), json_plano.getString("sequencia"),
                            json_plano.getString("series"), json_plano.getString("tempo"), "", json_plano.getString("especificacao"), json_plano.getString("id"),
                            json_plano.getString("descricao"), json_plano.getString("observacoes")));
                    break;
                default:
                    break;
            }
        }
        // First of the three reports; an empty planExercises still counts.
        checkCountHttpResponses();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Derives tipoLogin and the working keys visibleLogin and VendorIDRFID from the per-login-type
     * settings. Saved copies, visibleLoginSaved and VendorIDRFIDSaved, keep the original setting
     * so a feature turned off by removing its working key can be restored later. The checks read
     * the committed preferences, not the edits pending in editor, which are applied together at
     * the end.
     */
    public void correctPrefs() {

        // Member-number login is the default when no tipoLogin is stored.
        tipoLogin = prefs.getString("tipoLogin", "Número de Sócio");

        SharedPreferences.Editor editor = prefs.edit();
        // visibleLoginSaved records an existing visibleLogin only when none of the four
        // visibleLoginTipoLogin keys exists.
        if (!prefs.contains("visibleLoginTipoLogin") && !prefs.contains("visibleLoginTipoLogin2") && !prefs.contains("visibleLoginTipoLogin3") && !prefs.contains("visibleLoginTipoLogin4")) {
            if (prefs.contains("visibleLogin") && !prefs.contains("visibleLoginSaved")) {
                editor.putString("visibleLoginSaved", "YES");
            }
        }

        // The reader's vendor id is copied once; later calls keep the first saved value.
        if (prefs.contains("VendorIDRFID") && !prefs.contains("VendorIDRFIDSaved")) {
            editor.putString("VendorIDRFIDSaved", prefs.getString("VendorIDRFID", ""));
        }

        // When visibleLoginTipoLogin exists, "S" sets visibleLogin and any other value, such as
        // "N", removes it; when it is absent, visibleLogin follows whether visibleLoginSaved is
        // stored.
        if (prefs.contains("visibleLoginTipoLogin")) {
            if (prefs.getString("visibleLoginTipoLogin", "S").equals("S")) {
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

        // usarCartaoTipoLogin "S", or no such key, restores VendorIDRFID from the saved copy,
        // falling back to the current value while the copy is not committed yet; any other value
        // removes VendorIDRFID, which turns off every card-reader path. Example: "N" removes it
        // and a later "S" puts the saved id back.
        if (prefs.contains("VendorIDRFID") || prefs.contains("VendorIDRFIDSaved")) {
            if (prefs.getString("usarCartaoTipoLogin", "S").equals("S")) {
                editor.putString("VendorIDRFID", prefs.getString("VendorIDRFIDSaved", prefs.getString("VendorIDRFID", "")));
            } else {
                editor.remove("VendorIDRFID");
            }
        }

        // apply is asynchronous, but reads in this process see the new values at once, so
        // initAtivity right after sees them.
        editor.apply();
    }

    /**
     * Runs after onCreate and on every return to the screen: clears onlyCode, rebuilds everything
     * through correctPrefs and initAtivity, then applies the field layout, side-menu width,
     * old-menu visibility, input type and a pending restart.
     */
    @Override
    protected void onResume() {
        super.onResume();
        hideKeyboard();
        SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
        prefs.edit().putInt("Activity", 1).commit();
        // onlyCode is dropped so a staff panel left open does not survive leaving the screen.
        prefs.edit().remove("onlyCode").commit();

        correctPrefs();

        initAtivity();

        // sideMenuSize must be read before the pane weights below are computed.
        sideMenuSize = prefs.getInt("sideMenuSize", 30);

        editTextUsername.setText("");
        editTextPassword.setText("");
        editTextUsernameRFID.setText("");

        // This second layout pass also sets the card prompt text, which initAtivity leaves
        // unchanged.
        if (prefs.contains("onlyCard")) {
            linearLayoutPlanoTreino.setVisibility(View.GONE);
            textViewPasseCartao.setVisibility(View.GONE);
            bt_connect.setVisibility(View.VISIBLE);
            editTextUsername.setVisibility(View.VISIBLE);
            bt_regist.setVisibility(View.VISIBLE);
            editTextUsernameRFID.setVisibility(View.GONE);

            editTextPassword.setVisibility(View.VISIBLE);
            if (tipoLogin.equals("Número de Sócio")) {
                editTextPassword.setVisibility(View.GONE);
                bt_regist.setVisibility(View.GONE);
                editTextUsername.setHint("Número de sócio");
            } else {
                editTextUsername.setHint("Nome de utilizador");
            }
        } else if (prefs.contains("cardAndLogin")) {
            if (prefs.contains("visibleLogin")) {
                linearLayoutPlanoTreino.setVisibility(View.GONE);
                textViewPasseCartao.setVisibility(View.GONE);
                bt_connect.setVisibility(View.VISIBLE);
                editTextUsername.setVisibility(View.VISIBLE);
                bt_regist.setVisibility(View.VISIBLE);
                editTextUsernameRFID.setVisibility(View.GONE);

                editTextPassword.setVisibility(View.VISIBLE);
                if (tipoLogin.equals("Número de Sócio")) {
                    editTextPassword.setVisibility(View.GONE);
                    bt_regist.setVisibility(View.GONE);
                    editTextUsername.setHint("Número de sócio");
                } else {
                    editTextUsername.setHint("Nome de utilizador");
                }
            } else {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                linearLayoutPlanoTreino.setVisibility(View.GONE);
                textViewPasseCartao.setVisibility(View.VISIBLE);
                textViewPasseCartao.setText("Passe o seu cartão no leitor de cartões.");
                bt_regist.setVisibility(View.GONE);
                editTextUsernameRFID.setVisibility(View.VISIBLE);

                bt_connect.setVisibility(View.GONE);
                editTextUsername.setVisibility(View.GONE);
                bt_regist.setVisibility(View.GONE);
                editTextPassword.setVisibility(View.GONE);
                editTextUsername.setVisibility(View.GONE);
            }
        }

        if (tipoLogin.equals("Número de Sócio")) {
            editTextPassword.setVisibility(View.GONE);
            bt_regist.setVisibility(View.GONE);
            editTextUsername.setHint("Número de sócio");
        } else {
            editTextUsername.setHint("Nome de utilizador");
        }

        // //================Percentagem Menu==================/
        LinearLayout left = (LinearLayout) findViewById(R.id.linearLayoutLeft);
        LinearLayout right = (LinearLayout) findViewById(R.id.linearLayoutRight);

        // With more than one menu option the panes share the width by sideMenuSize percent: 30
        // gives weights 0.7 and 0.3. With one option or none the side pane is hidden and the left
        // pane takes weight 1.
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

        correctFocus();

        // The two literals compared differ, so def stays false and useOldMenu defaults to false.
        boolean def = false;
        if ("GoFitness".equals("MarFitness")) {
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
        // //================FIM - Percentagem Menu==================/

        if (!prefs.contains("VendorIDRFID")) {
            if (tipoLogin.equals("Número de Sócio")) {
                editTextUsername.setInputType(InputType.TYPE_CLASS_NUMBER);
            } else {
                editTextUsername.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
            }
        } else {
            editTextUsername.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
        }

        // Restart the app once when requested
        if (prefs.contains("restartApp")) {
            if (prefs.getBoolean("restartApp", false)) {
                prefs.edit().remove("restartApp").apply();
                OnVirtualGymConfigureTablet.triggerRebirth(getApplicationContext());
            }
        }

    }

    /**
     * Focus goes to the username field when the login form is visible and to the RFID field
     * otherwise, so input lands in the field the current mode reads.
     */
    public void correctFocus() {
        if (prefs.contains("visibleLogin")) {
            if (tipoLogin.equals("Credências de entrada na aplicação")) {
                editTextUsername.requestFocus();
            } else {
                editTextUsername.requestFocus();
            }
        } else {
            editTextUsernameRFID.requestFocus();
        }
    }

    /**
     * Saves the plan details for the following screens; with several entries the last one's values
     * remain. Most values get a leading space, and the frequency is wrapped, so frequencia "3"
     * becomes " 3x p/ semana".
     */
    public void preencherDadosPlanoTreino(JSONObject json) throws JSONException {

        JSONArray json_planData = json.getJSONArray("getDataTrainingPlan");
        for (int i = 0; i < json_planData.length(); i++) {

            JSONObject json_dadosPlanoTreino = json_planData.getJSONObject(i);
            String massa_gorda, patologias;

            // A JSON null reads as the text "null", which is stored as "---".
            if (json_dadosPlanoTreino.getString("massa_gorda") != null && !json_dadosPlanoTreino.getString("massa_gorda").equalsIgnoreCase("null")) {
                massa_gorda = json_dadosPlanoTreino.getString("massa_gorda");
            } else {
                massa_gorda = "---";
            }

            patologias = json_dadosPlanoTreino.getString("patologias");

            SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
            final SharedPreferences.Editor editorPrefs = prefs.edit();
            editorPrefs.putString("programaTreino", "Programa de " + json_dadosPlanoTreino.getString("Objectivo"));

            editorPrefs.putString("metodoTreino", " " + json_dadosPlanoTreino.getString("metodoTreino"));
            editorPrefs.putString("modoAplicacao", " " + json_dadosPlanoTreino.getString("modoAplicacao"));
            editorPrefs.putString("tipoTrabalhoMuscular", " " + json_dadosPlanoTreino.getString("tipoTrabalhoMuscular"));
            editorPrefs.putString("intensidade", " " + json_dadosPlanoTreino.getString("intensidade"));
            editorPrefs.putString("massa_gorda", massa_gorda);

            editorPrefs.putString("frequenciaTreino", " " + json_dadosPlanoTreino.getString("frequencia") + "x p/ semana");
            editorPrefs.putString("observacoesTreino", " " + json_dadosPlanoTreino.getString("observacoes"));
            editorPrefs.putString("professor", " " + json_dadosPlanoTreino.getString("Professor"));
            editorPrefs.putString("inicioPlano", json_dadosPlanoTreino.getString("inicio"));
            editorPrefs.putString("fimPlano", json_dadosPlanoTreino.getString("fim"));
            editorPrefs.putString("patologias", patologias);
            editorPrefs.commit();
            Log.i("Error msg", "Entrou2");

        }
        // Second of the three reports to checkCountHttpResponses.
        checkCountHttpResponses();
    }

    /**
     * Stores the plan list and picks today's plan. Plans "A" and "B" give listOfPlans "PLANO
     * A;PLANO B;". When the stored LastTrainingPlanDate equals today and LastTrainingPlan exists,
     * today's plan is kept; otherwise the date becomes today and LastTrainingPlan moves to the
     * next plan in order, wrapping from the last to the first.
     */
    public void getTrainingPlans(JSONObject json) throws JSONException {
        StringBuilder planosTreino = new StringBuilder();
        JSONArray json_planData = json.getJSONArray("getNumberTrainingPlans");
        planos = new StringBuilder();
        for (int i = 0; i < json_planData.length(); i++) {
            JSONObject json_numPlanosTreino = json_planData.getJSONObject(i);
            planos.append("PLANO " + json_numPlanosTreino.getString("plano"));
            planos.append(";");
            planosTreino.append(json_numPlanosTreino.getString("plano") + ";");
        }
        SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editorPrefs = prefs.edit();
        editorPrefs.putString("listOfPlans", planos.toString());
        editorPrefs.commit();

        String ultimaEntrada;
        // Today's date uses the same dd-MM-yyyy pattern the login handlers store, so both strings
        // are equal on the same day.
        String dateToday = (String) DateFormat.format("dd-MM-yyyy", new java.util.Date().getTime());
        ultimaEntrada = prefs.getString("LastTrainingPlanDate", "");
        // With no stored date, today is used, so the comparison below then depends only on
        // LastTrainingPlan being present.
        if (ultimaEntrada.length() == 0) {
            editorPrefs.putString("LastTrainingPlanDate", dateToday);
            editorPrefs.commit();
            ultimaEntrada = dateToday;
        }
        if (ultimaEntrada.equalsIgnoreCase(dateToday) && prefs.contains("LastTrainingPlan")) {
            Log.i("Datas", "As datas são iguais");
        } else {
            editorPrefs.putString("LastTrainingPlanDate", dateToday);
            String lastPlan = prefs.getString("LastTrainingPlan", "");
            // Example: with plans A, B, C, last plan C gives A and last plan A gives B; a last
            // plan not in the list leaves LastTrainingPlan unchanged. split drops the trailing
            // empty item after the final ";".
            if (lastPlan.length() != 0) {
                // Advance to the plan following the last one used, wrapping around
                String[] arrayPlanos = planosTreino.toString().split(";");
                for (int i = 0; i < arrayPlanos.length; i++) {
                    Log.i("Datas", arrayPlanos[i]);
                    if (arrayPlanos[i].equalsIgnoreCase(lastPlan)) {
                        if (i == arrayPlanos.length - 1) {
                            editorPrefs.putString("LastTrainingPlan", arrayPlanos[0]);
                        } else
                            editorPrefs.putString("LastTrainingPlan", arrayPlanos[i + 1]);
                    }
                }
            } else {
                // Without a last plan, planoTreinoMenu is set to "A" and LastTrainingPlan stays
                // absent.
                editorPrefs.putString("planoTreinoMenu", "A");
                editorPrefs.commit();
            }
            editorPrefs.commit();
        }

        // Third report; it opens the exercise list when the other two have reported.
        checkCountHttpResponses();
    }

    /**
     * Shows a modal dialog whose Ok button clears the card-read lock and all fields, so the next
     * attempt starts fresh. If the dialog cannot be shown, a card-reader setup restarts whichever
     * login screen is on top of the task; without a reader the failure is ignored.
     */
    private void showAlertDialogMessage(String title, String message) {
        final SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymLoginActivity.this);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    prefs.edit().remove("loginUser").commit();
                    editTextPassword.setText("");
                    editTextUsername.setText("");
                    editTextUsernameRFID.setText("");
                }
            });
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        } catch (RuntimeException e1) {
            if (prefs.contains("VendorIDRFID")) {
                prefs.edit().remove("loginUser").commit();
                editTextPassword.setText("");
                editTextUsername.setText("");
                editTextUsernameRFID.setText("");
                if (checkIfExistLoginClassActivityOnStack()) {
                    Toast.makeText(getBaseContext(), "Erro na leitura do Cartão.\n\nPor favor tente novamente...", Toast.LENGTH_LONG).show();
                    Intent mainScreen = new Intent(getApplicationContext(), VirtualGymLoginClassActivity.class);
                    mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(mainScreen);
                    finish();
                } else if (checkIfExistPtLoginActivityOnStack()) {
                    Toast.makeText(getBaseContext(), "Erro na leitura do Cartão.\n\nPor favor tente novamente...", Toast.LENGTH_LONG).show();
                    Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymPTSessionLogin.class);
                    mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(mainScreen);
                    finish();
                } else if (checkIfExistLoginUserActivityOnStack()) {

                    showAlertDialogMessageToast("Não foi possível ler o seu cartão.\n\nPor favor tente novamente.");

                    Toast.makeText(getBaseContext(), "Erro na leitura do Cartão.\n\nPor favor tente novamente...", Toast.LENGTH_LONG).show();
                    Intent mainScreen = new Intent(getApplicationContext(), VirtualGymLoginActivity.class);
                    mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(mainScreen);
                    finish();
                }
            }
            return;
        }
    }

    /**
     * Card failures use a toast instead of a dialog, so the lock is released at once and the next
     * card can be read without pressing Ok.
     */
    private void showAlertDialogMessageToast(String message) {
        final SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
        Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();
        prefs.edit().remove("loginUser").commit();
        editTextPassword.setText("");
        editTextUsername.setText("");
        editTextUsernameRFID.setText("");
    }

    /**
     * Counts finished plan-loading steps. preencherExerciciosPlanoTreino,
     * preencherDadosPlanoTreino and getTrainingPlans each call this once, at their end. Only the
     * third call resets the count, dismisses progressDialog and opens
     * VirtualGymListExercisesActivity. If one of the three throws before its call, nothing
     * navigates; loadTrainingPlan then resets the count and dismisses progressDialog. Adding a
     * fourth caller moves the point at which navigation happens.
     */
    public void checkCountHttpResponses() {
        countHttpResponses = countHttpResponses + 1;

        if (countHttpResponses == 3) {
            countHttpResponses = 0;
            progressDialog.dismiss();
            Intent listExercisesActivity = new Intent(getApplicationContext(), VirtualGymListExercisesActivity.class);
            listExercisesActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Survey ids are passed only when both came in the login reply.
            if (idQuestionariosNPS != null && idTipoQuestionarioNPS != null) {
                listExercisesActivity.putExtra("idQuestionariosNPS", idQuestionariosNPS);
                listExercisesActivity.putExtra("idTipoQuestionarioNPS", idTipoQuestionarioNPS);
            }

            startActivity(listExercisesActivity);
            // finish removes this login screen from the back stack once the exercise list is
            // started.
            finish();
        }
    }

    /**
     * Leaves the screen the same way as the back key, so the Activity marker and lock are cleared
     * too.
     */
    public void backToChooseMode(View view) {
        hideKeyboard();
        onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Licence check: sends gymName and the device MAC to checkLicenseTablets. A success value of 1
     * unlocks the screen and stores the staff code and configuration code from the first entry of
     * checkLicenseTablets; any other value, an unreadable reply or a request failure keeps it
     * locked, shows the retry panel and a dialog whose message is the MAC sent.
     */
    public void validateMacAdress() throws JSONException, UnsupportedEncodingException {

        // The retry panel is hidden while a request is in flight and shown again by each failure
        // path.
        linearLayoutRepeatRequest.setVisibility(View.GONE);

        SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            macAdressWiFi = getMacAddr();
        } else {
            macAdressWiFi = getMacAddress(getBaseContext());
        }

        prefs.edit().putString("valorMacAdress", macAdressWiFi).commit();

        if (macAdressWiFi == null) {
            macAdressWiFi = getMacAddressEthernet();
            prefs.edit().putString("valorMacAdress", macAdressWiFi).commit();
        }

        RequestParams params = new RequestParams();

        params.put("method", "checkLicenseTablets");

        params.put("gymName", prefs.getString("gymName", ""));
        params.put("macAddress", macAdressWiFi);
        RestClient.get("apiUsers.php", params, new AsyncHttpResponseHandler() {
            @Override
            // When the response returned by REST has Http response code '200'
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                String stringResponse = "";

                try {
                    stringResponse = new String(response, "UTF-8");

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {

                    JSONObject json = new JSONObject(stringResponse);

                    if (Integer.parseInt(json.getString("successCheckLicenseTablets")) == 1) {
                        makeValid(true);
                        // Until this succeeds, CODIGO_ATUALIZAR_APP keeps its earlier value, so
                        // the configuration shortcut in the Enter handlers depends on this reply.
                        ConstantsNew.LOGIN_FUNCIONARIO_AULAS = json.getJSONArray("checkLicenseTablets").getJSONObject(0).getString("codigo");
                        Constants.CODIGO_ATUALIZAR_APP = json.getJSONArray("checkLicenseTablets").getJSONObject(0).getString("codigoConfiguracoes");
                    } else {
                        makeValid(false);

                        Toast.makeText(getBaseContext(),
                                "Uso inválido da app. Esta aplicação é de uso exclusivo no clube.\nPor favor, verifique a sua licença junto do fornecedor.", Toast.LENGTH_LONG).show();

                        linearLayoutRepeatRequest.setVisibility(View.VISIBLE);
                        showAlertDialogMessage("Erro", "" + macAdressWiFi);

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    makeValid(false);
                    linearLayoutRepeatRequest.setVisibility(View.VISIBLE);
                    Toast.makeText(getBaseContext(), "Uso inválido da app. Esta aplicação é de uso exclusivo no clube.\nPor favor, verifique a sua licença junto do fornecedor.", Toast.LENGTH_LONG)
                            .show();
                    showAlertDialogMessage("Erro", "" + macAdressWiFi);
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                linearLayoutRepeatRequest.setVisibility(View.VISIBLE);
                Toast.makeText(getBaseContext(), "Uso inválido da app. Esta aplicação é de uso exclusivo no clube.\nPor favor, verifique a sua licença junto do fornecedor.", Toast.LENGTH_LONG)
                        .show();
                showAlertDialogMessage("Erro", "" + macAdressWiFi);
                makeValid(false);
            }
        });
    }

    /**
     * Returns the Wi-Fi MAC only when Wi-Fi is on and the connection state is CONNECTED or
     * OBTAINING_IPADDR; otherwise null, which makes callers try eth0.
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
     * Reads the whole file in chunks of up to 1024 characters.
     */
    public static String loadFileAsString(String filePath) throws java.io.IOException {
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

    // Ethernet MAC address
    public String getMacAddressEthernet() {
        String macAdress = null;

        try {
            // 17 characters are six two-digit hex groups joined by five colons, which drops the
            // trailing line end. Returns null when the file cannot be read.
            macAdress = loadFileAsString("/sys/class/net/eth0/address").toUpperCase().substring(0, 17);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return macAdress;
    }

    /**
     * Formats the hardware address of the interface named wlan0. It returns "" when that interface
     * has no address and a fixed default string when no wlan0 exists or enumeration fails, so it
     * never returns null.
     */
    public static String getMacAddr() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                if (!nif.getName().equalsIgnoreCase("wlan0"))
                    continue;

                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    return "";
                }

                StringBuilder res1 = new StringBuilder();
                for (byte b : macBytes) {
                    // b & 0xFF turns the signed byte into 0 to 255, so byte -1 prints as "ff" and
                    // not "ffffffff"; toHexString adds no leading zero, so 0x0A prints as "a".
                    res1.append(Integer.toHexString(b & 0xFF) + ":");
                }

                if (res1.length() > 0) {
                    // Removes the trailing colon: bytes 0xA0 and 0x0B give "a0:b:" and then
                    // "a0:b".
                    res1.deleteCharAt(res1.length() - 1);
                }
                return res1.toString();
            }
        } catch (Exception ex) {
        }
        return "02:00:00:00:00:00";
    }

    /**
     * Last device iterated by onClickStart or initAtivity; the permission receiver uses the device
     * from the intent instead.
     */
    UsbDevice device;
    UsbManager usbManager;
    /**
     * Action of the PendingIntent sent with each permission request; broadcastReceiver matches it.
     */
    public final String ACTION_USB_PERMISSION = "com.peltelin.GoFitness.VirtualGymLoginActivity.USB_PERMISSION";
    /**
     * Open serial connection to the card reader, or null; the receiver closes an existing one
     * before opening another, and onDestroy closes it.
     */
    UsbSerialDevice serialPort = null;

    /**
     * Receives card bytes from the serial port and appends them through tvAppend, which moves the
     * work to the UI thread. Data is used only when ConstantsNew.checkIfExistActivityOnStack
     * answers true and a reader is configured; if that check throws, the bytes are dropped.
     */
    UsbSerialInterface.UsbReadCallback mCallback = new UsbSerialInterface.UsbReadCallback() {

        @Override
        public void onReceivedData(byte[] bytes) {
            boolean onStack;
            try {
                onStack = ConstantsNew.checkIfExistActivityOnStack(getApplicationContext(), "VirtualGymLoginActivity");
            } catch (Exception e) {
                return;
            }

            if (onStack && prefs.contains("VendorIDRFID")) {
                // Tells the Enter handlers that the next Enter is a card login.
                flagCardRead = true;
                try {
                    // A read can arrive in several calls; each chunk is appended, and the login
                    // starts once a chunk contains a line feed.
                    String data = new String(bytes, "UTF-8");
                    data.concat("/n");
                    tvAppend(editTextUsernameRFID, data);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

        }
    };

    /**
     * Appends read text on the UI thread. The loginUser preference acts as a lock: it is set just
     * before loginUser(2) and removed by the failure paths, the Ok button and the toast helper, so
     * data arriving during a login is dropped. If the lock is set while the RFID field is empty,
     * the lock is released without using the data.
     */
    private void tvAppend(EditText tv, CharSequence text) {
        final EditText ftv = tv;
        final CharSequence ftext = text;
        final SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (prefs.contains("loginUser")) {
                    if (editTextUsernameRFID.getText().toString().length() == 0) {
                        prefs.edit().remove("loginUser").commit();
                    }
                } else {
                    ftv.append(ftext);
                    // A line feed ends the read; the whole text gathered in the field is then
                    // used.
                    if (ftext.toString().contains("\n")) {
                        try {
                            // A DECIMAL read is only checked here: loginUser converts it.
                            if (prefs.getString("TipoRFID", "Vazio").equals("DECIMAL")) {
                                CalculationUtilities.hex2decimal(editTextUsernameRFID.getText().toString());
                            }
                            // The lock is set only after the DECIMAL check passes; an unreadable
                            // value shows a toast, leaves the lock unset and keeps the text in the
                            // field.
                            prefs.edit().putString("loginUser", "1").commit();
                            loginUser(2);
                        } catch (NumberFormatException e) {
                            Toast.makeText(getBaseContext(), "Erro ao ler o cartão", Toast.LENGTH_SHORT).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    // Opens the card reader serial port once USB permission has been granted.
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // Only the permission action is handled; attach and detach broadcasts from the filter
            // fall through.
            if (ACTION_USB_PERMISSION.equals(intent.getAction())) {
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (device != null) {
                            try {
                                SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
                                // Only the configured reader's vendor id opens a port, set to 9600
                                // baud, 8 data bits, 1 stop bit, no parity and no flow control
                                // before reading into mCallback. Any exception here, including one
                                // from parsing VendorIDRFID, is swallowed.
                                if (device.getVendorId() == Integer.parseInt(prefs.getString("VendorIDRFID", "0"))) {
                                    // An earlier port is closed first so a repeated permission
                                    // grant does not leave two connections open.
                                    if (serialPort != null) serialPort.close();
                                    UsbDeviceConnection connection = usbManager.openDevice(device);
                                    // Create UsbSerialDevice
                                    serialPort = UsbSerialDevice.createUsbSerialDevice(device, connection, 0);

                                    if (serialPort != null) {
                                        if (serialPort.open()) { // Set Serial Connection Parameters.

                                            serialPort.setBaudRate(9600);
                                            serialPort.setDataBits(UsbSerialInterface.DATA_BITS_8);
                                            serialPort.setStopBits(UsbSerialInterface.STOP_BITS_1);
                                            serialPort.setParity(UsbSerialInterface.PARITY_NONE);
                                            serialPort.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF);
                                            serialPort.read(mCallback);
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                            }
                        }
                    }
                }
            }
        }
    };

    public void onClickStop() {

        serialPort.close();
    }

    /**
     * Requests permission for the first attached device, in the map's iteration order, whose
     * vendor id equals VendorIDRFID; the answer arrives as an ACTION_USB_PERMISSION broadcast that
     * opens the port. With no USB devices it returns at once.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public void onClickStart() {
        SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
        HashMap<String, UsbDevice> deviceList = null;
        int deviceVID;

        deviceList = usbManager.getDeviceList();

        if (deviceList.isEmpty()) {
            return;
        }

        Iterator<Map.Entry<String, UsbDevice>> deviceIterator = deviceList.entrySet().iterator();

        while (deviceIterator.hasNext()) {
            Map.Entry<String, UsbDevice> entry = deviceIterator.next();
            device = entry.getValue();
            deviceVID = device.getVendorId();

            if (deviceVID == Integer.parseInt(prefs.getString("VendorIDRFID", "0"))) {
                PendingIntent pi = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
                usbManager.requestPermission(device, pi);

                break;

            }
        }
    }

    /**
     * Reports whether the top activity of the most recent task is OnVirtualGymPTSessionLogin, by
     * substring of its short component name. getRunningTasks(1) returns at most one task, and any
     * error counts as false; the log lines only trace the task.
     */
    public Boolean checkIfExistPtLoginActivityOnStack() {
        try {
            ActivityManager manager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);

            List<ActivityManager.RunningTaskInfo> alltasks = manager.getRunningTasks(1);
            for (ActivityManager.RunningTaskInfo aTask : alltasks) {
                Log.i("login activity =", "===============================");
                Log.i("login activity =", "aTask.baseActivity: " + aTask.baseActivity.flattenToShortString());
                Log.i("login activity =", "aTask.baseActivity: " + aTask.baseActivity.getClassName());
                Log.i("login activity =", "aTask.topActivity: " + aTask.topActivity.flattenToShortString());
                Log.i("login activity =", "aTask.topActivity: " + aTask.topActivity.getClassName());
                Log.i("login activity =", "===============================");
                if ((aTask.topActivity.flattenToShortString().contains("OnVirtualGymPTSessionLogin"))) {
                    return true;
                }

            }
        } catch (Throwable t) {
            Log.i("MAINACTIVITY", "Throwable caught: " + t.getMessage(), t);
        }
        return false;
    }

    /**
     * Same check as checkIfExistPtLoginActivityOnStack for VirtualGymLoginClassActivity, with the
     * same logging and false on any error.
     */
    public Boolean checkIfExistLoginClassActivityOnStack() {
        try {
            ActivityManager manager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);

            List<ActivityManager.RunningTaskInfo> alltasks = manager.getRunningTasks(1);
            for (ActivityManager.RunningTaskInfo aTask : alltasks) {
                Log.i("login activity =", "===============================");
                Log.i("login activity =", "aTask.baseActivity: " + aTask.baseActivity.flattenToShortString());
                Log.i("login activity =", "aTask.baseActivity: " + aTask.baseActivity.getClassName());
                Log.i("login activity =", "aTask.topActivity: " + aTask.topActivity.flattenToShortString());
                Log.i("login activity =", "aTask.topActivity: " + aTask.topActivity.getClassName());
                Log.i("login activity =", "===============================");
                if ((aTask.topActivity.flattenToShortString().contains("VirtualGymLoginClassActivity"))) {
                    return true;
                }

            }
        } catch (Throwable t) {
            Log.i("MAINACTIVITY", "Throwable caught: " + t.getMessage(), t);
        }
        return false;
    }

    /**
     * Same check for VirtualGymLoginActivity, without logging; false on any error or when another
     * activity is on top.
     */
    public Boolean checkIfExistLoginUserActivityOnStack() {
        try {
            ActivityManager manager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);

            List<ActivityManager.RunningTaskInfo> alltasks = manager.getRunningTasks(1);
            for (ActivityManager.RunningTaskInfo aTask : alltasks) {
                if ((aTask.topActivity.flattenToShortString().contains("VirtualGymLoginActivity"))) {
                    return true;
                }

            }
        } catch (Throwable t) {
            Log.i("MAINACTIVITY", "Throwable caught: " + t.getMessage(), t);
        }
        return false;
    }

}
