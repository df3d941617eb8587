package com.peltelin.GoFitness;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.peltelin.GoFitness.library.ConstantsNew;
import com.peltelin.GoFitness.stub.GymServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

/**
 * Base of the job tests: a fresh stub server on the port the app's base URLs name, the app's
 * shared state as a fresh start leaves it, and a bounded wait for the replies.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected GymServer server;

    @Before
    public void startServer() throws Exception {
        server = GymServer.start(Integer.getInteger("gofitness.stubPort"));
        ConstantsNew.firstEnter = true;
        ConstantsNew.allOptions.clear();
        ConstantsNew.allOptionsIds.clear();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
    }

    /** Runs the main looper, where the HTTP replies arrive, until the condition holds (10 s at most). */
    protected void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The name of the next activity the app started, or null. */
    protected String nextStarted() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getShortClassName().replaceFirst("^\\.", "");
    }
}
