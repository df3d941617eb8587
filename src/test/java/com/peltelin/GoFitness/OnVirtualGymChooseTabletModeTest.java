package com.peltelin.GoFitness;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.Robolectric;

public class OnVirtualGymChooseTabletModeTest extends AppTest {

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
}
