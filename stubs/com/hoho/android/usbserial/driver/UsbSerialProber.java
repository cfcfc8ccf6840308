/*
 * Replacement of usb-serial-for-android (com.hoho.android.usbserial), which no registry reachable
 * here serves: only the members the M2 app calls. Finds the attached devices that a driver serves.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class UsbSerialProber {

    /** null: the default prober, which recognises devices by their CDC-ACM interfaces. */
    private final ProbeTable tabela;

    public UsbSerialProber(ProbeTable probeTable) {
        tabela = probeTable;
    }

    /** Prober for every device that declares a CDC-ACM control interface. */
    public static UsbSerialProber getDefaultProber() {
        return new UsbSerialProber(null);
    }

    /** One driver per attached device that this prober recognises; empty when none. */
    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            UsbSerialDriver driver = probeDevice(device);
            if (driver != null) drivers.add(driver);
        }
        return drivers;
    }

    /** The driver for the device, or null when this prober does not recognise it. */
    public UsbSerialDriver probeDevice(UsbDevice device) {
        if (tabela == null) return CdcAcmSerialDriver.probe(device) ? new CdcAcmSerialDriver(device) : null;
        Class<? extends UsbSerialDriver> classe = tabela.findDriver(device.getVendorId(), device.getProductId());
        if (classe == null) return null;
        try {
            return classe.getConstructor(UsbDevice.class).newInstance(device);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Driver sem construtor (UsbDevice): " + classe.getName(), e);
        }
    }
}
