/*
 * Routes a tablet at startup to a login, class-booking, PT-session or service screen, based on the
 * integer mode saved under "ModusOperandi" and the module flags in Constants. For modes that
 * combine modules, it shows a menu of panels instead and asks the server, via RestClient, whether
 * this device's MAC address holds a valid licence; the answer switches the valid and invalid
 * panels. All routing state lives in the "com.onvirtualgym.tablet" preferences and in
 * ConstantsNew.firstEnter, which every no-argument start method clears. While the screen is in the
 * foreground, a connectivity receiver warns when the network drops.
 */
package com.peltelin.GoFitness;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.peltelin.GoFitness.library.Constants;
import com.peltelin.GoFitness.library.ConstantsNew;
import com.peltelin.GoFitness.library.RestClient;
import com.peltelin.GoFitness.printerLibrary.ClientPrinter;

import cz.msebera.android.httpclient.Header;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Launcher screen: reads modes 0 to 7 from preferences, either forwarding to another activity or
 * staying as a chooser for the combined modes 2 to 5.
 */
public class OnVirtualGymChooseTabletMode extends Activity {

    /**
     * Last MAC address read by validateMacAdress; the response callbacks show it in their error
     * dialog, so it must be set before the request is sent.
     */
    private String macAdressWiFi;
    private LinearLayout valid, invalid;
    private LinearLayout linearLayoutRepeatRequest, linearLayoutPlanoTreino, linearLayoutReservaAula, linearLayoutSessaoPt;

