package com.peltelin.GoFitness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peltelin.GoFitness.printerLibrary.ClientPrinter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The settings screen's test ticket, printed on a network printer (a local TCP listener). */
public class PrinterTicketTest extends AppTest {
    private ServerSocket printer;
    /** What the printer received, one entry per closed connection, as Windows-1252 text. */
    private final List<String> tickets = new CopyOnWriteArrayList<>();

    @Before
    public void startPrinter() throws Exception {
        printer = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> {
            try {
                while (true) {
                    try (Socket socket = printer.accept(); InputStream in = socket.getInputStream()) {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        for (int b; (b = in.read()) >= 0; ) {
                            bytes.write(b);
                        }
                        tickets.add(bytes.toString("windows-1252"));
                    }
                }
            } catch (Exception closed) {
            }
        });
        thread.setDaemon(true);
        thread.start();
        ShadowToast.reset();
    }

    @After
    public void stopPrinter() throws Exception {
        printer.close();
    }

    /** Saves the network printer as the configuration does and sets it up as the launcher does. */
    private void networkPrinter(String printerIp) {
        prefs().edit().putBoolean("use_printer", true).putInt("printer_mod", 1)
                .putString("printer_ip", printerIp).putString("ModoConexao", "Rede").commit();
        ClientPrinter.getSingletonInstance().getContext().setStrategy(ClientPrinter.getSingletonInstance()
                .generatePrinterSocket(prefs().getInt("printer_mod", -1), RuntimeEnvironment.getApplication(), prefs().getString("printer_ip", "")));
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
        networkPrinter("127.0.0.1:" + printer.getLocalPort());
        Activity settings = printTestTicket();

        assertEquals("Retire o ticket.", ShadowToast.getTextOfLatestToast());
        assertTrue(settings.isFinishing());
        idleUntil(() -> tickets.size() == 1);
        String ticket = tickets.get(0);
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
        int closedPort = printer.getLocalPort();
        printer.close();
        networkPrinter("127.0.0.1:" + closedPort);
        Activity settings = printTestTicket();

        assertEquals("Erro ao imprimir a senha de teste.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(!settings.isFinishing());
    }

    @Test
    public void paperWidthsChangeTheLayout() throws Exception {
        networkPrinter("127.0.0.1:" + printer.getLocalPort());
        prefs().edit().putString("tipoImpresora", "76mm").commit();
        printTestTicket();
        ShadowToast.reset();
        prefs().edit().putString("tipoImpresora", "58mm").commit();
        printTestTicket();
        idleUntil(() -> tickets.size() == 2);

        assertTrue(tickets.get(0).contains("    CYCLING\n"));
        assertTrue(tickets.get(0).contains("    SALA TESTE\n\u001ba\u0000\u001d!\u0000\u001bE\u0000\u001bM\u0000\n\u001dV"));
        assertTrue(tickets.get(1).contains("\u001bM\u0000CYCLING\n"));
        assertTrue(tickets.get(1).contains("SALA TESTE\n\u001ba\u0000\u001d!\u0000\u001bE\u0000\u001bM\u0000\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\u001dV"));
    }
}
