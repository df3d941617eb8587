/*
 * Exercises the settings screen, which a login field opens when the settings code is typed. Its
 * modes dialog rewrites the saved mode, and the next login restarts the app into the launcher. Its
 * login-type dialogs decide which fields the plan login shows and whether the card is used. Its
 * vendor ID lookup stores nothing before the launcher's licence check has run, and stores a value
 * after it. The screen waits on the configuration screen's static gym lists, so they are cleared
 * and then awaited. A last test makes the reserve items request fail and checks the modes dialog.
 */
package com.peltelin.GoFitness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.peltelin.GoFitness.library.Constants;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class OnVirtualGymUpdateAppTest extends AppTest {

    /** Dialog buttons post their click to the main looper. */
    private void clickButton(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dialog a button opens, laid out as the user sees it. */
    private AlertDialog open(View button) {
        button.performClick();
        // idleFor moves the looper clock forward by 100 ms, so delayed tasks such as the dialog
        // layout also run. A bare idle() only runs tasks that are already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private VirtualGymLoginActivity planLogin() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VirtualGymLoginActivity.class).putExtra("MACADRESS", "sim");
        return Robolectric.buildActivity(VirtualGymLoginActivity.class, intent).setup().get();
    }

    private OnVirtualGymUpdateApp settings() throws InterruptedException {
        OnVirtualGymConfigureTablet.AllGyms.clear();
        OnVirtualGymUpdateApp screen = Robolectric.buildActivity(OnVirtualGymUpdateApp.class).setup().get();
        // Without clearing the lists first, entries left by an earlier screen would end this wait
        // before the new load.
        idleUntil(() -> !OnVirtualGymConfigureTablet.AllGyms.isEmpty() && !OnVirtualGymConfigureTablet.ids.isEmpty());
        return screen;
    }

    @Test
    public void settingsCodeInALoginFieldOpensTheSettings() {
        VirtualGymLoginActivity login = planLogin();
        EditText card = (EditText) login.findViewById(R.id.editTextUsernameRFID);
        card.setText(Constants.CODIGO_ATUALIZAR_APP);
        // Pressing Enter submits the field, and the settings code opens the settings screen
        // instead of logging in.
        card.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("OnVirtualGymUpdateApp", nextStarted());
    }

    @Test
    public void chosenModesChangeTheRouting() throws Exception {
        // Starts from the plan-only mode, which has id 1.
        prefs().edit().putInt("ModusOperandi", 0).putString("modusOperandiNew", "Planos de Treino")
                .putString("modusOperandiNewIds", "1").commit();
        OnVirtualGymUpdateApp screen = settings();
        AlertDialog modes = open(screen.findViewById(R.id.spinner_modes));
        shadowOf(modes).clickOnItem(0); // Planos de Treino off
        shadowOf(modes).clickOnItem(2); // Sessão de PT on
        clickButton(modes, DialogInterface.BUTTON_POSITIVE);
        // PT sessions alone give mode 6 with id 3, the mode that the launcher routes to the PT
        // login.
        assertEquals(6, prefs().getInt("ModusOperandi", -1));
        assertEquals("3", prefs().getString("modusOperandiNewIds", ""));

        // the next login restarts the app, and the launcher opens the new mode's screen
        planLogin();
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(OnVirtualGymChooseTabletMode.class.getName(), restart.getComponent().getClassName());
        assertFalse(prefs().contains("restartApp"));
        Robolectric.buildActivity(OnVirtualGymChooseTabletMode.class, restart).setup();
        assertEquals("OnVirtualGymPTSessionLogin", nextStarted());
    }

    private void askVendorId(OnVirtualGymUpdateApp screen) throws InterruptedException {
        // The positive button starts the lookup. The progress dialog shown right after it hides
        // when the lookup ends.
        clickButton(open(screen.findViewById(R.id.botaoObterVendorID)), DialogInterface.BUTTON_POSITIVE); // TAG RFID
        Dialog progress = ShadowDialog.getLatestDialog();
        idleUntil(() -> !progress.isShowing());
    }

    @Test
    public void cardReaderVendorIdLookup() throws Exception {
        prefs().edit().putString("gymName", "GoFitness").putBoolean("useCard", true).commit();
        OnVirtualGymUpdateApp screen = settings();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.botaoObterVendorID).getVisibility());

        // no licence check has run yet: no MAC address to send, an unknown tablet
        askVendorId(screen);
        // The lookup ends without storing a vendor ID.
        assertFalse(prefs().contains("VendorIDRFID"));

        // the launcher's licence check in a combined mode stores this tablet's address
        prefs().edit().putInt("ModusOperandi", 2).commit();
        View retry = Robolectric.buildActivity(OnVirtualGymChooseTabletMode.class).setup().get().findViewById(R.id.linearLayoutRepeatRequest);
        // its refusal (and the dialog it shows) comes first
        idleUntil(() -> retry.getVisibility() == View.VISIBLE);
        askVendorId(screen);
        // The same value goes to both the current and the saved vendor ID keys.
        assertEquals("1659", prefs().getString("VendorIDRFID", ""));
        assertEquals("1659", prefs().getString("VendorIDRFIDSaved", ""));
    }

    @Test
    public void loginTypeChangesThePlanLoginFields() throws Exception {
        // Before any login type is chosen, the plan login has no password field.
        assertEquals(View.GONE, planLogin().findViewById(R.id.editTextPassword).getVisibility());

        OnVirtualGymUpdateApp screen = settings();
        AlertDialog types = open(screen.findViewById(R.id.botaoSelectLoginType));
        // Item 1 is credentials, which makes the plan login show a password field and the username
        // hint.
        shadowOf(types).clickOnItem(1); // Credências de entrada na aplicação
        clickButton(types, DialogInterface.BUTTON_POSITIVE);
        assertTrue(((android.widget.Button) screen.findViewById(R.id.botaoSelectLoginType)).getText().toString()
                .contains("Credências de entrada na aplicação"));

        VirtualGymLoginActivity login = planLogin();
        assertEquals(View.VISIBLE, login.findViewById(R.id.editTextPassword).getVisibility());
        assertEquals("Nome de utilizador", ((EditText) login.findViewById(R.id.editTextUsername)).getHint().toString());
    }

    @Test
    public void cardChoiceIsSavedWithOnlyTheCardReaderConfigured() throws Exception {
        prefs().edit().putBoolean("useCard", true).commit();
        OnVirtualGymUpdateApp screen = settings();
        // There are four login areas, each with its own button. The key suffix is empty for the
        // first area, so its key is usarCartaoTipoLogin, and 2 to 4 for the others.
        int[] buttons = {R.id.botaoSelectLoginType, R.id.botaoSelectLoginType2, R.id.botaoSelectLoginType3, R.id.botaoSelectLoginType4};
        String[] areas = {"", "2", "3", "4"};
        for (int i = 0; i < buttons.length; i++) {
            AlertDialog types = open(screen.findViewById(buttons[i]));
            // With useCard saved, the card item starts ticked. Clicking it turns the card off
            // before item 0 picks the member number, so the saved flag is N and the label drops
            // the card.
            shadowOf(types).clickOnItem(2); // Usar Cartão off
            shadowOf(types).clickOnItem(0); // Número de Sócio
            clickButton(types, DialogInterface.BUTTON_POSITIVE);
            assertEquals("N", prefs().getString("usarCartaoTipoLogin" + areas[i], ""));
            assertFalse(((android.widget.Button) screen.findViewById(buttons[i])).getText().toString().contains("Usar Cartão"));
        }
    }

    @Test
    public void modesDialogWithoutTheReserveItemsOffersNoStaleMode() throws Exception {
        prefs().edit().putString("modusOperandiNew", "Planos de Treino").putString("modusOperandiNewIds", "1").commit();
        // The first screen loads the modes once. The second screen is built while
        // getAllReserveItems throws, so that request fails.
        settings(); // the modes were loaded once
        server.on("getAllReserveItems", r -> { throw new Exception("servidor em baixo"); });
        OnVirtualGymUpdateApp screen = Robolectric.buildActivity(OnVirtualGymUpdateApp.class).setup().get();
        AlertDialog modes = open(screen.findViewById(R.id.spinner_modes));
        clickButton(modes, DialogInterface.BUTTON_POSITIVE);
        // Even after the earlier load, the dialog lists no items, so no mode from that load is
        // offered.
        assertEquals(0, modes.getListView().getCount());
    }
}
