/*
 * Checks reservations of the gym's own types. The member logs in on the generic login with a type
 * id. A type with a single option is booked right there. A type with several options opens the
 * options screen, where an employee and an option are chosen. The server's genericReservations
 * array records each booking, and a booking of the same option already on file for today makes the
 * next attempt fail without adding an entry.
 */
package com.peltelin.GoFitness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.peltelin.GoFitness.library.ConstantsNew;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.LocalDate;

/** A reservation of the gym's own types, booked at login or on the options screen. */
public class OnVirtualGymGenericActivityTest extends AppTest {

    /**
     * Each type's id and name go into the two static lists at the same index, so id 4 pairs with
     * Avaliação Física and id 5 with Massagem.
     */
    @Before
    public void modes() {
        // the reservation types the side menu lists
        ConstantsNew.allOptionsIds.add("4");
        ConstantsNew.allOptions.add("Avaliação Física");
        ConstantsNew.allOptionsIds.add("5");
        ConstantsNew.allOptions.add("Massagem");
    }

    /**
     * currentModeId selects the reservation type. The member number is typed before connect is
     * pressed, because the login reads the field on click.
     */
    private void login(String currentModeId, String numSocio) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OnVirtualGymGenericLoginActivity.class)
                .putExtra("MACADRESS", "sim").putExtra("currentModeId", currentModeId);
        OnVirtualGymGenericLoginActivity login = Robolectric.buildActivity(OnVirtualGymGenericLoginActivity.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.editTextNumSocio)).setText(numSocio);
        login.findViewById(R.id.bt_connect).performClick();
    }

    private String dialogMessage() throws InterruptedException {
        // The wait needs a showing dialog, not just a created one. The positive button is then
        // pressed so that later steps run after the dialog has closed.
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return message;
    }

    /** Signs 1002 in for the massage (several options, employees) and books the 60-minute option. */
    private OnVirtualGymGenericActivity bookMassage() throws InterruptedException {
        login("5", "1002");
        // peekNextStartedActivity does not remove the intent, so the wait can poll it.
        // getNextStartedActivity then takes the intent off the queue.
        idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        OnVirtualGymGenericActivity screen = Robolectric.buildActivity(OnVirtualGymGenericActivity.class, next).setup().get();
        assertEquals("Massagem", ((TextView) screen.findViewById(R.id.textPageTitle)).getText().toString());
        assertEquals("N.º 1002", ((TextView) screen.findViewById(R.id.textViewNomeSocio)).getText().toString());
        RadioGroup employees = (RadioGroup) screen.findViewById(R.id.radioGroupFuncionarios);
        assertEquals("Joana", ((TextView) employees.getChildAt(0)).getText().toString());
        // The second employee is the one the server stores as employee 22.
        employees.getChildAt(1).performClick();
        LinearLayout options = (LinearLayout) screen.findViewById(R.id.linearLayoutOpcoes);
        assertEquals("30 minutos", ((TextView) options.getChildAt(0)).getText().toString());
        assertEquals("60 minutos", ((TextView) options.getChildAt(1)).getText().toString());
        // The 60-minute option is booked as option 52.
        options.getChildAt(1).performClick();
        return screen;
    }

    @Test
    public void typeWithOneOptionIsBookedAtLogin() throws Exception {
        login("4", "1001");
        assertEquals("Reserva efetuada com sucesso", dialogMessage());
        // Nothing is started, because a single-option type never reaches the options screen.
        assertNull(nextStarted());
        JSONObject reservation = server.data.getJSONArray("genericReservations").getJSONObject(0);
        assertEquals("1001", reservation.getString("numSocio"));
        // Option 41 is the only option of type 4.
        assertEquals("41", reservation.getString("idOpcoesReserva"));
    }

    @Test
    public void optionsScreenBooksTheChosenOptionWithTheChosenEmployee() throws Exception {
        OnVirtualGymGenericActivity screen = bookMassage();
        assertEquals("Reserva efetuada com sucesso", dialogMessage());
        // Closing the success dialog finishes the options screen.
        idleUntil(screen::isFinishing);
        assertTrue(screen.isFinishing());
        JSONObject reservation = server.data.getJSONArray("genericReservations").getJSONObject(0);
        assertEquals("52", reservation.getString("idOpcoesReserva"));
        assertEquals("22", reservation.getString("numFuncionario"));
    }

    @Test
    public void secondBookingOfTheOptionTodayIsRefused() throws Exception {
        // Seeds a booking for 1002 of the same type and option. LocalDate.now() gives an ISO date
        // equal to today, so the new booking clashes with it.
        server.data.getJSONArray("genericReservations").put(new JSONObject().put("numSocio", "1002")
                .put("idTiposReserva", "5").put("idOpcoesReserva", "52").put("numFuncionario", "21").put("data", LocalDate.now().toString()));
        OnVirtualGymGenericActivity screen = bookMassage();
        assertEquals("Já tem uma reserva de Massagem 60 minutos para hoje.", dialogMessage());
        idleUntil(screen::isFinishing);
        assertTrue(screen.isFinishing());
        // The array still holds only the seeded entry, so the refused booking was not saved.
        assertEquals(1, server.data.getJSONArray("genericReservations").length());
    }
}
