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
    public void aFirstStartWithOnlyTheReaderIdAsksItsPermission() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(readerOfVendor1659(), false);
        // the vendor id as the first-run configuration writes it, with no saved copy yet
        prefs().edit().putString("VendorIDRFID", "1659").commit();
        VirtualGymLoginActivity plan = TrainingPlanTest.loginScreen();
        assertNotNull("the plan login asked the reader's permission", PendingIntent.getBroadcast(app, 0,
                new Intent(plan.ACTION_USB_PERMISSION), PendingIntent.FLAG_NO_CREATE));
        assertEquals("1659", prefs().getString("VendorIDRFID", ""));

        prefs().edit().clear().putString("VendorIDRFID", "1659").commit();
        Robolectric.buildActivity(VirtualGymLoginClassActivity.class, new Intent(app, VirtualGymLoginClassActivity.class)
                .putExtra("MACADRESS", "sim")).setup();
        assertNotNull("the class login asked the reader's permission", PendingIntent.getBroadcast(app, 0,
                new Intent(VirtualGymLoginClassActivity.ACTION_USB_PERMISSION), PendingIntent.FLAG_NO_CREATE));
        assertEquals("1659", prefs().getString("VendorIDRFID", ""));
    }

    @Test
    public void eachGrantOpensOnePortAndClosesTheOneBefore() throws Exception {
        prefs().edit().putString("VendorIDRFID", "1659").commit();
        Context app = RuntimeEnvironment.getApplication();
        UsbDevice reader = readerOfVendor1659();
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(reader, false);
        Intent granted = new Intent().putExtra(UsbManager.EXTRA_DEVICE, reader).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true);

        // the plan login, created and resumed: its receiver stands once
        ActivityController<VirtualGymLoginActivity> plan = Robolectric.buildActivity(VirtualGymLoginActivity.class,
                new Intent(app, VirtualGymLoginActivity.class).putExtra("MACADRESS", "sim")).setup();
        assertEquals(1, timesRegistered(plan.get().broadcastReceiver));
        app.sendBroadcast(new Intent(granted).setAction(plan.get().ACTION_USB_PERMISSION));
        shadowOf(Looper.getMainLooper()).idle();
        UsbSerialDevice first = plan.get().serialPort;
        plan.pause().resume();
        assertEquals(1, timesRegistered(plan.get().broadcastReceiver));
        app.sendBroadcast(new Intent(granted).setAction(plan.get().ACTION_USB_PERMISSION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("the first port is closed", -1, first.read(null));
        assertEquals("the new port is open", 0, plan.get().serialPort.read(null));
        plan.pause().stop().destroy();
        assertEquals("the screen closed its port", -1, plan.get().serialPort.read(null));

        // the class login alike
        ActivityController<VirtualGymLoginClassActivity> classes = Robolectric.buildActivity(VirtualGymLoginClassActivity.class,
                new Intent(app, VirtualGymLoginClassActivity.class).putExtra("MACADRESS", "sim")).setup();
        assertEquals(1, timesRegistered(classes.get().broadcastReceiverGroupClasses));
        app.sendBroadcast(new Intent(granted).setAction(VirtualGymLoginClassActivity.ACTION_USB_PERMISSION));
        shadowOf(Looper.getMainLooper()).idle();
        first = classes.get().serialPort;
        classes.pause().resume();
        assertEquals(1, timesRegistered(classes.get().broadcastReceiverGroupClasses));
        app.sendBroadcast(new Intent(granted).setAction(VirtualGymLoginClassActivity.ACTION_USB_PERMISSION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("the first port is closed", -1, first.read(null));
        assertEquals("the new port is open", 0, classes.get().serialPort.read(null));
        classes.pause().stop().destroy();
        assertEquals("the screen closed its port", -1, classes.get().serialPort.read(null));
    }

    private static UsbDevice readerOfVendor1659() {
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 1659, 1, 0, 0, 0, "Leitor", "RFID", "1.0",
                new UsbConfiguration[0], "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
    }

    private static long timesRegistered(BroadcastReceiver receiver) {
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(wrapper -> wrapper.getBroadcastReceiver() == receiver).count();
    }

    /** The system's task list has the screen on top, as the reader's callback checks. */
    private static void onTop(Activity screen) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = screen.getComponentName();
        shadowOf((ActivityManager) screen.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }
}
