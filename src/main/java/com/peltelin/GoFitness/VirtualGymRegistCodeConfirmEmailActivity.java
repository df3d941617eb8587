/*
 * Keeps the three extras in fields and shows the email. confirmEmail posts the gym name, member
 * number and email through RestClient, with the button disabled until a callback runs. The result
 * code picks one of two dialogs, and a failed request shows a communication dialog. Only the
 * sent-code dialog's Ok clears back to the registration screen, while voltar just finishes this
 * one.
 */
package com.peltelin.GoFitness;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.peltelin.GoFitness.library.Constants;
import com.peltelin.GoFitness.library.RestClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the email on file for the member number (extras numSocio, email and gymName from
 * VirtualGymRequestRegistCodeActivity). On confirmation the server sends the registration code to
 * that email and the member goes back to the registration screen.
 */
public class VirtualGymRegistCodeConfirmEmailActivity extends Activity {
	private Button bt_confirmEmail;
	private ProgressBar progressConfirmEmail;
	/**
	 * Read once in onCreate from the extras; confirmEmail sends all three and the success dialog
	 * names the email.
	 */
	private String numSocio, email, gymName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.confirm_email);

		numSocio = getIntent().getStringExtra("numSocio");
		email = getIntent().getStringExtra("email");
		gymName = getIntent().getStringExtra("gymName");

		((TextView) findViewById(R.id.textViewEmail)).setText(email);
		bt_confirmEmail = (Button) findViewById(R.id.bt_confirmEmail);
		progressConfirmEmail = (ProgressBar) findViewById(R.id.progressConfirmEmail);
	}

	public void confirmEmail(View v) throws JSONException {
		JSONObject jsonParams = new JSONObject();
		// Same cut as on the registration screen: the text after the last "- " including its
		// leading space, or the whole name when "- " is absent.
		jsonParams.put("gymName", gymName.substring(gymName.lastIndexOf("- ") + 1));
		jsonParams.put("numSocio", numSocio);
		jsonParams.put("email", email);

		// Disabling the button stops a second send while this one runs; both callbacks re-enable
		// it.
		bt_confirmEmail.setEnabled(false);
		progressConfirmEmail.setVisibility(View.VISIBLE);

		StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");
		RestClient.postJson(this, Constants.BASE_URL, Constants.SEND_CODE_TO_CLIENT, entity,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] response) {
						progressConfirmEmail.setVisibility(View.GONE);
						bt_confirmEmail.setEnabled(true);
						try {
							JSONObject json = new JSONObject(new String(response, "UTF-8"));
							// Only 1 means the code was sent; any other value shows the reception
							// notice, and a missing key only prints a trace and shows no dialog.
							if (json.getInt("successSendRegisterCodeToClient") == 1) {
								showAlertDialogMessage("Obter Código",
										"O código de registo foi enviado para " + email + ".\n\nUtiliza-o para te registares.", true);
							} else {
								showAlertDialogMessage("Obter Código",
										"Lamentamos, mas não foi possível enviar o código de registo.\n\nPor favor, diriga-se á receção.", false);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
						progressConfirmEmail.setVisibility(View.GONE);
						bt_confirmEmail.setEnabled(true);
						showAlertDialogMessage("Falha de Comunicação",
								"Lamentamos, houve um problema de comunicação com o servidor.\n\nPor favor, tente novamente.", false);
					}
				});
	}

	/**
	 * Only this screen closes, returning to the one that started it.
	 */
	public void voltar(View v) {
		finish();
	}

	// fazer Show a Dialog Message (message); once the code is sent Ok goes back to the registration
	private void showAlertDialogMessage(String title, String message, final boolean voltarAoRegisto) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {
				if (voltarAoRegisto) {
					// The registration screen is still below; the two code screens close over it.
					Intent registScreen = new Intent(getApplicationContext(), OnVirtualGymRegistActivity.class);
					// With SINGLE_TOP the existing registration instance is brought forward rather
					// than recreated, so the fields the member already typed stay in place.
					registScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(registScreen);
					// Closes this screen too.
					finish();
				}
			}
		});
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.create().show();
	}
}
