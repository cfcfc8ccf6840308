/*
 * Checks how driverCH34x.setBaudRate programs the adapter by running it against a
 * UsbDeviceConnection subclass that records the arguments of each controlTransfer. The tests
 * compare the recorded requests for 9600 baud and for several common rates. They also check that
 * an unsupported rate sends nothing, and that a failed transfer ends the sequence with an
 * IOException naming the failing call.
 */
package com.altania.e1.Balanca.drivers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.hardware.usb.UsbDeviceConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class driverCH34xTest {

    /** Conexão que registra cada controlTransfer e falha na chamada pedida. */
    private static class ConexaoGravada extends UsbDeviceConnection {
        final List<int[]> chamadas = new ArrayList<>();
        /**
         * The 1-based number of the call that returns -1; at the default 0 no call fails, since
         * the list already holds at least one entry when it is compared.
         */
        int falhaNaChamada;

        ConexaoGravada() {
            super(null);
        }

        @Override
        public int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
            // Only the buffer length is kept, not its bytes, so each entry reads {requestType,
            // request, value, index, length, timeout}.
            chamadas.add(new int[]{requestType, request, value, index, length, timeout});
            return chamadas.size() == falhaNaChamada ? -1 : 0;
        }
    }

    private static List<int[]> configura(int baud) throws IOException {
        ConexaoGravada con = new ConexaoGravada();
        new driverCH34x().setBaudRate(null, con, baud);
        return con.chamadas;
    }

    @Test
    public void setBaudRateEscreveOsTresRegistradores() throws IOException {
        List<int[]> chamadas = configura(9600);
        assertEquals(3, chamadas.size());
        assertArrayEquals(new int[]{0x40, 0x9A, 0x1312, 0xB282, 0, 1000}, chamadas.get(0));
        assertArrayEquals(new int[]{0x40, 0x9A, 0x0F2C, 0x0C, 0, 1000}, chamadas.get(1));
        assertArrayEquals(new int[]{0x40, 0x9A, 0x2518, 0xC3, 0, 1000}, chamadas.get(2));
    }

    @Test
    public void divisorEPrescalerDasTaxasComuns() throws IOException {
        int[][] casos = {
                {300, 0xD980, 0x06}, {2400, 0xD981, 0x06}, {115200, 0xCC83, 0x08}, {921600, 0xF387, 0x00}};
        for (int[] caso : casos) {
            List<int[]> chamadas = configura(caso[0]);
            // Only the index field (entry [3]) of the first two calls is compared for each rate.
            assertEquals("baud " + caso[0], caso[1], chamadas.get(0)[3]);
            assertEquals("baud " + caso[0], caso[2], chamadas.get(1)[3]);
        }
    }

    @Test
    public void taxaNaoSuportadaETransferenciaComFalha() {
        ConexaoGravada con = new ConexaoGravada();
        assertThrows(UnsupportedOperationException.class, () -> new driverCH34x().setBaudRate(null, con, 20));
        // The unsupported rate must throw before any transfer is sent, which leaves the list empty
        // for the next run.
        assertEquals(0, con.chamadas.size());

        con.falhaNaChamada = 2;
        // The list is still empty here, so the second transfer of this run is the one that fails;
        // the message ends with that call's number.
        IOException e = assertThrows(IOException.class, () -> new driverCH34x().setBaudRate(null, con, 9600));
        assertEquals("Erro ao configurar baud rate CH34x. #2", e.getMessage());
        assertEquals(2, con.chamadas.size());
    }
}
