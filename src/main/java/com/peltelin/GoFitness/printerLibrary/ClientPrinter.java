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

	public PrinterStrategy generatePrinterSocket(int printerMod, Context context, String printerIp) {
		// TODO printing issue
		return null;
	}
}
