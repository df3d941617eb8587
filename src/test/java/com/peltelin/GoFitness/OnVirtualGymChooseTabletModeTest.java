/*
 * Starts the launcher activity under Robolectric and checks where it sends the tablet. Each saved
 * mode value, or no value at all, must start a matching login or configuration screen. A
 * connectivity broadcast that reports no network must raise the offline alert. Routing depends
 * only on what the shared preferences hold before setup.
 */
package com.peltelin.GoFitness;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class OnVirtualGymChooseTabletModeTest extends AppTest {

    /**
     * A null mode writes nothing, so the launcher sees a tablet with no saved mode. commit()
     * writes synchronously, so the value is in place before the activity is set up.
     */
    private String routeFor(Integer mode) {
        if (mode != null) {
            prefs().edit().putInt("ModusOperandi", mode).commit();
        }
        Robolectric.buildActivity(OnVirtualGymChooseTabletMode.class).setup();
        return nextStarted();
    }

    @Test
    public void routesBySavedMode() {
        assertEquals("OnVirtualGymConfigureTablet", routeFor(null));
        assertEquals("VirtualGymLoginActivity", routeFor(0));
        assertEquals("VirtualGymLoginClassActivity", routeFor(1));
        assertEquals("OnVirtualGymPTSessionLogin", routeFor(6));
    }

    @Test
    public void lostConnectionShowsTheOfflineAlert() {
        OnVirtualGymChooseTabletMode launcher = Robolectric.buildActivity(OnVirtualGymChooseTabletMode.class).setup().get();
        launcher.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        // The broadcast reaches its receiver through the main looper, so the looper must be idled
        // before the alert exists.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Lamentamos mas o seu smartphone não possui ligação à internet.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
