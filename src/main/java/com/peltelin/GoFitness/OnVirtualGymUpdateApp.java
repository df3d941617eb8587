/*
 * Settings screen for a gym check-in tablet. It reads and writes the "com.onvirtualgym.tablet"
 * shared preferences for printer width and port, the login methods of each area, logout mode, name
 * display, side menu, operating modes and studios, and it also offers a store update, a full reset
 * and a test ticket print. On creation it sends two asynchronous requests: one fills the static
 * mode lists of OnVirtualGymConfigureTablet, the other fills its gym and studio lists, and the
 * mode and studio dialogs later read and change those lists in place. Each dialog writes its
 * choice to the preferences and relabels its button, mostly through getFormatedString or
 * updateLoginButtonsNames. A 40-second handler timer closes the screen unless user interaction
 * resets it; it starts in onResume and stops in onStop, and the background test print retries up
 * to twice, cycling Bluetooth when that is the connection mode, before reporting failure.
 */
package com.peltelin.GoFitness;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.peltelin.GoFitness.library.Constants;
import com.peltelin.GoFitness.library.ConstantsNew;
import com.peltelin.GoFitness.library.RestClient;
import com.peltelin.GoFitness.printerLibrary.ClientPrinter;
import com.peltelin.GoFitness.printerLibrary.StrategyPrinterContext;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State lives in the activity fields and in the preferences file "com.onvirtualgym.tablet", which
 * each handler opens again instead of keeping a reference. The mode and studio lists are static
 * fields of OnVirtualGymConfigureTablet, so changes made here are seen by that class as well.
 */
public class OnVirtualGymUpdateApp extends Activity {

    /**
     * INICIO ########## Variaveis do Timer ###########
     */
    public long DISCONNECT_TIMEOUT = 40000; // 40 segundos
    /**
     * Counts failed test-print attempts. PrinterJobTicket retries while it is 0 or 1 and raises it
     * before each retry, so one job makes at most three attempts; it returns to 0 only after a
     * successful print.
     */
    public int condicaoParagem = 0;
    /**
     * FIM ########## Variaveis do Timer ###########
     */
    /**
     * Progress Dialog com simbolo de loading
     **/
    private ProgressDialog progressDialog;
    /**
     * Shows the installed version name, filled in onCreate from the package info of this app.
     */
    private TextView versionName;
    private LinearLayout linearVisible, linearGone;
    /**
     * Buttons whose labels mirror stored preferences; each handler that changes a preference
     * relabels its button straight away, so the text shown and the stored value agree.
     */
    private Button butaoSelecionarImpressora, botaoObterVendorID, botaoSelectLoginType, botaoSelectLoginType2, botaoSelectLoginType3, botaoSelectLoginType4,
            botaoSelectLoginOutType, botaoSelectShowName1, botaoSelecionarEndPoint;
    /**
     * Rows toggled in onCreate: rows 5 and 6 appear only when the printer or card options apply,
     * row 7 is hidden and row 8 shown on every creation.
     */
    private LinearLayout linearButton5, linearButton6, linearButton7, linearButton8;

    /* Tratamento das definições de timeout de logout */
    private Handler disconnectHandler = new Handler() {
        public void handleMessage(Message msg) {
        }
    };

    /**
     * Finishes the screen when the inactivity delay runs out; resetDisconnectTimer reposts it and
     * stopDisconnectTimer removes it.
     */
    private Runnable disconnectCallback = new Runnable() {
        /** Chamado quando o timeout do Runnable leva a que a sessão seja encerrada */
        @Override
        public void run() {
            finish();
        }
    };
    /**
     * Studio button, looked up only inside chooseClassRoom, so it stays null until the studio
     * dialog has been opened once.
     */
    Button spinnerClassRoom;

    /**
     * Both configuration requests are sent before the layout is inflated; they are asynchronous,
     * so their replies arrive after the views exist. getAllModes declares no exception but sits in
     * the same try as getAllGyms, so if building the gyms request throws
     * UnsupportedEncodingException, the modes request has already gone out.
     */
    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            getAllModes();
            getAllGyms();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        setContentView(R.layout.update_app);

        // Referência aos shared preferences, para recuperar (se exitir) os
        // dados do login
        final SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

        // Variaveis para mudar consoante o nome da versao em qualquer ecrã
        versionName = (TextView) findViewById(R.id.textViewVersion);
        linearVisible = (LinearLayout) findViewById(R.id.linearVisible);
        linearGone = (LinearLayout) findViewById(R.id.linearGone);
        butaoSelecionarImpressora = (Button) findViewById(R.id.butaoSelecionarImpressora);
        // Planos de treino
        botaoSelectLoginType = (Button) findViewById(R.id.botaoSelectLoginType);
        // Aulas de Grupo
        botaoSelectLoginType2 = (Button) findViewById(R.id.botaoSelectLoginType2);
        // Sessões de PT
        botaoSelectLoginType3 = (Button) findViewById(R.id.botaoSelectLoginType3);
        // Outras reservas
        botaoSelectLoginType4 = (Button) findViewById(R.id.botaoSelectLoginType4);
        botaoSelectLoginOutType = (Button) findViewById(R.id.botaoSelectLoginOutType);
        botaoSelectShowName1 = (Button) findViewById(R.id.botaoSelectShowName1);

        linearButton5 = (LinearLayout) findViewById(R.id.linearButton5);
        linearButton6 = (LinearLayout) findViewById(R.id.linearButton6);

        botaoObterVendorID = (Button) findViewById(R.id.botaoObterVendorID);

        // Shows the stored printer width, or 80mm when none has been chosen; PrinterJobTicket
        // falls back to the same default.
        butaoSelecionarImpressora.setText(prefs.getString("tipoImpresora", "80mm"));

        // The four login labels are built from the stored login keys before the remaining buttons
        // are labelled.
        updateLoginButtonsNames();
        // Log Out
        botaoSelectLoginOutType.setText("Modo de LogOut\n" + prefs.getString("logOutMode", "Área seleccionada"));
        // Mostrar nome na senha
        botaoSelectShowName1.setText(getFormatedString("Mostrar nome na Senha e Login:\n", prefs.getString("showName", "Não")));
        //Obter o endpoint (porta)
        botaoSelecionarEndPoint = (Button) findViewById(R.id.botaoEndPoint);
        // endPoint defaults to 0 and is shown as text; selecionarEndPoint writes it and starts the
        // launcher activity again.
        botaoSelecionarEndPoint.setText(getFormatedString("Porta da impressora\n", (prefs.getInt("endPoint", 0)) + ""));

        //MenuLateral
        linearButton7 = (LinearLayout) findViewById(R.id.linearButton7);
        linearButton8 = (LinearLayout) findViewById(R.id.linearButton8);
        linearButton8.setVisibility(Button.VISIBLE);

        /**
         * Se a opção do printer e do código do VendorID não estiver ativa o obterVendorID não é apresentado
         */
        if ((prefs.getInt("printer_mod", 0) == 3) || (prefs.contains("VendorIDRFID")) || prefs.contains("useCard")) {
            // Any one of three conditions reveals the port and vendor-id extras: printer_mod equal
            // to 3, a stored VendorIDRFID, or a useCard key. The two keys are tested with
            // contains, so a key holding any value, even an empty one, counts.
            linearButton5.setVisibility(Button.VISIBLE);
            linearButton6.setVisibility(Button.VISIBLE);
            botaoSelecionarEndPoint.setVisibility(Button.VISIBLE);
            botaoObterVendorID.setVisibility(Button.VISIBLE);
        } else {
            linearButton5.setVisibility(Button.GONE);
            linearButton6.setVisibility(Button.GONE);

            botaoObterVendorID.setVisibility(Button.GONE);
            botaoSelecionarEndPoint.setVisibility(Button.GONE);
        }

        if (prefs.contains("VendorIDRFID")) {
            linearButton7.setVisibility(Button.GONE);
        } else {
            linearButton7.setVisibility(Button.GONE);
        }

        //Obter o version Name e colocá-lo no textView
        PackageInfo pInfo = null;
        try {
            // Reads the package info of this app itself; in the NameNotFoundException branch the
            // version label keeps its layout text.
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName.setText("VERSÃO ATUAL - " + pInfo.versionName);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        spinner_modes = (Button) findViewById(R.id.spinner_modes);

        // Comma-joined mode names written by configNewModusOperandi, empty when no mode has been
        // saved yet.
        String modusOperandiNew = prefs.getString("modusOperandiNew", "");

        // Commas become ", " so getFormatedString turns the list into dashed lines. Example:
        // "Planos de Treino,Sessão de PT" becomes "- Planos de Treino" and "- Sessão de PT" on two
        // lines; an empty value leaves only the title.
        spinner_modes.setText(getFormatedString("Modos:\n", modusOperandiNew.replace(",", ", ")));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The timer is armed here rather than in onCreate, so it starts again each time the screen
        // returns to the front after onStop removed it.
        resetDisconnectTimer();
    }

    /* LISTENERS BARRA INFERIOR*/

