/*
 * Replacement of usb-serial-for-android (com.hoho.android.usbserial), which no registry reachable
 * here serves: only the members the M2 app calls. A driver is one USB device and its serial ports.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

public interface UsbSerialDriver {

    /** The USB device this driver talks to. */
    UsbDevice getDevice();

    /** The serial ports of the device, in interface order. */
    List<UsbSerialPort> getPorts();
}
