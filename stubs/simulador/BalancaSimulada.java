/*
 * Stand-in device, not product code: a USB scale for runs under Robolectric (the README's start
 * and the tests). It is installed as the UsbManager shadow (@Config(shadows = BalancaSimulada.class));
 * ligar() attaches it as a CDC-ACM device, and each connection the app opens to it gets a thread
 * that sends weight lines: one every 100 ms (continuous mode) or one as the reply to each command.
 * Robolectric's UsbRequest fills its whole buffer before it returns, so the scale announces
 * 1-byte bulk IN packets: each byte reaches the app as it is sent, as on a serial line.
 * It also keeps the last connection opened to every device, so a test can reach a stand-in printer.
 */
package simulador;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(UsbManager.class)
public class BalancaSimulada extends ShadowUsbManager {

    public static final int VID = 0x1209;
    public static final int PID = 0x0001;
    private static final String NOME = "/dev/bus/usb/001/002";
    private static final int INTERVALO_MS = 100;

    private static final Map<String, UsbDeviceConnection> conexoes = new ConcurrentHashMap<>();
    private static volatile byte[] comando;
    private static volatile List<String> linhas = Arrays.asList("ST,GS,+0001.234kg");

    /**
     * Attaches the scale, with USB permission granted.
     * @param cmd null: continuous, a line every 100 ms; else the bytes of the command it answers
     * @param sequencia the lines it sends, in order; the last one repeats (CR LF is added)
     */
    public static UsbDevice ligar(Context ctx, byte[] cmd, String... sequencia) {
        comando = cmd;
        linhas = Arrays.asList(sequencia);
        UsbDevice dev = dispositivo(NOME, VID, PID, "Balança simulada", UsbConstants.USB_CLASS_COMM, 1);
        UsbManager um = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
        ((ShadowUsbManager) Shadow.extract(um)).addOrUpdateUsbDevice(dev, true);
        return dev;
    }

    /**
     * A device with one function: a communication (class 2, ACM) control interface plus a data
     * interface (class 10) when classe is 2, or a single interface of that class (7 = printer);
     * each data interface has a bulk IN endpoint of pacoteIn bytes and a 64-byte bulk OUT one.
     */
    public static UsbDevice dispositivo(String nome, int vid, int pid, String produto, int classe, int pacoteIn) {
        UsbInterface dados;
        UsbInterface[] interfaces;
        if (classe == UsbConstants.USB_CLASS_COMM) {
            UsbInterface controle = new UsbInterface(0, 0, "ACM", classe, 2, 1);
            controle.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 16)});
            dados = new UsbInterface(1, 0, "dados", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
            interfaces = new UsbInterface[] {controle, dados};
        } else {
            dados = new UsbInterface(0, 0, produto, classe, 1, 2);
            interfaces = new UsbInterface[] {dados};
        }
        dados.setEndpoints(new UsbEndpoint[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, pacoteIn, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration cfg = new UsbConfiguration(1, "cfg", 0x80, 50);
        cfg.setInterfaces(interfaces);
        return new UsbDevice.Builder(nome, vid, pid, 0, 0, 0, "M2", produto, "1.0",
                new UsbConfiguration[] {cfg}, "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
    }

    /** The last connection the app opened to the device, or null. */
    public static UsbDeviceConnection conexao(UsbDevice dev) {
        return conexoes.get(dev.getDeviceName());
    }

    @Implementation
    @Override
    protected UsbDeviceConnection openDevice(UsbDevice dev) {
        UsbDeviceConnection c = super.openDevice(dev);
        if (c == null) return null;
        conexoes.put(dev.getDeviceName(), c);
        if (NOME.equals(dev.getDeviceName())) {
            Thread t = new Thread(() -> servir(Shadow.extract(c)), "balanca-simulada");
            t.setDaemon(true);
            t.start();
        }
        return c;
    }

    /** Serves one connection until the app closes its reading (or never starts it). */
    private static void servir(ShadowUsbDeviceConnection c) {
        InputStream doApp = null;
        ByteArrayOutputStream pedido = new ByteArrayOutputStream();
        long limite = System.currentTimeMillis() + 3000;
        long ultimo = 0;
        boolean ativa = false;
        int i = 0;
        try {
            while (true) {
                try {
                    c.writeIncomingData(new byte[0]);
                    // reading started: the interfaces are claimed, so the outgoing pipe exists
                    if (!ativa) doApp = c.getOutgoingDataStream();
                    ativa = true;
                } catch (IllegalStateException fechada) {
                    if (ativa || System.currentTimeMillis() > limite) return;
                }
                while (ativa && doApp.available() > 0) pedido.write(doApp.read());
                byte[] cmd = comando;
                boolean responder = cmd == null
                        ? ativa && System.currentTimeMillis() - ultimo >= INTERVALO_MS
                        : terminaCom(pedido.toByteArray(), cmd);
                if (responder) {
                    pedido.reset();
                    List<String> ls = linhas;
                    entregar(c, (ls.get(Math.min(i++, ls.size() - 1)) + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                    ultimo = System.currentTimeMillis();
                }
                Thread.sleep(10);
            }
        } catch (IOException | InterruptedException | IllegalStateException fim) {
            // the app closed the port
        }
    }

    /**
     * Sends a packet and wakes the app's reader at once, as a serial line delivers: Robolectric's
     * writeIncomingData leaves the UsbRequest's pipe unflushed, and its reader then waits up to 1 s.
     */
    private static void entregar(ShadowUsbDeviceConnection c, byte[] dados) throws IOException {
        Object ouvinte = ReflectionHelpers.getField(c, "dataListener");
        c.writeIncomingData(dados);
        Object pedido = ReflectionHelpers.getField(ouvinte, "this$0");
        ((PipedOutputStream) ReflectionHelpers.getField(pedido, "incomingDataPipedOutputStream")).flush();
    }

    private static boolean terminaCom(byte[] b, byte[] fim) {
        return b.length >= fim.length && Arrays.equals(Arrays.copyOfRange(b, b.length - fim.length, b.length), fim);
    }

    @Resetter
    public static void reiniciar() {
        conexoes.clear();
        ShadowUsbManager.reset();
    }
}
