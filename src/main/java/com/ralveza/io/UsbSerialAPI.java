package com.ralveza.io;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Build;

import com.ralveza.utils.LogUtils;

import java.nio.ByteBuffer;

/**
 * A USB serial adapter driven through the Android USB host API: the ST virtual COM port
 * (0483:5740) or a Prolific PL2303 (067B:2303). The adapter is found by its VID/PID. Data runs over
 * the first interface that has a bulk OUT and a bulk IN endpoint; the line is set with the CDC
 * request SET_LINE_CODING (8 data bits, no parity, 1 stop bit), which these adapters accept; they
 * run without flow control.
 */
public class UsbSerialAPI {
    private static final String TAG = "UsbSerialAPI";
    private static final int SET_LINE_CODING = 0x20;
    private static final int TIMEOUT = 1000;
    /** Largest bulk transfer that every Android version accepts. */
    private static final int MAX_TRANSFER = 16384;

    private final UsbManager usbManager;
    private UsbDevice device;
    private UsbDeviceConnection connection;
    private UsbInterface dataInterface;
    private UsbEndpoint endpointOut;
    private UsbRequest requestIn;

    public UsbSerialAPI(UsbManager usbManager, Context context, String actionUsbPermission) {
        this(usbManager, context, actionUsbPermission, 0x0483, 0x5740, 0x067B, 0x2303);
    }

    /**
     * Finds the first attached device among the VID/PID pairs and, without permission, asks for it
     * with a broadcast of actionUsbPermission.
     */
    UsbSerialAPI(UsbManager usbManager, Context context, String actionUsbPermission, int... vidPid) {
        this.usbManager = usbManager;
        for (UsbDevice d : usbManager.getDeviceList().values()) {
            for (int i = 0; i < vidPid.length && device == null; i += 2) {
                if (d.getVendorId() == vidPid[i] && d.getProductId() == vidPid[i + 1]) device = d;
            }
        }
        if (device != null && !usbManager.hasPermission(device)) {
            Intent intent = new Intent(actionUsbPermission).setPackage(context.getPackageName());
            usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE));
        }
    }

    /**
     * @Description: opens the adapter, claims its data interface and sets the line
     * @return 0, or -1 when there is no device, no permission or no usable interface
     */
    public int openUsbSerial(int baudRate, int flowControl) {
        if (device == null || !usbManager.hasPermission(device)) return -1;
        connection = usbManager.openDevice(device);
        if (connection == null) return -1;
        for (int i = 0; i < device.getInterfaceCount() && dataInterface == null; i++) {
            UsbInterface candidate = device.getInterface(i);
            UsbEndpoint out = null, in = null;
            for (int j = 0; j < candidate.getEndpointCount(); j++) {
                UsbEndpoint ep = candidate.getEndpoint(j);
                if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                if (ep.getDirection() == UsbConstants.USB_DIR_IN) in = ep;
                else out = ep;
            }
            if (in != null && out != null && connection.claimInterface(candidate, true)) {
                dataInterface = candidate;
                endpointOut = out;
                requestIn = new UsbRequest();
                requestIn.initialize(connection, in);
            }
        }
        if (dataInterface == null || setBaudRate(baudRate) != 0) {
            closeUsbSerial();
            return -1;
        }
        LogUtils.i(TAG, device.getDeviceName() + " opened, baud rate " + baudRate);
        return 0;
    }

    public boolean isOpen() {
        return connection != null;
    }

    public int closeUsbSerial() {
        if (connection == null) return -1;
        if (requestIn != null) requestIn.close();
        if (dataInterface != null) connection.releaseInterface(dataInterface);
        connection.close();
        connection = null;
        dataInterface = null;
        requestIn = null;
        return 0;
    }

    /**
     * @Description: transfers here are synchronous, so no data waits on the host side to be dropped
     */
    public void clear() {
    }

    /**
     * @Description: sends the whole buffer over the bulk OUT endpoint
     * @return 0, or -1
     */
    public int writeDataToSerial(byte[] buf) {
        if (connection == null) return -1;
        for (int sent = 0; sent < buf.length; sent += MAX_TRANSFER) {
            int size = Math.min(MAX_TRANSFER, buf.length - sent);
            if (connection.bulkTransfer(endpointOut, buf, sent, size, TIMEOUT) != size) return -1;
        }
        return 0;
    }

    /**
     * @Description: reads up to count bytes into buf at offset, waiting up to timeout ms for each
     * transfer; with isOnlyCheckChar it stops after endChar
     * @return the number of bytes read, or -1 when closed
     */
    public int readDataFromSerial(byte[] buf, int offset, int count, int timeout, boolean isOnlyCheckChar, byte endChar) {
        if (connection == null) return -1;
        int read = 0;
        try {
            while (read < count) {
                ByteBuffer chunk = ByteBuffer.allocate(count - read);
                if (!requestIn.queue(chunk, chunk.capacity())) break;
                UsbRequest done = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? connection.requestWait(timeout) : connection.requestWait();
                if (done == null) break;
                for (int i = 0; i < chunk.position(); i++) {
                    buf[offset + read++] = chunk.get(i);
                    if (isOnlyCheckChar && chunk.get(i) == endChar) return read;
                }
            }
        } catch (Exception e) {
            requestIn.cancel();
            LogUtils.e(TAG, "read stopped: " + e.getMessage());
        }
        return read;
    }

    /**
     * @Description: sets the line to baudrate, 8 data bits, no parity, 1 stop bit
     * @return 0, or -1
     */
    public int setBaudRate(int baudrate) {
        if (connection == null) return -1;
        byte[] coding = {(byte) baudrate, (byte) (baudrate >> 8), (byte) (baudrate >> 16), (byte) (baudrate >> 24), 0, 0, 8};
        int requestType = UsbConstants.USB_TYPE_CLASS | 0x01; // host to device, class request, to an interface
        return connection.controlTransfer(requestType, SET_LINE_CODING, 0, 0, coding, coding.length, TIMEOUT) < 0 ? -1 : 0;
    }
}
