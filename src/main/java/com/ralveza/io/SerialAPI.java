package com.ralveza.io;

import com.ralveza.utils.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A serial port reached through its device file (/dev/ttyS*, /dev/ttyUSB*...), opened for reading
 * and writing. On opening, the tty is set with stty (Android's toybox has it, as Debian has) to the
 * baud rate, raw mode with no echo, and hardware flow control when flowControl is not 0; a file
 * that is not a tty, such as a FIFO, opens as it is.
 */
public class SerialAPI {
    private static final String TAG = "SerialAPI";
    private final File device;
    private final int baudRate;
    private final int flowControl;
    private RandomAccessFile port;
    private FileInputStream input;

    public SerialAPI(File device, int baudRate, int flowControl) {
        this.device = device;
        this.baudRate = baudRate;
        this.flowControl = flowControl;
    }

    public boolean isOpen() {
        return port != null;
    }

    /**
     * @Description: opens an existing device file; 0 when it is open, also when it already was
     */
    public int openDevice() {
        if (port != null) return 0;
        if (!device.exists()) {
            LogUtils.e(TAG, device.getPath() + " does not exist");
            return -1;
        }
        try {
            port = new RandomAccessFile(device, "rw");
            input = new FileInputStream(port.getFD());
            LogUtils.i(TAG, device.getPath() + " opened, " + (configureLine() ? "baud rate " + baudRate : "line unchanged (not a tty)"));
            return 0;
        } catch (IOException e) {
            LogUtils.e(TAG, device.getPath() + " open failed: " + e.getMessage());
            return -1;
        }
    }

    /** Sets the tty's line with stty; false when the file is not a tty or stty fails. */
    private boolean configureLine() {
        try {
            return new ProcessBuilder("stty", "-F", device.getPath(), String.valueOf(baudRate), "raw", "-echo",
                    flowControl != 0 ? "crtscts" : "-crtscts").redirectErrorStream(true).start().waitFor() == 0;
        } catch (IOException | InterruptedException e) {
            return false;
        }
    }

    public int closeDevice() {
        try {
            if (port != null) port.close();
            port = null;
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    public String getFilePath() {
        return device.getPath();
    }

    /**
     * @Description: drops the bytes waiting to be read
     */
    public void clear() {
        try {
            if (input != null) input.skip(input.available());
        } catch (IOException e) {
            LogUtils.e(TAG, device.getPath() + " clear failed: " + e.getMessage());
        }
    }

    /**
     * @Description: writes buf from offset up to the end index count
     * @return the number of bytes written, or -1
     */
    public int writeBuffer(byte[] buf, int offset, int count, int timeout) {
        if (port == null) return -1;
        try {
            port.write(buf, offset, count - offset);
            return count - offset;
        } catch (IOException e) {
            LogUtils.e(TAG, device.getPath() + " write failed: " + e.getMessage());
            return -1;
        }
    }

    /**
     * @Description: reads what arrives within timeout ms, up to count bytes, into buf at offset
     * @return the number of bytes read (0 when none came), or -1
     */
    public int readBuffer(byte[] buf, int offset, int count, int timeout) {
        if (port == null) return -1;
        try {
            long end = System.currentTimeMillis() + timeout;
            while (input.available() == 0 && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
            return input.available() == 0 ? 0 : input.read(buf, offset, Math.min(count, input.available()));
        } catch (IOException | InterruptedException e) {
            LogUtils.e(TAG, device.getPath() + " read failed: " + e.getMessage());
            return -1;
        }
    }
}
