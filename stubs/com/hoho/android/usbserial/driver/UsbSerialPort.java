/*
 * Replacement of usb-serial-for-android (com.hoho.android.usbserial), which no registry reachable
 * here serves: only the members the M2 app calls. One serial port of a USB-serial device.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.Closeable;
import java.io.IOException;

public interface UsbSerialPort extends Closeable {

    /** No parity bit; the values 0..4 match the CDC line coding (none, odd, even, mark, space). */
    int PARITY_NONE = 0;
    int PARITY_EVEN = 2;

    /** One stop bit (2 = two stop bits, 3 = one and a half). */
    int STOPBITS_1 = 1;

    /** Claims the port's interfaces on an open connection and starts receiving. */
    void open(UsbDeviceConnection connection) throws IOException;

    /** Releases the interfaces and closes the connection; a second call does nothing. */
    @Override
    void close() throws IOException;

    /**
     * Reads what has arrived, waiting up to timeout ms for the first byte.
     * @return bytes copied into dest, 0 when nothing arrived in time
     */
    int read(byte[] dest, int timeout) throws IOException;

    /** Writes all of src, each bulk transfer waiting up to timeout ms. */
    void write(byte[] src, int timeout) throws IOException;

    /** Sets baud rate and frame; parity and stop bits take the constants above. */
    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    boolean getDTR() throws IOException;

    void setDTR(boolean value) throws IOException;

    boolean getRTS() throws IOException;

    void setRTS(boolean value) throws IOException;
}
