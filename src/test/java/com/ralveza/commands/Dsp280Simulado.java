package com.ralveza.commands;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.ralveza.io.UsbSerialAPI;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in, for tests, of the DSP-280 customer display behind a USB-serial adapter. It attaches
 * the adapter to Robolectric's UsbManager and, on its own thread, reads the frames that Dsp280API
 * writes (framing in Dsp280API) from the connection's outgoing pipe. It keeps what the screen
 * holds (text slots, uploaded pictures), lists each command read, and answers the version request.
 */
public class Dsp280Simulado extends Thread {
    public static final int VERSAO = 280;
    /** Each frame read, as text: the command letter ("?" for a broken frame) and its fields. */
    public final List<String> comandos = Collections.synchronizedList(new ArrayList<String>());
    public final Map<Integer, String> textos = new ConcurrentHashMap<>();
    public final Map<String, byte[]> imagens = new ConcurrentHashMap<>();
    private final UsbDeviceConnection conexao;
    private final InputStream entrada;
    private volatile boolean ocioso;

    /** Serves the USB connection that api has open. */
    public Dsp280Simulado(DeviceAPI api) throws Exception {
        conexao = conexaoDe(api);
        entrada = shadowOf(conexao).getOutgoingDataStream();
        setDaemon(true);
        start();
    }

    /** Attaches a USB-serial adapter with a bulk OUT and a bulk IN endpoint, with permission. */
    public static UsbDevice conectaAdaptador(Context context, int vid, int pid) {
        UsbInterface dados = new UsbInterface(0, 0, "serial", 255, 0, 0);
        dados.setEndpoints(new Parcelable[]{new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuracao = new UsbConfiguration(1, "serial", 0, 0);
        configuracao.setInterfaces(new Parcelable[]{dados});
        UsbDevice adaptador = new UsbDevice.Builder("/dev/bus/usb/001/002", vid, pid, 0, 0, 0, "m", "p", "1",
                new UsbConfiguration[]{configuracao}, "1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String pacote) {
                        return "1";
                    }
                });
        shadowOf(context.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(adaptador, true);
        return adaptador;
    }

    /** The connection held by the USB-serial object of api (a private field chain). */
    public static UsbDeviceConnection conexaoDe(DeviceAPI api) throws Exception {
        Object io = campo(DeviceAPI.class, "mUsbSerial", api);
        if (io == null) io = campo(DeviceAPI.class, "mPL2303G", api);
        return (UsbDeviceConnection) campo(UsbSerialAPI.class, "connection", io);
    }

    public static Object campo(Class<?> classe, String nome, Object dono) throws Exception {
        Field f = classe.getDeclaredField(nome);
        f.setAccessible(true);
        return f.get(dono);
    }

    /** Waits until every byte written so far has been read and handled. */
    public void aguarda() throws Exception {
        for (int i = 0; i < 500 && !(ocioso && entrada.available() == 0); i++) Thread.sleep(10);
    }

    @Override
    public void run() {
        try {
            while (true) {
                ocioso = true;
                boolean inicio = le(1)[0] == 2;
                ocioso = false;
                char comando = (char) le(1)[0];
                ByteBuffer p = ByteBuffer.wrap(le(ByteBuffer.wrap(le(4)).getInt()));
                executa(inicio && le(1)[0] == 3 ? comando : '?', p);
            }
        } catch (InterruptedException | IOException e) {
            // fim
        }
    }

    private void executa(char comando, ByteBuffer p) {
        String linha = String.valueOf(comando);
        switch (comando) {
            case 'I':
                textos.clear();
                break;
            case 'T':
                int id = p.get();
                linha += String.format(" %d %d %d %d %08x ", id, p.get(), p.getShort(), p.getShort(), p.getInt());
                textos.put(id, texto(p));
                linha += textos.get(id);
                break;
            case 'Q':
                linha += String.format(" %d %d %d ", p.get() & 0xFF, p.getShort(), p.getShort()) + texto(p);
                break;
            case 'U':
                linha += String.format(" %d %d ", p.getShort(), p.getShort());
                byte[] nome = new byte[p.get()];
                p.get(nome);
                byte[] imagem = new byte[p.remaining()];
                p.get(imagem);
                imagens.put(new String(nome, StandardCharsets.UTF_8), imagem);
                linha += new String(nome, StandardCharsets.UTF_8) + " " + imagem.length;
                break;
            case 'P':
                linha += String.format(" %d %d %d ", p.getShort(), p.getShort(), p.get()) + texto(p);
                break;
            case 'V':
                shadowOf(conexao).writeIncomingData(ByteBuffer.allocate(11).put((byte) 2).put((byte) 'V')
                        .putInt(4).putInt(VERSAO).put((byte) 3).array());
                break;
        }
        comandos.add(linha);
    }

    private static String texto(ByteBuffer p) {
        return new String(p.array(), p.position(), p.remaining(), StandardCharsets.UTF_8);
    }

    /** Reads n bytes, polling so that the end of a writer thread breaks nothing. */
    private byte[] le(int n) throws IOException, InterruptedException {
        byte[] b = new byte[n];
        for (int i = 0; i < n; ) {
            if (entrada.available() == 0) Thread.sleep(2);
            else i += entrada.read(b, i, Math.min(n - i, entrada.available()));
            // A writer waiting for room in the pipe rechecks only each second unless woken.
            synchronized (entrada) {
                entrada.notifyAll();
            }
        }
        return b;
    }
}
