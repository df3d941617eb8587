package com.peltelin.GoFitness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.peltelin.GoFitness.printerLibrary.ClientPrinter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.UUID;
import java.util.Date;

/** The settings screen's test ticket, printed on a network printer (a local TCP listener). */
public class PrinterTicketTest extends AppTest {
    private PrinterListener printer;

    @Before
    public void startPrinter() throws Exception {
        printer = new PrinterListener();
        ShadowToast.reset();
    }

    @After
    public void stopPrinter() throws Exception {
        printer.close();
    }

    private void networkPrinter(String printerIp) {
        PrinterListener.networkPrinter(prefs(), printerIp);
    }

    private Activity printTestTicket() throws Exception {
        Activity settings = Robolectric.buildActivity(OnVirtualGymUpdateApp.class).setup().get();
        withText(settings.getWindow().getDecorView(), "Imprimir senha de teste").performClick();
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        return settings;
    }

    private static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void testTicketReachesThePrinter() throws Exception {
        networkPrinter(printer.address());
        Activity settings = printTestTicket();

        assertEquals("Retire o ticket.", ShadowToast.getTextOfLatestToast());
        assertTrue(settings.isFinishing());
        idleUntil(() -> printer.tickets.size() == 1);
        String ticket = printer.tickets.get(0);
        assertTrue(ticket.startsWith("\u001b@"));
        assertTrue(ticket.contains("\u001ba\u0001\u001d!\u0011\u001bE\u0001\u001bM\u0000CYCLING\n"));
        assertTrue(ticket.contains("(Prof. Teste)"));
        assertTrue(ticket.contains(new SimpleDateFormat("dd/MM/yyyy").format(new Date()) + " - "));
        assertTrue(ticket.contains("\u001ba\u0000\u001d!\u0000\u001bE\u0000\u001bM\u0000Cliente Teste - N.: 1000000\n"));
        assertTrue(ticket.contains("SALA TESTE\n"));
        assertTrue(ticket.endsWith("\u001dVB\u0000"));
    }

    @Test
    public void unreachablePrinterRetriesThenShowsTheError() throws Exception {
        printer.close();
        networkPrinter(printer.address());
        Activity settings = printTestTicket();

        assertEquals("Erro ao imprimir a senha de teste.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(!settings.isFinishing());
    }

    @Test
    public void paperWidthsChangeTheLayout() throws Exception {
        networkPrinter(printer.address());
        prefs().edit().putString("tipoImpresora", "76mm").commit();
        printTestTicket();
        ShadowToast.reset();
        prefs().edit().putString("tipoImpresora", "58mm").commit();
        printTestTicket();
        idleUntil(() -> printer.tickets.size() == 2);

        assertTrue(printer.tickets.get(0).contains("    CYCLING\n"));
        assertTrue(printer.tickets.get(0).contains("    SALA TESTE\n\u001ba\u0000\u001d!\u0000\u001bE\u0000\u001bM\u0000\n\u001dV"));
        assertTrue(printer.tickets.get(1).contains("\u001bM\u0000CYCLING\n"));
        assertTrue(printer.tickets.get(1).contains("SALA TESTE\n\u001ba\u0000\u001d!\u0000\u001bE\u0000\u001bM\u0000\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\u001dV"));
    }

    private void bluetoothPrinter() {
        prefs().edit().putBoolean("use_printer", true).putInt("printer_mod", 2)
                .putString("printer_ip", "00:11:22:33:44:55").putString("ModoConexao", "Bluetooth").commit();
        ClientPrinter.getSingletonInstance().getContext().setStrategy(ClientPrinter.getSingletonInstance()
                .generatePrinterSocket(2, RuntimeEnvironment.getApplication(), prefs().getString("printer_ip", "")));
    }

    @Test
    public void bluetoothPrinterReceivesTheTicket() throws Exception {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
        adapter.setEnabled(true);
        adapter.setBondedDevices(Collections.singleton(device));
        bluetoothPrinter();
        printTestTicket();

        assertEquals("Retire o ticket.", ShadowToast.getTextOfLatestToast());
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int b; (b = sink.read()) >= 0; ) {
            bytes.write(b);
        }
        assertTrue(bytes.toString("windows-1252").contains("CYCLING\n"));
    }

    @Test
    public void bluetoothOffOrMissingEndsWithTheError() throws Exception {
        bluetoothPrinter();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        printTestTicket();
        assertEquals("Erro ao imprimir a senha de teste.", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        ShadowToast.reset();
        ShadowBluetoothAdapter.setIsBluetoothSupported(false); // a device without Bluetooth
        printTestTicket();
        assertEquals("Erro ao imprimir a senha de teste.", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
