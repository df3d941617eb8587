/*
 * Opens a TCP connection to a network receipt printer, splitting an optional port off the
 * configured address, then sends the shared ESC/POS start-up bytes.
 */
package com.peltelin.GoFitness.printerLibrary;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A network printer at printer_ip, "ip" on the usual raw port 9100 or "ip:porta".
 */
class NetworkPrinter extends EscPosPrinter {
	private static final int PORT = 9100;
	private static final int TIMEOUT = 5000;
	private final String printerIp;

	NetworkPrinter(String printerIp) {
		this.printerIp = printerIp == null ? "" : printerIp.trim();
	}

	public boolean openSocket() {
		String host = printerIp;
		int port = PORT;
		int colon = printerIp.lastIndexOf(':');
		if (colon > 0) {
			host = printerIp.substring(0, colon);
			port = Integer.parseInt(printerIp.substring(colon + 1));
		}
		try {
			Socket socket = new Socket();
			// Stored before connect, so the closeSocket in the catch also closes a socket that
			// never connected.
			this.socket = socket;
			socket.connect(new InetSocketAddress(host, port), TIMEOUT);
			out = socket.getOutputStream();
			init();
			return true;
		} catch (IOException | RuntimeException e) {
			closeSocket();
			return false;
		}
	}
}
