package com.peltelin.GoFitness.printerLibrary;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The ESC/POS commands every printer connection sends: alignment, size, text and the paper cut.
 * Each connection opens its own stream in openSocket.
 */
abstract class EscPosPrinter implements PrinterStrategy {
	private static final byte ESC = 0x1B, GS = 0x1D;
	// texto em Windows-1252 (tabela 16 da impressora), para os acentos
	private static final String ENCODING = "windows-1252";

	protected OutputStream out;
	// the socket under out, closed with it
	protected Closeable socket;

	// inicia a impressora e escolhe a tabela de caracteres, depois de aberta a ligação
	protected void init() throws IOException {
		out.write(new byte[]{ESC, '@', ESC, 't', 16});
		out.flush();
	}

	public void printString(String text, String align, String size) {
		boolean large = size.equals("large") || size.equals("largenotbold");
		boolean bold = size.equals("large") || size.equals("bold");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			bytes.write(new byte[]{ESC, 'a', (byte) (align.equals("center") ? 1 : 0)});
			bytes.write(new byte[]{GS, '!', (byte) (large ? 0x11 : 0)});
			bytes.write(new byte[]{ESC, 'E', (byte) (bold ? 1 : 0)});
			bytes.write(new byte[]{ESC, 'M', (byte) (size.equals("small") ? 1 : 0)});
			bytes.write(text.getBytes(ENCODING));
			send(bytes.toByteArray());
		} catch (IOException e) {
			throw new IllegalStateException("Erro ao imprimir", e);
		}
	}

	public void cut() {
		try {
			// avança o papel e corta
			send(new byte[]{GS, 'V', 66, 0});
		} catch (IOException e) {
			throw new IllegalStateException("Erro ao cortar o papel", e);
		}
	}

	public void closeSocket() {
		try {
			if (out != null) {
				out.close();
			}
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		out = null;
		socket = null;
	}

	private void send(byte[] bytes) throws IOException {
		if (out == null) {
			throw new IOException("Impressora não ligada");
		}
		out.write(bytes);
		out.flush();
	}
}
