/*
 * Drives the tablet configuration screen end to end. A launcher with no saved mode opens the
 * screen; configure() then picks a gym, two modes and the printer, optionally the card reader, and
 * saves. The tests then check the stored preferences, the restart into the launcher and the fields
 * of the login screens that follow. Other tests make the configuration request fail, and check
 * that a combined mode shows its panels together with a refused licence and a retry. The gym lists
 * are static on the configuration screen, so they are cleared before each wait for them to be
 * filled.
 */
package com.peltelin.GoFitness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class OnVirtualGymConfigureTabletTest extends AppTest {

    @Test
    public void configurationSavesTheSettingsAndRoutes() throws Exception {
        configure(true, false);

        assertEquals("GoFitness", prefs().getString("gymName", ""));
        // Choosing both plans and classes is stored as the combined mode 2, with the names and the
        // ids joined in the order they were ticked.
        assertEquals(2, prefs().getInt("ModusOperandi", -1));
        assertEquals("Planos de Treino,Reserva de Aulas", prefs().getString("modusOperandiNew", ""));
        assertEquals("1,2", prefs().getString("modusOperandiNewIds", ""));
        assertTrue(prefs().getBoolean("use_printer", false));
        assertEquals(1, prefs().getInt("printer_mod", -1));
        assertEquals("127.0.0.1", prefs().getString("printer_ip", ""));
        assertEquals("Wifi", prefs().getString("ModoConexao", ""));
        assertTrue(prefs().contains("useCard"));
        assertEquals("DECIMAL", prefs().getString("TipoRFID", ""));
        // the card and the typed login, as the settings' SIM answer saves them
        assertEquals("YES", prefs().getString("cardAndLogin", ""));
        assertEquals("YES", prefs().getString("visibleLogin", ""));
        // The only-card box was not ticked, so the key must be absent, not merely false.
        assertFalse(prefs().contains("onlyCard"));

        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(OnVirtualGymChooseTabletMode.class.getName(), restart.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK drops the configuration screen from the task, so the launcher
        // starts clean.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // the restarted launcher routes by the new combined mode and opens its first login
        Robolectric.buildActivity(OnVirtualGymChooseTabletMode.class, restart).setup();
        // With mode 2, the restarted launcher opens the plan login first.
        assertEquals("VirtualGymLoginActivity", nextStarted());
    }

    /** Configures a fresh tablet for plans and classes, with or without the card reader, and saves. */
    private void configure(boolean useCard, boolean onlyCard) throws Exception {
        // a fresh tablet: the launcher opens this screen
        OnVirtualGymConfigureTablet.AllGyms.clear();
        // With nothing saved, the launcher starts the configuration screen. Its intent is taken
        // from the started-activity queue and used to build that screen, so the screen gets
        // exactly what the launcher sent.
        Robolectric.buildActivity(OnVirtualGymChooseTabletMode.class).setup();
        Intent first = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        OnVirtualGymConfigureTablet screen = Robolectric.buildActivity(OnVirtualGymConfigureTablet.class, first).setup().get();
        // The gyms and their ids are filled after setup rather than during it. Without this wait,
        // the gym dialog would have no items to click.
        idleUntil(() -> !OnVirtualGymConfigureTablet.AllGyms.isEmpty() && !OnVirtualGymConfigureTablet.ids.isEmpty());

        screen.findViewById(R.id.spinner_gym).performClick();
        // Item 0 is the first gym, which is saved as gymName.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        screen.findViewById(R.id.spinner_modes).performClick();
        // The modes dialog is multi-choice: both items are ticked and then confirmed with the
        // positive button.
        AlertDialog modes = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(modes).clickOnItem(0); // Planos de Treino
        shadowOf(modes).clickOnItem(1); // Reserva de Aulas
        modes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive click is only handled once the main looper runs, so the button text is read
        // after idling.
        shadowOf(Looper.getMainLooper()).idle();
        // The button shows a heading with one line per chosen mode.
        assertEquals("Modos:\n- Planos de Treino\n- Reserva de Aulas", ((Button) screen.findViewById(R.id.spinner_modes)).getText().toString());
        screen.findViewById(R.id.checkBoxUsePrinter).performClick();
        ((EditText) screen.findViewById(R.id.editTextPrinterIp)).setText("127.0.0.1");
        if (useCard) {
            screen.findViewById(R.id.checkBoxUseCard).performClick();
            screen.findViewById(R.id.radioRFIDDecimal).performClick();
        }
        if (onlyCard)
            screen.findViewById(R.id.checkBoxOnlyCard).performClick();
        // FIND_VIEWS_WITH_TEXT matches views whose text contains the given string, ignoring case.
        // The first match is clicked, and the call throws if nothing matches.
        clickText(screen, "Guardar");
    }

    @Test
    public void loginScreensFollowTheSavedCardChoice() throws Exception {
        // without the card reader: a typed login, with the password for credentials
        configure(false, false);
        // Setting the second login type to credentials is what makes the class login show the
        // password field.
        prefs().edit().putString("tipoLogin2", "Credências de entrada na aplicação").commit();
        VirtualGymLoginClassActivity classLogin = Robolectric.buildActivity(VirtualGymLoginClassActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), VirtualGymLoginClassActivity.class).putExtra("MACADRESS", "sim")).setup().get();
        assertEquals(View.VISIBLE, classLogin.findViewById(R.id.editTextUsername).getVisibility());
        assertEquals(View.VISIBLE, classLogin.findViewById(R.id.editTextPassword).getVisibility());

        // the card reader only: the card field, no typed fields
        prefs().edit().clear().commit();
        configure(true, true);
        VirtualGymLoginActivity planLogin = Robolectric.buildActivity(VirtualGymLoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), VirtualGymLoginActivity.class).putExtra("MACADRESS", "sim")).setup().get();
        assertEquals(View.VISIBLE, planLogin.findViewById(R.id.editTextUsernameRFID).getVisibility());
        assertEquals(View.GONE, planLogin.findViewById(R.id.editTextUsername).getVisibility());
        assertEquals(View.GONE, planLogin.findViewById(R.id.editTextPassword).getVisibility());
    }

    private void clickText(OnVirtualGymConfigureTablet screen, String text) {
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    @Test
    public void failedRequestShowsTheCommunicationFailure() throws Exception {
        // Throwing from the handler makes the configuration request fail.
        server.on("getConfigurationsDataTablet", r -> { throw new Exception("servidor em baixo"); });
        Robolectric.buildActivity(OnVirtualGymConfigureTablet.class).setup();
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Falha de Comunicação", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void combinedModeShowsPanelsAndTheRefusedLicence() throws Exception {
        // A saved mode and gym name make the launcher skip configuration and run the licence
        // check.
        prefs().edit().putInt("ModusOperandi", 2).putString("gymName", "GoFitness").commit();
        OnVirtualGymChooseTabletMode launcher = Robolectric.buildActivity(OnVirtualGymChooseTabletMode.class).setup().get();
        View retry = launcher.findViewById(R.id.linearLayoutRepeatRequest);
        // The retry panel becomes visible only once the refusal has arrived, so waiting on it also
        // waits for the dialog.
        idleUntil(() -> retry.getVisibility() == View.VISIBLE);

        assertEquals(View.VISIBLE, launcher.findViewById(R.id.linearLayoutPlanoTreino).getVisibility());
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.linearLayoutReservaAula).getVisibility());
        assertEquals(View.GONE, launcher.findViewById(R.id.linearLayoutSessaoPt).getVisibility());
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.linearLayoutInvalid).getVisibility());
        assertEquals(View.GONE, launcher.findViewById(R.id.linearLayoutValid).getVisibility());
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("02:00:00:00:00:00", shadowOf(refused).getMessage().toString());
        assertEquals("nPedido", prefs().getString("MAC", ""));

        // Repetir pedido asks the licence server again and is refused again
        retry.getTouchables().get(0).performClick();
        // Clicking the panel hides it at once. It reappears only after the second refusal, which
        // shows a new dialog object rather than reusing the first.
        assertEquals(View.GONE, retry.getVisibility());
        idleUntil(() -> retry.getVisibility() == View.VISIBLE);
        assertNotSame(refused, ShadowAlertDialog.getLatestAlertDialog());
    }
}
