package com.peltelin.GoFitness.printerLibrary;

/**
 * Holds the printer strategy the tablet is set up with and hands every call on to it.
 */
public class StrategyPrinterContext {
	private PrinterStrategy strategy;

	public void setStrategy(PrinterStrategy strategy) {
		this.strategy = strategy;
	}

	public boolean openSocket() {
		return strategy != null && strategy.openSocket();
	}

	public void printString(String text, String align, String size) {
		strategy.printString(text, align, size);
	}

	public void cut() {
		strategy.cut();
	}

	public void closeSocket() {
		strategy.closeSocket();
	}
}
