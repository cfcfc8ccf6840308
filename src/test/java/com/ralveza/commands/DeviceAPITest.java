/*
 * Exercises DeviceAPI against two kinds of port: a serial device path, first a FIFO that echoes
 * every write back to the reader and then a pseudoterminal whose other side is held by a python3
 * process, and USB-serial adapters attached to Robolectric's UsbManager by Dsp280Simulado. Each
 * test follows the same call order: connect, write, read, setBaudrate, disconnect. Return codes
 * are checked at every step. The serial test needs a Unix host with mkfifo, python3 and stty on
 * the path.
 */
package com.ralveza.commands;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.ralveza.io.PL2303gAPI;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;

/**
 * The Robolectric runner supplies the application context and the shadow UsbManager that the USB
 * test attaches its adapters to.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceAPITest {
    @Rule
    public TemporaryFolder pasta = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void conversaPorArquivoDeDispositivoSerial() throws Exception {
        // Um FIFO faz de porta serial com as linhas TX e RX ligadas: o que se escreve volta na leitura.
        File porta = new File(pasta.getRoot(), "ttyS9");
        // mkfifo must exit with 0 before connect, since the port path has to exist.
        assertEquals(0, new ProcessBuilder("mkfifo", porta.getPath()).start().waitFor());
        DeviceAPI api = new DeviceAPI(context);

        // A path that was never created gives -2, unlike the -1 that "USB" gives when no adapter
        // is attached.
        assertEquals(-2, api.connect(new File(pasta.getRoot(), "ttyS8").getPath(), 9600, 0));
        assertEquals(0, api.connect(porta.getPath(), 9600, 0));
        assertTrue(api.isConnect());
        byte[] dados = "PIX4\n".getBytes();
        assertEquals(0, api.write(dados, 0, dados.length, 1000));
        byte[] lidos = new byte[16];
        // The 16-byte buffer is larger than the echo, so read returns only the 5 bytes that came
        // back.
        assertEquals(dados.length, api.read(lidos, 0, lidos.length, 1000, false, (byte) 0));
        assertArrayEquals(dados, Arrays.copyOf(lidos, dados.length));
        // With nothing pending, read returns 0 after its 50 ms timeout instead of failing.
        assertEquals(0, api.read(lidos, 0, lidos.length, 50, false, (byte) 0));
        assertEquals(0, api.setBaudrate(115200));
        assertEquals(0, api.disconnect());
        assertFalse(api.isConnect());

        // Um pseudoterminal faz de porta serial de verdade: o python guarda o lado do aparelho e
        // mostra em hexa o que chega nele. A porta fica na velocidade pedida e crua (LF sem CR).
        Process pty = new ProcessBuilder("python3", "-c", "import os\nm, s = os.openpty()\nprint(os.ttyname(s), flush=True)\n"
                + "while True: print(os.read(m, 64).hex(), flush=True)").start();
        try {
            BufferedReader aparelho = new BufferedReader(new InputStreamReader(pty.getInputStream()));
            // The first line python prints is the name of the terminal's device side, which
            // DeviceAPI opens as a serial port.
            String tty = aparelho.readLine();
            assertEquals(0, api.connect(tty, 115200, 0));
            assertEquals("115200", velocidade(tty));
            byte[] moldura = {0, '\n', 0, '\n'};
            assertEquals(0, api.write(moldura, 0, moldura.length, 1000));
            // Python prints what arrived as hex: 00 0a 00 0a means each LF went out alone, with no
            // CR added, so the port is in raw mode.
            assertEquals("000a000a", aparelho.readLine());
            assertEquals(0, api.setBaudrate(57600));
            assertEquals("57600", velocidade(tty));
            assertEquals(0, api.disconnect());
        } finally {
            // Destroyed in finally because the python loop never ends on its own, even when an
            // assertion fails.
            pty.destroy();
        }
    }

    /**
     * stty -F prints the port's current speed as one line, so the baud rate can be checked from
     * outside DeviceAPI.
     */
    private static String velocidade(String tty) throws Exception {
        Process stty = new ProcessBuilder("stty", "-F", tty, "speed").start();
        return new BufferedReader(new InputStreamReader(stty.getInputStream())).readLine();
    }

    @Test
    public void conversaPorAdaptadoresUsbSerial() throws Exception {
        DeviceAPI api = new DeviceAPI(context);
        // No adapter has been attached yet, so connecting to "USB" gives -1.
        assertEquals(-1, api.connect("USB", 9600, 0));

        // conversaPorUsb removes each adapter at its end, so the second connect sees only the
        // second adapter.
        conversaPorUsb(api, Dsp280Simulado.conectaAdaptador(context, 0x0483, 0x5740), false);
        conversaPorUsb(api, Dsp280Simulado.conectaAdaptador(context, 0x067B, 0x23D3), true);
    }

    private void conversaPorUsb(DeviceAPI api, UsbDevice adaptador, boolean pl2303g) throws Exception {
        assertEquals(0, api.connect("USB", 9600, 0));
        assertTrue(api.isConnect());
        // The private field read by reflection shows which USB object connect chose; with the
        // second pair of IDs it must be the PL2303G one.
        Object io = Dsp280Simulado.campo(DeviceAPI.class, pl2303g ? "mPL2303G" : "mUsbSerial", api);
        assertEquals(pl2303g, io instanceof PL2303gAPI);
        UsbDeviceConnection conexao = Dsp280Simulado.conexaoDe(api);

        // só o trecho de offset até o índice final count, como na porta serial
        byte[] dados = "[abc]".getBytes();
        // count is an end index, not a length: offset 1 and count 4 on "[abc]" send indices 1 to
        // 3, which is "abc", 3 bytes.
        assertEquals(0, api.write(dados, 1, 4, 1000));
        InputStream saida = shadowOf(conexao).getOutgoingDataStream();
        byte[] enviados = new byte[saida.available()];
        saida.read(enviados);
        assertArrayEquals("abc".getBytes(), enviados);

        shadowOf(conexao).writeIncomingData("OK\r\n".getBytes());
        byte[] lidos = new byte[4];
        // With the flag true and '\r' as terminator, reading "OK\r\n" stops after the '\r' and
        // returns 3, even though the buffer could hold 4.
        assertEquals(3, api.read(lidos, 0, lidos.length, 1000, true, (byte) '\r'));
        assertEquals("OK\r", new String(lidos, 0, 3));
        assertEquals(0, api.setBaudrate(19200));

        assertEquals(0, api.disconnect());
        assertFalse(api.isConnect());
        // After disconnect, both write and setBaudrate give -1.
        assertEquals(-1, api.write(dados, 0, dados.length, 1000));
        assertEquals(-1, api.setBaudrate(9600));
        shadowOf(context.getSystemService(UsbManager.class)).removeUsbDevice(adaptador);
    }
}
