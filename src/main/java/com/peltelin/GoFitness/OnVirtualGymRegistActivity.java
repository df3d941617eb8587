/*
 * Checks that the four fields are filled, builds a JSON body from them plus the gym name saved in
 * the shared prefs, and posts it through RestClient. While the request runs, the button stays
 * disabled and the progress bar shows. The success callback maps the server's result code to one
 * of three dialogs, and the failure callback shows a communication dialog. Only the success
 * dialog's Ok leads back to the login, through onBackPressed, which also serves the back key and
 * the voltar button.
 */
package com.peltelin.GoFitness;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registration of a member's username and password with the registration code the gym sent them.
 * Members without a code ask for one in VirtualGymRequestRegistCodeActivity. Back returns to the
 * login that opened this screen (the PT and generic logins name themselves in "loginActivity", else
 * the plan login).
 */
public class OnVirtualGymRegistActivity extends Activity {
	/**
	 * Bound once in onCreate; registClient reads the four fields, and the request callbacks toggle
	 * the button and the progress bar.
	 */
	private EditText editTextNumSocio, editTextCodigo, editTextUsername, editTextPassword;
	private Button bt_registClient;
	private ProgressBar progressRegist;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.regist);

		editTextNumSocio = (EditText) findViewById(R.id.editTextNumSocio);
		editTextCodigo = (EditText) findViewById(R.id.editTextCodigo);
		editTextUsername = (EditText) findViewById(R.id.editTextUsername);
		editTextPassword = (EditText) findViewById(R.id.editTextPassword);
		bt_registClient = (Button) findViewById(R.id.bt_registClient);
		progressRegist = (ProgressBar) findViewById(R.id.progressRegist);
	}

	public void registClient(View v) throws JSONException {
		hideKeyboard();

		// EditText.length counts characters, so a field holding only spaces passes this check;
		// nothing is sent until all four have some text.
		if (editTextNumSocio.length() == 0 || editTextCodigo.length() == 0
				|| editTextUsername.length() == 0 || editTextPassword.length() == 0) {
			Toast.makeText(this, "Por favor, preenche todos os campos.", Toast.LENGTH_SHORT).show();
			return;
		}

		JSONObject jsonParams = new JSONObject();
		SharedPreferences settings = getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
		String gymName = settings.getString("gymName", "");
		// The saved name is cut after the last "- ". For "Ginásio - Centro", lastIndexOf gives 8,
		// so the substring starts at 9 and keeps " Centro" with its leading space. Without "- ",
		// lastIndexOf returns -1, the start is 0 and the whole name is sent. A missing pref sends
		// an empty string.
		jsonParams.put("gymName", gymName.substring(gymName.lastIndexOf("- ") + 1));
		jsonParams.put("numSocio", editTextNumSocio.getText().toString());
		jsonParams.put("codigoRegisto", editTextCodigo.getText().toString());
		jsonParams.put("username", editTextUsername.getText().toString());
		jsonParams.put("password", editTextPassword.getText().toString());

		// Disabling the button stops a second request while this one runs; both callbacks turn it
		// back on and hide the progress bar before anything else.
		bt_registClient.setEnabled(false);
		progressRegist.setVisibility(View.VISIBLE);

		StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");
		RestClient.postJson(this, Constants.BASE_URL, Constants.REGIST_URL, entity,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] response) {
						progressRegist.setVisibility(View.GONE);
						bt_registClient.setEnabled(true);
						try {
							JSONObject json = new JSONObject(new String(response, "UTF-8"));
							// getInt throws when the key is missing or not a number; the catch
							// below only prints the trace, so the member sees no dialog, though
							// the button is already enabled again.
							int res = json.getInt("successRegistClient");
							// 1 means registered, and its dialog returns to the login on Ok. 2
							// means the username is taken. Any other value is read as a wrong
							// member number or registration code.
							if (res == 1) {
								showAlertDialogMessage("Registo", "Registo efetuado com sucesso.\n\nJá podes entrar com o teu nome de utilizador e password.", true);
							} else if (res == 2) {
								showAlertDialogMessage("Registo", "Lamentamos, mas este nome de utilizador já está a ser utilizado.\n\nPor favor, escolhe outro.", false);
							} else {
								showAlertDialogMessage("Registo", "Lamentamos, mas o número de sócio ou o código de registo não estão corretos.", false);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
						progressRegist.setVisibility(View.GONE);
						bt_registClient.setEnabled(true);
						showAlertDialogMessage("Falha de Comunicação",
								"Lamentamos, houve um problema de comunicação com o servidor.\n\nPor favor, tente novamente.", false);
					}
				});
	}

	/**
	 * The request-code screen opens on top of this one, which stays in the task so the email
	 * confirmation screen can clear back to it.
	 */
	public void requestRegistCode(View v) {
		startActivity(new Intent(getApplicationContext(), VirtualGymRequestRegistCodeActivity.class));
	}

	public void voltar(View v) {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		String loginActivity = getIntent().getStringExtra("loginActivity");
		// The extra picks the login class: the PT or generic login when it names one of them,
		// otherwise, including when the extra is absent, the plan login.
		Intent loginScreen = new Intent(getApplicationContext(), "OnVirtualGymPTSessionLogin".equals(loginActivity) ? OnVirtualGymPTSessionLogin.class
				: "OnVirtualGymGenericLoginActivity".equals(loginActivity) ? OnVirtualGymGenericLoginActivity.class : VirtualGymLoginActivity.class);
		// the generic login reopens on the same reservation type
		loginScreen.putExtra("currentModeId", getIntent().getStringExtra("currentModeId"));
		// CLEAR_TOP reuses a login already in the task and drops the screens above it; finish
		// removes this screen as well.
		loginScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(loginScreen);
		finish();
	}

	// fazer Show a Dialog Message (message); after a registration Ok goes back to the login
	private void showAlertDialogMessage(String title, String message, final boolean voltarAoLogin) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {
				// Only the success dialog passes true; on the other dialogs Ok just closes the
				// dialog and leaves the typed fields as they are.
				if (voltarAoLogin) {
					onBackPressed();
				}
			}
		});
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.create().show();
	}

	private void hideKeyboard() {
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		try {
			// getCurrentFocus returns null when no view has focus; the resulting exception is
			// caught and printed, and registClient still goes on to validate and send.
			inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
