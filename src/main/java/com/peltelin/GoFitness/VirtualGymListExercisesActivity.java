/*
 * Builds the screen from two sources: member and plan data read from the shared prefs, and the
 * exercises held by the ListaPlanoTreino singleton. onCreate adds one button per plan label and
 * then calls mostrarPlano. mostrarPlano rebuilds the exercise list for one letter, disables that
 * letter's button and calls mostrarExercicio for the first match, which highlights the row and
 * builds a LazyAdapter for the image button. The letter on display lives in planoAtual, which
 * finalizarPlano sends to the server; on a success code voltarAoLogin returns to the login.
 */
package com.peltelin.GoFitness;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.peltelin.GoFitness.lazyImages.LazyAdapter;
import com.peltelin.GoFitness.library.Alongamentos;
import com.peltelin.GoFitness.library.CardioFitness;
import com.peltelin.GoFitness.library.Constants;
import com.peltelin.GoFitness.library.ListaPlanoTreino;
import com.peltelin.GoFitness.library.Musculacao;
import com.peltelin.GoFitness.library.RestClient;
import com.peltelin.GoFitness.library.SubPlanoTreino;
import com.peltelin.GoFitness.library.TreinoFuncional;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in member's training plan, as VirtualGymLoginActivity left it in ListaPlanoTreino and
 * the prefs: his name, the plan data, the plan letters and the exercises of the current letter
 * (LastTrainingPlan, else planoTreinoMenu). The image of the chosen exercise shows on
 * bt_imagemExercicio. Finishing the plan tells the server which letter was done today and goes
 * back to the login.
 */
