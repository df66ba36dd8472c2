/*
 * Declares the serial-port reader calls: Open by path, Close, SIM writing, ICCID reads and
 * OnDestroy.
 */
package cn.com.ralvivan.mediator;

public interface ISerialPortReader {

    boolean Open(String serialPortPath);

    boolean writeSimCard(String TargetIMSI, String ServerNumber);

    int readSimICCID(byte[] recvData);

    void Close();

    void OnDestroy();

}
