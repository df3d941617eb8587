/*
 * Stand-in for the card reader's USB serial driver (com.felhr.usbserial), which no reachable
 * registry serves: only the members the app calls. The reader is a device: the port opens when the
 * USB manager gave a connection and delivers nothing by itself (tests hand the chunks to the
 * screen's read callback); the port settings are accepted as given.
 */
package com.felhr.usbserial;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

public class UsbSerialDevice implements UsbSerialInterface {
	private final UsbDeviceConnection connection;
	private boolean opened;

	private UsbSerialDevice(UsbDeviceConnection connection) {
		this.connection = connection;
	}

	public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection, int iface) {
		return device == null ? null : new UsbSerialDevice(connection);
	}

	@Override
	public boolean open() {
		opened = connection != null;
		return opened;
	}

	@Override
	public void close() {
		opened = false;
	}

	@Override
	public void setBaudRate(int baudRate) {
	}

	@Override
	public void setDataBits(int dataBits) {
	}

	@Override
	public void setStopBits(int stopBits) {
	}

	@Override
	public void setParity(int parity) {
	}

	@Override
	public void setFlowControl(int flowControl) {
	}

	@Override
	public int read(UsbReadCallback callback) {
		return opened ? 0 : -1;
	}
}
