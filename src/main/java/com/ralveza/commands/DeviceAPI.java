/*
 * Opens and drives one serial link through one of three back ends chosen at connect. A path other
 * than "USB" means a device file via SerialAPI; "USB" means an adapter found by vendor and product
 * id and opened through UsbSerialAPI or PL2303gAPI. connect records the choice in serialType, and
 * disconnect, isConnect, write, read and setBaudrate all switch on it to reach the matching
 * wrapper. connect has to succeed before these calls reach an open link.
 */
package com.ralveza.commands;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;

import com.ralveza.io.PL2303gAPI;
import com.ralveza.io.SerialAPI;
import com.ralveza.io.UsbSerialAPI;
import com.ralveza.utils.ByteUtils;
import com.ralveza.utils.LogUtils;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Connects to a printer over a serial device file or a USB serial adapter.
 */
public class DeviceAPI {
    private static final String TAG = "DeviceAPI";
    public String serialPort;
    public int baudRate;

    private SerialAPI mIO;
    private UsbSerialAPI mUsbSerial;
    private PL2303gAPI mPL2303G;
    /**
     * The last device looked at by enumerate: the matching one, or the last one listed if none
     * matched.
     */
    private UsbDevice device;
    private UsbManager usbManager;

    private int serialType; // 0:IO,1:usbSerial,2:PL2303G;
    /**
     * Kept from connect so setBaudrate can reopen a device file with the same flow control.
     */
    private int flowControl;


