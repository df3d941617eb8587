/*
 * Tests the group-class flow end to end. The class login signs in by member number, by username
 * and password, by card number, or by the staff code plus a guest number, and opens today's class
 * list. Each booking is answered in a dialog, and the test checks its text, the stub server's
 * reservations and the printed ticket. Shared static state, the latest dialog and a fresh printer
 * listener are reset around each test, and helpers tap rows and wait for the answer.
 */
package com.peltelin.GoFitness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.peltelin.GoFitness.library.ConstantsNew;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Group classes: the class login hands the member (or, after the staff code, a guest) to today's classes. */
public class OnVirtualGymChooseClassesTest extends AppTest {
    /**
     * Receives the tickets sent to the network printer address; the tests read their text from
     * tickets.
     */
    private PrinterListener printer;

    @Before
    public void setUp() throws Exception {
        // The staff code is a static field, so it is cleared before and after each test to keep a
        // staff login from leaking into the next one.
        ConstantsNew.LOGIN_FUNCIONARIO_AULAS = null;
        // Forgets earlier dialogs, so getLatestDialog only sees this test's.
        ShadowDialog.reset();
        printer = new PrinterListener();
        prefs().edit().putString("gymName", "GoFitness").putInt("ModusOperandi", 1)
                .putString("classRoomID", "1").commit();
    }

    @After
    public void tearDown() throws Exception {
        ConstantsNew.LOGIN_FUNCIONARIO_AULAS = null;
        printer.close();
    }

