package com.peltelin.GoFitness;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.peltelin.GoFitness.library.Constants;
import com.peltelin.GoFitness.library.ConstantsNew;
import com.peltelin.GoFitness.library.RestClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import org.json.JSONObject;

/**
 * Second step of a reservation of the gym's own types, opened by OnVirtualGymGenericLoginActivity
 * when the server did not book it at login. It shows the member, the options (textoQuiosque on
 * each button) and, where there are any, the employees, all from ConstantsNew's reservation
 * lists that the login filled. Tapping an option books it; then back to the login.
 */
public class OnVirtualGymGenericActivity extends Activity {
	private String numeroSocio;
	private String nome;
	private String currentModeDesc;
	private String currentModeID;
	private RadioGroup radioGroupFuncionarios;
	private LinearLayout linearLayoutOpcoes;
	private ProgressBar progressBar;
	private SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.generic_reservation);
		prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
		radioGroupFuncionarios = (RadioGroup) findViewById(R.id.radioGroupFuncionarios);
		linearLayoutOpcoes = (LinearLayout) findViewById(R.id.linearLayoutOpcoes);
		progressBar = (ProgressBar) findViewById(R.id.progressBarReserva);

		Bundle bundle = getIntent().getExtras();
		numeroSocio = bundle.getString("numeroSocio");
		nome = bundle.getString("nome");
		currentModeDesc = bundle.getString("currentModeDesc");
		currentModeID = bundle.getString("currentModeID");

		((TextView) findViewById(R.id.textPageTitle)).setText(currentModeDesc);
		((TextView) findViewById(R.id.textViewNomeSocio)).setText(nome != null ? nome + " - N.º " + numeroSocio : "N.º " + numeroSocio);

		// The radio buttons keep their index in the employee lists; the first is chosen by default.
		if (ConstantsNew.reservationEmpIDs.isEmpty()) {
			findViewById(R.id.linearLayoutFuncionarios).setVisibility(View.GONE);
		}
		for (int i = 0; i < ConstantsNew.reservationEmpIDs.size(); i++) {
			RadioButton radioButton = new RadioButton(this);
			radioButton.setText(ConstantsNew.reservationEmpDescs.get(i));
			radioButton.setTextSize(18);
			radioButton.setTag(i);
			radioGroupFuncionarios.addView(radioButton);
			if (i == 0) {
				radioGroupFuncionarios.check(radioButton.getId());
			}
		}
		for (int i = 0; i < ConstantsNew.reservationOptionsIDs.size(); i++) {
			final int opcao = i;
			Button button = new Button(this);
			button.setText(ConstantsNew.reservationOptionsDescsButton.get(i));
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					reservar(opcao);
				}
			});
			linearLayoutOpcoes.addView(button);
		}
	}

	/**
	 * Posts loginGenericReservation again with the member, the type, the option and the chosen
	 * employee; the server books it and answers with successAddGenericReservation, handled as the
	 * login does: the ticket (use_printer) or the dialog, or the server's message.
	 */
	public void reservar(int opcao) {
		String nomeProf = null;
		final String textoSenha = ConstantsNew.reservationOptionsDescsSenha.get(opcao);
		JSONObject jsonParams = new JSONObject();
		try {
			jsonParams.put("gymName", prefs.getString("gymName", ""));
			jsonParams.put("numSocio", numeroSocio);
			jsonParams.put("idTiposReserva", currentModeID);
			jsonParams.put("idOpcoesReserva", ConstantsNew.reservationOptionsIDs.get(opcao));
			if (!ConstantsNew.reservationEmpIDs.isEmpty()) {
				int funcionario = (Integer) findViewById(radioGroupFuncionarios.getCheckedRadioButtonId()).getTag();
				jsonParams.put("numFuncionario", ConstantsNew.reservationEmpIDs.get(funcionario));
				nomeProf = ConstantsNew.reservationEmpDescs.get(funcionario);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		final String nomeFuncionario = nomeProf;

		for (int i = 0; i < linearLayoutOpcoes.getChildCount(); i++) {
			linearLayoutOpcoes.getChildAt(i).setEnabled(false);
		}
		progressBar.setVisibility(View.VISIBLE);
		StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");
		RestClient.postJson(getApplicationContext(), Constants.BASE_URL, "apiCalendarAndSchedule.php?method=loginGenericReservation", entity, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				progressBar.setVisibility(View.GONE);
				String errorMessage = "Lamentamos, mas não foi possivel efetuar a reserva!";
				try {
					JSONObject json = new JSONObject(new String(response, "UTF-8"));
					if (json.has("message")) {
						errorMessage = json.getString("message");
					}
					if (Integer.parseInt(json.getString("successLoginGenericReservation")) == 1
							&& json.has("successAddGenericReservation") && json.getInt("successAddGenericReservation") == 1) {
						if (prefs.getBoolean("use_printer", false)) {
							new OnVirtualGymGenericLoginActivity.PrinterJobTicket(currentModeDesc, numeroSocio, nomeFuncionario, textoSenha, prefs, nome).execute();
							voltarLogin(null);
						} else {
							showAlertDialogMessage("Reserva", "Reserva efetuada com sucesso");
						}
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				showAlertDialogMessage("Reserva", errorMessage);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				progressBar.setVisibility(View.GONE);
				showAlertDialogMessage("Reserva", "Lamentamos, mas ocorreu um erro ao comunicar com o servidor!");
			}
		});
	}

	private void showAlertDialogMessage(String title, String message) {
		ConstantsNew.showClosingMessage(this, title, message, new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				voltarLogin(null);
			}
		});
	}

	public void voltarLogin(View v) {
		// The generic login is below this screen, so only the first screen needs starting.
		if (OnVirtualGymChooseTabletMode.logOutScreen(this, null) != null)
			startActivity(new Intent(getApplicationContext(), OnVirtualGymChooseTabletMode.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		finish();
	}
}