public class VirtualGymListExercisesActivity extends Activity {
    /**
     * Same prefs file the other tablet screens use; read here for display and again in
     * finalizarPlano for the request fields.
     */
    private SharedPreferences prefs;
    /**
     * Shared singleton filled before this screen opens; mostrarPlano walks it by index on every
     * plan change.
     */
    private ListaPlanoTreino planoTreino = ListaPlanoTreino.getSingletonInstance();
    private LinearLayout linearLayoutPlanos, linearLayoutExercicios;
    private TextView textViewPlanoAtual;
    private ImageButton bt_imagemExercicio;
    private Button buttonFinalizarPlano;
    private ProgressBar progressBar;
    /**
     * Letter of the plan on display, set only by mostrarPlano; finalizarPlano sends it and shows
     * it in its toast.
     */
    private String planoAtual;
    /**
     * Replaced on each mostrarExercicio call; only the latest adapter is kept.
     */
    LazyAdapter lazyAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_exercises);
        // Opened before the text views are filled, since every label below reads from it.
        prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

        linearLayoutPlanos = (LinearLayout) findViewById(R.id.linearLayoutPlanos);
        linearLayoutExercicios = (LinearLayout) findViewById(R.id.linearLayoutExercicios);
        textViewPlanoAtual = (TextView) findViewById(R.id.textViewPlanoAtual);
        bt_imagemExercicio = (ImageButton) findViewById(R.id.bt_imagemExercicio);
        buttonFinalizarPlano = (Button) findViewById(R.id.buttonFinalizarPlano);
        progressBar = (ProgressBar) findViewById(R.id.progressBar1);

        ((TextView) findViewById(R.id.textViewNome)).setText(prefs.getString("nome", ""));
        ((TextView) findViewById(R.id.textViewNumSocio)).setText("Sócio nº " + prefs.getString("numSocio", ""));
        ((TextView) findViewById(R.id.textViewProgramaTreino)).setText(prefs.getString("programaTreino", ""));
        // The login stores most values with a leading space after their label
        ((TextView) findViewById(R.id.textViewDadosPlano)).setText("Método de treino:" + prefs.getString("metodoTreino", "")
                + "\nModo de aplicação:" + prefs.getString("modoAplicacao", "")
                + "\nTipo de trabalho muscular:" + prefs.getString("tipoTrabalhoMuscular", "")
                + "\nIntensidade:" + prefs.getString("intensidade", "")
                + "\nMassa gorda: " + prefs.getString("massa_gorda", "")
                + "\nFrequência:" + prefs.getString("frequenciaTreino", "")
                + "\nObservações:" + prefs.getString("observacoesTreino", "")
                + "\nProfessor:" + prefs.getString("professor", "")
                + "\nInício do plano: " + prefs.getString("inicioPlano", "")
                + "\nFim do plano: " + prefs.getString("fimPlano", "")
                + "\nPatologias: " + prefs.getString("patologias", ""));

        // listOfPlans holds the labels "PLANO A;PLANO B;"
        for (String label : prefs.getString("listOfPlans", "").split(";")) {
            // split of an empty pref gives one empty string, and a leading ";" gives an empty
            // first label; both are skipped, so no blank buttons appear.
            if (label.length() > 0) {
                // Drops the first six characters without checking them, so "PLANO B" gives "B";
                // this letter is both the tag and the value passed to mostrarPlano.
                final String plano = label.substring("PLANO ".length());
                Button buttonPlano = new Button(this);
                buttonPlano.setText(label);
                // mostrarPlano compares each child's tag to the letter shown to decide which
                // button to disable.
                buttonPlano.setTag(plano);
                buttonPlano.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mostrarPlano(plano);
                    }
                });
                linearLayoutPlanos.addView(buttonPlano);
            }
        }

        // LastTrainingPlan wins when set; an empty value falls back to planoTreinoMenu, and a
        // missing one of those to "A".
        String plano = prefs.getString("LastTrainingPlan", "");
        if (plano.length() == 0) {
            plano = prefs.getString("planoTreinoMenu", "A");
        }
        mostrarPlano(plano);
    }

    /**
     * Lists the exercises of one plan letter and shows the first one.
     */
    public void mostrarPlano(String plano) {
        planoAtual = plano;
        textViewPlanoAtual.setText("PLANO " + plano);
        // Disables only the button whose tag equals the shown letter, so the member can switch to
        // any other plan but not reload the current one.
        for (int i = 0; i < linearLayoutPlanos.getChildCount(); i++) {
            View buttonPlano = linearLayoutPlanos.getChildAt(i);
            buttonPlano.setEnabled(!plano.equals(buttonPlano.getTag()));
        }

        // The list is rebuilt from scratch on every call, so rows of the previous letter never
        // remain.
        linearLayoutExercicios.removeAllViews();
        SubPlanoTreino primeiro = null;
        for (int i = 0; i < planoTreino.receberTamanho(); i++) {
            final SubPlanoTreino exercicio = planoTreino.receberExercicioPorId(i);
            // Only the first character of the letter is compared with the exercise's plan char, so
            // "A" and "AB" match the same exercises.
            if (exercicio.getPlano() != plano.charAt(0)) {
                continue;
            }
            // The first match in singleton order is the one shown when a plan opens.
            if (primeiro == null) {
                primeiro = exercicio;
            }
            TextView textViewExercicio = new TextView(this);
            textViewExercicio.setText(descricaoExercicio(exercicio));
            textViewExercicio.setTextSize(18);
            textViewExercicio.setPadding(8, 12, 8, 12);
            // The exercise object is the tag so mostrarExercicio can find its row by identity.
            textViewExercicio.setTag(exercicio);
            textViewExercicio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mostrarExercicio(exercicio);
                }
            });
            linearLayoutExercicios.addView(textViewExercicio);
        }

        // A letter with no exercises shows a notice and clears the image, so the image of the
        // previous plan does not remain.
        if (primeiro == null) {
            TextView textViewVazio = new TextView(this);
            textViewVazio.setText("Este plano não tem exercícios.");
            linearLayoutExercicios.addView(textViewVazio);
            bt_imagemExercicio.setImageDrawable(null);
        } else {
            mostrarExercicio(primeiro);
        }
    }

    /**
     * Marks the exercise in the list and shows its image, through a LazyAdapter that loads the
     * images of the whole plan.
     */
    public void mostrarExercicio(SubPlanoTreino exercicio) {
        for (int i = 0; i < linearLayoutExercicios.getChildCount(); i++) {
            View linha = linearLayoutExercicios.getChildAt(i);
            // Rows are matched by reference (==), not by equals, so only the row built for this
            // very object is highlighted and every other row is cleared.
            linha.setBackgroundColor(linha.getTag() == exercicio ? Color.rgb(200, 230, 255) : Color.TRANSPARENT);
        }
        // A new adapter is built for every choice, with the chosen exercise as the one whose image
        // goes on the button.
        lazyAdapter = new LazyAdapter(this, planoTreino, bt_imagemExercicio, exercicio);
    }

    /**
     * The exercise's sequence and name, then the fields of its type.
     */
    public String descricaoExercicio(SubPlanoTreino exercicio) {
        // For example, sequence 3 and name "Supino" start the text as "3. Supino"; the type fields
        // follow on new lines.
        StringBuilder texto = new StringBuilder(exercicio.getSequencia() + ". " + exercicio.getNome());
        // The instanceof checks run in this order and only the first match adds its fields; an
        // exercise of none of these types shows just the sequence and name.
        if (exercicio instanceof Musculacao) {
            Musculacao musculacao = (Musculacao) exercicio;
            texto.append(" (" + musculacao.getDescricao() + ")");
            texto.append("\nSéries: " + musculacao.getSeries() + "   Repetições: " + musculacao.getRepeticoes() + "   Carga: " + musculacao.getCarga()
                    + "   Intervalo: " + musculacao.getIntervalo() + "   Máquina nº " + musculacao.getNumeroMaquina());
        } else if (exercicio instanceof TreinoFuncional) {
            TreinoFuncional treinoFuncional = (TreinoFuncional) exercicio;
            texto.append(" (" + treinoFuncional.getDescricao() + ")");
            texto.append("\nSéries: " + treinoFuncional.getSeries() + "   Repetições: " + treinoFuncional.getRepeticoes() + "   Carga: " + treinoFuncional.getCarga()
                    + "   Intervalo: " + treinoFuncional.getIntervalo() + "   Tempo: " + treinoFuncional.getTempo());
        } else if (exercicio instanceof CardioFitness) {
            CardioFitness cardioFitness = (CardioFitness) exercicio;
            texto.append("\nTempo: " + cardioFitness.getTempo() + "   Velocidade: " + cardioFitness.getVelocidade() + "   Inclinação/Nível: "
                    + cardioFitness.getInclinacaoNivel() + "   FCT: " + cardioFitness.getFCT());
        } else if (exercicio instanceof Alongamentos) {
            Alongamentos alongamentos = (Alongamentos) exercicio;
            texto.append("\nSéries: " + alongamentos.getSeries() + "   Tempo: " + alongamentos.getTempo() + "   Músculo: " + alongamentos.getMusculoAgonista());
        }
        // The text "null" is skipped as well as an empty value, so such a field adds no line.
        if (exercicio.getEspecificacao().length() > 0 && !exercicio.getEspecificacao().equals("null")) {
            texto.append("\n" + exercicio.getEspecificacao());
        }
        if (exercicio.getObservacoes().length() > 0 && !exercicio.getObservacoes().equals("null")) {
            texto.append("\nObservações: " + exercicio.getObservacoes());
        }
        return texto.toString();
    }

    /**
     * Tells the server the member did the plan letter shown today; the next login's rotation reads
     * it. Back to the login on success.
     */
    public void finalizarPlano(View v) {
        // A JSONException here is only printed; the request is still sent with whatever fields
        // were put.
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("gymName", prefs.getString("gymName", ""));
            jsonParams.put("numSocio", prefs.getString("numSocio", ""));
            jsonParams.put("id_planoTreino", prefs.getString("id_planoTreino", ""));
            // The letter on display, which may differ from the one the plan opened with if the
            // member switched plans.
            jsonParams.put("plano", planoAtual);
            jsonParams.put("token", prefs.getString("accessToken", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The button stays disabled and the progress bar visible until either callback runs.
        buttonFinalizarPlano.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);

        RestClient.postJson(this, Constants.BASE_URL, Constants.URL_FINALIZE_TRAINING_PLAN, new StringEntity(jsonParams.toString(), "UTF-8"), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                progressBar.setVisibility(View.GONE);
                buttonFinalizarPlano.setEnabled(true);
                try {
                    JSONObject json = new JSONObject(new String(response, "UTF-8"));
                    // Only 1 counts as success; it shows the toast and goes back to the login,
                    // passing null since voltarAoLogin ignores its view.
                    if (json.getInt("successFinishTrainingPlanOfClient") == 1) {
                        Toast.makeText(getBaseContext(), "Plano " + planoAtual + " finalizado.", Toast.LENGTH_LONG).show();
                        voltarAoLogin(null);
                    } else {
                        // A refusal shows the server's message when there is one, otherwise a
                        // generic text.
                        Toast.makeText(getBaseContext(), json.optString("message", "Não foi possível finalizar o plano."), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getBaseContext(), "Não foi possível finalizar o plano.", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // Network or HTTP failure restores the button so the member can try again.
                progressBar.setVisibility(View.GONE);
                buttonFinalizarPlano.setEnabled(true);
                Toast.makeText(getBaseContext(), "Falhou o acesso à internet...", Toast.LENGTH_LONG).show();
            }
        });
    }

    public void voltarAoLogin(View v) {
        Intent loginScreen = new Intent(getApplicationContext(), OnVirtualGymChooseTabletMode.logOutScreen(this, VirtualGymLoginActivity.class));
        // CLEAR_TOP reuses the login if it is in the task and drops the screens above it.
        loginScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The NPS ids go on only when both came with this screen
        Bundle extras = getIntent().getExtras();
        // Both keys must be present: getInt returns 0 for a missing key, so copying only one would
        // pass a 0 for the other.
        if (extras != null && extras.containsKey("idQuestionariosNPS") && extras.containsKey("idTipoQuestionarioNPS")) {
            loginScreen.putExtra("idQuestionariosNPS", extras.getInt("idQuestionariosNPS"));
            loginScreen.putExtra("idTipoQuestionarioNPS", extras.getInt("idTipoQuestionarioNPS"));
        }
        startActivity(loginScreen);
        // finish removes this screen as well.
        finish();
    }
}
