/*
 * Sets the baud rate of a CH34x USB serial chip using vendor control transfers. setBaudRate turns
 * the requested rate into a prescaler and a 16-bit divisor, writes them to two registers, then
 * enables receive and transmit with 8 data bits. Each write goes through controlOut, and a
 * negative result becomes an IOException.
 */
package com.altania.e1.Balanca.drivers;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.util.Log;

import java.io.IOException;

public class driverCH34x {
    private static final String TAG = "BalancaUSB";

    private static final int TIMEOUT = 1000;

    private static final int LCR_ENABLE_RX = 0x80;
    private static final int LCR_ENABLE_TX = 0x40;

    private static final int LCR_CS8 = 0x03;

    public static final boolean DEBUG = Boolean.parseBoolean("true");

    public void setBaudRate(UsbDevice device, UsbDeviceConnection usbConnection, int baudRate) throws IOException {
        short ch34xPrescaler;
        long ch34xBaudRate;

        // 921600 skips the formula and uses a fixed prescaler and divisor.
        if (baudRate == 921600) {
            ch34xPrescaler = 7;
            ch34xBaudRate = 62208;
        } else {
            if (DEBUG) {
                // Remove o bit 0x20000000 quando é o único ativo dentro da máscara 0x60000000
                if ((baudRate & 0x60000000) == 0x20000000) {
                    baudRate &= ~0x20000000;
                }
            }

            // A baudRate of 0 throws ArithmeticException here. For 9600: 1532620800 / 9600 =
            // 159648.
            ch34xBaudRate = 1532620800 / baudRate;
            ch34xPrescaler = 3;
            // Each pass divides the count by 8 and lowers the prescaler. For 9600, one pass gives
            // 19956 with prescaler 2.
            while (ch34xBaudRate > 0x0000fff0 && ch34xPrescaler > 0) {
                ch34xBaudRate = ch34xBaudRate >> 3;
                ch34xPrescaler--;
            }

            // Very low rates still exceed the limit after three shifts and are rejected.
            if (ch34xBaudRate > 0x0000fff0) {
                throw new UnsupportedOperationException("Baud rate não suportado: " + baudRate);
            }

            ch34xBaudRate = (0x00010000 - ch34xBaudRate);
        }

        ch34xPrescaler |= 0x80;

        // For 9600 the divisor is 65536 - 19956 = 0xB20C. The first register gets 0xB200 | 0x82 =
        // 0xB282, and the second gets 0x0C.
        int valueFirstReg = (int) (ch34xBaudRate & 0x0000ff00) | ch34xPrescaler;
        int valueSecondReg = (int) (ch34xBaudRate & 0x000000ff);

        Log.d(TAG, String.format("Baud rate=%d, 0x1312=0x%04x, 0x0f2c=0x%04x", baudRate, valueFirstReg, valueSecondReg));

        int retVal = controlOut(usbConnection, 0x9A, 0x1312, valueFirstReg);
        if (retVal < 0) {
            throw new IOException("Erro ao configurar baud rate CH34x. #1");
        }

        retVal = controlOut(usbConnection, 0x9A, 0x0F2C, valueSecondReg);
        if (retVal < 0) {
            throw new IOException("Erro ao configurar baud rate CH34x. #2");
        }

        int value = LCR_ENABLE_RX | LCR_ENABLE_TX | LCR_CS8;
        retVal = controlOut(usbConnection, 0x9A, 0x2518, value);
        if (retVal < 0) {
            throw new IOException("Erro ao configurar baud rate CH34x. #3");
        }
    }

    /**
     * The request is a vendor host-to-device transfer with no data stage. It returns the transfer
     * result unchanged.
     */
    private int controlOut(UsbDeviceConnection connection, int request, int value, int index) {
        final int ENDPOINT_TYPE_VENDOR = UsbConstants.USB_TYPE_VENDOR;
        final int ENDPOINT_DIRECTION_OUT = UsbConstants.USB_DIR_OUT;
        final int REQUEST_TYPE_OUT = ENDPOINT_TYPE_VENDOR | ENDPOINT_DIRECTION_OUT;
        return connection.controlTransfer(REQUEST_TYPE_OUT, request, value, index, null, 0, TIMEOUT);
    }

}
