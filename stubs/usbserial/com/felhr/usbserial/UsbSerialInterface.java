/*
 * Stand-in for the card reader's USB serial driver (com.felhr.usbserial), which no reachable
 * registry serves: only the members the app calls.
 */
package com.felhr.usbserial;

public interface UsbSerialInterface {
	int DATA_BITS_8 = 8;
	int STOP_BITS_1 = 1;
	int PARITY_NONE = 0;
	int FLOW_CONTROL_OFF = 0;

	boolean open();

	void close();

	void setBaudRate(int baudRate);

	void setDataBits(int dataBits);

	void setStopBits(int stopBits);

	void setParity(int parity);

	void setFlowControl(int flowControl);

	int read(UsbReadCallback callback);

	interface UsbReadCallback {
		void onReceivedData(byte[] data);
	}
}
