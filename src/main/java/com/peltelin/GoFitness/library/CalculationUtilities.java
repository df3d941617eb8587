package com.peltelin.GoFitness.library;

/**
 * Conversions of the card reader's tag between hexadecimal and decimal.
 */
public class CalculationUtilities {

	public static long hex2decimal(String hex) {
		return Long.parseLong(hex.trim(), 16);
	}

	public static String decimal2hex(long decimal) {
		return Long.toHexString(decimal).toUpperCase();
	}
}
