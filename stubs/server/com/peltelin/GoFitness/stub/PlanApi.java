/*
 * Stand-in for the gym's server, training-plan part: the plan login (loginGenericReservation with
 * typeOfLogin 1) and finishTrainingPlanOfClient, over the "plans" of stubs/gym-data.json (one plan
 * per member, its exercises of the four types and its letters). Finishing a letter stores it as
 * nomePlano with today's date, which the next login's plan rotation reads.
 */
package com.peltelin.GoFitness.stub;

import static com.peltelin.GoFitness.stub.GymServer.reply;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

class PlanApi {

    static void register(GymServer server) {
        server.on("loginGenericReservation/plan", r -> login(server, r));
        server.on("finishTrainingPlanOfClient", r -> finish(server, r));
    }

    /**
     * 0: no member has that username, number or tag; 2: the username exists but the password is
     * wrong; 3: the member is inactive (with title and message); 1: the member and his plan, if any.
     */
    private static JSONObject login(GymServer server, GymServer.Request request) throws Exception {
        JSONObject member = server.member(request);
        if (member == null) {
            boolean knownUsername = request.has("username") && !server.where("members", "username", request.get("username")).isEmpty();
            server.log("plan login refused: " + request.get("username") + request.get("numSocio") + request.get("tagRFID"));
            return reply("successLoginGenericReservation", knownUsername ? "2" : "0");
        }
        if (member.optInt("estado") != 1) {
            return reply("successLoginGenericReservation", "3").put("title", "Sócio inativo")
                    .put("message", "Olá " + member.getString("nome") + ", o seu número de sócio não se encontra ativo.\nPor favor dirija-se à receção.");
        }
        List<JSONObject> plans = server.where("plans", "numSocio", member.getString("numSocio"));
        // a member without a plan: the SQL MAX of no rows is null
        JSONObject plan = plans.isEmpty() ? new JSONObject() : plans.get(0);
        String token = UUID.randomUUID().toString();
        plan.put("token", token);

        String nascimento = plan.optString("dataDeNascimento", "");
        JSONObject user = new JSONObject()
                .put("numSocio", member.getString("numSocio"))
                .put("nome", member.getString("nome"))
                .put("codigo", member.getString("numSocio"))
                .put("sexo", column(plan, "sexo"))
                .put("idade", nascimento.isEmpty() ? JSONObject.NULL
                        : String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - Integer.parseInt(nascimento.substring(6))))
                .put("dataDeNascimento", column(plan, "dataDeNascimento"))
                .put("MAX(id_planoTreino)", column(plan, "id_planoTreino"))
                .put("MAX(numEsquema)", column(plan, "numEsquema"))
                .put("nomePlano", column(plan, "nomePlano"))
                .put("dataFinalizacaoPlano", column(plan, "dataFinalizacaoPlano"));

        JSONArray exercises = plan.optJSONArray("exercicios") == null ? new JSONArray() : plan.getJSONArray("exercicios");
        JSONArray letters = new JSONArray();
        for (String letter : letters(plan)) {
            letters.put(reply("plano", letter));
        }
        JSONArray data = new JSONArray();
        if (plan.has("dados")) {
            data.put(plan.getJSONObject("dados"));
        }
        return reply("successLoginGenericReservation", "1").put("token", token)
                .put("getUser", new JSONArray().put(user))
                .put("planExercises", exercises)
                .put("getDataTrainingPlan", data)
                .put("getNumberTrainingPlans", letters);
    }

    /** A column of the plan's row, null (as SQL gives it) when the member has none. */
    private static Object column(JSONObject plan, String key) {
        return plan.has(key) ? plan.opt(key) : JSONObject.NULL;
    }

    /** The plan's letters in the order their exercises list them. */
    private static List<String> letters(JSONObject plan) throws Exception {
        List<String> letters = new ArrayList<>();
        JSONArray exercises = plan.optJSONArray("exercicios");
        for (int i = 0; exercises != null && i < exercises.length(); i++) {
            String letter = exercises.getJSONObject(i).getString("plano");
            if (!letters.contains(letter)) {
                letters.add(letter);
            }
        }
        return letters;
    }

    /** numSocio, the token of his login and the plan letter (plano) finished today. */
    private static JSONObject finish(GymServer server, GymServer.Request request) throws Exception {
        List<JSONObject> plans = server.where("plans", "numSocio", request.get("numSocio"));
        if (plans.isEmpty() || !plans.get(0).optString("token").equals(request.get("token"))) {
            return reply("successFinishTrainingPlanOfClient", 0).put("message", "Sessão inválida. Por favor volte a entrar.");
        }
        JSONObject plan = plans.get(0);
        if (!letters(plan).contains(request.get("plano"))) {
            return reply("successFinishTrainingPlanOfClient", 0).put("message", "O plano " + request.get("plano") + " não existe.");
        }
        plan.put("nomePlano", request.get("plano"));
        plan.put("dataFinalizacaoPlano", new SimpleDateFormat("dd/MM/yyyy").format(new Date()));
        server.log("member " + request.get("numSocio") + " finished plan " + request.get("plano"));
        return reply("successFinishTrainingPlanOfClient", 1);
    }
}
