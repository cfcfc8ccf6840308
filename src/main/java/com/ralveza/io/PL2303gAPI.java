package com.ralveza.io;

import android.content.Context;
import android.hardware.usb.UsbManager;

/**
 * A Prolific PL2303G USB serial adapter (067B:23A3 or 067B:23D3), driven like UsbSerialAPI.
 */
public class PL2303gAPI extends UsbSerialAPI {
    public PL2303gAPI(UsbManager usbManager, Context context, String actionUsbPermission) {
        super(usbManager, context, actionUsbPermission, 0x067B, 0x23A3, 0x067B, 0x23D3);
    }
}
