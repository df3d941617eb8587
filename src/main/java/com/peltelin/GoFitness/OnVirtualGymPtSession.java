/*
 * Builds a radio group of sessions and a radio group of trainers, storing in each button's tag the
 * value to send. The sessions come from the intent's mylist and the trainers from
 * OnVirtualGymPTSessionLogin's static lists. marcarSessao reads the two checked tags and posts
 * them to the New or Old endpoint chosen by versionOfPt. Every reply and every failure goes to
 * showAlertDialogMessage, whose dismissal calls voltarLogin.
 */
package com.peltelin.GoFitness;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.peltelin.GoFitness.library.Constants;
import com.peltelin.GoFitness.library.ConstantsNew;
import com.peltelin.GoFitness.library.RestClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Books a PT session, starting now, for the member the PT login signed in: from one of his paid
 * packs (versionOfPt "1", mylist maps idPagamentoSessoes to duracao) or by duration (versionOfPt
 * "0", mylist lists the durations), with his own trainer or one of the others the login kept in
 * OnVirtualGymPTSessionLogin.otherEmpIDs/otherEmpDescs. The result shows in a dialog, then the
 * PT login opens again.
 */
public class OnVirtualGymPtSession extends Activity {
	private String nomeUser;
	private String numeroSocio;
	/**
	 * This is null when the member has no own trainer; the trainer group then holds only the other
	 * trainers.
	 */
	private String numeroFuncinario;
	private String nickName;
	/**
	 * "1" selects packs and the New endpoint; any other value selects durations and the Old
	 * endpoint.
	 */
	private String versionOfPt;
	private RadioGroup radioGroupSessoes;
	private RadioGroup radioGroupPt;
	private Button bt_marcarSessao;
	private ProgressBar progressBar;
	private SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pt_session);
		prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
		radioGroupSessoes = (RadioGroup) findViewById(R.id.radioGroupSessoes);
		radioGroupPt = (RadioGroup) findViewById(R.id.radioGroupPt);
		bt_marcarSessao = (Button) findViewById(R.id.bt_marcarSessao);
		progressBar = (ProgressBar) findViewById(R.id.progressBarPt);
		TextView textViewEscolhaSessao = (TextView) findViewById(R.id.textViewEscolhaSessao);

		// Opened without a member (the login's startChooseClasses), the screen has nothing to book.
		Bundle bundle = getIntent().getExtras();
		// Returning here leaves both groups empty, so marcarSessao only shows its toast.
		if (bundle == null || !bundle.containsKey("mylist")) {
			return;
		}
		nomeUser = bundle.getString("nomeUser");
		numeroSocio = bundle.getString("numeroSocio");
		numeroFuncinario = bundle.getString("numeroFuncinario");
		nickName = bundle.getString("nickName");
		versionOfPt = bundle.getString("versionOfPt");

		((TextView) findViewById(R.id.textViewNomeSocio)).setText(nomeUser + " - N.º " + numeroSocio);
		if (nickName != null) {
			((TextView) findViewById(R.id.textViewPersonalTrainer)).setText("O seu personal trainer: " + nickName);
		}

		// Each radio button keeps in its tag the value booked: the pack's idPagamentoSessoes, the
		// duration or the trainer's numFuncionario. The first of each group is chosen by default,
		// and the member's own trainer comes first.
		if (versionOfPt.equals("1")) {
			textViewEscolhaSessao.setText("Escolha o pack de sessões:");
			HashMap<String, String> packs = (HashMap<String, String>) bundle.getSerializable("mylist");
			// TreeSet sorts the pack ids as strings, so "10" is listed before "9".
			for (String idPagamentoSessoes : new TreeSet<String>(packs.keySet())) {
				addRadioButton(radioGroupSessoes, "Pack n.º " + idPagamentoSessoes + " - sessões de " + packs.get(idPagamentoSessoes) + " minutos", idPagamentoSessoes);
			}
		} else {
			textViewEscolhaSessao.setText("Escolha a duração da sessão:");
			for (String duracao : (ArrayList<String>) bundle.getSerializable("mylist")) {
				addRadioButton(radioGroupSessoes, duracao + " minutos", duracao);
			}
		}
		// With no own trainer and no others, the trainer group stays empty and booking is refused.
		if (numeroFuncinario != null) {
			addRadioButton(radioGroupPt, nickName, numeroFuncinario);
		}
		for (int i = 0; i < OnVirtualGymPTSessionLogin.otherEmpIDs.size(); i++) {
			addRadioButton(radioGroupPt, OnVirtualGymPTSessionLogin.otherEmpDescs.get(i), OnVirtualGymPTSessionLogin.otherEmpIDs.get(i));
		}
	}

	private void addRadioButton(RadioGroup group, String text, String value) {
		RadioButton radioButton = new RadioButton(this);
		radioButton.setText(text);
		radioButton.setTextSize(18);
		radioButton.setTag(value);
		group.addView(radioButton);
		// RadioGroup gives a button added without an id a generated one, so getId is usable here;
		// a child count of 1 means this is the group's first button.
		if (group.getChildCount() == 1) {
			group.check(radioButton.getId());
		}
	}

	/**
	 * Books the chosen pack (addReservationOfPtNew) or duration (addReservationOfPtOld) with the
	 * chosen trainer. The reply carries successAddReservationOfPtNew/Old and a message.
	 */
	public void marcarSessao(View v) throws JSONException, UnsupportedEncodingException {
		// -1 means nothing is checked, which happens only when a group received no buttons.
		if (radioGroupSessoes.getCheckedRadioButtonId() == -1 || radioGroupPt.getCheckedRadioButtonId() == -1) {
			Toast.makeText(this, "Escolha a sessão e o personal trainer.", Toast.LENGTH_SHORT).show();
			return;
		}
		// addRadioButton stores every tag as a String, which these casts rely on.
		String sessao = (String) findViewById(radioGroupSessoes.getCheckedRadioButtonId()).getTag();
		String funcionario = (String) findViewById(radioGroupPt.getCheckedRadioButtonId()).getTag();

		JSONObject jsonParams = new JSONObject();
		jsonParams.put("gymName", prefs.getString("gymName", ""));
		jsonParams.put("token", prefs.getString("accessToken", ""));
		jsonParams.put("numSocio", numeroSocio);
		jsonParams.put("numFuncionario", funcionario);
		String url;
		final String success;
		// Each endpoint names its success key differently, so the key is chosen together with the
		// URL.
		if (versionOfPt.equals("1")) {
			url = Constants.INSERT_RESERVATION_OF_PT_NEW;
			success = "successAddReservationOfPtNew";
			jsonParams.put("idPagamentoSessoes", sessao);
		} else {
			url = Constants.INSERT_RESERVATION_OF_PT_OLD;
			success = "successAddReservationOfPtOld";
			jsonParams.put("duracao", sessao);
		}

		// The button is never enabled again, because every reply and failure opens the dialog
		// whose dismissal leaves this screen.
		bt_marcarSessao.setEnabled(false);
		progressBar.setVisibility(View.VISIBLE);
		StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");
		RestClient.postJson(this, Constants.BASE_URL, url, entity, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				progressBar.setVisibility(View.GONE);
				try {
					JSONObject json = new JSONObject(new String(response, "UTF-8"));
					// The server's message is preferred in both cases. getInt throws when the key
					// is missing, and that reaches the catch's generic message.
					if (json.getInt(success) == 1) {
						showAlertDialogMessage("Sessão de PT", json.optString("message", "Sessão marcada com sucesso."));
					} else {
						showAlertDialogMessage("Sessão de PT", json.optString("message", "Lamentamos, mas não foi possível marcar a sessão."));
					}
				} catch (Exception e) {
					e.printStackTrace();
					showAlertDialogMessage("Sessão de PT", "Lamentamos, mas não foi possível marcar a sessão.");
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
				progressBar.setVisibility(View.GONE);
				showAlertDialogMessage("Falha de Comunicação", "Lamentamos, houve um problema de comunicação com o servidor.\n\nPor favor, tente novamente.");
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
		// The target class comes from OnVirtualGymChooseTabletMode.logOutScreen, given the PT
		// login as its candidate; CLEAR_TOP removes screens above that target when it is already
		// in the task.
		Intent loginScreen = new Intent(getApplicationContext(), OnVirtualGymChooseTabletMode.logOutScreen(this, OnVirtualGymPTSessionLogin.class));
		loginScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(loginScreen);
		finish();
	}
}
