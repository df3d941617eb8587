package com.peltelin.GoFitness;

import android.content.SharedPreferences;

import com.peltelin.GoFitness.printerLibrary.ClientPrinter;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stands in for a network receipt printer: a local TCP listener keeping what each connection sent. */
class PrinterListener {
    final ServerSocket socket;
    /** What the printer received, one entry per closed connection, as Windows-1252 text. */
    final List<String> tickets = new CopyOnWriteArrayList<>();

    PrinterListener() throws IOException {
        socket = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> {
            try {
                while (true) {
                    try (Socket connection = socket.accept(); InputStream in = connection.getInputStream()) {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        for (int b; (b = in.read()) >= 0; ) {
                            bytes.write(b);
                        }
                        tickets.add(bytes.toString("windows-1252"));
                    }
                }
            } catch (IOException closed) {
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /** printer_ip of this printer. */
    String address() {
        return "127.0.0.1:" + socket.getLocalPort();
    }

    /** Saves a network printer as the configuration does and sets it up as the launcher does. */
    static void networkPrinter(SharedPreferences prefs, String printerIp) {
        prefs.edit().putBoolean("use_printer", true).putInt("printer_mod", 1)
                .putString("printer_ip", printerIp).putString("ModoConexao", "Rede").commit();
        ClientPrinter.getSingletonInstance().getContext().setStrategy(ClientPrinter.getSingletonInstance()
                .generatePrinterSocket(prefs.getInt("printer_mod", -1), RuntimeEnvironment.getApplication(), prefs.getString("printer_ip", "")));
    }

    /** Closes the listener and drops the printer the test set up (the context is an app-wide static). */
    void close() throws IOException {
        socket.close();
        ClientPrinter.getSingletonInstance().getContext().setStrategy(null);
    }
}
