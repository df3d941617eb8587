/*
 * Writes ESC/POS bytes to a USB printer by bulk transfer: it picks the attached device with the
 * saved vendor id, asks for permission when missing, claims the first interface and wraps the
 * saved endpoint in an OutputStream for the shared printing code.
 */
package com.peltelin.GoFitness.printerLibrary;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The USB printer (printer_mod 3): the attached device whose vendor id is the saved VendorID,
 * written to through its endpoint number endPoint, as the settings screen sets it.
 */
class UsbPrinter extends EscPosPrinter {
	private static final int TIMEOUT = 5000;
	private final Context context;
	private UsbDeviceConnection connection;
	private UsbInterface usbInterface;

	UsbPrinter(Context context) {
		this.context = context.getApplicationContext();
	}

	public boolean openSocket() {
		try {
			SharedPreferences prefs = context.getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
			UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
			for (UsbDevice device : manager.getDeviceList().values()) {
				// The saved value must be the decimal vendor id as text; the default "" matches no
				// device.
				if (String.valueOf(device.getVendorId()).equals(prefs.getString("VendorID", ""))
						&& device.getInterfaceCount() > 0) {
					// sem permissão pede-a; a próxima tentativa de impressão já a pode ter
					if (!manager.hasPermission(device)) {
						manager.requestPermission(device, PendingIntent.getBroadcast(context, 0,
								new Intent("com.peltelin.GoFitness.printerLibrary.USB_PERMISSION"), PendingIntent.FLAG_IMMUTABLE));
						return false;
					}
					usbInterface = device.getInterface(0);
					// "endPoint" is an index into the interface's endpoints, 0 when unset.
					final UsbEndpoint endpoint = usbInterface.getEndpoint(prefs.getInt("endPoint", 0));
					connection = manager.openDevice(device);
					// The claim uses force true; on failure, whatever was opened is released and
					// the result is false.
					if (connection == null || !connection.claimInterface(usbInterface, true)) {
						closeSocket();
						return false;
					}
					out = new OutputStream() {
						@Override
						public void write(int b) throws IOException {
							write(new byte[]{(byte) b}, 0, 1);
						}

						@Override
						public void write(byte[] b, int off, int len) throws IOException {
							// The slice is copied to a new array starting at 0, because this
							// bulkTransfer overload sends from the start of the buffer.
							byte[] bytes = new byte[len];
							System.arraycopy(b, off, bytes, 0, len);
							// A negative count means failure or the 5 s timeout; printString and
							// cut rethrow the IOException as IllegalStateException.
							if (connection.bulkTransfer(endpoint, bytes, len, TIMEOUT) < 0) {
								throw new IOException("Erro na transferência USB");
							}
						}
					};
					init();
					return true;
				}
			}
		} catch (IOException | RuntimeException e) {
			closeSocket();
		}
		return false;
	}

	@Override
	public void closeSocket() {
		// The wrapper stream holds nothing to close, so only the claimed interface and the
		// connection are released.
		out = null;
		if (connection != null) {
			connection.releaseInterface(usbInterface);
			connection.close();
		}
		connection = null;
	}
}
