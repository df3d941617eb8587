package com.peltelin.GoFitness.printerLibrary;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

/**
 * A Bluetooth printer (ModoConexao "Bluetooth") over the serial port profile: the paired printer
 * whose address is in printer_ip, or the first paired device when printer_ip holds no address.
 */
class BluetoothPrinter extends EscPosPrinter {
	private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private final String address;

	BluetoothPrinter(String address) {
		this.address = address == null ? "" : address.trim();
	}

	public boolean openSocket() {
		try {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			if (adapter == null || !adapter.isEnabled()) {
				return false;
			}
			BluetoothDevice printer = null;
			if (BluetoothAdapter.checkBluetoothAddress(address.toUpperCase())) {
				printer = adapter.getRemoteDevice(address.toUpperCase());
			} else if (!adapter.getBondedDevices().isEmpty()) {
				printer = adapter.getBondedDevices().iterator().next();
			}
			if (printer == null) {
				return false;
			}
			BluetoothSocket socket = printer.createRfcommSocketToServiceRecord(SERIAL_PORT);
			this.socket = socket;
			socket.connect();
			out = socket.getOutputStream();
			init();
			return true;
		} catch (IOException | RuntimeException e) {
			closeSocket();
			return false;
		}
	}
}
