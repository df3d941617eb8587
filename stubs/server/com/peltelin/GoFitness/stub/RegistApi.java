/*
 * Stand-in for the gym's server, registration part: the member's state check, the registration
 * code "sent" by e-mail (written to the server's log) and the registration of username and
 * password with that code. Data: the shared "members" rows (estado 1 active, email,
 * codigoRegisto, username, password).
 */
package com.peltelin.GoFitness.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.Random;

class RegistApi {

    static void register(GymServer server) {
        // 0 unknown member, 1 with the e-mail on file, 2 inactive, 3 no e-mail
        server.on("verifyStateOfClient", r -> {
            List<JSONObject> found = server.where("members", "numSocio", r.get("numSocio"));
            if (found.isEmpty()) {
                return GymServer.reply("successVerifyStateOfClient", 0);
            }
            JSONObject member = found.get(0);
            if (member.optInt("estado") != 1) {
                return GymServer.reply("successVerifyStateOfClient", 2);
            }
            if (member.optString("email").isEmpty()) {
                return GymServer.reply("successVerifyStateOfClient", 3);
            }
            return GymServer.reply("successVerifyStateOfClient", 1).put("verifyStateOfClient",
                    new JSONArray().put(GymServer.reply("email", member.getString("email"))));
        });

        // Makes the member's code when there is none yet and e-mails it to the address on file.
        server.on("sendRegisterCodeToClient", r -> {
            List<JSONObject> found = server.where("members", "numSocio", r.get("numSocio"));
            if (found.isEmpty() || found.get(0).optInt("estado") != 1 || found.get(0).optString("email").isEmpty()) {
                return GymServer.reply("successSendRegisterCodeToClient", 0);
            }
            JSONObject member = found.get(0);
            if (member.optString("codigoRegisto").isEmpty()) {
                member.put("codigoRegisto", String.valueOf(1000 + new Random().nextInt(9000)));
            }
            server.log("email to " + member.getString("email") + ": registration code " + member.getString("codigoRegisto"));
            return GymServer.reply("successSendRegisterCodeToClient", 1);
        });

        // 1 registered, 0 unknown member or wrong code, 2 username taken by another member
        server.on("registClient", r -> {
            List<JSONObject> found = server.where("members", "numSocio", r.get("numSocio"));
            if (found.isEmpty() || found.get(0).optString("codigoRegisto").isEmpty()
                    || !found.get(0).optString("codigoRegisto").equals(r.get("codigoRegisto"))) {
                return GymServer.reply("successRegistClient", 0);
            }
            JSONObject member = found.get(0);
            for (JSONObject other : server.where("members", "username", r.get("username"))) {
                if (other != member) {
                    return GymServer.reply("successRegistClient", 2);
                }
            }
            member.put("username", r.get("username"));
            member.put("password", r.get("password"));
            return GymServer.reply("successRegistClient", 1);
        });
    }
}
