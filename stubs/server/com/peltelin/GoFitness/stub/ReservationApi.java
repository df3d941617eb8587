/*
 * Stand-in for the gym's server, reservations part: the PT login and the PT session bookings
 * (apiPTServices.php), and the login/booking of the gym's own reservation types. Data under
 * "ptEmployees", "ptClientManagers", "ptDurations", "ptPacks", "ptReservations",
 * "genericReservations" and the "options"/"employees" of "reservationTypes" in stubs/gym-data.json.
 */
package com.peltelin.GoFitness.stub;

import com.peltelin.GoFitness.stub.GymServer.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static com.peltelin.GoFitness.stub.GymServer.reply;

public class ReservationApi {

    public static void register(GymServer server) {
        // the token each member got at his last PT login; the bookings must carry it
        Map<String, String> tokens = new HashMap<>();
        server.on("loginGenericReservation/pt", r -> ptLogin(server, tokens, r));
        server.on("addReservationOfPtNew", r -> addReservationOfPt(server, tokens, r, true));
        server.on("addReservationOfPtOld", r -> addReservationOfPt(server, tokens, r, false));
        server.on("loginGenericReservation/generic", r -> genericLogin(server, r));
    }

    private static JSONObject ptLogin(GymServer server, Map<String, String> tokens, Request r) throws JSONException {
        JSONObject member = server.member(r);
        if (member == null) {
            return reply("successLoginGenericReservation", 0);
        }
        if (member.getInt("estado") != 1) {
            return reply("successLoginGenericReservation", 3).put("message", "O sócio encontra-se inativo. Por favor, dirija-se à receção.");
        }
        String numSocio = member.getString("numSocio");
        String token = UUID.randomUUID().toString();
        tokens.put(numSocio, token);
        JSONObject out = reply("successLoginGenericReservation", 1).put("token", token)
                .put("getUserTablet", new JSONArray().put(reply("nome", member.getString("nome")).put("numSocio", numSocio)));
        JSONArray manager = new JSONArray();
        String numFuncionario = "";
        for (JSONObject client : server.where("ptClientManagers", "numSocio", numSocio)) {
            numFuncionario = client.getString("numFuncionario");
            manager.put(server.where("ptEmployees", "numFuncionario", numFuncionario).get(0));
        }
        out.put("getClientManagerTablet", manager);
        JSONArray others = new JSONArray();
        JSONArray employees = server.data.getJSONArray("ptEmployees");
        for (int i = 0; i < employees.length(); i++) {
            if (!employees.getJSONObject(i).getString("numFuncionario").equals(numFuncionario)) {
                others.put(employees.getJSONObject(i));
            }
        }
        out.put("getOtherPtEmployees", others);
        List<JSONObject> packs = server.where("ptPacks", "numSocio", numSocio);
        JSONArray sessions = new JSONArray();
        for (JSONObject pack : packs) {
            if (pack.getInt("sessoesRealizadas") < pack.getInt("sessoes")) {
                sessions.put(reply("idPagamentoSessoes", pack.getString("idPagamentoSessoes")).put("duracao", pack.getString("duracao")));
            }
        }
        if (sessions.length() > 0) {
            return out.put("getSessionOfUser", sessions);
        }
        out.put("getPtTablet", server.data.getJSONArray("ptDurations"));
        if (!packs.isEmpty()) {
            out.put("successLoginGenericReservation", 6).put("message",
                    "Já realizou todas as sessões do seu pack.\nPretende marcar uma sessão avulsa?");
        }
        return out;
    }