    // Botão para mostrar a versão mais recente na loja de aplicações
    public void updateApp(View v) throws UnsupportedEncodingException, JSONException {
        // The market: URI opens the store app's page for this package; when no activity handles
        // it, startActivity throws ActivityNotFoundException and the store web page is opened
        // instead.
        Uri uri = Uri.parse("market://details?id=" + this.getBaseContext().getPackageName());

        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri
                    .parse("http://play.google.com/store/apps/details?id="
                            + this.getBaseContext().getPackageName())));
        }
        // The screen closes in both cases, after the store intent has been started.
        finish();
    }

    //Reconfigurar a aplicação
    public void reconfigApp(View v) throws UnsupportedEncodingException, JSONException {

        //Vai limpar todos os dados.
        final SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
        // Clears every key in the file, printer, login, mode and studio choices included, not only
        // the keys this screen writes. apply updates the in-memory preferences at once, so the
        // configure screen opened next already sees an empty file.
        prefs.edit().clear().apply();

        Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymConfigureTablet.class);
        // With CLEAR_TOP, an existing configure screen in the task has the activities above it
        // closed; finish then closes this one, so back does not return to the old settings.
        mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mainScreen);
        finish();
    }

    // Botão para voltar ao ecrã de Login
    public void backToLogin(View view) {
        // Closing this screen brings back whatever activity started it.
        finish();
    }

    /* Inicio do timer de saida da atividade */
    public void resetDisconnectTimer() {
        // Removing before posting keeps a single pending callback, so each interaction moves the
        // close time a full DISCONNECT_TIMEOUT (40000 ms) forward instead of stacking several
        // timers.
        disconnectHandler.removeCallbacks(disconnectCallback);
        disconnectHandler.postDelayed(disconnectCallback, DISCONNECT_TIMEOUT);
    }

    public void stopDisconnectTimer() {
        // Called from onStop so a screen in the background is not finished by the timer; onResume
        // arms it again.
        disconnectHandler.removeCallbacks(disconnectCallback);
    }

    @Override
    public void onUserInteraction() {
        // The framework calls this for each key, touch or trackball event sent to the activity, so
        // any touch on this screen restarts the countdown.
        resetDisconnectTimer();
    }

    /**
     * INICIO ################## Alert Dialogs #####################
     */
    private void showAlertDialogMessage(String title, String message) {
        // Single-button alert used for request failures in getAllGyms; Ok only dismisses it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //Do nothing, just dimiss.
            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Asks whether login should offer both options. Both answers set cardAndLogin to YES and
     * remove onlyCard; only Yes sets visibleLogin and visibleLoginSaved to YES. visibleLoginSaved
     * is what updateLoginButtonsNames and the login dialogs fall back on for areas with no
     * explicit choice.
     */
    private void showAlertDialogMessageHideLogin(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("SIM", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                prefs.edit().remove("onlyCard").apply();
                prefs.edit().putString("visibleLogin", "YES").apply();
                prefs.edit().putString("visibleLoginSaved", "YES").apply();
                prefs.edit().putString("cardAndLogin", "YES").apply();
            }
        });
        builder.setNegativeButton("NÃO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                prefs.edit().putString("cardAndLogin", "YES").apply();
                prefs.edit().remove("onlyCard").apply();
                // When visibleLogin is absent, visibleLoginSaved is left as it was, so the
                // fallback it drives can stay active after answering No.
                if (prefs.contains("visibleLogin")) {
                    prefs.edit().remove("visibleLogin").apply();
                    prefs.edit().remove("visibleLoginSaved").apply();
                }
            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * FIM ################## Alert Dialogs #####################
     */


    /**
     * INICIO ################## Funções da impressora #####################
     */

    public void retirarSenha(View v) {

        // The test print runs only when use_printer is true; otherwise the button does nothing and
        // no dialog appears.
        boolean use_printer = this.getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE)
                .getBoolean("use_printer", false);
        if (use_printer) {
            // The dialog is kept in the field so PrinterJobTicket can dismiss it in onPostExecute,
            // including after one or more retries.
            progressDialog = ProgressDialog.show(
                    this,
                    "",
                    "A retirar senha de teste\n\nPor favor aguarde...");
            // Printing happens in doInBackground off the main thread; the result handling and any
            // retry run back on the main thread.
            new OnVirtualGymUpdateApp.PrinterJobTicket().execute();
        }
    }

    public void ligarBluetooth(View v) {
        // getDefaultAdapter returns null on devices without Bluetooth, which only shows a toast;
        // otherwise the system Bluetooth settings screen opens.
        BluetoothAdapter bluetoothadapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothadapter == null) {
            Toast.makeText(this, "O seu dispositivo não possui bluetooth", Toast.LENGTH_SHORT).show();
        } else {
            Intent settingsIntent = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
            startActivity(settingsIntent);
        }
    }

    public void selecionarImpressora(View v) {
        // The chosen label itself is stored as tipoImpresora, and PrinterJobTicket compares it
        // with "76mm" and "58mm", so these strings must stay identical in both places.
        final ArrayList<String> items = new ArrayList<String>();
        items.add("80mm");
        items.add("58mm");
        items.add("76mm");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Escolha um tipo de impressora")
                .setItems(items.toArray(new String[items.size()]),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                butaoSelecionarImpressora.setText(items.get(which));
                                SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
                                // commit writes synchronously on the main thread, unlike the apply
                                // used by most other handlers here; the value is read back from
                                // the button text set just before.
                                prefs.edit().putString("tipoImpresora", butaoSelecionarImpressora.getText().toString()).commit();

                            }
                        });
        builder.create().show();
    }

    /**
     * FIM ################## Funções da impressora #####################
     */


    /**
     * INICIO ########## Funções para Controlo de Acessos ###########
     */

    /**
     * *******************************************
     * Funções de Botões para Controlo de Acessos
     **/

    public void updateLoginButtonsNames() {
        // Rebuilds the labels of the four login areas from keys with no suffix, then suffixes 2, 3
        // and 4. Each label is a title at 0.9 relative size followed by option lines at 0.7. A
        // method line shows when visibleLoginTipoLoginN is "S", or when that key is absent and
        // visibleLoginSaved exists, so a stored "N" hides it. A card line shows when any card key
        // exists and usarCartaoTipoLoginN is "S" or missing.
        final SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

        float sizeTitle = 0.9f, sizeOptions = 0.7f;
        // Planos de treino
        SpannableStringBuilder buttonName = new SpannableStringBuilder();
        buttonName.append("Login nos Planos de Treino:");
        // size marks where the title ends, so the second span covers exactly the appended option
        // lines; when no option applies that span is empty and only the title shows.
        int size = buttonName.length();
        buttonName.setSpan(new RelativeSizeSpan(sizeTitle), 0, size, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        // Example: visibleLoginTipoLogin "S" with tipoLogin "Credências de entrada na aplicação"
        // appends "- Credências de entrada na aplicação"; any tipoLogin value other than "Número
        // de Sócio" appends that same line.
        if (prefs.getString("visibleLoginTipoLogin", "N").equals("S")) {
            if (prefs.getString("tipoLogin", "Número de Sócio")
                    .equals("Número de Sócio")) {
                buttonName.append("\n- Número de Sócio");
            } else {
                buttonName.append("\n- Credências de entrada na aplicação");
            }
        } else if (prefs.contains("visibleLoginSaved") && !prefs.contains("visibleLoginTipoLogin")) {
            if (prefs.getString("tipoLogin", "Número de Sócio")
                    .equals("Número de Sócio")) {
                buttonName.append("\n- Número de Sócio");
            } else {
                buttonName.append("\n- Credências de entrada na aplicação");
            }
        }
        // The three card keys are tested only for presence, the same test the login dialogs use to
        // decide whether to offer the card option.
        if (prefs.contains("VendorIDRFID") ||
                prefs.contains("VendorIDRFIDSaved") ||
                prefs.contains("useCard")) {
            if (prefs.getString("usarCartaoTipoLogin", "S")
                    .equals("S")) {
                buttonName.append("\n- Usar Cartão");
            }
        }
        buttonName.setSpan(new RelativeSizeSpan(sizeOptions), size, buttonName.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        botaoSelectLoginType.setText(buttonName);
        // Aulas de Grupo
        buttonName = new SpannableStringBuilder();
        buttonName.append("Login nas Aulas de Grupo:");
        size = buttonName.length();
        buttonName.setSpan(new RelativeSizeSpan(sizeTitle), 0, size, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        if (prefs.getString("visibleLoginTipoLogin2", "N").equals("S")) {
            if (prefs.getString("tipoLogin2", "Número de Sócio")
                    .equals("Número de Sócio")) {
                buttonName.append("\n- Número de Sócio");
            } else {
                buttonName.append("\n- Credências de entrada na aplicação");
            }
        } else if (prefs.contains("visibleLoginSaved") && !prefs.contains("visibleLoginTipoLogin2")) {
            if (prefs.getString("tipoLogin2", "Número de Sócio")
                    .equals("Número de Sócio")) {
                buttonName.append("\n- Número de Sócio");
            } else {
                buttonName.append("\n- Credências de entrada na aplicação");
            }
        }
        if (prefs.contains("VendorIDRFID") ||
                prefs.contains("VendorIDRFIDSaved") ||
                prefs.contains("useCard")) {
            if (prefs.getString("usarCartaoTipoLogin2", "S")
                    .equals("S")) {
                buttonName.append("\n- Usar Cartão");
            }
        }
        buttonName.setSpan(new RelativeSizeSpan(sizeOptions), size, buttonName.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        botaoSelectLoginType2.setText(buttonName);
        // Sessões de PT
        buttonName = new SpannableStringBuilder();
        buttonName.append("Login nas Sessões de PT:");
        size = buttonName.length();
        buttonName.setSpan(new RelativeSizeSpan(sizeTitle), 0, size, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        if (prefs.getString("visibleLoginTipoLogin3", "N").equals("S")) {
            if (prefs.getString("tipoLogin3", "Número de Sócio\"")
                    .equals("Número de Sócio")) {
                buttonName.append("\n- Número de Sócio");
            } else {
                buttonName.append("\n- Credências de entrada na aplicação");
            }
        } else if (prefs.contains("visibleLoginSaved") && !prefs.contains("visibleLoginTipoLogin3")) {
            if (prefs.getString("tipoLogin3", "Número de Sócio")
                    .equals("Número de Sócio")) {
                buttonName.append("\n- Número de Sócio");
            } else {
                buttonName.append("\n- Credências de entrada na aplicação");
            }
        }
        if (prefs.contains("VendorIDRFID") ||
                prefs.contains("VendorIDRFIDSaved") ||
                prefs.contains("useCard")) {
            if (prefs.getString("usarCartaoTipoLogin3", "S")
                    .equals("S")) {
                buttonName.append("\n- Usar Cartão");
            }
        }
        buttonName.setSpan(new RelativeSizeSpan(sizeOptions), size, buttonName.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        botaoSelectLoginType3.setText(buttonName);
        // Outras reservas
        buttonName = new SpannableStringBuilder();
        buttonName.append("Login nas Outras Reservas");
        size = buttonName.length();
        buttonName.setSpan(new RelativeSizeSpan(sizeTitle), 0, size, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        if (prefs.getString("visibleLoginTipoLogin4", "N").equals("S")) {
            // For other bookings, a missing tipoLogin4 under an explicit "S" is shown as
            // credentials, while the visibleLoginSaved fallback below treats a missing value as
            // member number.
            if (prefs.getString("tipoLogin4", "Credências de entrada na aplicação")
                    .equals("Número de Sócio")) {
                buttonName.append("\n- Número de Sócio");
            } else {
                buttonName.append("\n- Credências de entrada na aplicação");
            }
        } else if (prefs.contains("visibleLoginSaved") && !prefs.contains("visibleLoginTipoLogin4")) {
            if (prefs.getString("tipoLogin4", "Número de Sócio")
                    .equals("Número de Sócio")) {
                buttonName.append("\n- Número de Sócio");
            } else {
                buttonName.append("\n- Credências de entrada na aplicação");
            }
        }
        if (prefs.contains("VendorIDRFID") ||
                prefs.contains("VendorIDRFIDSaved") ||
                prefs.contains("useCard")) {
            if (prefs.getString("usarCartaoTipoLogin4", "S")
                    .equals("S")) {
                buttonName.append("\n- Usar Cartão");
            }
        }
        buttonName.setSpan(new RelativeSizeSpan(sizeOptions), size, buttonName.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        botaoSelectLoginType4.setText(buttonName);
    }

    /**
     * Multi-choice dialog for the training-plan login methods: member number and app credentials,
     * plus a card option when any card key exists. Ticks start from the stored values with the
     * same visibility rules as the label; with nothing stored both method boxes start unticked
     * while the card box starts ticked, because usarCartaoTipoLogin defaults to "S".
     */
    public void selecionarLoginType(View v) {
        final SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

        CharSequence[] items = {"Número de Sócio", "Credências de entrada na aplicação"};
        // The array length follows the item count, 2 without card keys and 3 with them; the
        // Confirm handler reads element 2 only under the same card-key test.
        boolean[] selected = new boolean[2];
        if (prefs.contains("VendorIDRFID") ||
                prefs.contains("VendorIDRFIDSaved") ||
                prefs.contains("useCard")) {
            items = new CharSequence[]{"Número de Sócio", "Credências de entrada na aplicação", "Usar Cartão"};
            selected = new boolean[3];
            selected[2] = prefs.getString("usarCartaoTipoLogin", "S")
                    .equals("S");
        }

        // The method ticks are loaded in the same two cases the label uses: an explicit "S", or
        // the visibleLoginSaved fallback when the key is absent. Since tipoLogin holds one string,
        // at most one of the two starts ticked.
        if (prefs.getString("visibleLoginTipoLogin", "N").equals("S")) {
            selected[0] = prefs.getString("tipoLogin", "Número de Sócio")
                    .equals("Número de Sócio");
            selected[1] = prefs.getString("tipoLogin", "Número de Sócio")
                    .equals("Credências de entrada na aplicação");
        } else if (prefs.contains("visibleLoginSaved") &&
                !prefs.contains("visibleLoginTipoLogin")) {
            selected[0] = prefs.getString("tipoLogin", "Número de Sócio")
                    .equals("Número de Sócio");
            selected[1] = prefs.getString("tipoLogin", "Número de Sócio")
                    .equals("Credências de entrada na aplicação");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // The dialog was given this array as its tick state, and both the click listener and the
        // Confirm handler read it; the listener also clears entries in it to keep the first two
        // options exclusive.
        final boolean[] finalSelected = selected;
        final CharSequence[] finalItems = items;
        builder.setMultiChoiceItems(items, selected, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {

                // The adapter is fetched so it can be set again on the same list after an entry is
                // cleared, which makes the list rebuild its rows after the array changed.
                ListAdapter diaglistAdapter = ((AlertDialog) dialog).getListView().getAdapter();

                // As duas primeiras opções são mutuamente exclusivas
                if ((which == 0) && isChecked && finalSelected[1]) {
                    // Ticking member number while credentials is ticked clears credentials; the
                    // branch below clears member number in the reverse case. The card option never
                    // clears or is cleared by the others.
                    finalSelected[1] = false;
                    ((AlertDialog) dialog).getListView().setAdapter(diaglistAdapter);

                } else {
                    if ((which == 1) && isChecked && finalSelected[0]) {
                        finalSelected[0] = false;
                        ((AlertDialog) dialog).getListView()
                                .setAdapter(diaglistAdapter);
                    }
                }
            }
        });
        builder.setPositiveButton("Confirmar",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirm needs at least one tick in any position, card included; with
                        // none, a toast is shown, nothing is saved, and the dialog still closes as
                        // a standard dialog button does.
                        boolean checked = false;
                        for (boolean b : finalSelected) {
                            if (b)
                                checked = b;
                        }

                        if (checked == false)
                            Toast.makeText(OnVirtualGymUpdateApp.this,
                                    "Pelo menos um modo tem de estar ativo!",
                                    Toast.LENGTH_SHORT).show();
                        else {
                            SharedPreferences.Editor editor = prefs.edit();
                            // The card choice is written whenever it is offered, that is when one
                            // of the three card keys exists.
                            if (prefs.contains("VendorIDRFID") ||
                                    prefs.contains("VendorIDRFIDSaved") ||
                                    prefs.contains("useCard")) {
                                if (finalSelected[2])
                                    editor.putString("usarCartaoTipoLogin", "S");
                                else
                                    editor.putString("usarCartaoTipoLogin", "N");
                            }
                            // Card only: method visibility is stored as "N" and tipoLogin keeps
                            // its old value. Otherwise member number wins when ticked; the
                            // exclusive rule means at most one of the two is set.
                            if ((finalSelected[0] == false) && (finalSelected[1] == false)) {
                                editor.putString("visibleLoginTipoLogin", "N");
                            } else {
                                editor.putString("visibleLoginTipoLogin", "S");
                                if (finalSelected[0])
                                    editor.putString("tipoLogin", finalItems[0].toString());
                                else
                                    editor.putString("tipoLogin", finalItems[1].toString());
                            }

                            // One apply writes all keys together; apply updates the in-memory
                            // values at once, so the label rebuild that follows already sees them.
                            editor.apply();
                            updateLoginButtonsNames();
                        }
                    }
                }
        );
        builder.create().show();
    }

    /**
     * Same flow as selecionarLoginType for the group-classes area, reading and writing the keys
     * suffixed with 2 and relabelling the second login button.
     */
    public void selecionarLoginType2(View v) {
        final SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

        CharSequence[] items = {"Número de Sócio", "Credências de entrada na aplicação"};
        boolean[] selected = new boolean[2];
        if (prefs.contains("VendorIDRFID") ||
                prefs.contains("VendorIDRFIDSaved") ||
                prefs.contains("useCard")) {
            items = new CharSequence[]{"Número de Sócio", "Credências de entrada na aplicação", "Usar Cartão"};
            selected = new boolean[3];
            selected[2] = prefs.getString("usarCartaoTipoLogin2", "S")
                    .equals("S");
        }

        if (prefs.getString("visibleLoginTipoLogin2", "N").equals("S")) {
            selected[0] = prefs.getString("tipoLogin2", "Número de Sócio")
                    .equals("Número de Sócio");
            selected[1] = prefs.getString("tipoLogin2", "Número de Sócio")
                    .equals("Credências de entrada na aplicação");
        } else if (prefs.contains("visibleLoginSaved") &&
                !prefs.contains("visibleLoginTipoLogin2")) {
            selected[0] = prefs.getString("tipoLogin2", "Número de Sócio")
                    .equals("Número de Sócio");
            selected[1] = prefs.getString("tipoLogin2", "Número de Sócio")
                    .equals("Credências de entrada na aplicação");
        }

        final boolean[] finalSelected = selected;
        final CharSequence[] finalItems = items;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMultiChoiceItems(items, selected, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {

                ListAdapter diaglistAdapter = ((AlertDialog) dialog).getListView().getAdapter();

                // As duas primeiras opções são mutuamente exclusivas
                if ((which == 0) && isChecked && finalSelected[1]) {
                    finalSelected[1] = false;
                    ((AlertDialog) dialog).getListView().setAdapter(diaglistAdapter);
                } else {
                    if ((which == 1) && isChecked && finalSelected[0]) {
                        finalSelected[0] = false;
                        ((AlertDialog) dialog).getListView()
                                .setAdapter(diaglistAdapter);
                    }
                }
            }
        });
        builder.setPositiveButton("Confirmar",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        boolean checked = false;
                        for (boolean b : finalSelected) {
                            if (b)
                                checked = b;
                        }

                        if (checked == false)
                            Toast.makeText(OnVirtualGymUpdateApp.this,
                                    "Pelo menos um modo tem de estar ativo!",
                                    Toast.LENGTH_SHORT).show();
                        else {
                            SharedPreferences.Editor editor = prefs.edit();
                            if (prefs.contains("VendorIDRFID") ||
                                    prefs.contains("VendorIDRFIDSaved") ||
                                    prefs.contains("useCard")) {
                                if (finalSelected[2])
                                    editor.putString("usarCartaoTipoLogin2", "S");
                                else
                                    editor.putString("usarCartaoTipoLogin2", "N");
                            }
                            if ((finalSelected[0] == false) && (finalSelected[1] == false)) {
                                editor.putString("visibleLoginTipoLogin2", "N");
                            } else {
                                editor.putString("visibleLoginTipoLogin2", "S");
                                if (finalSelected[0])
                                    editor.putString("tipoLogin2", finalItems[0].toString());
                                else
                                    editor.putString("tipoLogin2", finalItems[1].toString());
                            }

                            editor.apply();
                            updateLoginButtonsNames();
                        }
                    }
                }
        );
        builder.create().show();
    }

    /**
     * Same flow as selecionarLoginType for PT sessions, reading and writing the keys suffixed with
     * 3.
     */
    public void selecionarLoginType3(View v) {
        final SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

        CharSequence[] items = {"Número de Sócio", "Credências de entrada na aplicação"};
        boolean[] selected = new boolean[2];
        if (prefs.contains("VendorIDRFID") ||
                prefs.contains("VendorIDRFIDSaved") ||
                prefs.contains("useCard")) {
            items = new CharSequence[]{"Número de Sócio", "Credências de entrada na aplicação", "Usar Cartão"};
            selected = new boolean[3];
            selected[2] = prefs.getString("usarCartaoTipoLogin3", "S")
                    .equals("S");
        }
        if (prefs.getString("visibleLoginTipoLogin3", "N").equals("S")) {
            selected[0] = prefs.getString("tipoLogin3", "Número de Sócio\"")
                    .equals("Número de Sócio");
            selected[1] = prefs.getString("tipoLogin3", "Número de Sócio\"")
                    .equals("Credências de entrada na aplicação");
        } else if (prefs.contains("visibleLoginSaved") &&
                !prefs.contains("visibleLoginTipoLogin3")) {
            selected[0] = prefs.getString("tipoLogin3", "Número de Sócio")
                    .equals("Número de Sócio");
            selected[1] = prefs.getString("tipoLogin3", "Número de Sócio")
                    .equals("Credências de entrada na aplicação");
        }

        final boolean[] finalSelected = selected;
        final CharSequence[] finalItems = items;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMultiChoiceItems(items, selected, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {

                ListAdapter diaglistAdapter = ((AlertDialog) dialog).getListView().getAdapter();

                // As duas primeiras opções são mutuamente exclusivas
                if ((which == 0) && isChecked && finalSelected[1]) {
                    finalSelected[1] = false;
                    ((AlertDialog) dialog).getListView().setAdapter(diaglistAdapter);

                } else {
                    if ((which == 1) && isChecked && finalSelected[0]) {
                        finalSelected[0] = false;
                        ((AlertDialog) dialog).getListView()
                                .setAdapter(diaglistAdapter);
                    }
                }
            }
        });
        builder.setPositiveButton("Confirmar",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        boolean checked = false;
                        for (boolean b : finalSelected) {
                            if (b)
                                checked = b;
                        }

                        if (checked == false)
                            Toast.makeText(OnVirtualGymUpdateApp.this,
                                    "Pelo menos um modo tem de estar ativo!",
                                    Toast.LENGTH_SHORT).show();
                        else {
                            SharedPreferences.Editor editor = prefs.edit();
                            if (prefs.contains("VendorIDRFID") ||
                                    prefs.contains("VendorIDRFIDSaved") ||
                                    prefs.contains("useCard")) {
                                if (finalSelected[2])
                                    editor.putString("usarCartaoTipoLogin3", "S");
                                else
                                    editor.putString("usarCartaoTipoLogin3", "N");
                            }
                            if ((finalSelected[0] == false) && (finalSelected[1] == false)) {
                                editor.putString("visibleLoginTipoLogin3", "N");
                            } else {
                                editor.putString("visibleLoginTipoLogin3", "S");
                                if (finalSelected[0])
                                    editor.putString("tipoLogin3", finalItems[0].toString());
                                else
                                    editor.putString("tipoLogin3", finalItems[1].toString());
                            }

                            editor.apply();
                            updateLoginButtonsNames();
                        }
                    }
                }
        );
        builder.create().show();
    }

    /**
     * Same flow for other bookings with keys suffixed with 4; when the explicit visibility is "S"
     * and tipoLogin4 is missing, the credentials box starts ticked, matching what its label shows.
     */
    public void selecionarLoginType4(View v) {
        final SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

        CharSequence[] items = {"Número de Sócio", "Credências de entrada na aplicação"};
        boolean[] selected = new boolean[2];
        if (prefs.contains("VendorIDRFID") ||
                prefs.contains("VendorIDRFIDSaved") ||
                prefs.contains("useCard")) {
            items = new CharSequence[]{"Número de Sócio", "Credências de entrada na aplicação", "Usar Cartão"};
            selected = new boolean[3];
            selected[2] = prefs.getString("usarCartaoTipoLogin4", "S")
                    .equals("S");
        }
        if (prefs.getString("visibleLoginTipoLogin4", "N").equals("S")) {
            selected[0] = prefs.getString("tipoLogin4", "Credências de entrada na aplicação")
                    .equals("Número de Sócio");
            selected[1] = prefs.getString("tipoLogin4", "Credências de entrada na aplicação")
                    .equals("Credências de entrada na aplicação");
        } else if (prefs.contains("visibleLoginSaved") &&
                !prefs.contains("visibleLoginTipoLogin4")) {
            selected[0] = prefs.getString("tipoLogin4", "Número de Sócio")
                    .equals("Número de Sócio");
            selected[1] = prefs.getString("tipoLogin4", "Número de Sócio")
                    .equals("Credências de entrada na aplicação");
        }

        final boolean[] finalSelected = selected;
        final CharSequence[] finalItems = items;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMultiChoiceItems(items, selected, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {

                ListAdapter diaglistAdapter = ((AlertDialog) dialog).getListView().getAdapter();

                // As duas primeiras opções são mutuamente exclusivas
                if ((which == 0) && isChecked && finalSelected[1]) {
                    finalSelected[1] = false;
                    ((AlertDialog) dialog).getListView().setAdapter(diaglistAdapter);

                } else {
                    if ((which == 1) && isChecked && finalSelected[0]) {
                        finalSelected[0] = false;
                        ((AlertDialog) dialog).getListView()
                                .setAdapter(diaglistAdapter);
                    }
                }
            }
        });
        builder.setPositiveButton("Confirmar",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        boolean checked = false;
                        for (boolean b : finalSelected) {
                            if (b)
                                checked = b;
                        }

                        if (checked == false)
                            Toast.makeText(OnVirtualGymUpdateApp.this,
                                    "Pelo menos um modo tem de estar ativo!",
                                    Toast.LENGTH_SHORT).show();
                        else {
                            SharedPreferences.Editor editor = prefs.edit();
                            if (prefs.contains("VendorIDRFID") ||
                                    prefs.contains("VendorIDRFIDSaved") ||
                                    prefs.contains("useCard")) {
                                if (finalSelected[2])
                                    editor.putString("usarCartaoTipoLogin4", "S");
                                else
                                    editor.putString("usarCartaoTipoLogin4", "N");
                            }
                            if ((finalSelected[0] == false) && (finalSelected[1] == false)) {
                                editor.putString("visibleLoginTipoLogin4", "N");
                            } else {
                                editor.putString("visibleLoginTipoLogin4", "S");
                                if (finalSelected[0])
                                    editor.putString("tipoLogin4", finalItems[0].toString());
                                else
                                    editor.putString("tipoLogin4", finalItems[1].toString());
                            }

                            editor.apply();
                            updateLoginButtonsNames();
                        }
                    }
                }
        );
        builder.create().show();
    }

    public void selecionarLogoutType(View v) {
        // The stored logOutMode is the label text itself; onCreate shows "Área seleccionada" when
        // nothing is stored.
        final ArrayList<String> items = new ArrayList<String>();
        items.add("Área seleccionada");
        items.add("Primeiro ecrã");

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Escolha um tipo de logout")
                .setItems(items.toArray(new String[items.size()]),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                botaoSelectLoginOutType.setText("Modo de LogOut\n" + items.get(which));
                                SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
                                prefs.edit().putString("logOutMode", items.get(which)).apply();
                            }
                        });
        builder.create().show();
    }

    public void selecionarMostratNome(View v) {
        // showName stores the label "Sim" or "Não"; onCreate shows "Não" when nothing is stored.
        final ArrayList<String> items = new ArrayList<String>();
        items.add("Sim");
        items.add("Não");


        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Mostrar nome após login e na senha?")
                .setItems(items.toArray(new String[items.size()]),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                final SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
                                prefs.edit().putString("showName", items.get(which)).apply();
                                // The label is read back from the preferences right after apply,
                                // which has already updated the in-memory value.
                                botaoSelectShowName1.setText(getFormatedString("Mostrar nome na Senha e Login:\n", prefs.getString("showName", "Não")));
                            }
                        });
        builder.create().show();
    }

    /**
     * Formats a label as a title at 0.9 relative size and a body at 0.7. A body containing ", " is
     * split into dashed lines, at most three, with "..." in place of the rest; text without ", "
     * is used unchanged. Example: "A, B, C, D" gives "- A", "- B", "- C" and "..." on four lines,
     * while "A, B" gives two lines.
     */
    public SpannableStringBuilder getFormatedString(String title, String text) {
        float sizeTitle = 0.9f, sizeOptions = 0.7f;
        SpannableStringBuilder formattedString = new SpannableStringBuilder();
        if (text.contains(", ")) {
            StringBuilder dashedList = new StringBuilder();
            String[] parts = text.split(", ");
            for (int i = 0; i < parts.length; i++) {
                // Reached only with four or more parts; the third part already ended with a
                // newline, so the ellipsis lands on its own line.
                if (i == 3) {
                    dashedList.append("...");
                    break;
                }
                if (i == (parts.length - 1))
                    dashedList.append("- ").append(parts[i]);
                else
                    dashedList.append("- ").append(parts[i]).append("\n");
            }
            text = dashedList.toString();
        }
        formattedString.append(title);
        int size = formattedString.length();
        formattedString.setSpan(new RelativeSizeSpan(sizeTitle), 0, size, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        // When text is empty the body span covers nothing and only the title shows, as with
        // "Selecionar Modos".
        formattedString.append(text);
        formattedString.setSpan(new RelativeSizeSpan(sizeOptions), size, formattedString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        return formattedString;
    }

    /**
     * Offers ports 0 to countEndPoint minus one; the default of 5 gives 0 to 4. The choice is
     * committed synchronously before the launcher activity of this package is started with
     * CLEAR_TOP, so screens created afterwards read the new port.
     */
    public void selecionarEndPoint(View v) {
        final SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
        final ArrayList<String> items = new ArrayList<String>();
        // With countEndPoint at 0 or below the list is empty and the dialog offers no choice.
        for (int i = 0; i < prefs.getInt("countEndPoint", 5); i++) {
            items.add(i + "");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Escolha um valor para o EndPoint")
                .setItems(items.toArray(new String[items.size()]),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                botaoSelecionarEndPoint.setText(getFormatedString("Porta da impressora\n", items.get(which)));
                                prefs.edit().putInt("endPoint", Integer.parseInt(items.get(which))).commit();
                                Intent i = getBaseContext().getPackageManager()
                                        .getLaunchIntentForPackage(getBaseContext().getPackageName());
                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(i);
                            }
                        });
        builder.create().show();
    }

    public void selectMenuSize(View v) {
        final SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
        final ArrayList<String> items = new ArrayList<String>();
        // Sizes 10 to 45 in steps of 5, eight choices; 50 is left out by the strict bound. The
        // value is stored as sideMenuSize with no label change on this screen.
        for (int i = 10; i < 50; i += 5) {
            items.add(String.valueOf(i));            
        }
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Escolha um tamanho")
                .setItems(items.toArray(new String[items.size()]),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                prefs.edit().putInt("sideMenuSize", Integer.parseInt(items.get(which))).apply();
                            }
                        });
        builder.create().show();
    }
    
    public void useOldMenu(View v) {
        final SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
        final ArrayList<String> items = new ArrayList<String>();
        items.add("Sim");
        items.add("Não");
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Deseja usar o menu antigo")
                .setItems(items.toArray(new String[items.size()]),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the exact label "Sim" stores true; the other choice stores
                                // false.
                                if(items.get(which).equals("Sim")) {
                                    prefs.edit().putBoolean("useOldMenu", true).apply();
                                }
                                else {
                                    prefs.edit().putBoolean("useOldMenu", false).apply();
                                }
                            }
                        });
        builder.create().show();
    }

    /**
     * end MenuLateral
     */

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public void obterVendorID(View v) {
        // Lists each attached USB device with its name, vendor and product ids, interface count
        // and whether this app already holds permission for it, then the stored MAC address,
        // default "0". The resulting dialog lets the user fetch vendor ids from the server.
        UsbManager manager = (UsbManager) getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> devices = manager.getDeviceList();
        // Keys are device names; with no device attached the loop does not run, and the message
        // shows only the count 0 and the MAC line.
        Iterator<String> it = devices.keySet().iterator();

        String usbDevice = "";

        while (it.hasNext()) {
            String deviceName = it.next();
            UsbDevice device = devices.get(deviceName);
            usbDevice += "\nDEVICENAME: " + device.getDeviceName()
                    + "\nVENDORID: " + device.getVendorId() + "\nPRODUCTID: "
                    + device.getProductId() + "\nINTERFACECOUNT: "
                    + device.getInterfaceCount() + "\nPERMISSION: "
                    + manager.hasPermission(device) + "\n";
        }

        SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
        String mac = prefs.getString("valorMacAdress", "0");

        showAlertDialogMessageUSB("Valores de configuração",
                "NÚMERO DE DISPOSITIVOS: " + devices.size() + "\n" + usbDevice
                        + "\n\nMACADRESS: " + mac);
    }

    /**
     * Opens the Yes/No dialog of showAlertDialogMessageHideLogin about logging in with both
     * options.
     */
    public void esconderLogin(View v) {

        showAlertDialogMessageHideLogin("Login com duas opções.", "Deseja realizar login com as duas opções?");
    }

    /**
     * FIM ########## Funções para Controlo de Acessos ###########
     */
    @Override
    public void onStop() {
        super.onStop();
        stopDisconnectTimer();
    }

    /**
     * INICIO ################## Get VendorID #####################
     */
    public void getVendorID(String macAdressWiFi, final int tipo) throws JSONException, UnsupportedEncodingException {
        // Asks apiUsers.php for this tablet's vendor ids, sending the stored gym name and the
        // given MAC; tipo 1 adds "tipo"="1" and any other value sends no tipo. The reply's success
        // code picks what is stored: 1 saves the first vendorId as VendorID, 2 saves the first
        // vendorIdRFID as both VendorIDRFID and VendorIDRFIDSaved, other codes save nothing. The
        // code branches, the JSON-error catch and onFailure each dismiss the progress dialog shown
        // here.
        final SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
        progressDialog = ProgressDialog.show(this, "", "A carregar definições\n\nPor favor aguarde...");
        // One editor serves both reply branches; the code-1 value goes through apply, the code-2
        // values through commit, which writes synchronously on the main thread.
        final SharedPreferences.Editor editorPrefs = prefs.edit();
        RequestParams params = new RequestParams();
        params.put("method", "checkLicenseTabletsVendorId");
        params.put("gymName", prefs.getString("gymName", ""));
        params.put("macAddress", macAdressWiFi);
        if (tipo == 1) {
            params.put("tipo", "1");
        }
        RestClient.get("apiUsers.php", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                String stringResponse = "";
                try {
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject json = new JSONObject(stringResponse);
                    if (Integer.parseInt(json.getString("successCheckLicenseTabletsVendorId")) == 1) {
                        if (progressDialog != null)
                            progressDialog.dismiss();
                        // An empty array leaves the stored ids as they were, after the dialog has
                        // already been dismissed.
                        JSONArray json_UserData = new JSONObject(stringResponse).getJSONArray("checkLicenseTabletsVendorId");
                        // Só é usado o primeiro registo
                        if (json_UserData.length() > 0) {
                            JSONObject userData = json_UserData.getJSONObject(0);
                            editorPrefs.putString("VendorID", userData.getString("vendorId")).apply();
                            Toast.makeText(getBaseContext(), "USB " + userData.getString("vendorId"), Toast.LENGTH_SHORT).show();
                        }
                    } else if (Integer.parseInt(json.getString("successCheckLicenseTabletsVendorId")) == 2) {
                        if (progressDialog != null)
                            progressDialog.dismiss();

                        JSONArray json_UserData = new JSONObject(stringResponse).getJSONArray("checkLicenseTabletsVendorIdRFID");
                        // Só é usado o primeiro registo
                        if (json_UserData.length() > 0) {
                            JSONObject userData = json_UserData.getJSONObject(0);
                            editorPrefs.putString("VendorIDRFID", userData.getString("vendorIdRFID")).commit();
                            editorPrefs.putString("VendorIDRFIDSaved", userData.getString("vendorIdRFID")).commit();
                        }
                    } else {
                        if (progressDialog != null)
                            progressDialog.dismiss();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (progressDialog != null)
                        progressDialog.dismiss();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                if (progressDialog != null)
                    progressDialog.dismiss();
            }
        });
    }

    /**
     * Buttons of the USB info dialog: "TAG RFID" calls getVendorID with tipo 1, "USB Printer" with
     * tipo 2. Both read the stored MAC, default "0", at click time rather than when the dialog was
     * built.
     */
    private void showAlertDialogMessageUSB(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("TAG RFID", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {
                    SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
                    String mac = prefs.getString("valorMacAdress", "0");
                    getVendorID(mac, 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });
        builder.setNegativeButton("USB Printer", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {
                    SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
                    String mac = prefs.getString("valorMacAdress", "0");
                    getVendorID(mac, 2);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * INICIO ################## Select Class Room #####################
     */
    public void chooseClassRoom(View v) {

        // Studio choice works on static lists filled by getAllGyms: AllClassRoom holds the names,
        // arrayClassroom the ticks, and two lists keep the ticked indexes and names. A reply to
        // getAllGyms reallocates the arrays, so ticks made before it are dropped.
        spinnerClassRoom = (Button) findViewById(R.id.spinnerClassRoom);

        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Escolha os Estúdios")
                .setMultiChoiceItems(
                        OnVirtualGymConfigureTablet.AllClassRoom,
                        OnVirtualGymConfigureTablet.arrayClassroom,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            public void onClick(DialogInterface dialog, int indexSelected,
                                                boolean isChecked) {
                                // Ticking appends the index and the name; unticking removes them
                                // only when the index is listed, which keeps the index list and
                                // the name list in step.
                                if (isChecked) {
                                    OnVirtualGymConfigureTablet.seletedItemsRoomClass
                                            .add(indexSelected);
                                    OnVirtualGymConfigureTablet.arrayClassroom[indexSelected] = true;


                                    OnVirtualGymConfigureTablet.spinner_text_class_room
                                            .add(OnVirtualGymConfigureTablet.AllClassRoom[indexSelected]);
                                } else if (OnVirtualGymConfigureTablet.seletedItemsRoomClass
                                        .contains(indexSelected)) {
                                    OnVirtualGymConfigureTablet.seletedItemsRoomClass
                                            .remove(Integer.valueOf(indexSelected));
                                    OnVirtualGymConfigureTablet.arrayClassroom[indexSelected] = false;



                                    OnVirtualGymConfigureTablet.spinner_text_class_room
                                            .remove(OnVirtualGymConfigureTablet.AllClassRoom[indexSelected]);
                                }
                            }
                        })
                /** Caso o utilizador carregue no Positive da Dialog **/
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        String spinner_classroom_msg = "";
                        String spinner_classroom_id = "";
                        int cont = 0;
                        SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editorPrefs = prefs.edit();
                        OnVirtualGymConfigureTablet.classRoomID = new ArrayList<>();

                        // Both keys are removed and committed first, so unticking every studio
                        // leaves them absent; classRoomSizeSelected is written only when at least
                        // one id was found, so in that case it keeps its previous count.
                        editorPrefs.remove("classRoomID").commit();
                        editorPrefs.remove("classRoomDescrition").commit();

                        // Ids are found by comparing each ticked name with every map value;
                        // studios sharing a name all match, so cont counts ids and can exceed the
                        // number of ticked names.
                        for (CharSequence cs : OnVirtualGymConfigureTablet.spinner_text_class_room) {
                            spinner_classroom_msg += cs + ", ";

                            for (Map.Entry<Integer, String> pair :
                                    OnVirtualGymConfigureTablet.classRoomMap.entrySet()) {
                                if (pair.getValue().equals(cs)) {
                                    spinner_classroom_id += pair.getKey().toString() + ", ";
                                    cont++;
                                }
                            }
                        }
                        // Remove o ", " final
                        if (spinner_classroom_msg.length() > 0) {
                            // The two passes drop the trailing ", ". Example: "A, B, " becomes "A,
                            // B"; the id string is trimmed the same way, "3, 7, " becoming "3, 7".
                            for (int i = 0; i <= 1; i++) {
                                spinner_classroom_msg = spinner_classroom_msg.substring(0, spinner_classroom_msg.length() - 1);
                            }
                        }
                        if (spinner_classroom_id.length() > 0) {
                            for (int i = 0; i <= 1; i++) {
                                spinner_classroom_id = spinner_classroom_id.substring(0, spinner_classroom_id.length() - 1);
                            }

                            // Written only when some id was found; a ticked name with no map entry
                            // still adds to the description, and when no name matches, none of the
                            // three keys is written.
                            packagesharedPreferences(spinner_classroom_id);
                            packagesharedPreferencesDescription(spinner_classroom_msg);
                            packagesharedPreferencesSize(cont);

                        }

                        choosenClassRoom = spinner_classroom_msg;
                        if (OnVirtualGymConfigureTablet.seletedItemsRoomClass.size() > 0) {

                            // The label goes through getFormatedString, so more than three studios
                            // show as three dashed names and "...".
                            spinnerClassRoom.setText(getFormatedString("Estúdios:\n", choosenClassRoom));

                        } else {

                            spinnerClassRoom.setText(getFormatedString("Selecionar Estúdios", ""));
                        }
                    }
                })
                /** Caso o utilizador carregue no Negative da Dialog **/
                .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        return;
                    }
                }).create();
        dialog.show();
    }

    /**
     * Three single-key writers, each committing synchronously with its own editor; chooseClassRoom
     * calls them in the order id, description, count.
     */
    private void packagesharedPreferences(String ID) {
        SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
        SharedPreferences.Editor editorPrefs = prefs.edit();
        editorPrefs.putString("classRoomID", ID);
        editorPrefs.commit();
    }

    private void packagesharedPreferencesDescription(String description) {
        SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
        SharedPreferences.Editor editorPrefs = prefs.edit();
        editorPrefs.putString("classRoomDescrition", description);
        editorPrefs.commit();
    }

    private void packagesharedPreferencesSize(int size) {
        SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
        SharedPreferences.Editor editorPrefs = prefs.edit();
        editorPrefs.putInt("classRoomSizeSelected", size);
        editorPrefs.commit();
    }


    /**
     * Info acerca de todos os ginásios
     **/
    private void getAllGyms() throws UnsupportedEncodingException {

        // The body is an empty JSON object; the method name travels in the URL query.
        JSONObject jsonParams = new JSONObject();

        StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");
        // Posts to Constants.BASE_URL; the one reply carries both the gym list and the studio
        // list, each with its own success code.
        RestClient.postJson(
                this,
                Constants.BASE_URL,
                "apiUsers.php?method=getConfigurationsDataTablet",
                entity,
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          byte[] response) {

                        String stringResponse = "";
                        try {
                            stringResponse = new String(response, "UTF-8");
                        } catch (UnsupportedEncodingException e1) {
                            e1.printStackTrace();
                        }

                        // AllGyms is replaced before parsing, so a reply that cannot be parsed
                        // leaves it empty rather than holding the previous list.
                        OnVirtualGymConfigureTablet.AllGyms = new ArrayList<String>();
                        try {
                            String successGetAllGyms = new JSONObject(stringResponse)
                                    .getString("successGetAllGyms");

                            // A gyms code of 0 shows an alert and skips the studio part; any other
                            // code goes on to the studios, although only 1 fills the gym list.
                            if (Integer.parseInt(successGetAllGyms) == 0) {

                                showAlertDialogMessage(
                                        "Falha no pedido",
                                        "Lamentamos, mas ocorreu uma falha no pedido da listagem dos clubes.\nPor favor, tente de novo.");
                            } else {
                                if (Integer.parseInt(successGetAllGyms) == 1) {

                                    JSONArray json_Gyms = new JSONObject(
                                            stringResponse).getJSONArray("getAllGyms");
                                    for (int i = 0; i < json_Gyms.length(); i++) {


                                        JSONObject gym = json_Gyms
                                                .getJSONObject(i);

                                        /* Adicionar o nome do gym a um ArrayList */
                                        OnVirtualGymConfigureTablet.AllGyms
                                                .add(gym.getString("descricao"));

                                    }
                                }

                                try {
                                    String successGetAllClassroomTablet = new JSONObject(stringResponse)
                                            .getString("successGetAllClassroomTablet");

                                    if (Integer.parseInt(successGetAllClassroomTablet) == 0) {

                                        showAlertDialogMessage(
                                                "Falha no pedido",
                                                "Lamentamos, mas ocorreu uma falha no pedido na obtenção dos estúdios.\nPor favor, tente de novo.");
                                    } else if (Integer.parseInt(successGetAllClassroomTablet) == 1) {

                                        JSONArray json_ClassRooms = new JSONObject(
                                                stringResponse)
                                                .getJSONArray("getAllClassRoomTablet");
                                        // The arrays are sized to the reply and start all false,
                                        // so every earlier studio tick is dropped when the reply
                                        // arrives.
                                        OnVirtualGymConfigureTablet.AllClassRoom = new CharSequence[json_ClassRooms
                                                .length()];
                                        OnVirtualGymConfigureTablet.arrayClassroom = new boolean[json_ClassRooms
                                                .length()];
                                        OnVirtualGymConfigureTablet.classRoomMap = new HashMap<>();
                                        // The ticked lists start empty too, as the boxes do.
                                        OnVirtualGymConfigureTablet.seletedItemsRoomClass.clear();
                                        OnVirtualGymConfigureTablet.spinner_text_class_room.clear();
                                        for (int i = 0; i < json_ClassRooms.length(); i++) {


                                            JSONObject classRoom = json_ClassRooms
                                                    .getJSONObject(i);

                                            /* Adicionar o nome do estúdio ao array */
                                            OnVirtualGymConfigureTablet.AllClassRoom[i] = (classRoom
                                                    .getString("descricao"));

                                            // Inserir no classRoom Map
                                            OnVirtualGymConfigureTablet.classRoomMap.put(
                                                    Integer.parseInt(classRoom.getString("idLocalAtividades")),
                                                    classRoom.getString("descricao"));
                                        }
                                        SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
                                        SharedPreferences.Editor editorPrefs = prefs.edit();
                                        // classRoomSize counts map entries; rows sharing an
                                        // idLocalAtividades collapse into one, so it can be
                                        // smaller than the name array.
                                        editorPrefs.putInt("classRoomSize", OnVirtualGymConfigureTablet.classRoomMap.size()).commit();
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                        // progressDialog is null unless a print or vendor-id request showed one
                        // earlier, in which case that dialog is dismissed here.
                        if (progressDialog != null)
                            progressDialog.dismiss();
                        showAlertDialogMessage(
                                "Falha de Comunicação",
                                "Lamentamos, houve um problema de comunicação com o servidor.\n\nPor favor, tente novamente.");
                    }
                });
    }

    /**
     * FIM ################## Select Class Room #####################
     */

    /**
     * INICIO ################## Select Modes #####################
     */
    /* Botão de selecção dos modos de operação */
    Button spinner_modes;
    /**
     * Last studio text confirmed in chooseClassRoom, used for the studio button label.
     */
    String choosenClassRoom = "";
    /**
     * Mode names joined with ", " at the last OK in chooseMode; the ModusOperandi code is chosen
     * from it by substring tests.
     */
    String choosenMode = "";

    /**
     * Shows the mode dialog with ticks rebuilt from the stored modusOperandiNew, not from the
     * previous dialog state. The three static selection lists are cleared and refilled, in mode
     * order, for each mode whose name occurs in the stored string; the test is a substring match
     * on that string.
     */
    public void chooseMode(View v) {

        final SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
        final String modusOperandiNew = prefs.getString("modusOperandiNew", "");
        OnVirtualGymConfigureTablet.seletedItems.clear();
        OnVirtualGymConfigureTablet.spinner_text.clear();
        OnVirtualGymConfigureTablet.selectedIndexs.clear();

        // If getAllModes has not been answered yet, modos is empty, the loop does nothing and the
        // dialog lists no mode.
        for (int i = 0; i < OnVirtualGymConfigureTablet.modos.length; i++) {
            if (modusOperandiNew.contains(OnVirtualGymConfigureTablet.modos[i])) {
                OnVirtualGymConfigureTablet.checkedModos[i] = true;

                OnVirtualGymConfigureTablet.seletedItems.add(i);
                OnVirtualGymConfigureTablet.spinner_text
                        .add(OnVirtualGymConfigureTablet.modos[i]);
                OnVirtualGymConfigureTablet.selectedIndexs.add(i);
            } else {
                OnVirtualGymConfigureTablet.checkedModos[i] = false;
                OnVirtualGymConfigureTablet.seletedItems
                        .remove(Integer.valueOf(i));
                OnVirtualGymConfigureTablet.spinner_text
                        .remove(OnVirtualGymConfigureTablet.modos[i]);
                OnVirtualGymConfigureTablet.selectedIndexs.remove(Integer.valueOf(i));
            }
        }

        spinner_modes = (Button) findViewById(R.id.spinner_modes);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Escolha os Modos de Operação")
                .setMultiChoiceItems(
                        OnVirtualGymConfigureTablet.modos,
                        OnVirtualGymConfigureTablet.checkedModos,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            public void onClick(DialogInterface dialog, int indexSelected,
                                                boolean isChecked) {
                                if (isChecked) {
                                    OnVirtualGymConfigureTablet.seletedItems
                                            .add(indexSelected);
                                    OnVirtualGymConfigureTablet.checkedModos[indexSelected] = true;

                                    OnVirtualGymConfigureTablet.spinner_text
                                            .add(OnVirtualGymConfigureTablet.modos[indexSelected]);


                                    OnVirtualGymConfigureTablet.selectedIndexs.add(indexSelected);
                                } else if (OnVirtualGymConfigureTablet.seletedItems
                                        .contains(indexSelected)) {
                                    OnVirtualGymConfigureTablet.seletedItems
                                            .remove(Integer.valueOf(indexSelected));
                                    OnVirtualGymConfigureTablet.checkedModos[indexSelected] = false;


                                    OnVirtualGymConfigureTablet.spinner_text
                                            .remove(OnVirtualGymConfigureTablet.modos[indexSelected]);

                                    OnVirtualGymConfigureTablet.selectedIndexs.remove(Integer.valueOf(indexSelected));
                                }
                            }
                        })
                /** Caso o utilizador carregue no Positive da Dialog **/
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Names are joined in the order they were ticked, since spinner_text is
                        // appended on each tick; configNewModusOperandi later sorts by index for
                        // what it stores.
                        StringBuilder spinner_modes_msg = new StringBuilder("");
                        for (CharSequence cs : OnVirtualGymConfigureTablet.spinner_text) {

                            if (spinner_modes_msg.toString().equals(""))
                                spinner_modes_msg.append(cs);
                            else
                                spinner_modes_msg.append(", " + cs);

                        }

                        choosenMode = spinner_modes_msg.toString();

                        if (OnVirtualGymConfigureTablet.seletedItems
                                .size() > 0) {

                            spinner_modes.setText(getFormatedString("Modos:\n", choosenMode));

                        } else {

                            spinner_modes.setText(getFormatedString("Selecionar Modos", ""));
                        }

                        SharedPreferences.Editor editorPrefs = prefs
                                .edit();
                        // Maps which of the three fixed mode names appear to a ModusOperandi code:
                        // all three 5, training and classes 2, training and PT 3, classes and PT
                        // 4, training alone 0, classes alone 1, PT alone 6. Other modes do not
                        // count, and with none of the three the key is not written and keeps its
                        // old value.
                        if (choosenMode.contains("Planos de Treino")
                                && choosenMode.contains("Reserva de Aulas")
                                && choosenMode.contains("Sessão de PT")) {
                            editorPrefs.putInt("ModusOperandi", 5);
                        } else if (choosenMode
                                .contains("Planos de Treino")
                                && choosenMode.contains("Reserva de Aulas")) {
                            editorPrefs.putInt("ModusOperandi", 2);
                        } else if (choosenMode.contains("Planos de Treino")
                                && choosenMode.contains("Sessão de PT")) {
                            editorPrefs.putInt("ModusOperandi", 3);
                        } else if (choosenMode.contains("Reserva de Aulas")
                                && choosenMode.contains("Sessão de PT")) {
                            editorPrefs.putInt("ModusOperandi", 4);
                        } else if (choosenMode.contains("Planos de Treino")) {
                            editorPrefs.putInt("ModusOperandi", 0);
                        } else if (choosenMode.contains("Reserva de Aulas")) {
                            editorPrefs.putInt("ModusOperandi", 1);
                        } else if (choosenMode.contains("Sessão de PT")) {
                            editorPrefs.putInt("ModusOperandi", 6);
                        }

                        // The same editor is passed on, and the apply inside
                        // configNewModusOperandi is what saves ModusOperandi together with the two
                        // mode strings.
                        configNewModusOperandi(editorPrefs);
                        ConstantsNew.allOptions.clear();
                        ConstantsNew.allOptionsIds.clear();
                        prefs.edit().putBoolean("restartApp", true).apply();
                    }
                })
                /** Caso o utilizador carregue no Negative da Dialog **/
                .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                }).create();
        dialog.show();
    }

    /**
     * Stores the ticked modes as two parallel comma-joined strings, names and server ids, in
     * ascending index order, sorting the shared selectedIndexs in place. Example: ticks at indexes
     * 2 then 0 with ids [1, 2, 3] store the names at 0 and 2 and the ids "1,3". With no tick both
     * strings are stored empty.
     */
    public static void configNewModusOperandi(SharedPreferences.Editor editorPrefs) {
        StringBuilder modusOperandiNew = new StringBuilder("");
        StringBuilder modusOperandiNewIds = new StringBuilder("");
        Collections.sort(OnVirtualGymConfigureTablet.selectedIndexs);
        for (Integer index : OnVirtualGymConfigureTablet.selectedIndexs) {
            if (modusOperandiNew.toString().equals("")) {
                modusOperandiNew.append(OnVirtualGymConfigureTablet.modos[index]);
                // ids and modos share indexes because getAllModes fills modos from ids position by
                // position.
                modusOperandiNewIds.append(String.valueOf(OnVirtualGymConfigureTablet.ids.get(index)));
            } else {
                modusOperandiNew.append("," + OnVirtualGymConfigureTablet.modos[index]);
                modusOperandiNewIds.append("," + String.valueOf(OnVirtualGymConfigureTablet.ids.get(index)));
            }
        }
        editorPrefs.putString("modusOperandiNew", modusOperandiNew.toString());
        editorPrefs.putString("modusOperandiNewIds", modusOperandiNewIds.toString());
        editorPrefs.apply();
    }

    /**
     * Loads the reservable item types into static lists of OnVirtualGymConfigureTablet. ids, desc,
     * modos and checkedModos are emptied before the request goes out, so the modes dialog lists no mode
     * until a reply arrives. If the request fails or the JSON cannot be read, modos and checkedModos stay
     * empty, so no mode can be ticked without its id.
     */
    static void getAllModes() {
        OnVirtualGymConfigureTablet.ids.clear();
        OnVirtualGymConfigureTablet.desc.clear();
        OnVirtualGymConfigureTablet.modos = new CharSequence[0];
        OnVirtualGymConfigureTablet.checkedModos = new boolean[0];
        RestClient.get(
                "apiCalendarAndSchedule.php?method=getAllReserveItems",
                new RequestParams(), new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode,
                                          Header[] headers, byte[] binaryReplyData) {
                        String stringResponse = "";
                        try {
                            stringResponse = new String(binaryReplyData, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        try {
                            JSONObject jsonResponse = new JSONObject(stringResponse);
                            // getInt accepts a number or a numeric string; any code other than 1
                            // leaves the lists empty.
                            Integer successGetAllReserveItems = jsonResponse.getInt("successGetAllReserveItems");
                            if (successGetAllReserveItems == 1) {
                                JSONArray getAllReserveItems = jsonResponse.getJSONArray("getAllReserveItems");
                                for (int j = 0; j < getAllReserveItems.length(); j++) {
                                    JSONObject row = getAllReserveItems.getJSONObject(j);
                                    // ids and desc are appended in the same loop, so an index
                                    // names the same row in both lists.
                                    OnVirtualGymConfigureTablet.ids.add(row.getInt("idTiposReserva"));
                                    OnVirtualGymConfigureTablet.desc.add(row.getString("descricao"));
                                }

                                // The Constants module flags change only on a reply with code 1,
                                // becoming 1 when the id is present and 0 otherwise; a failed
                                // request leaves them as they were.
                                if (OnVirtualGymConfigureTablet.ids.contains(1))
                                    Constants.MODULO_PLANOS_TREINO = 1;
                                else
                                    Constants.MODULO_PLANOS_TREINO = 0;

                                if (OnVirtualGymConfigureTablet.ids.contains(2))
                                    Constants.MODULO_RESERVA_AULAS = 1;
                                else
                                    Constants.MODULO_RESERVA_AULAS = 0;

                                if (OnVirtualGymConfigureTablet.ids.contains(3))
                                    Constants.MODULO_SESSAO_PT = 1;
                                else
                                    Constants.MODULO_SESSAO_PT = 0;


                                // modos and checkedModos are reallocated to the reply size with every box
                                // unticked. chooseMode rebuilds the ticks from preferences.
                                int contModos = OnVirtualGymConfigureTablet.ids.size();
                                OnVirtualGymConfigureTablet.modos = new CharSequence[contModos];
                                OnVirtualGymConfigureTablet.checkedModos = new boolean[contModos];

                                for (int i = 0; i < OnVirtualGymConfigureTablet.ids.size(); i++) {
                                    int id = OnVirtualGymConfigureTablet.ids.get(i);
                                    // Ids 1, 2 and 3 get the fixed names that chooseMode and the
                                    // ModusOperandi mapping test for; any other id shows the
                                    // server description.
                                    if (id == 1)
                                        OnVirtualGymConfigureTablet.modos[i] = "Planos de Treino";
                                    else if (id == 2)
                                        OnVirtualGymConfigureTablet.modos[i] = "Reserva de Aulas";
                                    else if (id == 3)
                                        OnVirtualGymConfigureTablet.modos[i] = "Sessão de PT";
                                    else
                                        OnVirtualGymConfigureTablet.modos[i] = OnVirtualGymConfigureTablet.desc.get(i);
                                }
                            }
                        } catch (JSONException e) {
                        }
                    }

                    @Override
                    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

                    }
                });
    }

    /**
     * FIM ################## Select Modes #####################
     */

    /* TAREFA ASSINCRONA DE RETIRAR A SENHA */
    private class PrinterJobTicket extends AsyncTask<Void, Void, Void> {

        /**
         * Outcome read by onPostExecute; it takes the result of openSocket and becomes false on
         * any exception while printing.
         */
        boolean success = true;

        public PrinterJobTicket() {
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {

                final SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

                // Date and time are taken on the worker thread at print time; hour and minute are
                // printed as plain integers, so 9:05 appears as "9:5".
                String date = new SimpleDateFormat("dd/MM/yyyy").format(new Date());

                Calendar rightNow = Calendar.getInstance();
                int currentHour = rightNow.get(Calendar.HOUR_OF_DAY);
                int currentMinuts = rightNow.get(Calendar.MINUTE);

                // Inicia a classe que vai abrir a socket
                StrategyPrinterContext strategyContext = ClientPrinter
                        .getSingletonInstance().getContext();

                // The result is only recorded here; printing goes on regardless, and the retry
                // decision is made afterwards from success.
                success = strategyContext.openSocket();

                /* Verifica se este ginásio não imprime o número de sócio */
                boolean verificaGinasio = false;
                // When "GoFitness" is listed in Constants.VERIFY_GYM_GROUP_CLASSES_PRINTER, the
                // test ticket prints the client name without the member number.
                for (int i = 0; i < Constants.VERIFY_GYM_GROUP_CLASSES_PRINTER.length; i++) {
                    if (Constants.VERIFY_GYM_GROUP_CLASSES_PRINTER[i].equals("GoFitness")) {
                        verificaGinasio = true;
                        break;
                    }
                }

                // 76mm tickets indent each text line with four spaces; 80mm, 58mm and any other
                // stored value use the layout without indent below.
                if (prefs.getString("tipoImpresora", "80mm").equals("76mm")) {

                    strategyContext.printString("    "
                            + "CYCLING" + "\n", "center", "large");
                    strategyContext.printString("    (Prof. Teste)", "center",
                            "small");
                    strategyContext.printString("\n\n    " + date + " - " + currentHour + ":" + currentMinuts + "\n\n", "center", "largenotbold");
                    if (verificaGinasio == false) {
                        strategyContext.printString("    " + "Cliente Teste - N.: 1000000" + "\n", "left", "");
                    } else {
                        strategyContext.printString("    "
                                + "Cliente Teste" + "\n", "left", "");
                    }
                    strategyContext.printString("    " + "SALA TESTE" + "\n", "left", "");
                    if (prefs.getString("tipoImpresora", "80mm").equals("58mm")) {
                        strategyContext.printString("\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n", "left", "");
                    } else {
                        strategyContext.printString("\n", "left", "");
                    }

                } else {

                    strategyContext.printString("CYCLING" + "\n"
                            , "center", "large");
                    strategyContext.printString("(Prof. Teste)", "center",
                            "small");
                    strategyContext.printString("\n\n" + date + " - " + currentHour + ":" + currentMinuts + "\n\n", "center", "largenotbold");


                    if (verificaGinasio == false) {

                        strategyContext.printString("Cliente Teste - N.: 1000000" + "\n", "left", "");
                    } else {

                        strategyContext.printString("Cliente Teste" + "\n", "left", "");
                    }
                    strategyContext.printString("SALA TESTE" + "\n", "left", "");
                    // 58mm paper gets fifteen blank lines before the cut, any other width one.
                    if (prefs.getString("tipoImpresora", "80mm").equals("58mm")) {
                        strategyContext.printString("\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n", "left", "");
                    } else {
                        strategyContext.printString("\n", "left", "");
                    }

                }
                // cut and closeSocket end each job that reached them; the same singleton context
                // is used again by the next attempt.
                strategyContext.cut();
                strategyContext.closeSocket();
            } catch (Exception e) {
                // success is still true only when the socket was opened, so it is closed before a retry.
                if (success)
                    ClientPrinter.getSingletonInstance().getContext().closeSocket();
                success = false;
            }
            return null;
        }

        /**
         * Runs on the main thread. On success it shows a toast, dismisses the dialog, resets the
         * retry count and closes the screen. On failure it retries while printing is still enabled
         * and fewer than two retries were used; otherwise it shows an error toast and dismisses
         * the dialog.
         */
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (success == false) {
                final SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
                boolean use_printer = prefs.getBoolean("use_printer", false);

                // Example: the first failure turns 0 into 1 and retries, the second turns 1 into 2
                // and retries, the third finds 2 and gives up. The inactivity timer is reset so
                // the screen is not closed during the Bluetooth wait of up to 7 seconds.
                if (use_printer && condicaoParagem <= 1) {

                    /* INICIO ##### TIMER NOVO ##### */
                    resetDisconnectTimer();
                    // Adicionar 1 ao condicionalParagem
                    condicaoParagem = condicaoParagem + 1;

                    // ModoConexao defaults to Bluetooth; any other value retries at once without
                    // touching the adapter.
                    if (prefs.getString("ModoConexao", "Bluetooth").equals("Bluetooth")) {

                        final BluetoothAdapter bluetoothadapter = BluetoothAdapter.getDefaultAdapter();

                        // The adapter is cycled only when it is on: disable, wait 2 s, enable,
                        // wait 5 s, then start a new job. When it is off, or the device has no
                        // adapter, the new attempt starts at once.
                        if (bluetoothadapter != null && bluetoothadapter.isEnabled()) {
                            // Bluetooth ligado

                            // desligar o bluetooth
                            bluetoothadapter.disable();

                            // Delay de 2 segundos para o reestabelecer a
                            // ligacao
                            new CountDownTimer(2000, 1000) {
                                public void onTick(long millisUntilFinished) {
                                }

                                public void onFinish() {
                                    bluetoothadapter.enable();

                                    // Delay de 5 segundos antes de voltar a imprimir
                                    new CountDownTimer(5000, 1000) {
                                        public void onTick(long millisUntilFinished) {
                                        }

                                        public void onFinish() {

                                            // A new task instance is needed because an AsyncTask
                                            // can execute only once; it shares progressDialog and
                                            // condicaoParagem with the activity.
                                            new PrinterJobTicket().execute();

                                        }
                                    }.start();
                                }
                            }.start();
                        } else {
                            new PrinterJobTicket().execute();
                        }
                    } else {
                        // Imprime
                        new PrinterJobTicket().execute();
                    }
                } else {
                    Toast.makeText(
                            getBaseContext(),
                            "Erro ao imprimir a senha de teste.",
                            Toast.LENGTH_LONG).show();
                    // Remove o progress dialog
                    progressDialog.dismiss();
                }
            } else {

                Toast.makeText(getBaseContext(),
                        "Retire o ticket.",
                        Toast.LENGTH_LONG).show();
                // Remove o progress dialog
                progressDialog.dismiss();
                condicaoParagem = 0;
                finish();

            }
        }
    }
    /** FIM MODOS DE OPERACAO **/
}
