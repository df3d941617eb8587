/*
 * Tests the personal-training path. The PT login takes a member number. For a member with sessions
 * left, it opens the session screen, which lists the member's pack and the trainers. A used-up
 * pack first asks a question: the negative answer clears the field, and the positive answer opens
 * the screen with durations instead of the pack. Booking shows a result dialog, and closing it
 * finishes the session screen and starts the PT login again. The server's ptPacks and
 * ptReservations tables show the count of sessions done and the booking stored.
 */
package com.peltelin.GoFitness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The PT login opens the session screen, which books a session and goes back to the login. */
public class OnVirtualGymPtSessionTest extends AppTest {

    /**
     * The number is typed before connect is pressed. The login activity is returned so that the
     * caller can read its field afterwards.
     */
    private OnVirtualGymPTSessionLogin login(String numSocio) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OnVirtualGymPTSessionLogin.class).putExtra("MACADRESS", "sim");
        OnVirtualGymPTSessionLogin login = Robolectric.buildActivity(OnVirtualGymPTSessionLogin.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.editTextNumSocio)).setText(numSocio);
        login.findViewById(R.id.bt_connect).performClick();
        return login;
    }

    /**
     * Waits until the latest dialog is actually showing, because the login's answer arrives after
     * the click.
     */
    private AlertDialog dialog() throws InterruptedException {
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Takes the started intent and checks that it is the session screen before building that
     * screen from it.
     */
    private OnVirtualGymPtSession session() throws InterruptedException {
        idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(OnVirtualGymPtSession.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(OnVirtualGymPtSession.class, next).setup().get();
    }

    /**
     * Reads the label of a radio button by its index in the given group.
     */
    private String text(OnVirtualGymPtSession session, int group, int index) {
        return ((TextView) ((RadioGroup) session.findViewById(group)).getChildAt(index)).getText().toString();
    }

    /** Books, then closes the result dialog and checks the way back to the login; returns the message. */
    private String book(OnVirtualGymPtSession session) throws InterruptedException {
        session.findViewById(R.id.bt_marcarSessao).performClick();
        AlertDialog result = dialog();
        String message = shadowOf(result).getMessage().toString();
        result.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Pressing the positive button finishes the session screen and then starts the login
        // again, so both are checked before the message is returned.
        idleUntil(session::isFinishing);
        assertTrue(session.isFinishing());
        assertEquals("OnVirtualGymPTSessionLogin", nextStarted());
        return message;
    }

    @Test
    public void memberBooksASessionOfHisPackWithAnotherTrainer() throws Exception {
        login("1001");
        OnVirtualGymPtSession session = session();

        assertEquals("Ana Silva - N.º 1001", ((TextView) session.findViewById(R.id.textViewNomeSocio)).getText().toString());
        assertEquals("Pack n.º 501 - sessões de 60 minutos", text(session, R.id.radioGroupSessoes, 0));
        assertEquals("Rui", text(session, R.id.radioGroupPt, 0));
        assertEquals("Sofia", text(session, R.id.radioGroupPt, 1));
        assertEquals("Marco", text(session, R.id.radioGroupPt, 2));
        // The first trainer is checked by default, so booking without a click would use Rui.
        assertTrue(((RadioButton) ((RadioGroup) session.findViewById(R.id.radioGroupPt)).getChildAt(0)).isChecked());

        ((RadioGroup) session.findViewById(R.id.radioGroupPt)).getChildAt(1).performClick();
        // After the booking the pack records 8 sessions done. The message names the chosen trainer
        // and says that 2 sessions remain.
        assertTrue(book(session).endsWith("com Sofia.\nRestam 2 sessões no seu pack."));
        assertEquals(8, server.where("ptPacks", "idPagamentoSessoes", "501").get(0).getInt("sessoesRealizadas"));
        JSONObject reservation = server.data.getJSONArray("ptReservations").getJSONObject(0);
        // Sofia is stored as employee 12. She is also 12 in the second test, where she is listed
        // first.
        assertEquals("12", reservation.getString("numFuncionario"));
        assertEquals("501", reservation.getString("idPagamentoSessoes"));
    }

    @Test
    public void usedUpPackAsksAndBooksByDurationOnSim() throws Exception {
        OnVirtualGymPTSessionLogin login = login("1002");
        AlertDialog question = dialog();
        assertEquals("Pack de sessões esgotadas.", shadowOf(question).getTitle().toString());
        // The negative answer starts nothing and clears the member field, which the test waits
        // for.
        question.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        EditText numSocio = (EditText) login.findViewById(R.id.editTextNumSocio);
        idleUntil(() -> numSocio.length() == 0);
        assertEquals("", numSocio.getText().toString());
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        login("1002");
        // The positive answer opens the session screen, listing durations instead of the used-up
        // pack.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        OnVirtualGymPtSession session = session();
        assertEquals("30 minutos", text(session, R.id.radioGroupSessoes, 0));
        assertEquals("60 minutos", text(session, R.id.radioGroupSessoes, 1));
        assertEquals("Sofia", text(session, R.id.radioGroupPt, 0));

        ((RadioGroup) session.findViewById(R.id.radioGroupSessoes)).getChildAt(1).performClick();
        assertTrue(book(session).startsWith("Sessão marcada"));
        JSONObject reservation = server.data.getJSONArray("ptReservations").getJSONObject(0);
        assertEquals("60", reservation.getString("duracao"));
        assertEquals("12", reservation.getString("numFuncionario"));
        // The used-up pack 502 holds 5 sessions done after this booking.
        assertEquals(5, server.where("ptPacks", "idPagamentoSessoes", "502").get(0).getInt("sessoesRealizadas"));
    }
}