    /**
     * Only connectivity-change broadcasts reach mConnectionDetector, and only between onResume and
     * onPause.
     */
    protected final IntentFilter mIntentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    protected final ConnectionDetector mConnectionDetector = new ConnectionDetector();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_on_virtual_gym_choose_tablet_mode);

        valid = (LinearLayout) findViewById(R.id.linearLayoutValid);
        invalid = (LinearLayout) findViewById(R.id.linearLayoutInvalid);
        linearLayoutRepeatRequest = (LinearLayout) findViewById(R.id.linearLayoutRepeatRequest);
        linearLayoutPlanoTreino = (LinearLayout) findViewById(R.id.linearLayoutPlanoTreino);
        linearLayoutReservaAula = (LinearLayout) findViewById(R.id.linearLayoutReservaAula);
        linearLayoutSessaoPt = (LinearLayout) findViewById(R.id.linearLayoutSessaoPt);

        // Starts in the invalid state, so the menu stays hidden until a licence check answers with
        // success.
        makeValid(false);

        SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

        // The "Activity" key is consumed once: it is removed here, so the next creation of this
        // screen routes normally.
        if(prefs.contains("Activity")) {
            prefs.edit().remove("Activity").commit();
            finish();
        }

        try {
            // First pass over the combined modes: when every module a mode needs has its flag at
            // 1, the matching panels are shown and the licence check is sent; otherwise nothing is
            // shown here and the second pass below reroutes.
            if (prefs.getInt("ModusOperandi", -1) == 2) {
                if (Constants.MODULO_RESERVA_AULAS == 1 && Constants.MODULO_PLANOS_TREINO == 1) {
                    linearLayoutPlanoTreino.setVisibility(LinearLayout.VISIBLE);
                    linearLayoutReservaAula.setVisibility(LinearLayout.VISIBLE);
                    linearLayoutSessaoPt.setVisibility(LinearLayout.GONE);
                    // With PT hidden, the class panel's margins are zeroed so it sits flush beside
                    // the plan panel.
                    setMargins(linearLayoutReservaAula, 0, 0, 0, 0);

                    validateMacAdress();
                }
            } else if (prefs.getInt("ModusOperandi", -1) == 3) {
                if (Constants.MODULO_PLANOS_TREINO == 1 && Constants.MODULO_SESSAO_PT == 1) {
                    linearLayoutPlanoTreino.setVisibility(LinearLayout.VISIBLE);
                    linearLayoutReservaAula.setVisibility(LinearLayout.GONE);
                    linearLayoutSessaoPt.setVisibility(LinearLayout.VISIBLE);

                    validateMacAdress();
                }
            } else if (prefs.getInt("ModusOperandi", -1) == 4) {
                if (Constants.MODULO_RESERVA_AULAS == 1 && Constants.MODULO_SESSAO_PT == 1) {
                    linearLayoutPlanoTreino.setVisibility(LinearLayout.GONE);
                    linearLayoutReservaAula.setVisibility(LinearLayout.VISIBLE);
                    linearLayoutSessaoPt.setVisibility(LinearLayout.VISIBLE);

                    validateMacAdress();
                }
            } else if (prefs.getInt("ModusOperandi", -1) == 5) {
                if (Constants.MODULO_RESERVA_AULAS == 1 && Constants.MODULO_SESSAO_PT == 1 && Constants.MODULO_PLANOS_TREINO == 1) {
                    linearLayoutPlanoTreino.setVisibility(LinearLayout.VISIBLE);
                    linearLayoutReservaAula.setVisibility(LinearLayout.VISIBLE);
                    linearLayoutSessaoPt.setVisibility(LinearLayout.VISIBLE);

                    validateMacAdress();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Rebuilds the printer connection from the saved printer_mod and printer_ip (empty string
        // when unset) and installs it as the strategy of the shared ClientPrinter instance.
        if(prefs.contains("printer_mod")) {
            ClientPrinter.getSingletonInstance().getContext().setStrategy(ClientPrinter.getSingletonInstance().generatePrinterSocket(prefs.getInt("printer_mod", -1), this, prefs.getString("printer_ip", "")));
        }

        // No saved mode means the tablet was never configured, so it goes to the configuration
        // screen.
        if(!prefs.contains("ModusOperandi")) {
            Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymConfigureTablet.class);
            mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mainScreen);
            ConstantsNew.firstEnter = false;
        }else if(prefs.getInt("ModusOperandi", -1) == 0) {
            if (Constants.MODULO_PLANOS_TREINO == 1) {
                prefs.edit().remove("MAC").commit();
                startLoginActivity();
            } else {
                Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymConfigureTablet.class);
                mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mainScreen);
                ConstantsNew.firstEnter = false;
            }
        }else if(prefs.getInt("ModusOperandi", -1) == 1) {
            if (Constants.MODULO_RESERVA_AULAS == 1) {
                prefs.edit().remove("MAC").commit();
                startChooseClasses();
            } else {
                Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymConfigureTablet.class);
                mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mainScreen);
                ConstantsNew.firstEnter = false;
            }
        }else if(prefs.getInt("ModusOperandi", -1) == 2) {
            if(Constants.MODULO_PLANOS_TREINO == 1 && Constants.MODULO_RESERVA_AULAS == 1) {
                prefs.edit().putString("MAC", "nPedido").commit();
            }else{
                if (Constants.MODULO_RESERVA_AULAS == 1) {
                    prefs.edit().putInt("ModusOperandi", 1).commit();
                    prefs.edit().remove("MAC").commit();
                    startChooseClasses();
                }else if (Constants.MODULO_PLANOS_TREINO == 1) {
                    prefs.edit().putInt("ModusOperandi", 0).commit();
                    prefs.edit().remove("MAC").commit();
                    startLoginActivity();
                }
            }
        }else if(prefs.getInt("ModusOperandi", -1) == 3) {
            if(Constants.MODULO_PLANOS_TREINO == 1 && Constants.MODULO_SESSAO_PT == 1) {
                prefs.edit().putString("MAC", "nPedido").commit();
            }else{
                if (Constants.MODULO_SESSAO_PT == 1) {
                    prefs.edit().putInt("ModusOperandi", 6).commit();
                    prefs.edit().remove("MAC").commit();
                    startChoosePT();
                }else if (Constants.MODULO_PLANOS_TREINO == 1) {
                    prefs.edit().putInt("ModusOperandi", 0).commit();
                    prefs.edit().remove("MAC").commit();
                    startLoginActivity();
                }
            }
        }else if(prefs.getInt("ModusOperandi", -1) == 4) {
            if(Constants.MODULO_RESERVA_AULAS == 1 && Constants.MODULO_SESSAO_PT == 1) {
                prefs.edit().putString("MAC", "nPedido").commit();
            }else{
                if (Constants.MODULO_SESSAO_PT == 1) {
                    prefs.edit().putInt("ModusOperandi", 6).commit();
                    prefs.edit().remove("MAC").commit();
                    startChoosePT();
                }else if (Constants.MODULO_RESERVA_AULAS == 1) {
                    prefs.edit().putInt("ModusOperandi", 1).commit();
                    prefs.edit().remove("MAC").commit();
                    startChooseClasses();
                }
            }
        }else if(prefs.getInt("ModusOperandi", -1) == 5) {
            if(Constants.MODULO_RESERVA_AULAS == 1 && Constants.MODULO_SESSAO_PT == 1 && Constants.MODULO_PLANOS_TREINO == 1) {
                prefs.edit().putString("MAC", "nPedido").commit();
            }else{
                Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymConfigureTablet.class);
                mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mainScreen);
                ConstantsNew.firstEnter = false;
            }
        }else if(prefs.getInt("ModusOperandi", -1) == 6) {
            if (Constants.MODULO_SESSAO_PT == 1) {
                prefs.edit().remove("MAC").commit();
                startChoosePT();
            } else {
                Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymConfigureTablet.class);
                mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mainScreen);
                ConstantsNew.firstEnter = false;
            }
        }else if(prefs.getInt("ModusOperandi", -1) == 7) {
            startChooseServiceMode();
        }

        // firstEnter is still true only if no start method above ran, for example a combined mode
        // with all its modules enabled. In that case one screen is opened anyway. Example: mode 4
        // with both flags on shows its panels, sends the licence check, stores "MAC", then opens
        // VirtualGymLoginClassActivity here.
        if(ConstantsNew.firstEnter) {
            Integer ModusOperandi = prefs.getInt("ModusOperandi", -1);

            if(ModusOperandi != -1) {
                // Modes 0, 2, 3 and 5 open the plan login, 1 and 4 open class login, and 6 opens
                // PT login. Mode 7 never reaches this block because startChooseServiceMode already
                // cleared the flag.
                if(ModusOperandi == 5 || ModusOperandi == 2 || ModusOperandi == 3 || ModusOperandi == 0){
                    startLoginActivity();
                }else if(ModusOperandi == 4 || ModusOperandi == 1){
                    startChooseClasses();
                }else if(ModusOperandi == 6){
                    startChoosePT();
                }
            }

            // Cleared even when the mode is -1 or unmatched, so this automatic jump happens at
            // most once per true value.
            ConstantsNew.firstEnter = false;
        }
    }

    public void startChooseServiceMode() {
        Intent mainScreen = new Intent(getApplicationContext(), Sendingdata_serverActivity.class);
        mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mainScreen);
        // Each no-argument start method clears firstEnter, which keeps onCreate's first-entry jump
        // from launching a second screen.
        ConstantsNew.firstEnter = false;
    }

    // The settings' "Modo de LogOut": with "Primeiro ecrã" the end of a visit reopens this screen,
    // which routes by the saved mode. "Activity" is removed so that it does not finish at once.
    public static Class<?> logOutScreen(Context context, Class<?> areaLogin) {
        // Without a saved "logOutMode", the default "Área seleccionada" applies, and the caller's
        // own login class is returned unchanged.
        SharedPreferences prefs = context.getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
        if (!prefs.getString("logOutMode", "Área seleccionada").equals("Primeiro ecrã"))
            return areaLogin;
        prefs.edit().remove("Activity").commit();
        return OnVirtualGymChooseTabletMode.class;
    }

    /**
     * Does nothing when the view's layout params carry no margins. Otherwise it edits them in
     * place and requests a layout pass so the new values take effect.
     */
    public static void setMargins (View v, int l, int t, int r, int b) {
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            p.setMargins(l, t, r, b);
            v.requestLayout();
        }
    }

    public void startChooseClasses() {
        Intent mainScreen = new Intent(getApplicationContext(), VirtualGymLoginClassActivity.class);
        mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mainScreen);
        ConstantsNew.firstEnter = false;
    }

    public void startChoosePT() {
        Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymPTSessionLogin.class);
        mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mainScreen);
        ConstantsNew.firstEnter = false;
    }

    public void startLoginActivity() {
        Intent mainScreen = new Intent(getApplicationContext(), VirtualGymLoginActivity.class);
        mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mainScreen);
        ConstantsNew.firstEnter = false;
    }

    /**
     * Retries the licence check, but only for combined modes 2 to 5. Other modes do nothing, since
     * they never show the menu.
     */
    public void repetirPedido(View v) {
        SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

        try {
            if (prefs.getInt("ModusOperandi", -1) == 2 || prefs.getInt("ModusOperandi", -1) == 3 || prefs.getInt("ModusOperandi", -1) == 4 || prefs.getInt("ModusOperandi", -1) == 5) {
                validateMacAdress();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Exactly one of the two panels is visible after each call: the valid one for true, the
     * invalid one for false.
     */
    public void makeValid(boolean isValid) {
        if (isValid){
            valid.setVisibility(LinearLayout.VISIBLE);
            invalid.setVisibility(LinearLayout.GONE);
        }else{
            valid.setVisibility(LinearLayout.GONE);
            invalid.setVisibility(LinearLayout.VISIBLE);
        }
    }

    private void showAlertDialogMessage(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(OnVirtualGymChooseTabletMode.this);

        builder.setTitle(title);
        builder.setMessage(message);

        // The empty listener only adds the button. The dialog closes on tap because the builder's
        // positive button dismisses it by default.
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        builder.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * View-taking overloads open the same screens as the no-argument versions but leave
     * ConstantsNew.firstEnter untouched.
     */
    public void startChooseClasses(View view) {
        Intent mainScreen = new Intent(getApplicationContext(), VirtualGymLoginClassActivity.class);
        mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mainScreen);
    }

    public void startChoosePT(View view) {
        Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymPTSessionLogin.class);
        mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mainScreen);
    }

    public void startLoginActivity(View view) {
        Intent mainScreen = new Intent(getApplicationContext(), VirtualGymLoginActivity.class);
        mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mainScreen);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // register BroadcastReceiver to track connection changes.
        try {
            // The exception is swallowed, and onPause's unregister is likewise wrapped, because
            // unregistering a receiver that was never registered throws.
            registerReceiver(mConnectionDetector, mIntentFilter);
        } catch (Exception e) {}
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Unregister BroadcastReceiver
        try {
            unregisterReceiver(mConnectionDetector);
        } catch (Exception e) {}
    }

    /**
     * Reacts only to losing the network: regaining it does nothing, and each loss broadcast opens
     * another error dialog.
     */
    protected class ConnectionDetector extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra defaults to false, so broadcasts without it are ignored.
            boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

            if (noConnectivity) {
                Log.i("Test", "No connection");
                showAlertDialogMessage("Erro", "Lamentamos mas o seu smartphone não possui ligação à internet.");
            }
        }
    }

    // checks this tablet's licence with the server, identified by its MAC address
    public void validateMacAdress() throws JSONException, UnsupportedEncodingException {
        // Hides the retry panel while the request runs. Each outcome other than success shows it
        // again.
        linearLayoutRepeatRequest.setVisibility(LinearLayout.GONE);
        final SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

        // From API 23 the address is read from the wlan0 interface; earlier versions ask
        // WifiManager, which gives an address only while Wi-Fi is connected or obtaining an IP.
        if (Build.VERSION.SDK_INT >= 23) {
            macAdressWiFi = getMacAddr();
        } else {
            macAdressWiFi = getMacAddress(getBaseContext());
        }

        // The raw value is stored even when it is null, then overwritten below by the Ethernet
        // address. getMacAddr never returns null, so that fallback runs only on the WifiManager
        // path.
        prefs.edit().putString("valorMacAdress", macAdressWiFi).commit();

        if(macAdressWiFi == null){
            macAdressWiFi = getMacAddressEthernet();
            prefs.edit().putString("valorMacAdress", macAdressWiFi).commit();
        }

        RequestParams params = new RequestParams();
        params.put("method", "checkLicenseTablets");
        params.put("gymName", prefs.getString("gymName", ""));
        params.put("macAddress", macAdressWiFi);

        // The request is asynchronous: this method returns before any answer, and the panels
        // change only inside the callbacks.
        RestClient.get("apiUsers.php", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String stringResponse = "";
                try {
                    // If decoding fails, stringResponse stays empty, and the JSON parse below
                    // throws, which leads to the invalid branch.
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject json = new JSONObject(stringResponse);

                    // The success flag arrives as a string and is parsed to an int; only the value
                    // 1 counts as a licensed tablet.
                    if(Integer.parseInt(json.getString("successCheckLicenseTablets")) == 1){
                        makeValid(true);
                        // Only the first element of checkLicenseTablets is read. Its codigo
                        // becomes the class-login staff code in ConstantsNew, and its
                        // codigoConfiguracoes is stored in Constants.CODIGO_ATUALIZAR_APP.
                        String codigo = json.getJSONArray("checkLicenseTablets").getJSONObject(0).getString("codigo");

                        ConstantsNew.LOGIN_FUNCIONARIO_AULAS = codigo;

                        Constants.CODIGO_ATUALIZAR_APP = json.getJSONArray("checkLicenseTablets").getJSONObject(0).getString("codigoConfiguracoes");
                    }else{
                        makeValid(false);
                        Toast.makeText(getBaseContext(), "Uso inválido da app. Esta aplicação é de uso exclusivo no clube.\nPor favor, verifique a sua licença junto do fornecedor.", Toast.LENGTH_LONG).show();
                        linearLayoutRepeatRequest.setVisibility(LinearLayout.VISIBLE);

                        // The error dialog shows the MAC that was sent, so it can be checked
                        // against the licence records.
                        showAlertDialogMessage("Erro", ""+macAdressWiFi);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    makeValid(false);
                    linearLayoutRepeatRequest.setVisibility(LinearLayout.VISIBLE);
                    Toast.makeText(getBaseContext(), "Uso inválido da app. Esta aplicação é de uso exclusivo no clube.\nPor favor, verifique a sua licença junto do fornecedor.", Toast.LENGTH_LONG).show();
                    showAlertDialogMessage("Erro", ""+macAdressWiFi);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                linearLayoutRepeatRequest.setVisibility(LinearLayout.VISIBLE);
                Toast.makeText(getBaseContext(), "Uso inválido da app. Esta aplicação é de uso exclusivo no clube.\nPor favor, verifique a sua licença junto do fornecedor.", Toast.LENGTH_LONG).show();
                showAlertDialogMessage("Erro", ""+macAdressWiFi);

                makeValid(false);
            }
        });
    }

    public static String loadFileAsString(String filePath) throws java.io.IOException{
        // Reads the whole file in 1024-char chunks and appends only numRead chars each time, so a
        // short final read adds no leftover characters from the buffer.
        StringBuffer fileData = new StringBuffer(1000);
        BufferedReader reader = new BufferedReader(new FileReader(filePath));
        char[] buf = new char[1024];
        int numRead = 0;
        while((numRead = reader.read(buf)) != -1){
            String readData = String.valueOf(buf, 0, numRead);
            fileData.append(readData);
        }
        reader.close();
        return fileData.toString();
    }

    //get eth0 mac address
    public String getMacAddressEthernet(){
        try {
            // Keeps the first 17 characters, which is six two-digit groups plus five colons,
            // dropping any trailing newline. A read error returns null; a file shorter than 17
            // characters throws StringIndexOutOfBoundsException, which this catch does not handle.
            return loadFileAsString("/sys/class/net/eth0/address").toUpperCase().substring(0, 17);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    //get wifi mac address
    public String getMacAddress(Context context) {
        WifiManager wimanager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wimanager.isWifiEnabled()) {
            WifiInfo wifiInfo = wimanager.getConnectionInfo();
            if (wifiInfo != null) {
                // The supplicant state is mapped to a detailed network state, and only CONNECTED
                // or OBTAINING_IPADDR yield an address; otherwise the method returns null.
                NetworkInfo.DetailedState state = WifiInfo.getDetailedStateOf(wifiInfo.getSupplicantState());
                if (state == NetworkInfo.DetailedState.CONNECTED || state == NetworkInfo.DetailedState.OBTAINING_IPADDR)
                    return wifiInfo.getMacAddress();
            }
        }
        return null;
    }

    //get mac address wlan0
    public static String getMacAddr() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                // Skips every interface except wlan0, compared without regard to case.
                if (!nif.getName().equalsIgnoreCase("wlan0"))
                    continue;

                byte[] macBytes = nif.getHardwareAddress();
                // An interface without a hardware address yields an empty string, not null, so the
                // caller's Ethernet fallback is not triggered.
                if (macBytes == null) {
                    return "";
                }

                StringBuilder res1 = new StringBuilder();
                for (byte b : macBytes) {
                    // Each byte is masked to 0 to 255 before conversion, so negative bytes do not
                    // become eight-digit hex. Values below 16 give one digit: bytes 0x0A and 0x1B
                    // produce "a:1b".
                    res1.append(Integer.toHexString(b & 0xFF) + ":");
                }

                if (res1.length() > 0) {
                    // Removes the colon left after the last byte.
                    res1.deleteCharAt(res1.length() - 1);
                }
                return res1.toString();
            }
        } catch (Exception e) {
        }
        // Returned when no wlan0 interface is found or any exception is swallowed.
        return "02:00:00:00:00:00";
    }
}
