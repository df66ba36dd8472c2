/*
 * Stand-in for android_serialport_api.SerialReadResult of the closed serial-port library:
 * one chunk read from the port.
 */
package android_serialport_api;

public class SerialReadResult {
	public byte[] data;
	public int length;
}
