/*
 * Checks the side menu and the mode chooser, which are both filled from the modes saved in prefs.
 * modusOperandiNew holds the comma-separated names and modusOperandiNewIds the ids in the same
 * order, so position n pairs the nth name with the nth id. The ModusOperandi value decides whether
 * the launcher opens the chooser.
 */
package com.peltelin.GoFitness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class SideMenuTest extends AppTest {

    @Test
    public void sideMenuListsTheChosenModesAndOpensTheTappedOne() {
        // Three names and three ids, so position 1 is Reserva de Aulas with id 2.
        prefs().edit().putInt("ModusOperandi", 5).putString("modusOperandiNew", "Planos de Treino,Reserva de Aulas,Sessão de PT")
                .putString("modusOperandiNewIds", "1,2,3").commit();
        Activity login = Robolectric.buildActivity(VirtualGymLoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), VirtualGymLoginActivity.class).putExtra("MACADRESS", "sim")).setup().get();

        ListView menu = (ListView) login.findViewById(R.id.listViewMenu);
        assertEquals(3, menu.getAdapter().getCount());
        assertEquals("Reserva de Aulas", menu.getAdapter().getItem(1));
        // The first entry, Planos de Treino, is the checked one on this login screen.
        assertEquals(0, menu.getCheckedItemPosition());

        // Tapping another mode opens its screen and finishes the login screen.
        shadowOf(menu).performItemClick(1);
        assertEquals("VirtualGymLoginClassActivity", nextStarted());
        assertTrue(login.isFinishing());
    }

    @Test
    public void modeSevenOpensTheChooserAndAnOptionItsGenericLogin() {
        prefs().edit().putInt("ModusOperandi", 7).putString("modusOperandiNew", "Planos de Treino,Massagem")
                .putString("modusOperandiNewIds", "1,4").commit();
        // With mode 7 the launcher starts Sendingdata_serverActivity.
        Robolectric.buildActivity(OnVirtualGymChooseTabletMode.class).setup();
        Intent chooserIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Sendingdata_serverActivity.class.getName(), chooserIntent.getComponent().getClassName());
        // The launcher started only one screen; its Intent was already taken above, so nothing is
        // left.
        assertNull(nextStarted());

        Activity chooser = Robolectric.buildActivity(Sendingdata_serverActivity.class, chooserIntent).setup().get();
        ListView services = (ListView) chooser.findViewById(R.id.listViewServices);
        assertEquals(2, services.getAdapter().getCount());
        // Position 1 is Massagem, so its id 4 travels as currentModeId. The chooser adds no
        // MACADRESS extra and stays open.
        shadowOf(services).performItemClick(1);

        Intent generic = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(OnVirtualGymGenericLoginActivity.class.getName(), generic.getComponent().getClassName());
        assertEquals("4", generic.getStringExtra("currentModeId"));
        assertFalse(generic.hasExtra("MACADRESS"));
        assertFalse(chooser.isFinishing());
    }
}
