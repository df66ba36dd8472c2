/*
 * Stand-in for android.serialport.SerialPort (android-serialport-api, opened through the native
 * libserial_port.so on the device). There is no serial hardware on the JVM: the port is a pair of
 * in-memory pipes, and a device stand-in attaches to their far ends through SerialPort.opened(path).
 */
package android.serialport;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SerialPort {
    private static final Map<String, SerialPort> OPENED = new ConcurrentHashMap<>();

    private final String path;
    private final PipedInputStream appIn = new PipedInputStream(65536);
    private final PipedOutputStream deviceOut = new PipedOutputStream();
    private final PipedInputStream deviceIn = new PipedInputStream(65536);
    private final PipedOutputStream appOut = new PipedOutputStream();

    public SerialPort(String path, int baudrate) throws SecurityException, IOException {
        if (!new File(path).exists()) {
            throw new IOException("no such device " + path);
        }
        this.path = path;
        appIn.connect(deviceOut);
        deviceIn.connect(appOut);
        OPENED.put(path, this);
    }

    /** The port last opened on path, or null. */
    public static SerialPort opened(String path) {
        return OPENED.get(path);
    }

    public InputStream getInputStream() {
        return appIn;
    }

    public OutputStream getOutputStream() {
        return appOut;
    }

    /** What the app writes to the port. */
    public InputStream getDeviceInputStream() {
        return deviceIn;
    }

    /** What the app reads from the port. */
    public OutputStream getDeviceOutputStream() {
        return deviceOut;
    }

    public void close() {
        OPENED.remove(path, this);
        try {
            appOut.close();
            deviceOut.close();
        } catch (IOException ignored) {
        }
    }
}
