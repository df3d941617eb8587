/*
 * Signs members in by member number or by username and password, follows the screen the app opens,
 * and checks the plan through the joined text of its views and the server's plan records. The
 * helpers share one pattern: act on a screen, wait until an activity is queued or a dialog with
 * the expected title shows, then build the next screen from the queued Intent. Server records are
 * changed mid-test, for example back-dating a finish date or giving member 1004 credentials, to
 * reach states the screens can't produce within one day.
 */
package com.peltelin.GoFitness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The training plan: a member signs in on VirtualGymLoginActivity and sees his plan on
 * VirtualGymListExercisesActivity; finishing a plan letter rotates the next day's plan.
 */
public class TrainingPlanTest extends AppTest {

    /** The login screen as the routing opens it behind the licence. */
    static VirtualGymLoginActivity loginScreen() {
        return Robolectric.buildActivity(VirtualGymLoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), VirtualGymLoginActivity.class).putExtra("MACADRESS", "sim")).setup().get();
    }

    /** Waits for the screen the app opens next and starts it. */
    Activity openNext() throws InterruptedException {
        // Peeking only waits; getNextStartedActivity then removes the Intent so the next call sees
        // the screen after it.
        idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no screen opened", next);
        try {
            // The started class is loaded by name, so any screen works; a name with no class on
            // the test path becomes an assertion failure.
            return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Collects the text of every TextView depth first, one per line, including hidden views and
     * edit fields. Assertions can therefore match line breaks such as "PLANO A\n".
     */
    static String texts(View view) {
        StringBuilder all = new StringBuilder();
        if (view instanceof TextView) {
            all.append(((TextView) view).getText()).append('\n');
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    /**
     * Fills both fields, taps connect and casts the opened screen, so a refused login fails in
     * openNext or in the cast.
     */
    VirtualGymListExercisesActivity loginWithPassword(String username, String password) throws InterruptedException {
        VirtualGymLoginActivity login = loginScreen();
        ((EditText) login.findViewById(R.id.editTextUsername)).setText(username);
        ((EditText) login.findViewById(R.id.editTextPassword)).setText(password);
        login.findViewById(R.id.bt_connect).performClick();
        return (VirtualGymListExercisesActivity) openNext();
    }

    @Test
    public void memberNumberOpensHisPlanWithImages() throws Exception {
        // Without tipoLogin in prefs the username field takes a member number and no password is
        // typed.
        VirtualGymLoginActivity login = loginScreen();
        ((EditText) login.findViewById(R.id.editTextUsername)).setText("1001");
        login.findViewById(R.id.bt_connect).performClick();
        Activity list = openNext();

        String screen = texts(list.getWindow().getDecorView());
        assertTrue(screen, screen.contains("Ana Silva") && screen.contains("Programa de Emagrecimento") && screen.contains("Professor: Rui Santos"));
        // At first only plan A's exercises are listed; Bicicleta belongs to another letter.
        assertTrue(screen, screen.contains("PLANO A\n") && screen.contains("1. Passadeira\nTempo: 10 min") && screen.contains("Máquina nº 5"));
        assertFalse(screen, screen.contains("Bicicleta"));
        ImageButton image = list.findViewById(R.id.bt_imagemExercicio);
        // The exercise image appears after the screen text, so the test waits for a drawable
        // before reading its bitmap.
        idleUntil(() -> image.getDrawable() != null);
        assertNotNull("the first exercise's image", ((BitmapDrawable) image.getDrawable()).getBitmap());

        ViewGroup letters = list.findViewById(R.id.linearLayoutPlanos);
        // Tapping the second letter button swaps the exercise list in place without opening a new
        // screen.
        letters.getChildAt(1).performClick();
        screen = texts(list.findViewById(R.id.linearLayoutExercicios));
        assertTrue(screen, screen.contains("1. Bicicleta") && !screen.contains("Passadeira"));
    }

    @Test
    public void finishingPlanARotatesToBTheNextDay() throws Exception {
        prefs().edit().putString("tipoLogin", "Credências de entrada na aplicação").commit();
        VirtualGymListExercisesActivity list = loginWithPassword("ana", "ana123");
        assertEquals("PLANO A", ((TextView) list.findViewById(R.id.textViewPlanoAtual)).getText().toString());

        // Finishing the plan returns to the login screen and records A as the finished letter on
        // the server.
        list.findViewById(R.id.buttonFinalizarPlano).performClick();
        assertEquals("VirtualGymLoginActivity", openNext().getClass().getSimpleName());
        // Kept so its finish date can be back-dated below.
        JSONObject plan = server.where("plans", "numSocio", "1001").get(0);
        assertEquals("A", plan.getString("nomePlano"));

        // the same day the finished plan stays
        list = loginWithPassword("ana", "ana123");
        assertEquals("PLANO A", ((TextView) list.findViewById(R.id.textViewPlanoAtual)).getText().toString());

        // a day later the next letter comes
        plan.put("dataFinalizacaoPlano", new SimpleDateFormat("dd/MM/yyyy").format(new Date(System.currentTimeMillis() - 86400000L)));
        list = loginWithPassword("ana", "ana123");
        assertEquals("PLANO B", ((TextView) list.findViewById(R.id.textViewPlanoAtual)).getText().toString());

        // another member who never finished a plan starts at A, not at Ana's letter
        list = loginWithPassword("bruno", "bruno123");
        assertEquals("PLANO A", ((TextView) list.findViewById(R.id.textViewPlanoAtual)).getText().toString());
    }

    @Test
    public void refusedLoginsSayWhy() throws Exception {
        prefs().edit().putString("tipoLogin", "Credências de entrada na aplicação").commit();
        VirtualGymLoginActivity login = loginScreen();
        EditText username = login.findViewById(R.id.editTextUsername);
        EditText password = login.findViewById(R.id.editTextPassword);

        username.setText("ana");
        login.findViewById(R.id.bt_connect).performClick();
        // A missing password is checked on the screen with a toast, which is read at once without
        // waiting.
        assertEquals("Introduza a sua password.", ShadowToast.getTextOfLatestToast());

        // Each case is a username, a password and the expected dialog title.
        String[][] cases = {{"ana", "errada", "Falha no Login"}, {"carla", "carla123", "Sócio inativo"}};
        for (String[] attempt : cases) {
            username.setText(attempt[0]);
            password.setText(attempt[1]);
            login.findViewById(R.id.bt_connect).performClick();
            // dialogTitle is null for a dismissed dialog, so the wait can't match the previous
            // case's closed dialog, only the new one.
            idleUntil(() -> attempt[2].equals(dialogTitle()));
            assertEquals(attempt[2], dialogTitle());
            // Dismissed so that the next attempt's dialog is the only one showing.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        // a member without a plan, then a good login on the same screen: no old dialog comes back
        server.where("members", "numSocio", "1004").get(0).put("username", "duarte").put("password", "duarte123");
        username.setText("duarte");
        password.setText("duarte123");
        login.findViewById(R.id.bt_connect).performClick();
        idleUntil(() -> "Plano inexistente".equals(dialogTitle()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        username.setText("ana");
        password.setText("ana123");
        login.findViewById(R.id.bt_connect).performClick();
        idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals("VirtualGymListExercisesActivity", nextStarted());
        // No dialog is showing, so the plan-less message did not come back after the good login.
        assertNull(dialogTitle());

        // a member without a plan, by member number
        prefs().edit().remove("tipoLogin").commit();
        login = loginScreen();
        ((EditText) login.findViewById(R.id.editTextUsername)).setText("1004");
        login.findViewById(R.id.bt_connect).performClick();
        idleUntil(() -> "Plano inexistente".equals(dialogTitle()));
        assertEquals("Plano inexistente", dialogTitle());
        // Nothing was started, so the plan-less member stays on the login screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void enterSignsInByTypedDataWithAReaderConfigured() throws Exception {
        // a card reader is configured, and the login form is shown beside it
        prefs().edit().putString("VendorIDRFID", "1659").putString("cardAndLogin", "YES").putString("visibleLoginTipoLogin", "S")
                .putString("tipoLogin", "Credências de entrada na aplicação").commit();
        // One Enter key-down event is reused for every field and screen.
        KeyEvent enter = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER);
        // Enter is tried from the password field and from the username field, each on a new login
        // screen.
        for (int field : new int[]{R.id.editTextPassword, R.id.editTextUsername}) {
            VirtualGymLoginActivity login = loginScreen();
            ((EditText) login.findViewById(R.id.editTextUsername)).setText("ana");
            ((EditText) login.findViewById(R.id.editTextPassword)).setText("ana123");
            // The key event goes straight to the field, as a hardware keyboard or card reader
            // would send it.
            login.findViewById(field).dispatchKeyEvent(enter);
            assertEquals("VirtualGymListExercisesActivity", openNext().getClass().getSimpleName());
        }

        // by member number: a member without a plan, then a good one; the old message stays away
        prefs().edit().remove("tipoLogin").commit();
        VirtualGymLoginActivity login = loginScreen();
        EditText number = login.findViewById(R.id.editTextUsername);
        number.setText("1004");
        number.dispatchKeyEvent(enter);
        idleUntil(() -> "Plano inexistente".equals(dialogTitle()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        number.setText("1001");
        number.dispatchKeyEvent(enter);
        idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals("VirtualGymListExercisesActivity", nextStarted());
        assertNull(dialogTitle());
    }

    /**
     * Returns the title of the newest AlertDialog only while it shows. It is null when no dialog
     * exists or the newest was dismissed, so waits never match a closed dialog.
     */
    static String dialogTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getTitle());
    }
}