    /** The class login behind the licence, as the test may start it. */
    private Activity classLogin() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VirtualGymLoginClassActivity.class);
        intent.putExtra("MACADRESS", "sim");
        return Robolectric.buildActivity(VirtualGymLoginClassActivity.class, intent).setup().get();
    }

    /** Opens the class screen the login started and waits for today's classes. */
    private Activity classesOpened() throws Exception {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(OnVirtualGymChooseClasses.class.getName(), next.getComponent().getClassName());
        Activity classes = Robolectric.buildActivity(OnVirtualGymChooseClasses.class, next).setup().get();
        // Ends when the classes arrive or when the server's refusal is shown instead, as for an
        // unknown member.
        idleUntil(() -> list(classes).getAdapter() != null || answered());
        return classes;
    }

    /** A dialog with the server's answer is up (the progress dialog is an AlertDialog too). */
    private boolean answered() {
        // ProgressDialog extends AlertDialog, so without the second check the loading spinner
        // would count as the answer.
        return ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    private static ListView list(Activity classes) {
        return (ListView) classes.findViewById(R.id.listViewClasses);
    }

    private static String row(Activity classes, int position) {
        ListView list = list(classes);
        // getView with no convertView builds a fresh row; its text is the class label the member
        // sees.
        return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
    }

    /** Taps the row and waits for the server's answer in a dialog. */
    private String book(Activity classes, int position) throws Exception {
        // Without the reset, the previous booking's dialog would satisfy answered() at once.
        ShadowDialog.reset();
        list(classes).performItemClick(null, position, position);
        idleUntil(this::answered);
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    private void signInByNumber(String numSocio) {
        Activity login = classLogin();
        ((EditText) login.findViewById(R.id.editTextNumSocio)).setText(numSocio);
        login.findViewById(R.id.bt_connectClass).performClick();
    }

    @Test
    public void memberBooksAClassByNumberAndItsTicketPrints() throws Exception {
        // Points the tablet's printer settings at the listener's address.
        PrinterListener.networkPrinter(prefs(), printer.address());
        signInByNumber("1001");
        Activity classes = classesOpened();

        // "Mostrar nome na Senha e Login" is "Não" by default: the number alone
        assertEquals("N.: 1001", ((TextView) classes.findViewById(R.id.textViewNomeSocio)).getText().toString());
        // Row 0 holds only the class name; the bookable 09:00 cycling class is at position 1.
        assertEquals("CYCLING", row(classes, 0));
        assertEquals("09:00 (45 min) - CYCLING\nProf.: Rita Almeida | Estúdio 1 | Vagas livres: 8", row(classes, 1));
        // The last row is a full class, with 0 places left.
        assertTrue(row(classes, list(classes).getCount() - 1).endsWith("ZUMBA\nProf.: Rita Almeida | Estúdio 1 | Vagas livres: 0"));

        assertEquals("Aula reservada com sucesso.\n\nRetire o ticket.", book(classes, 1));
        // The ticket may arrive after the dialog, so the test waits for it separately.
        idleUntil(() -> printer.tickets.size() == 1);
        String ticket = printer.tickets.get(0);
        assertTrue(ticket.contains("CYCLING\n"));
        assertTrue(ticket.contains("(Prof: Rita Almeida)\n"));
        assertTrue(ticket.contains(" - 09:00\n"));
        assertTrue(ticket.contains("N.: 1001"));
        // With names off, the ticket carries the number and not the member's name.
        assertFalse(ticket.contains("Ana Silva"));
        // The stub server keeps the reservations it accepted, which lets the test check what was
        // booked.
        JSONArray reservations = server.data.getJSONObject("classes").getJSONArray("reservations");
        assertEquals("1001", reservations.getJSONObject(0).getString("numSocio"));

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The condition already holds, so this only idles the main looper once.
        idleUntil(() -> true);
        assertEquals("VirtualGymLoginClassActivity", nextStarted());
        // Confirming the dialog returns to the class login and finishes the class screen.
        assertTrue(classes.isFinishing());
    }

    @Test
    public void settingsShowTheNameAndLogOutToTheFirstScreen() throws Exception {
        PrinterListener.networkPrinter(prefs(), printer.address());
        Activity settings = Robolectric.buildActivity(OnVirtualGymUpdateApp.class).setup().get();
        settings.findViewById(R.id.botaoSelectShowName1).performClick();
        // Item 0 of the show-name list is Sim; with it on, the header and the ticket add the name
        // before the number.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // Sim
        settings.findViewById(R.id.botaoSelectLoginOutType).performClick();
        // Item 1 of the logout list makes the confirmed booking return to the tablet mode screen
        // instead of the class login.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // Primeiro ecrã

        signInByNumber("1001");
        Activity classes = classesOpened();
        assertEquals("Ana Silva - N.: 1001", ((TextView) classes.findViewById(R.id.textViewNomeSocio)).getText().toString());
        book(classes, 1);
        idleUntil(() -> printer.tickets.size() == 1);
        assertTrue(printer.tickets.get(0).contains("Ana Silva - N.: 1001"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> true);
        assertEquals("OnVirtualGymChooseTabletMode", nextStarted());
    }

    @Test
    public void chooseClassesWithoutAMemberListsTodayAndBooksNothing() throws Exception {
        // Opening the list without signing in shows today's classes under a generic heading.
        classLogin().findViewById(R.id.buttonChooseClass).performClick();
        Activity classes = classesOpened();
        assertEquals("Aulas de hoje", ((TextView) classes.findViewById(R.id.textViewNomeSocio)).getText().toString());
        assertEquals("09:00 (45 min) - CYCLING\nProf.: Rita Almeida | Estúdio 1 | Vagas livres: 8", row(classes, 1));
        assertTrue(row(classes, list(classes).getCount() - 1).endsWith("ZUMBA\nProf.: Rita Almeida | Estúdio 1 | Vagas livres: 0"));

        assertEquals("Para reservar uma aula, inicie sessão primeiro.", book(classes, 1));
        // The refusal comes before anything is booked: the server holds no reservation.
        assertEquals(0, server.data.getJSONObject("classes").getJSONArray("reservations").length());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> true);
        assertEquals("VirtualGymLoginClassActivity", nextStarted());
    }

    @Test
    public void fullOrAlreadyBookedClassesAndUnknownMembersAreRefused() throws Exception {
        // With this login type, the class login takes a username and password instead of a member
        // number.
        prefs().edit().putString("tipoLogin2", "Credências de entrada na aplicação").commit();
        Activity login = classLogin();
        ((EditText) login.findViewById(R.id.editTextUsername)).setText("bruno");
        ((EditText) login.findViewById(R.id.editTextPassword)).setText("bruno123");
        login.findViewById(R.id.bt_connectClass).performClick();
        Activity classes = classesOpened();
        assertEquals("A aula está completa. Não existem vagas.", book(classes, list(classes).getCount() - 1));
        assertEquals("Aula reservada com sucesso.", book(classes, 1));

        prefs().edit().remove("tipoLogin2").commit();
        login = classLogin();
        EditText card = (EditText) login.findViewById(R.id.editTextNumSocioRFID);
        card.setText("4660");
        // The Enter key submits the card number, with no button tap.
        card.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        classes = classesOpened();
        assertEquals("N.: 1002", ((TextView) classes.findViewById(R.id.textViewNomeSocio)).getText().toString());
        // Same member as the username login: the class has lost a place, 8 to 7, and is marked as
        // already booked.
        assertTrue(row(classes, 1).endsWith("Vagas livres: 7\nJÁ RESERVADA"));
        assertEquals("Já tem reserva nesta aula.", book(classes, 1));
        // The second attempt adds nothing to the server's reservations.
        assertEquals(1, server.data.getJSONObject("classes").getJSONArray("reservations").length());

        signInByNumber("9999");
        // classesOpened returns on the error dialog here, since the server refuses the number.
        classesOpened();
        assertEquals("Os dados de identificação não estão corretos.",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        signInByNumber("1003");
        classesOpened();
        // A known member whose status is refused gets a message about that status.
        assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().startsWith("O seu estado de sócio"));
    }

    @Test
    public void staffCodeThenGuestNumberBooksForTheGuest() throws Exception {
        // the code the licence reply would give this tablet
        ConstantsNew.LOGIN_FUNCIONARIO_AULAS = "4321";
        prefs().edit().putString("classRoomID", "1, 2").commit();
        Activity login = classLogin();
        // The staff area is tapped before and after typing the code, and only then is the number
        // taken as a guest's.
        login.findViewById(R.id.linearLayoutLoginFuncionario).performClick();
        ((EditText) login.findViewById(R.id.editTextPassword)).setText("4321");
        login.findViewById(R.id.linearLayoutLoginFuncionario).performClick();
        ((EditText) login.findViewById(R.id.editTextNumSocio)).setText("1004");
        login.findViewById(R.id.bt_connectClass).performClick();
        Activity classes = classesOpened();

        assertEquals("Reserva para o convidado N.: 1004", ((TextView) classes.findViewById(R.id.textViewNomeSocio)).getText().toString());
        int pilates = 0;
        // Scans the rows for the 18:30 class instead of assuming its position.
        while (!row(classes, pilates).startsWith("18:30")) {
            pilates++;
        }
        // One place is left, so the guest's booking fills it.
        assertTrue(row(classes, pilates).endsWith("Vagas livres: 1"));
        assertEquals("Aula reservada com sucesso.", book(classes, pilates));
        assertEquals("1004", server.data.getJSONObject("classes").getJSONArray("reservations").getJSONObject(0).getString("numSocio"));
        assertEquals("Já tem reserva nesta aula.", book(classes, pilates));
    }
}
