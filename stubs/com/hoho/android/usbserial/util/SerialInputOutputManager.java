/*
 * Replacement of usb-serial-for-android (com.hoho.android.usbserial), which no registry reachable
 * here serves: only the members the M2 app calls. Reads a port on its own thread and hands each
 * chunk of received bytes to a listener.
 */
package com.hoho.android.usbserial.util;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.util.Arrays;

public class SerialInputOutputManager implements Runnable {

    /** Called on the reading thread. */
    public interface Listener {
        void onNewData(byte[] data);

        void onRunError(Exception e);
    }

    private static final int TIMEOUT_LEITURA_MS = 200;

    private final UsbSerialPort port;
    private volatile Listener listener;
    private volatile boolean rodando;

    public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
        this.port = port;
        this.listener = listener;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Starts the reading thread. */
    public void start() {
        rodando = true;
        new Thread(this, "SerialInputOutputManager").start();
    }

    /** Asks the thread to end; it does so within one read timeout. */
    public void stop() {
        rodando = false;
    }

    @Override
    public void run() {
        byte[] buf = new byte[4096];
        try {
            while (rodando) {
                int n = port.read(buf, TIMEOUT_LEITURA_MS);
                Listener l = listener;
                if (n > 0 && l != null) l.onNewData(Arrays.copyOf(buf, n));
            }
        } catch (Exception e) {
            Listener l = listener;
            if (rodando && l != null) l.onRunError(e);
        }
        rodando = false;
    }
}