    private static JSONObject addReservationOfPt(GymServer server, Map<String, String> tokens, Request r, boolean byPack) throws JSONException {
        String flag = byPack ? "successAddReservationOfPtNew" : "successAddReservationOfPtOld";
        String numSocio = r.get("numSocio");
        if (!tokens.containsKey(numSocio) || !tokens.get(numSocio).equals(r.get("token"))) {
            return reply(flag, 0).put("message", "A sua sessão expirou. Por favor, faça login novamente.");
        }
        List<JSONObject> trainer = server.where("ptEmployees", "numFuncionario", r.get("numFuncionario"));
        if (trainer.isEmpty()) {
            return reply(flag, 0).put("message", "Personal trainer inválido.");
        }
        String hora = LocalDateTime.now().format(DateTimeFormatter.ofPattern("HH:mm"));
        JSONObject reservation = reply("numSocio", numSocio).put("numFuncionario", r.get("numFuncionario"))
                .put("data", LocalDateTime.now().toString());
        String message = "Sessão marcada para as " + hora + " com " + trainer.get(0).getString("nickname") + ".";
        if (byPack) {
            JSONObject pack = null;
            for (JSONObject candidate : server.where("ptPacks", "idPagamentoSessoes", r.get("idPagamentoSessoes"))) {
                if (candidate.getString("numSocio").equals(numSocio)) {
                    pack = candidate;
                }
            }
            if (pack == null || pack.getInt("sessoesRealizadas") >= pack.getInt("sessoes")) {
                return reply(flag, 0).put("message", "Não tem sessões disponíveis neste pack.");
            }
            pack.put("sessoesRealizadas", pack.getInt("sessoesRealizadas") + 1);
            reservation.put("idPagamentoSessoes", pack.getString("idPagamentoSessoes")).put("duracao", pack.getString("duracao"));
            message += "\nRestam " + (pack.getInt("sessoes") - pack.getInt("sessoesRealizadas")) + " sessões no seu pack.";
        } else {
            if (server.where("ptDurations", "duracao", r.get("duracao")).isEmpty()) {
                return reply(flag, 0).put("message", "Duração inválida.");
            }
            reservation.put("duracao", r.get("duracao"));
        }
        server.data.getJSONArray("ptReservations").put(reservation);
        server.log("PT session " + reservation);
        return reply(flag, 1).put("message", message);
    }

    private static JSONObject genericLogin(GymServer server, Request r) throws JSONException {
        JSONObject member = server.member(r);
        if (member == null) {
            return reply("successLoginGenericReservation", 0).put("message", "Sócio não encontrado. Verifique os dados introduzidos.");
        }
        if (member.getInt("estado") != 1) {
            return reply("successLoginGenericReservation", 0).put("message", "O sócio encontra-se inativo. Por favor, dirija-se à receção.");
        }
        List<JSONObject> types = server.where("reservationTypes", "idTiposReserva", r.get("idTiposReserva"));
        if (types.isEmpty() || !types.get(0).has("options")) {
            return reply("successLoginGenericReservation", 0).put("message", "Este tipo de reserva não está disponível.");
        }
        JSONObject type = types.get(0);
        JSONArray options = type.getJSONArray("options");
        JSONArray employees = type.optJSONArray("employees") == null ? new JSONArray() : type.getJSONArray("employees");
        String numSocio = member.getString("numSocio");
        JSONObject out = reply("successLoginGenericReservation", 1).put("numSocio", numSocio)
                .putOpt("nome", "1".equals(r.get("showName")) ? member.getString("nome") : null)
                .put("getEmployees", employees).put("getOptions", options);
        String idOpcoesReserva = r.get("idOpcoesReserva");
        if (idOpcoesReserva.isEmpty() && options.length() == 1 && employees.length() == 0) {
            idOpcoesReserva = options.getJSONObject(0).getString("idOpcoesReserva");
        }
        if (idOpcoesReserva.isEmpty()) {
            return out;
        }
        JSONObject option = null;
        for (int i = 0; i < options.length(); i++) {
            if (options.getJSONObject(i).getString("idOpcoesReserva").equals(idOpcoesReserva)) {
                option = options.getJSONObject(i);
            }
        }
        if (option == null) {
            return out.put("successAddGenericReservation", 0).put("message", "Opção de reserva inválida.");
        }
        boolean employeeFound = employees.length() == 0;
        for (int i = 0; i < employees.length(); i++) {
            employeeFound |= employees.getJSONObject(i).getString("numFuncionario").equals(r.get("numFuncionario"));
        }
        if (!employeeFound) {
            return out.put("successAddGenericReservation", 0).put("message", "Por favor, escolha um funcionário.");
        }
        String today = LocalDate.now().toString();
        JSONArray reservations = server.data.getJSONArray("genericReservations");
        for (int i = 0; i < reservations.length(); i++) {
            JSONObject old = reservations.getJSONObject(i);
            if (old.getString("numSocio").equals(numSocio) && old.getString("idOpcoesReserva").equals(idOpcoesReserva)
                    && old.getString("data").equals(today)) {
                return out.put("successAddGenericReservation", 0)
                        .put("message", "Já tem uma reserva de " + option.getString("descricao") + " para hoje.");
            }
        }
        JSONObject reservation = reply("numSocio", numSocio).put("idTiposReserva", type.getString("idTiposReserva"))
                .put("idOpcoesReserva", idOpcoesReserva).put("numFuncionario", r.get("numFuncionario")).put("data", today);
        reservations.put(reservation);
        server.log("reservation " + reservation);
        return out.put("successAddGenericReservation", 1);
    }
}
