/*
 * Stand-in for the gym's server, group classes part: the class login of the tablet
 * (loginUserClientTablet), the staff view of today's classes (getDetailsGroupClassFromEmployee) and
 * the bookings of a member or a guest. Today's classes come from the weekly schedule in
 * gym-data.json "classes"; every booking is added to "classes"."reservations" and takes a place.
 */
package com.peltelin.GoFitness.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

public class ClassesApi {
    private final GymServer server;

    private ClassesApi(GymServer server) {
        this.server = server;
    }

    static void register(GymServer server) {
        ClassesApi api = new ClassesApi(server);
        server.on("loginUserClientTablet", api::loginUserClientTablet);
        server.on("getDetailsGroupClassFromEmployee", api::getDetailsGroupClassFromEmployee);
        server.on("addReservationOfClientToActivityGroupClasses",
                r -> api.addReservation(r, "successAddReservationOfClientToActivityGroupClasses", true));
        server.on("addReservationOfClientToActivityGroupClassesGuestMember",
                r -> api.addReservation(r, "successAddReservationOfClientToActivityGroupClassesGuestMember", false));
    }

    private JSONObject classes() throws JSONException {
        return server.data.getJSONObject("classes");
    }

    private JSONArray reservations() throws JSONException {
        return classes().getJSONArray("reservations");
    }

    /** The member's booking of that class today, or null. */
    private JSONObject reservation(int idAula, String numSocio) throws JSONException {
        for (int i = 0; i < reservations().length(); i++) {
            JSONObject booking = reservations().getJSONObject(i);
            if (booking.getInt("idAula") == idAula && booking.getString("numSocio").equals(numSocio)
                    && booking.getString("data").equals(LocalDate.now().toString())) {
                return booking;
            }
        }
        return null;
    }

    private int placesTaken(JSONObject aula) throws JSONException {
        int taken = aula.optInt("vagasJaOcupadas");
        for (int i = 0; i < reservations().length(); i++) {
            JSONObject booking = reservations().getJSONObject(i);
            if (booking.getInt("idAula") == aula.getInt("idAula") && booking.getString("data").equals(LocalDate.now().toString())) {
                taken++;
            }
        }
        return taken;
    }

    private String studio(String id) throws JSONException {
        List<JSONObject> studios = server.where("studios", "idLocalAtividades", id);
        return studios.isEmpty() ? "" : studios.get(0).getString("descricao");
    }

    /** Today's classes of the studios in classRoomID ("1, 2"; all studios when empty), in the schedule's order. */
    private JSONArray todaysClasses(GymServer.Request request, String numSocio) throws JSONException {
        List<String> studios = Arrays.asList(request.get("classRoomID").split("\\s*,\\s*"));
        int today = LocalDate.now().getDayOfWeek().getValue();
        JSONArray schedule = classes().getJSONArray("schedule");
        JSONArray rows = new JSONArray();
        for (int i = 0; i < schedule.length(); i++) {
            JSONObject aula = schedule.getJSONObject(i);
            if (!aula.getJSONArray("diasSemana").toString().matches(".*\\b" + today + "\\b.*")
                    || (request.has("classRoomID") && !studios.contains(aula.getString("idLocalAtividades")))) {
                continue;
            }
            JSONObject row = new JSONObject();
            for (String key : new String[]{"idAula", "nomeAula", "descricaoCurta", "descricaoLonga", "horas", "duracao",
                    "professor", "numVagasTotal", "nome_imagem"}) {
                row.put(key, aula.get(key));
            }
            row.put("local", studio(aula.getString("idLocalAtividades")));
            row.put("numVagasOcupadas", placesTaken(aula));
            if (numSocio != null) {
                JSONObject booking = reservation(aula.getInt("idAula"), numSocio);
                row.put("aulaReservada", booking == null ? 0 : 1);
                row.put("idReservasAtividadesGrupo", booking == null ? 0 : booking.getInt("idReservasAtividadesGrupo"));
            }
            rows.put(row);
        }
        return rows;
    }

    private JSONObject loginUserClientTablet(GymServer.Request request) throws JSONException {
        if (!request.has("username") && !request.has("numSocio") && !request.has("tagRFID")) {
            // no member named: today's classes alone
            return GymServer.reply("successLoginUserClientTablet", 1).put("getGroupClasses", todaysClasses(request, null));
        }
        JSONObject member = server.member(request);
        if (member == null) {
            return GymServer.reply("successLoginUserClientTablet", 0)
                    .put("message", "Os dados de identificação não estão corretos.");
        }
        if (member.getInt("estado") != 1) {
            return GymServer.reply("successLoginUserClientTablet", 3)
                    .put("message", "O seu estado de sócio não permite reservar aulas. Dirija-se à receção.");
        }
        return GymServer.reply("successLoginUserClientTablet", 1)
                .put("loginUserClientTablet", new JSONArray().put(GymServer.reply("numSocio", member.getString("numSocio"))
                        .putOpt("nome", "1".equals(request.get("showName")) ? member.getString("nome") : null)))
                .put("getGroupClasses", todaysClasses(request, member.getString("numSocio")));
    }

    private JSONObject getDetailsGroupClassFromEmployee(GymServer.Request request) throws JSONException {
        return GymServer.reply("successGetDetailsGroupClassFromEmployee", 1)
                .put("getDetailsGroupClassFromEmployee", todaysClasses(request, null));
    }

    /** Books today's class idAula for numSocio (a member, or any guest number); one place each. */
    private JSONObject addReservation(GymServer.Request request, String flag, boolean member) throws JSONException {
        String numSocio = request.get("numSocio");
        if (member) {
            List<JSONObject> found = server.where("members", "numSocio", numSocio);
            if (found.isEmpty() || found.get(0).getInt("estado") != 1) {
                return GymServer.reply(flag, 0).put("message", "Sócio sem permissão para reservar aulas.");
            }
        }
        JSONObject aula = null;
        JSONArray today = todaysClasses(request, null);
        for (int i = 0; i < today.length(); i++) {
            if (today.getJSONObject(i).getString("idAula").equals(request.get("idAula"))) {
                aula = today.getJSONObject(i);
            }
        }
        if (aula == null) {
            return GymServer.reply(flag, 0).put("message", "Esta aula não existe hoje.");
        }
        if (reservation(aula.getInt("idAula"), numSocio) != null) {
            return GymServer.reply(flag, 0).put("message", "Já tem reserva nesta aula.");
        }
        if (aula.getInt("numVagasOcupadas") >= aula.getInt("numVagasTotal")) {
            return GymServer.reply(flag, 0).put("message", "A aula está completa. Não existem vagas.");
        }
        int id = reservations().length() + 1;
        reservations().put(GymServer.reply("idReservasAtividadesGrupo", id).put("idAula", aula.getInt("idAula"))
                .put("numSocio", numSocio).put("data", LocalDate.now().toString()).put("convidado", member ? 0 : 1));
        server.log("aula " + aula.getString("nomeAula") + " " + aula.getString("horas") + " reservada para " + numSocio);
        return GymServer.reply(flag, 1);
    }
}
