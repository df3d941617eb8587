package com.peltelin.GoFitness.printerLibrary;

import android.content.Context;

/**
 * The app's one printer context, and the strategy for each printer mode.
 */
public class ClientPrinter {
	private static ClientPrinter singletonInstance;
	private final StrategyPrinterContext context = new StrategyPrinterContext();

	public static synchronized ClientPrinter getSingletonInstance() {
		if (singletonInstance == null) {
			singletonInstance = new ClientPrinter();
		}
		return singletonInstance;
	}

	public StrategyPrinterContext getContext() {
		return context;
	}

	// printer_mod: 1 impressora de rede em printer_ip ("ip" ou "ip:porta"), 2 Bluetooth (printer_ip
	// com o endereço da impressora, ou a primeira emparelhada), 3 USB (VendorID e endPoint)
	public PrinterStrategy generatePrinterSocket(int printerMod, Context context, String printerIp) {
		if (printerMod == 1) {
			return new NetworkPrinter(printerIp);
		} else if (printerMod == 2) {
			return new BluetoothPrinter(printerIp);
		} else if (printerMod == 3) {
			return new UsbPrinter(context);
		}
		return null;
	}
}
