/*
 * Lists today's group classes for the gym and room stored in the preferences, and books the one
 * tapped. onCreate posts one of two requests. In employee mode it uses the stored member number,
 * or 1000000. Otherwise it posts the tablet login with whichever credentials the intent carries.
 * The reply's rows go to mostrarAulas, which rebuilds aulas and the list. A tap on a class row
 * calls reservarAula, which posts numSocio and idAula to the member or guest endpoint. Load
 * failures and every reservation reply end in showAlertDialogMessage, which leads back to the
 * class login.
 */
package com.peltelin.GoFitness;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.peltelin.GoFitness.library.ClassItem;
import com.peltelin.GoFitness.library.Constants;
import com.peltelin.GoFitness.library.RestClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

// activity para escolher e reservar as aulas de grupo de hoje
public class OnVirtualGymChooseClasses extends Activity {
	/**
	 * This is the same preference file the configuration screen writes; gymName, classRoomID,
	 * numSocio, showName and use_printer are read from it.
	 */
	private SharedPreferences prefs;
	private ListView listViewClasses;
	private TextView textViewNomeSocio, textViewSemAulas;
	/**
	 * This is the adapter's backing list, and the click listener indexes it by list position, so
	 * it must hold headers and classes in exactly the order shown.
	 */
	private ArrayList<ClassItem> aulas = new ArrayList<ClassItem>();
	/**
	 * The load and the reservation request share this field; each callback dismisses whichever
	 * dialog was shown last.
	 */
	ProgressDialog progressDialog;
	// modo funcionário: reserva para o convidado com o número guardado em numSocio
	private boolean modoFuncionario;
	/**
	 * numSocio stays null until a member number is known, and reservarAula refuses to book while
	 * it is null. nomeSocio stays null unless the login reply carries a name; it is passed on to
	 * the printed ticket.
	 */
	private String numSocio, nomeSocio;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_classes);
		prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

		listViewClasses = (ListView) findViewById(R.id.listViewClasses);
		textViewNomeSocio = (TextView) findViewById(R.id.textViewNomeSocio);
		textViewSemAulas = (TextView) findViewById(R.id.textViewSemAulas);

		listViewClasses.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// os cabeçalhos das atividades não se reservam
				if (aulas.get(position).professor != null) {
					reservarAula(aulas.get(position));
				}
			}
		});

		Bundle bundle = getIntent().getExtras();
		// Employee mode applies only when the extras carry imprimirAulas equal to "3"; a missing
		// bundle means member mode.
		modoFuncionario = bundle != null && "3".equals(bundle.getString("imprimirAulas"));
		try {
			JSONObject jsonParams = new JSONObject();
			jsonParams.put("gymName", prefs.getString("gymName", ""));
			jsonParams.put("classRoomID", prefs.getString("classRoomID", ""));
			String url;
			if (modoFuncionario) {
				// sem número escrito fica o número de convidado
				numSocio = prefs.getString("numSocio", "");
				if (numSocio.length() == 0) {
					numSocio = "1000000";
				}
				textViewNomeSocio.setText("Reserva para o convidado N.: " + numSocio);
				url = Constants.URL_GET_DETAILS_GROUP_CLASSES;
			} else {
				// Only keys present in the extras are copied, so absent credentials are left out
				// of the request instead of being sent as null.
				for (String key : new String[]{"username", "password", "numSocio", "tagRFID", "macAddress", "tipoPedido"}) {
					if (bundle != null && bundle.getString(key) != null) {
						jsonParams.put(key, bundle.getString(key));
					}
				}
				// showName "Sim" is sent as 1, and any other value, or none, as 0.
				jsonParams.put("showName", prefs.getString("showName", "Não").equals("Sim") ? 1 : 0);
				url = Constants.LOGIN_URL_TABLET;
			}
			progressDialog = ProgressDialog.show(this, "", "A carregar mapa de aulas.\n\nPor favor aguarde...");
			RestClient.postJson(getApplicationContext(), Constants.BASE_URL, url,
					new StringEntity(jsonParams.toString(), "UTF-8"), new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers, byte[] response) {
							progressDialog.dismiss();
							try {
								JSONObject json = new JSONObject(new String(response, "UTF-8"));
								JSONArray rows;
								if (modoFuncionario) {
									rows = json.getJSONArray("getDetailsGroupClassFromEmployee");
								} else if (json.getInt("successLoginUserClientTablet") == 1) {
									// sem sócio ("Escolher aulas" no login) só vêm as aulas
									if (json.has("loginUserClientTablet")) {
										JSONObject socio = json.getJSONArray("loginUserClientTablet").getJSONObject(0);
										numSocio = socio.getString("numSocio");
										// o nome só vem com "Mostrar nome na Senha e Login"
										nomeSocio = socio.optString("nome", null);
										textViewNomeSocio.setText((nomeSocio == null ? "" : nomeSocio + " - ") + "N.: " + numSocio);
									}
									rows = json.getJSONArray("getGroupClasses");
								} else {
									// A refused login shows the server's message when it sends
									// one, and returns without filling the list; that dialog then
									// leads back to the login.
									showAlertDialogMessage("Reserva de Aulas", json.optString("message", "Lamentamos, mas não foi possivel verificar o número de sócio!"));
									return;
								}
								mostrarAulas(rows);
							} catch (Exception e) {
								e.printStackTrace();
								// This also covers malformed JSON and rows missing a field, since
								// mostrarAulas throws instead of skipping them.
								showAlertDialogMessage("Reserva de Aulas", "Lamentamos, mas não foi possivel obter as aulas!");
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
							progressDialog.dismiss();
							showAlertDialogMessage("Reserva de Aulas", "Lamentamos, mas ocorreu um erro ao comunicar com o servidor!");
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// um cabeçalho por atividade e por baixo as suas aulas de hoje; as já reservadas ficam marcadas
	private void mostrarAulas(JSONArray rows) throws Exception {
		// The list is cleared first, so a repeated load replaces it instead of appending.
		aulas.clear();
		// The first pass collects activity names in order of first appearance, without duplicates.
		// The second pass groups each activity's rows under one header. For rows whose nomeAula is
		// A, B, A, this gives header A, row 1, row 3, header B, row 2.
		ArrayList<String> atividades = new ArrayList<String>();
		for (int i = 0; i < rows.length(); i++) {
			if (!atividades.contains(rows.getJSONObject(i).getString("nomeAula"))) {
				atividades.add(rows.getJSONObject(i).getString("nomeAula"));
			}
		}
		for (String atividade : atividades) {
			boolean cabecalho = false;
			for (int i = 0; i < rows.length(); i++) {
				JSONObject row = rows.getJSONObject(i);
				if (!row.getString("nomeAula").equals(atividade)) {
					continue;
				}
				if (!cabecalho) {
					// One header item is built per activity, from its first row; the click
					// listener and getView treat an item whose professor is null as a header.
					aulas.add(new ClassItem(atividade, row.getString("nome_imagem"), null, null));
					cabecalho = true;
				}
				// optInt gives 0 when aulaReservada is absent, so such rows count as not booked.
				// Booked rows keep horas exactly as sent and also carry idReservasAtividadesGrupo.
				if (row.optInt("aulaReservada") == 1) {
					ClassItem aula = new ClassItem(atividade, row.getString("horas"), row.getString("professor"),
							row.getString("local"), row.getInt("numVagasOcupadas"), row.getInt("numVagasTotal"), 0, 0,
							row.getInt("idAula"), row.getString("duracao"), row.getInt("idReservasAtividadesGrupo"));
					aula.aulaReservada = 1;
					aulas.add(aula);
				} else {
					// Free rows cut horas to its first five characters, for example "09:30:00"
					// becomes "09:30". A shorter value throws, and the whole load ends in the
					// error dialog.
					aulas.add(new ClassItem(atividade, row.getInt("idAula"), row.getString("descricaoCurta"),
							row.getString("descricaoLonga"), row.getString("horas").substring(0, 5), row.getString("professor"),
							row.getString("local"), row.getInt("numVagasOcupadas"), row.getInt("numVagasTotal"), row.getString("duracao")));
				}
			}
		}
		// The empty message shows only when the reply had no rows at all, since every row adds at
		// least a header.
		textViewSemAulas.setVisibility(aulas.isEmpty() ? View.VISIBLE : View.GONE);
		listViewClasses.setAdapter(new ArrayAdapter<ClassItem>(this, android.R.layout.simple_list_item_1, aulas) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView view = (TextView) super.getView(position, convertView, parent);
				ClassItem aula = getItem(position);
				// Typeface and background are set in both branches because the adapter reuses
				// views, so a recycled header row must not stay bold or grey.
				if (aula.professor == null) {
					view.setText(aula.nomeAula);
					view.setTypeface(null, Typeface.BOLD);
					view.setBackgroundColor(Color.LTGRAY);
				} else {
					// Free places are numVagasTotal minus numVagasOcupadas; for example, 20 total
					// with 18 taken shows 2.
					view.setText(aula.horas + " (" + aula.duracao + " min) - " + aula.nomeAula
							+ "\nProf.: " + aula.professor + " | " + aula.local
							+ " | Vagas livres: " + (aula.numVagasTotal - aula.numVagasOcupadas)
							+ (aula.aulaReservada == 1 ? "\nJÁ RESERVADA" : ""));
					view.setTypeface(null, Typeface.NORMAL);
					view.setBackgroundColor(aula.aulaReservada == 1 ? Color.rgb(200, 230, 200) : Color.TRANSPARENT);
				}
				return view;
			}
		});
	}

	private void reservarAula(final ClassItem aula) {
		// Employee mode always sets numSocio in onCreate, so this stops only member mode when the
		// reply had no loginUserClientTablet.
		if (numSocio == null) {
			showAlertDialogMessage("Reserva de Aulas", "Para reservar uma aula, inicie sessão primeiro.");
			return;
		}
		try {
			JSONObject jsonParams = new JSONObject();
			jsonParams.put("gymName", prefs.getString("gymName", ""));
			jsonParams.put("numSocio", numSocio);
			jsonParams.put("idAula", aula.idAula);
			// Each endpoint names its success key differently, so the key is chosen together with
			// the URL.
			final String flag = modoFuncionario ? "successAddReservationOfClientToActivityGroupClassesGuestMember"
					: "successAddReservationOfClientToActivityGroupClasses";
			progressDialog = ProgressDialog.show(this, "", "A reservar a aula.\n\nPor favor aguarde...");
			RestClient.postJson(getApplicationContext(), Constants.BASE_URL,
					modoFuncionario ? Constants.ADD_RESERVATION_URL_GUEST_MEMBER : Constants.ADD_RESERVATION_URL,
					new StringEntity(jsonParams.toString(), "UTF-8"), new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers, byte[] response) {
							progressDialog.dismiss();
							try {
								JSONObject json = new JSONObject(new String(response, "UTF-8"));
								if (json.getInt(flag) == 1) {
									if (prefs.getBoolean("use_printer", false)) {
										new OnVirtualGymGenericLoginActivity.PrinterJobTicket(aula.nomeAula, numSocio,
												aula.professor, aula.horas, prefs, nomeSocio).execute();
										showAlertDialogMessage("Reserva de Aulas", "Aula reservada com sucesso.\n\nRetire o ticket.");
									} else {
										showAlertDialogMessage("Reserva de Aulas", "Aula reservada com sucesso.");
									}
								} else {
									// A refusal shows the server's message when present. getInt
									// throws if the key is missing, and that reaches the generic
									// message in the catch.
									showAlertDialogMessage("Reserva de Aulas", json.optString("message", "Lamentamos, mas não foi possivel efetuar a reserva!"));
								}
							} catch (Exception e) {
								e.printStackTrace();
								showAlertDialogMessage("Reserva de Aulas", "Lamentamos, mas não foi possivel efetuar a reserva!");
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
							progressDialog.dismiss();
							showAlertDialogMessage("Reserva de Aulas", "Lamentamos, mas ocorreu um erro ao comunicar com o servidor!");
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// mostra a mensagem e volta ao login das aulas ao carregar em Ok ou passados 10 segundos
	private void showAlertDialogMessage(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		// The dialog is not cancelable, so it can only close through Ok or the timer, and both go
		// back to the login.
		builder.setCancelable(false);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				backToLogin(null);
			}
		});
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		final AlertDialog alertDialog = builder.create();
		alertDialog.show();
		// After 10000 ms, ticking every 1000 ms with nothing done per tick, the timer closes the
		// dialog only if it is still open. Once Ok has been pressed the dialog is no longer
		// showing, so the timer does not call backToLogin again.
		new CountDownTimer(10000, 1000) {
			public void onTick(long millisUntilFinished) {
			}

			public void onFinish() {
				if (alertDialog.isShowing()) {
					alertDialog.dismiss();
					backToLogin(null);
				}
			}
		}.start();
	}

	public void backToLogin(View v) {
		// This stops a second caller from starting the login again once this activity is already
		// finishing.
		if (!isFinishing()) {
			// The target class comes from OnVirtualGymChooseTabletMode.logOutScreen, given the
			// class login as its candidate; CLEAR_TOP removes screens above that target when it is
			// already in the task.
			Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymChooseTabletMode.logOutScreen(this, VirtualGymLoginClassActivity.class));
			mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(mainScreen);
			finish();
		}
	}
}
