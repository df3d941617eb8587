/*
 * Drives member registration through Robolectric screens against the server stub inherited from
 * AppTest. A member asks for a registration code by member number and gets it as a logged email,
 * registers with it, and then logs in. Tests chain screens with startNext, which takes the Intent
 * a screen started and builds the next activity from it. Outcomes are read from the newest
 * AlertDialog via dialogAfterClick. Server records are read and changed through server.where and
 * server.log. The tests rely on seeded members: 1005 with an email and a registration code, 1003
 * inactive, 1004 without email, and ana's username already taken.
 */
package com.peltelin.GoFitness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


public class RegistTest extends AppTest {

    @Test
    public void memberGetsCodeByEmailRegistersAndLogsIn() throws Exception {
        // Committed before the login screen is built so that the screen sees this login type when
        // it is created; under it the register button is expected to be visible.
        prefs().edit().putString("tipoLogin", "Credências de entrada na aplicação").commit();
        Activity login = Robolectric.buildActivity(VirtualGymLoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), VirtualGymLoginActivity.class).putExtra("MACADRESS", "sim")).setup().get();
        assertEquals(View.VISIBLE, login.findViewById(R.id.bt_regist).getVisibility());
        login.findViewById(R.id.bt_regist).performClick();
        Activity regist = startNext(OnVirtualGymRegistActivity.class);

        regist.findViewById(R.id.bt_requestRegistCode).performClick();
        Activity request = startNext(VirtualGymRequestRegistCodeActivity.class);
        ((EditText) request.findViewById(R.id.editTextCustomerNumber)).setText("1005");
        request.findViewById(R.id.bt_sendRegistCode).performClick();
        // The reply to the code request is not ready right after the click, so the test waits
        // until an activity is queued. Peeking leaves the Intent in place for startNext to take.
        idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Activity confirm = startNext(VirtualGymRegistCodeConfirmEmailActivity.class);
        // The confirm screen shows the email the server holds for member 1005.
        assertEquals("eva@example.com", ((TextView) confirm.findViewById(R.id.textViewEmail)).getText().toString());

        // Only a dialog newer than the one already showing is returned, so an earlier dialog can't
        // pass this check.
        AlertDialog sent = dialogAfterClick(confirm, R.id.bt_confirmEmail);
        assertTrue(shadowOf(sent).getMessage().toString().startsWith("O código de registo foi enviado para eva@example.com"));
        // The stub logs each sent mail, and the last log line is this one. The code is its final
        // space-separated word: a line ending in "registration code 4821" gives "4821".
        String mail = server.log.get(server.log.size() - 1);
        assertTrue(mail.startsWith("email to eva@example.com: registration code "));
        String code = mail.substring(mail.lastIndexOf(' ') + 1);
        // Confirming starts the registration screen again; the test keeps using the regist
        // activity it built earlier instead of the newly started one.
        ok(sent);
        assertEquals("OnVirtualGymRegistActivity", nextStarted());

        // Registers member 1005 with the emailed code and a username that is still free.
        fill(regist, "1005", code, "eva", "eva2026");
        AlertDialog done = dialogAfterClick(regist, R.id.bt_registClient);
        assertTrue(shadowOf(done).getMessage().toString().startsWith("Registo efetuado com sucesso."));
        ok(done);
        // A successful registration sends the member back to the login screen.
        assertEquals("VirtualGymLoginActivity", nextStarted());

        // A fresh login screen is built so that the new username and password are checked against
        // the updated member record.
        login = Robolectric.buildActivity(VirtualGymLoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), VirtualGymLoginActivity.class).putExtra("MACADRESS", "sim")).setup().get();
        ((EditText) login.findViewById(R.id.editTextUsername)).setText("eva");
        ((EditText) login.findViewById(R.id.editTextPassword)).setText("eva2026");
        login.findViewById(R.id.bt_connect).performClick();
        idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals("VirtualGymListExercisesActivity", nextStarted());
    }

    @Test
    public void registrationFromTheGenericLoginReturnsToItsReservationType() throws Exception {
        // Here the login type is stored under tipoLogin4; with it the generic login screen is
        // expected to show its register button.
        prefs().edit().putString("tipoLogin4", "Credências de entrada na aplicação").commit();
        // currentModeId 5 is the reservation type the registration must lead back to.
        Activity login = Robolectric.buildActivity(OnVirtualGymGenericLoginActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                OnVirtualGymGenericLoginActivity.class).putExtra("MACADRESS", "sim").putExtra("currentModeId", "5")).setup().get();
        assertEquals(View.VISIBLE, login.findViewById(R.id.bt_regist).getVisibility());
        login.findViewById(R.id.bt_regist).performClick();
        Activity regist = startNext(OnVirtualGymRegistActivity.class);

        // The registration code comes straight from the member's server record, which skips the
        // email request.
        fill(regist, "1005", server.where("members", "numSocio", "1005").get(0).getString("codigoRegisto"), "eva", "eva2026");
        ok(dialogAfterClick(regist, R.id.bt_registClient));
        // getNextStartedActivity removes the Intent, so it is read once and checked both for its
        // target screen and for the currentModeId it carries back.
        Intent back = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(OnVirtualGymGenericLoginActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("5", back.getStringExtra("currentModeId"));
    }

    @Test
    public void stateCheckExplainsUnknownInactiveAndEmailLessMembers() throws Exception {
        // One request screen serves all three numbers. Each ask waits for a dialog newer than the
        // previous one, so an old message can't satisfy the next assertion.
        Activity request = Robolectric.buildActivity(VirtualGymRequestRegistCodeActivity.class).setup().get();
        assertEquals("Lamentamos, mas este número de sócio não se encontra registado.", ask(request, "9999"));
        assertEquals("Lamentamos, mas este número de sócio encontra-se inativo.", ask(request, "1003"));
        // Only the start is compared because this message continues after the first sentence.
        assertTrue(ask(request, "1004").startsWith("Lamentamos, mas este número de sócio não tem nenhum email associado."));
        // No refused number may go on to the email confirmation screen.
        assertNull(nextStarted());
    }

    @Test
    public void registrationRefusesWrongCodeTakenUsernameAndEmptyField() throws Exception {
        Activity regist = Robolectric.buildActivity(OnVirtualGymRegistActivity.class).setup().get();
        String code = server.where("members", "numSocio", "1005").get(0).getString("codigoRegisto");

        // A wrong code gets the same message as a wrong member number.
        fill(regist, "1005", "0000", "eva", "eva2026");
        assertEquals("Lamentamos, mas o número de sócio ou o código de registo não estão corretos.",
                shadowOf(dialogAfterClick(regist, R.id.bt_registClient)).getMessage().toString());
        // The right code, but "ana" is already another member's username.
        fill(regist, "1005", code, "ana", "eva2026");
        assertTrue(shadowOf(dialogAfterClick(regist, R.id.bt_registClient)).getMessage().toString()
                .startsWith("Lamentamos, mas este nome de utilizador já está a ser utilizado."));
        // The refused attempt must leave member 1005 without a username on the server.
        assertEquals("", server.where("members", "numSocio", "1005").get(0).getString("username"));

        // An empty field is caught on the screen with a toast, so the toast is read at once and no
        // dialog is awaited.
        fill(regist, "1005", code, "", "eva2026");
        regist.findViewById(R.id.bt_registClient).performClick();
        assertEquals("Por favor, preenche todos os campos.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Takes the next started Intent, asserts that it targets the given screen, and builds that
     * screen from the same Intent so its extras arrive. It throws NullPointerException if nothing
     * was started.
     */
    private Activity startNext(Class<? extends Activity> screen) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /**
     * Remembers the newest dialog before the click and waits until a different one exists, so a
     * dialog left over from an earlier step is never returned.
     */
    private AlertDialog dialogAfterClick(Activity screen, int button) throws InterruptedException {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        screen.findViewById(button).performClick();
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Clicks OK and then runs the main looper's queued tasks, so work posted by the click, such as
     * starting the next screen, is done before the caller checks.
     */
    private void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Types the member number, taps send and returns the text of the dialog that answers.
     */
    private String ask(Activity request, String numSocio) throws InterruptedException {
        ((EditText) request.findViewById(R.id.editTextCustomerNumber)).setText(numSocio);
        return shadowOf(dialogAfterClick(request, R.id.bt_sendRegistCode)).getMessage().toString();
    }

    /**
     * Sets all four fields; passing an empty string leaves that field blank for the empty-field
     * check.
     */
    private void fill(Activity regist, String numSocio, String code, String username, String password) {
        ((EditText) regist.findViewById(R.id.editTextNumSocio)).setText(numSocio);
        ((EditText) regist.findViewById(R.id.editTextCodigo)).setText(code);
        ((EditText) regist.findViewById(R.id.editTextUsername)).setText(username);
        ((EditText) regist.findViewById(R.id.editTextPassword)).setText(password);
    }
}