    /**
     * Passed unchanged to the constructors of both USB wrappers.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

    public static final int SUCCESS = 0;
    public static final int FAIL = -1;

    private Context mContext;


    public static final String ACTION_USB_DISCONNECTED = "com.usbservice.USB_DISCONNECTED"; // USB拔出

    public DeviceAPI(Context context) {
        mContext = context;
    }

    /**
     * Returns 0 on success, -2 when a device file fails to open, and -1 otherwise. Any previous
     * file handle is closed and replaced. A handle that reports open right after construction
     * skips openDevice.
     */
    public int connect(String serialPortPath, int baudRate, int flowControl) {
        serialPort = serialPortPath;
        this.baudRate = baudRate;
        this.flowControl = flowControl;
        serialType = -1;
        if (serialPortPath.equals("USB") == false) {
            serialType = 0;
            if (mIO != null) mIO.closeDevice();
            mIO = null;
            mIO = new SerialAPI(new File(serialPortPath), baudRate, flowControl);
            if (!mIO.isOpen()) {
                if (mIO.openDevice() != 0) {
                    return -2;
                }
                if (!mIO.isOpen()) {
                    return -1;
                }
            }
            LogUtils.i(TAG, mIO.getFilePath() + " device is already connected");
            return 0;
        } else {
            mPL2303G = null;
            mUsbSerial = null;
            usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);

            // enumerate rescans the device list on each call, so a type-2 adapter costs two scans.
            // Each USB branch waits one second before opening; an interrupted sleep or any
            // exception while opening lands in the catch and returns -1.
            if (enumerate() == 1) {
                serialType = 1;
                mUsbSerial = new UsbSerialAPI(usbManager, mContext, ACTION_USB_PERMISSION);
                try {
                    Thread.sleep(1000L);
                    if (mUsbSerial.openUsbSerial(baudRate, flowControl) != 0)
                        return -1;
                    LogUtils.i(TAG, serialPort + " device is already connected");
                    return 0;
                } catch (Exception e) {
                    e.printStackTrace();
                    return -1;
                }
            } else if (enumerate() == 2) {
                serialType = 2;
                mPL2303G = new PL2303gAPI((UsbManager) mContext.getSystemService(Context.USB_SERVICE), mContext, ACTION_USB_PERMISSION);
                try {
                    Thread.sleep(1000L);
                    if (mPL2303G.openUsbSerial(baudRate, flowControl) != 0)
                        return -1;
                    LogUtils.i(TAG, serialPort + " device is already connected");
                    return 0;
                } catch (Exception e) {
                    e.printStackTrace();
                    return -1;
                }
            } else {
                return -1;
            }
        }
    }


    /**
     * Flushes every wrapper first, then closes only the one for the current serialType. A missing
     * wrapper or a failed close returns -1 and keeps the reference.
     */
    public int disconnect() {
        clearbuffer();
        switch (serialType) {
            case 0:
                if (mIO == null) return -1;
                if (mIO.isOpen()) {
                    if (mIO.closeDevice() != 0) return -1;
                }
                mIO = null;
                LogUtils.i(TAG, serialPort + " device has been disconnected");
                return 0;
            case 1:
                if (mUsbSerial == null) return -1;
                if (mUsbSerial.isOpen()) {
                    if (mUsbSerial.closeUsbSerial() != 0) return -1;
                }
                mUsbSerial = null;
                serialType = -1;
                LogUtils.i(TAG, serialPort + " device has been disconnected");
                return 0;
            case 2:
                if (mPL2303G == null) return -1;
                if (mPL2303G.isOpen()) {
                    if (mPL2303G.closeUsbSerial() != 0) return -1;
                }
                mPL2303G = null;
                serialType = -1;
                LogUtils.i(TAG, serialPort + " device has been disconnected");
                return 0;
            default:
                return -1;
        }
    }

    /**
     * @Method: isConnect
     * @Description: 检查usb是否连接可用
     */
    public boolean isConnect() {
        // For a device file, connected means openDevice returns 0; the USB cases only ask isOpen.
        switch (serialType) {
            case 0:
                if (mIO == null) return false;
                if (mIO.openDevice() != 0) return false;
                return true;
            case 1:
                if (mUsbSerial == null) return false;
                if (mUsbSerial.isOpen()) return true;
                return false;
            case 2:
                if (mPL2303G == null) return false;
                if (mPL2303G.isOpen()) return true;
                return false;
            default:
                return false;
        }
    }

    /**
     * Clears every wrapper that is not null, not just the active one, and always sleeps 100 ms
     * afterwards, even with nothing to clear.
     */
    public void clearbuffer() {
        if (mUsbSerial != null) {
            LogUtils.i(TAG, serialPort + " clearbuffer");
            mUsbSerial.clear();
        }
        if (mPL2303G != null) {
            LogUtils.i(TAG, serialPort + " clearbuffer");
            mPL2303G.clear();
        }
        if (mIO != null) {
            LogUtils.i(TAG, mIO.getFilePath() + " clearbuffer");
            mIO.clear();
        }
        SystemClock.sleep(100);
    }

    /**
     * @Method: write
     * @Description:   将数据下传到USB/COM中
     */
    public int write(byte[] buf, int offset, int count, int timeout) {
        // count works as an exclusive end index: the USB cases copy buf from offset up to count,
        // and the file case succeeds only if exactly count - offset bytes were written. Example:
        // offset 2 and count 10 send 8 bytes. USB results are returned as the wrapper gives them.
        switch (serialType) {
            case 0:
                if ((count - offset) == writeIO(buf, offset, count, timeout)) {
                    return 0;
                } else {
                    return -1;
                }
            case 1:
                return mUsbSerial.writeDataToSerial(Arrays.copyOfRange(buf, offset, count));
            case 2:
                return mPL2303G.writeDataToSerial(Arrays.copyOfRange(buf, offset, count));
            default:
                return -1;
        }
    }

    /**
     * @Method: read()
     * @Description: 从USB接收中读取数据
     */
    public int read(byte[] buf, int offset, int count, int timeout, boolean isOnlyCheckChar, byte endChar) {
        // isOnlyCheckChar and endChar go only to the USB wrappers; the device-file read ignores
        // them.
        switch (serialType) {
            case 0:
                return readIO(buf, offset, count, timeout);
            case 1:
                return mUsbSerial.readDataFromSerial(buf, offset, count, timeout, isOnlyCheckChar, endChar);
            case 2:
                return mPL2303G.readDataFromSerial(buf, offset, count, timeout, isOnlyCheckChar, endChar);
            default:
                return -1;
        }
    }

    /**
     * Logs the whole buffer, not only the written slice. Any negative result from writeBuffer
     * becomes -1; otherwise the count is passed back.
     */
    private int writeIO(byte[] buf, int offset, int count, int timeout) {
        if (mIO == null) return -1;
        LogUtils.i(TAG, mIO.getFilePath() + " writeIO 数据开始传输:" + ByteUtils.bytesToHexString(buf));
        int result = mIO.writeBuffer(buf, offset, count, timeout);
        if (result < 0) return -1;
        LogUtils.i(TAG, mIO.getFilePath() + "");
        return result;
    }

    /**
     * Returns the byte count from readBuffer, or -1; the log after a read shows the whole buffer.
     */
    private int readIO(byte[] buf, int offset, int count, int timeout) {
        if (mIO == null) {
            LogUtils.e(TAG, serialPort + " io 为 null ");
            return -1;
        }
        LogUtils.i(TAG, mIO.getFilePath() + " readIO 数据开始读取");
        int size = mIO.readBuffer(buf, offset, count, timeout);
        if (size < 0) {
            LogUtils.e(TAG, mIO.getFilePath() + " 数据读取不到");
            return -1;
        }
        LogUtils.i(TAG, mIO.getFilePath() + "" + ByteUtils.bytesToHexString(buf));
        return size;
    }


    /**
     * @Method:  enumerate
     * @Description: 监测当前连接设备的vid pid
     * @return    0: no supported device, 1: USB serial device, 2: PL2303G device
     */
    private int enumerate() {
        // Only the first matching device in the map's iteration order counts, so with two
        // supported adapters attached, the result depends on that order.
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        int vid, pid;
        int vidATK = 0x0483;
        int pidATK = 0x5740;
        int vidPL2303 = 0x067B;
        int pidPL2303 = 0x2303;
        int vidPL2303G = 0x067B;
        int pidPL2303G = 0x23A3;
        int vidPL2303D = 0x067B;
        int pidPL2303D = 0x23D3;
        while (deviceIterator.hasNext()) {
            device = deviceIterator.next();
            vid = device.getVendorId();
            pid = device.getProductId();
            LogUtils.i(TAG, "" + ByteUtils.bytesToHexString(ByteUtils.intToBytes2(vid)) + "" + ByteUtils.bytesToHexString(ByteUtils.intToBytes2(pid)));
            if ((vid == vidATK && pid == pidATK) || (vid == vidPL2303 && pid == pidPL2303)) {
                return 1;
            }
            // pl2303
            else if ((vid == vidPL2303G && pid == pidPL2303G) || (vid == vidPL2303D && pid == pidPL2303D)) {
                return 2;
            }
        }
        return 0;
    }

    /**
     * A device file is closed and reopened at the new rate with the stored path and flowControl,
     * returning -2 or -1 as connect does; USB adapters change rate in place. The baudRate field
     * keeps the value given to connect.
     */
    public int setBaudrate(int baudrate) {
        switch (serialType) {
            case 0:
                if (mIO != null) mIO.closeDevice();
                mIO = null;
                mIO = new SerialAPI(new File(serialPort), baudrate, flowControl);
                if (!mIO.isOpen()) {
                    if (mIO.openDevice() != 0) {
                        return -2;
                    }
                    if (!mIO.isOpen()) {
                        return -1;
                    }
                }
                LogUtils.i(TAG, mIO.getFilePath() + " setup Baud rate: " + baudrate);
                return 0;
            case 1:
                if (mUsbSerial.setBaudRate(baudrate) == 0) {
                    LogUtils.i(TAG, serialPort + " setup Baud rate: " + baudrate);
                    return 0;
                }
                return -1;
            case 2:
                if (mPL2303G.setBaudRate(baudrate) == 0) {
                    LogUtils.i(TAG, serialPort + " setup Baud rate: " + baudrate);
                    return 0;
                }
                return -1;
            default:
                return -1;
        }
    }
}
