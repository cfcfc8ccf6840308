/*
 * Replacement of usb-serial-for-android (com.hoho.android.usbserial), which no registry reachable
 * here serves: only the members the M2 app calls. Maps vendor/product ids to a driver class.
 */
package com.hoho.android.usbserial.driver;

import android.util.Pair;

import java.util.HashMap;
import java.util.Map;

public class ProbeTable {

    private final Map<Pair<Integer, Integer>, Class<? extends UsbSerialDriver>> produtos = new HashMap<>();

    /** Devices with this vendor and product id are driven by driverClass (it needs a UsbDevice constructor). */
    public ProbeTable addProduct(int vendorId, int productId, Class<? extends UsbSerialDriver> driverClass) {
        produtos.put(Pair.create(vendorId, productId), driverClass);
        return this;
    }

    /** The driver class listed for the ids, or null. */
    public Class<? extends UsbSerialDriver> findDriver(int vendorId, int productId) {
        return produtos.get(Pair.create(vendorId, productId));
    }
}
