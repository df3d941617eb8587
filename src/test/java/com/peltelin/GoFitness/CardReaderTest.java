/*
 * Tests the USB serial card reader on the four login screens. Each test saves the reader's vendor
 * id and the tag format, fakes the reader as attached and its screen as the top task, then feeds
 * tag text straight into the screen's receive callback. It checks which screen or dialog the stub
 * server's reply leads to. A shared helper also checks the permission receiver and the serial port
 * across grant, resume and destroy.
 */
package com.peltelin.GoFitness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.hardware.usb.IUsbSerialReader;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.felhr.usbserial.UsbSerialDevice;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;
import java.util.function.Function;

/**
 * The card reader: a USB serial reader of the saved vendor id, on the four logins.
 */
public class CardReaderTest extends AppTest {

    @Test
    public void aTagFromTheReaderSignsTheMemberIn() throws Exception {
        // the reader's vendor id as the settings screen saves it from the licence server
        prefs().edit().putString("VendorIDRFID", "1659").putString("VendorIDRFIDSaved", "1659").putString("TipoRFID", "DECIMAL").commit();
        Context app = RuntimeEnvironment.getApplication();
        UsbDevice reader = attachReader();

        VirtualGymLoginActivity login = TrainingPlanTest.loginScreen();
        // With FLAG_NO_CREATE, getBroadcast returns null unless a pending intent with this action
        // already exists, so a non-null result shows the screen requested the permission.
        assertNotNull("the screen asked the reader's permission", PendingIntent.getBroadcast(app, 0,
                new Intent(login.ACTION_USB_PERMISSION), PendingIntent.FLAG_NO_CREATE));
        // The callback ignores data unless this screen is the top task, so the fake task list must
        // be set before any read.
        onTop(login);
        // the system grants the permission the screen asked for
        app.sendBroadcast(new Intent(login.ACTION_USB_PERMISSION).putExtra(UsbManager.EXTRA_DEVICE, reader)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        // Runs the receiver on the main looper, where the screen opens its serial port.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull("the serial port opened", login.serialPort);

        // Bruno's tag 4660 arrives in hex, in two chunks; a further read waits for the login
        login.mCallback.onReceivedData("12".getBytes("UTF-8"));
        login.mCallback.onReceivedData("34\n".getBytes("UTF-8"));
        login.mCallback.onReceivedData("56".getBytes("UTF-8"));
        // The field holds the chunks up to and including the newline; the "56" sent after it is
        // not appended.
        assertEquals("1234\n", ((EditText) login.findViewById(R.id.editTextUsernameRFID)).getText().toString());

        // peek leaves the intent queued, so getNextStartedActivity on the next line still finds
        // it.
        idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(VirtualGymListExercisesActivity.class.getName(), next.getComponent().getClassName());
        // Built from the started intent, so the list screen gets the extras the login put there.
        Activity list = Robolectric.buildActivity(VirtualGymListExercisesActivity.class, next).setup().get();
        String screen = TrainingPlanTest.texts(list.getWindow().getDecorView());
        assertTrue(screen, screen.contains("Bruno Costa") && screen.contains("1. Agachamento"));
    }

    @Test
    public void aConvertedReadSignsTheMemberInOnTheClassLogin() throws Exception {
        // No reader is attached in this test; the data goes straight into the class login's
        // callback.
        prefs().edit().putString("VendorIDRFID", "1659").putString("TipoRFID", "HEXADECIMALCONV")
                .putString("gymName", "GoFitness").putString("classRoomID", "1").commit();
        VirtualGymLoginClassActivity login = Robolectric.buildActivity(VirtualGymLoginClassActivity.class, new Intent(
                RuntimeEnvironment.getApplication(), VirtualGymLoginClassActivity.class).putExtra("MACADRESS", "sim")).setup().get();
        onTop(login);

        // Bruno's tag 4660, read as the decimal 18016
        login.mCallbackGroupClasses.onReceivedData("18016\n".getBytes("UTF-8"));
        // A single idle is enough for the login to start the class screen; the member number
        // arrives later from the server, hence the wait below.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(OnVirtualGymChooseClasses.class.getName(), next.getComponent().getClassName());
        TextView member = Robolectric.buildActivity(OnVirtualGymChooseClasses.class, next).setup().get().findViewById(R.id.textViewNomeSocio);
        idleUntil(() -> member.getText().toString().startsWith("N.:"));
        // The converted read resolves to member 1002.
        assertEquals("N.: 1002", member.getText().toString());
    }

    @Test
    public void aHexTagIsConvertedOnceOnThePtAndGenericLogins() throws Exception {
        // The saved type is DECIMAL, yet both screens get the hex text "1234" and must still find
        // the member whose tag is 4660.
        prefs().edit().putString("VendorIDRFID", "1659").putString("TipoRFID", "DECIMAL").commit();
        Context app = RuntimeEnvironment.getApplication();
        // Bruno's tag 4660, read in hex: the PT login asks him about his used-up pack
        OnVirtualGymPTSessionLogin pt = Robolectric.buildActivity(OnVirtualGymPTSessionLogin.class,
                new Intent(app, OnVirtualGymPTSessionLogin.class).putExtra("MACADRESS", "sim")).setup().get();
        onTop(pt);
        pt.mCallbackPtSession.onReceivedData("1234\n".getBytes("UTF-8"));
        idleUntil(() -> TrainingPlanTest.dialogTitle() != null);
        // The PT login answers with a dialog rather than a new screen.
        assertEquals("Pack de sessões esgotadas.", TrainingPlanTest.dialogTitle());

        // and the generic login opens his massage booking
        OnVirtualGymGenericLoginActivity generic = Robolectric.buildActivity(OnVirtualGymGenericLoginActivity.class,
                new Intent(app, OnVirtualGymGenericLoginActivity.class).putExtra("MACADRESS", "sim").putExtra("currentModeId", "5")).setup().get();
        // Moving the top task to the generic login lets its callback accept the read.
        onTop(generic);
        generic.mCallbackGeneric.onReceivedData("1234\n".getBytes("UTF-8"));
        idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals("OnVirtualGymGenericActivity", nextStarted());
    }

    @Test
    public void eachLoginKeepsTheFirstRunReaderAndOpensOnePortAtATime() throws Exception {
        // Each screen names its permission action, receiver and port fields differently, so
        // lambdas hand them to the shared helper; the class login's action is static.
        ports(VirtualGymLoginActivity.class, s -> s.ACTION_USB_PERMISSION, s -> s.broadcastReceiver, s -> s.serialPort);
        ports(VirtualGymLoginClassActivity.class, s -> VirtualGymLoginClassActivity.ACTION_USB_PERMISSION,
                s -> s.broadcastReceiverGroupClasses, s -> s.serialPort);
        ports(OnVirtualGymPTSessionLogin.class, s -> s.ACTION_USB_PERMISSION, s -> s.broadcastReceiverPtLogin, s -> s.serial);
        ports(OnVirtualGymGenericLoginActivity.class, s -> s.ACTION_USB_PERMISSION, s -> s.broadcastReceiverGenericLogin, s -> s.serialPort);
    }

    /**
     * A first start with only the vendor id, as the first-run configuration writes it: the login
     * keeps it and asks the reader's permission; its receiver stands once after a resume, each grant
     * closes the port before it, and destroying the screen closes the last.
     */
    private <T extends Activity> void ports(Class<T> type, Function<T, String> action, Function<T, BroadcastReceiver> receiver,
                                            Function<T, UsbSerialDevice> port) {
        // clear() drops the tag format and the previous call's settings, leaving only the vendor
        // id, as on a first run.
        prefs().edit().clear().putString("VendorIDRFID", "1659").commit();
        Context app = RuntimeEnvironment.getApplication();
        UsbDevice reader = attachReader();
        ActivityController<T> screen = Robolectric.buildActivity(type, new Intent(app, type)
                .putExtra("MACADRESS", "sim").putExtra("currentModeId", "5")).setup();
        T login = screen.get();
        // The type name labels a failure with the screen that failed.
        assertEquals(type.getSimpleName(), "1659", prefs().getString("VendorIDRFID", ""));
        assertNotNull("the screen asked the reader's permission", PendingIntent.getBroadcast(app, 0,
                new Intent(action.apply(login)), PendingIntent.FLAG_NO_CREATE));

        // The same granted intent is sent twice, to check that a second grant replaces the port.
        Intent granted = new Intent(action.apply(login)).putExtra(UsbManager.EXTRA_DEVICE, reader)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true);
        app.sendBroadcast(granted);
        shadowOf(Looper.getMainLooper()).idle();
        // Kept so the test can check later that the second grant closed it.
        UsbSerialDevice first = port.apply(login);
        screen.pause().resume();
        // Counts the application's registrations of this screen's receiver; the pause and resume
        // above must not have added a second one.
        assertEquals("registered once", 1, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(wrapper -> wrapper.getBroadcastReceiver() == receiver.apply(login)).count());
        app.sendBroadcast(granted);
        shadowOf(Looper.getMainLooper()).idle();
        // read(null) serves as a probe: the test expects -1 from a closed port and 0 from an open
        // one.
        assertEquals("the first port is closed", -1, first.read(null));
        assertEquals("the new port is open", 0, port.apply(login).read(null));
        screen.pause().stop().destroy();
        assertEquals("the screen closed its port", -1, port.apply(login).read(null));
    }

    /** A reader of vendor id 1659 attached to the tablet. */
    private static UsbDevice attachReader() {
        UsbDevice reader = new UsbDevice.Builder("/dev/bus/usb/001/002", 1659, 1, 0, 0, 0, "Leitor", "RFID", "1.0",
                new UsbConfiguration[0], "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
        // The false flag attaches the device without permission, so each screen has to ask for it.
        shadowOf((UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(reader, false);
        return reader;
    }

    /** The system's task list has the screen on top, as the reader's callback checks. */
    private static void onTop(Activity screen) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = screen.getComponentName();
        // Replaces the whole task list with one task, so only the given screen counts as on top.
        shadowOf((ActivityManager) screen.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }
}
