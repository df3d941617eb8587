/*
 * Screen where a member types their member number to ask for a registration code. onCreate shows
 * the layout and binds the views. The View-taking sendRegistCode checks that the field is not
 * empty. The no-argument overload posts the gym name and number as JSON to the verify-state
 * endpoint. The response code picks an alert, or it opens the email-confirmation screen with the
 * number, the email and the saved gym name. While a request is pending the button is disabled and
 * the progress bar is shown, and both callbacks undo that.
 */
package com.peltelin.GoFitness;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.peltelin.GoFitness.library.Constants;
import com.peltelin.GoFitness.library.RestClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymRequestRegistCodeActivity extends Activity{
	private EditText editTextCustomerNumber;
	private Button bt_sendRegistCode;
	private ProgressBar progressSendRegistCode;
	private String numSocio;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.request_code);
        
        // Must run after setContentView, because findViewById searches the layout just inflated;
        // called earlier, the three view fields would be null and the first tap would throw.
        importarAssets();
	}
	
	/**
	 * The keyboard is hidden before validation, so it closes in both branches. An empty field only
	 * shows a toast and no request is sent.
	 */
	public void sendRegistCode(View v)
			throws UnsupportedEncodingException, JSONException  {
		
		hideKeyboard();
		
		if (editTextCustomerNumber.length() == 0) {
			Toast.makeText(this, "Por favor, indica o teu número de sócio.", Toast.LENGTH_SHORT).show();
			
		}else {
			sendRegistCode();
		}
	}

	public void sendRegistCode() throws JSONException{
		JSONObject jsonParams = new JSONObject();
	        
        // nome ginásio
        SharedPreferences settings = VirtualGymRequestRegistCodeActivity.this.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
        // Falls back to "" when no gym name was saved, so the substring below still works.
        final String gymName = settings.getString("gymName", "");
        // Sends only the part after the last "- ", starting one character past the hyphen. For
        // "Lisboa - GoFitness", lastIndexOf gives 7, so substring(8) sends " GoFitness" with its
        // leading space. With no "- ", the index is -1+1=0 and the whole name is sent.
        jsonParams.put("gymName", gymName.substring(gymName.lastIndexOf("- ")+1));
        
		// Disabling the button before posting keeps a second tap from sending a duplicate request
		// while one is in flight; onSuccess and onFailure both re-enable it.
		bt_sendRegistCode.setEnabled(false);
		progressSendRegistCode.setVisibility(View.VISIBLE);
		
		// Kept in a field because the success callback reads it later, after the field's text may
		// have changed.
		numSocio = editTextCustomerNumber.getText().toString();
		jsonParams.put("numSocio", numSocio);

        // The JSON is encoded as UTF-8 so accented gym names reach the server intact.
        StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");
        Log.d("teste", ""+jsonParams.toString());
		RestClient.postJson(this, Constants.BASE_URL, Constants.VERIFY_STATE_OF_CLIENT, entity,
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        
                     	String stringResponse = "";
     					try {
     						// If decoding fails, stringResponse stays "", and new JSONObject("")
     						// then throws a JSONException. That exception is caught at the bottom,
     						// so no dialog appears.
     						stringResponse = new String( response, "UTF-8" );
     					} catch (UnsupportedEncodingException e1) {
     						e1.printStackTrace();
     					}
     					// The UI is restored before parsing, so a malformed reply still leaves the
     					// button usable.
     					progressSendRegistCode.setVisibility(View.GONE);
     	         	    bt_sendRegistCode.setEnabled(true);
     					Log.d("teste", stringResponse);
                      	try {
                      		JSONObject json = new JSONObject(stringResponse);
                      		// A missing key makes getInt throw, which is caught below with nothing
                      		// shown. Codes other than 0 to 3 also fall through every branch
                      		// silently.
                      		Integer res = json.getInt("successVerifyStateOfClient");
                      		if (res == 0) {
                      			showAlertDialogMessage("Obter Código",
    								"Lamentamos, mas este número de sócio não se encontra registado.");
		                      			 
  				  				
  							} else if (res == 1) { // tudo está certo
  								Log.d("teste", ""+res);
  								
  								JSONArray verifyStateOfClient = json.getJSONArray("verifyStateOfClient");
  								String email = "";
  								// Only the last element's email survives the loop. An empty array
  								// leaves email as "", which leads to the no-email dialog.
  								for (int i = 0; i < verifyStateOfClient.length(); i++) {
  									JSONObject client = verifyStateOfClient.getJSONObject(i);
  									email = client.getString("email");
  								}
  								
  								if (email.equals("")) {
  									showAlertDialogMessage("Obter Código",
    								"Lamentamos, mas este número de sócio não tem nenhum email associado."
    								+"\n\nPor favor, diriga-se á receção para registar o seu email e obter o código de registo.");
  	                			 
  				  				}else {
  									Log.d("teste", email);
  									
  									// Passes the full saved gymName, not the trimmed value that
  									// was sent to the server.
  									Intent confirmEmail = new Intent(getApplicationContext(), VirtualGymRegistCodeConfirmEmailActivity.class);
  									confirmEmail.putExtra("numSocio", numSocio);
  									confirmEmail.putExtra("email", email);
  									confirmEmail.putExtra("gymName", gymName);
  									
  									startActivity(confirmEmail);
  								}
  								
  							} else if (res == 2) {
  								showAlertDialogMessage("Obter Código",
    								"Lamentamos, mas este número de sócio encontra-se inativo.");
		                      			 
  				  				
  							} else if (res == 3) {
  								// Code 3 shows the same message as code 1 with an empty email.
  								showAlertDialogMessage("Obter Código",
  									"Lamentamos, mas este número de sócio não tem nenhum email associado."
  									+"\n\nPor favor, diriga-se á receção para registar o seu email e obter o código de registo.");
  							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
  				    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    	progressSendRegistCode.setVisibility(View.GONE);
     	         	    bt_sendRegistCode.setEnabled(true);
     	         	   
     	         	    // In the loopj client, onFailure covers both non-2xx statuses and
     	         	    // connection errors, and both end in the same retry message.
     	         	    showAlertDialogMessage("Falha de Comunicação",
								"Lamentamos, houve um problema de comunicação com o servidor.\n\nPor favor, tente novamente.");
                    }
                });
	}
	
	// Chamar quando carrega no botão Voltar
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
       // Any menu item closes the screen, not just the back arrow, and the event is always
       // reported as handled.
       finish();
       return true;
    }
	
	private void importarAssets() {
		editTextCustomerNumber = (EditText) findViewById(R.id.editTextCustomerNumber);
		bt_sendRegistCode = (Button) findViewById(R.id.bt_sendRegistCode);
		progressSendRegistCode = (ProgressBar) findViewById(R.id.progressSendRegistCode);
	}
	
	// fazer Show a Dialog Message (message)
	private void showAlertDialogMessage(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle(title);
    	builder.setMessage(message);
    	// The listener is empty, so tapping Ok only closes the dialog through AlertDialog's
    	// default dismissal.
    	builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

    		@Override
            public void onClick(DialogInterface dialog, int id) {
               
            }
         });
    	builder.setIcon(android.R.drawable.ic_dialog_alert);
    	builder.create().show();
	}
	
    private void hideKeyboard() {
    	InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    	try {
    		// getCurrentFocus() returns null when no view has focus. The resulting
    		// NullPointerException is caught, so nothing is hidden and nothing crashes.
    		inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
    		InputMethodManager.HIDE_NOT_ALWAYS);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
}
