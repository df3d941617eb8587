package com.peltelin.GoFitness.printerLibrary;

/**
 * One way of reaching the receipt printer.
 */
public interface PrinterStrategy {
	boolean openSocket();

	void printString(String text, String align, String size);

	void cut();

	void closeSocket();
}
