package com.peltelin.GoFitness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.hardware.usb.IUsbSerialReader;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;

/**
 * The card reader: a USB serial reader of the saved vendor id, on the plan and class logins.
 */
public class CardReaderTest extends AppTest {

    @Test
    public void aTagFromTheReaderSignsTheMemberIn() throws Exception {
        // the reader's vendor id as the settings screen saves it from the licence server
        prefs().edit().putString("VendorIDRFID", "1659").putString("VendorIDRFIDSaved", "1659").putString("TipoRFID", "DECIMAL").commit();
        Context app = RuntimeEnvironment.getApplication();
        UsbDevice reader = new UsbDevice.Builder("/dev/bus/usb/001/002", 1659, 1, 0, 0, 0, "Leitor", "RFID", "1.0",
                new UsbConfiguration[0], "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(reader, false);

        VirtualGymLoginActivity login = TrainingPlanTest.loginScreen();
        assertNotNull("the screen asked the reader's permission", PendingIntent.getBroadcast(app, 0,
                new Intent(login.ACTION_USB_PERMISSION), PendingIntent.FLAG_NO_CREATE));
        onTop(login);
        // the system grants the permission the screen asked for
        app.sendBroadcast(new Intent(login.ACTION_USB_PERMISSION).putExtra(UsbManager.EXTRA_DEVICE, reader)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull("the serial port opened", login.serialPort);

        // Bruno's tag 4660 arrives in hex, in two chunks; a further read waits for the login
        login.mCallback.onReceivedData("12".getBytes("UTF-8"));
        login.mCallback.onReceivedData("34\n".getBytes("UTF-8"));
        login.mCallback.onReceivedData("56".getBytes("UTF-8"));
        assertEquals("1234\n", ((EditText) login.findViewById(R.id.editTextUsernameRFID)).getText().toString());

        idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(VirtualGymListExercisesActivity.class.getName(), next.getComponent().getClassName());
        Activity list = Robolectric.buildActivity(VirtualGymListExercisesActivity.class, next).setup().get();
        String screen = TrainingPlanTest.texts(list.getWindow().getDecorView());
        assertTrue(screen, screen.contains("Bruno Costa") && screen.contains("1. Agachamento"));
    }

    @Test
    public void aConvertedReadSignsTheMemberInOnTheClassLogin() throws Exception {
        prefs().edit().putString("VendorIDRFID", "1659").putString("TipoRFID", "HEXADECIMALCONV")
                .putString("gymName", "GoFitness").putString("classRoomID", "1").commit();
        VirtualGymLoginClassActivity login = Robolectric.buildActivity(VirtualGymLoginClassActivity.class, new Intent(
                RuntimeEnvironment.getApplication(), VirtualGymLoginClassActivity.class).putExtra("MACADRESS", "sim")).setup().get();
        onTop(login);

        // Bruno's tag 4660, read as the decimal 18016
        login.mCallbackGroupClasses.onReceivedData("18016\n".getBytes("UTF-8"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(OnVirtualGymChooseClasses.class.getName(), next.getComponent().getClassName());
        TextView member = Robolectric.buildActivity(OnVirtualGymChooseClasses.class, next).setup().get().findViewById(R.id.textViewNomeSocio);
        idleUntil(() -> member.getText().toString().startsWith("N.:"));
        assertEquals("N.: 1002", member.getText().toString());
    }

    @Test
    public void thePtLoginOpensTheReaderOnFirstRunOnceAndClosesItsPorts() throws Exception {
        // first run: the configuration stored only the reader's vendor id
        prefs().edit().putString("VendorIDRFID", "1659").putString("TipoRFID", "DECIMAL").commit();
        var app = RuntimeEnvironment.getApplication();
        UsbDevice reader = new UsbDevice.Builder("/dev/bus/usb/001/002", 1659, 1, 0, 0, 0, "Leitor", "RFID", "1.0",
                new UsbConfiguration[0], "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(reader, false);
        var screen = Robolectric.buildActivity(OnVirtualGymPTSessionLogin.class,
                new Intent(app, OnVirtualGymPTSessionLogin.class).putExtra("MACADRESS", "sim")).setup();
        OnVirtualGymPTSessionLogin login = screen.get();
        assertNotNull("the screen asked the reader's permission", PendingIntent.getBroadcast(app, 0,
                new Intent(login.ACTION_USB_PERMISSION), PendingIntent.FLAG_NO_CREATE));
        assertEquals("registered once", 1, shadowOf(app).getRegisteredReceivers().stream()
                .filter(w -> w.getBroadcastReceiver() == login.broadcastReceiverPtLogin).count());

        // permission granted twice: the first port is closed, the second reads
        Intent grant = new Intent(login.ACTION_USB_PERMISSION).putExtra(UsbManager.EXTRA_DEVICE, reader)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true);
        app.sendBroadcast(grant);
        shadowOf(Looper.getMainLooper()).idle();
        var first = login.serial;
        app.sendBroadcast(grant);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1, first.read(login.mCallbackPtSession));
        assertEquals(0, login.serial.read(login.mCallbackPtSession));

        // Bruno's tag 4660 read in hex is converted once: he is asked about his used-up pack
        onTop(login);
        login.mCallbackPtSession.onReceivedData("1234\n".getBytes("UTF-8"));
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("Pack de sessões esgotadas.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        screen.pause().stop().destroy();
        assertEquals("destroying the screen closes its port", -1, login.serial.read(login.mCallbackPtSession));
    }

    @Test
    public void theGenericLoginOpensTheReaderOnFirstRunOnceAndClosesItsPorts() throws Exception {
        // first run: the configuration stored only the reader's vendor id
        prefs().edit().putString("VendorIDRFID", "1659").putString("TipoRFID", "DECIMAL").commit();
        var app = RuntimeEnvironment.getApplication();
        UsbDevice reader = new UsbDevice.Builder("/dev/bus/usb/001/002", 1659, 1, 0, 0, 0, "Leitor", "RFID", "1.0",
                new UsbConfiguration[0], "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(reader, false);
        var screen = Robolectric.buildActivity(OnVirtualGymGenericLoginActivity.class,
                new Intent(app, OnVirtualGymGenericLoginActivity.class).putExtra("MACADRESS", "sim").putExtra("currentModeId", "5")).setup();
        OnVirtualGymGenericLoginActivity login = screen.get();
        assertNotNull("the screen asked the reader's permission", PendingIntent.getBroadcast(app, 0,
                new Intent(login.ACTION_USB_PERMISSION), PendingIntent.FLAG_NO_CREATE));
        assertEquals("registered once", 1, shadowOf(app).getRegisteredReceivers().stream()
                .filter(w -> w.getBroadcastReceiver() == login.broadcastReceiverGenericLogin).count());

        // permission granted twice: the first port is closed, the second reads
        Intent grant = new Intent(login.ACTION_USB_PERMISSION).putExtra(UsbManager.EXTRA_DEVICE, reader)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true);
        app.sendBroadcast(grant);
        shadowOf(Looper.getMainLooper()).idle();
        var first = login.serialPort;
        app.sendBroadcast(grant);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1, first.read(login.mCallbackGeneric));
        assertEquals(0, login.serialPort.read(login.mCallbackGeneric));

        // Bruno's tag 4660 read in hex is converted once and opens the massage booking
        onTop(login);
        login.mCallbackGeneric.onReceivedData("1234\n".getBytes("UTF-8"));
        idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(OnVirtualGymGenericActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        screen.pause().stop().destroy();
        assertEquals("destroying the screen closes its port", -1, login.serialPort.read(login.mCallbackGeneric));
    }

    /** The system's task list has the screen on top, as the reader's callback checks. */
    private static void onTop(Activity screen) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = screen.getComponentName();
        shadowOf((ActivityManager) screen.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }
}
