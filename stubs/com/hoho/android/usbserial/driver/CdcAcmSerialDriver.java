/*
 * Replacement of usb-serial-for-android (com.hoho.android.usbserial), which no registry reachable
 * here serves: only the members the M2 app calls. CDC-ACM (USB communication class, abstract
 * control model) over the Android USB host API: line coding and DTR/RTS by control transfers,
 * writes by bulk OUT transfers, reads by a UsbRequest on the bulk IN endpoint.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class CdcAcmSerialDriver implements UsbSerialDriver {

    private static final int SUBCLASSE_ACM = 2;
    private static final int REQ_CLASSE_INTERFACE = 0x21;
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;
    private static final int TIMEOUT_CONTROLE_MS = 5000;

    private final UsbDevice device;
    private final List<UsbSerialPort> ports;

    public CdcAcmSerialDriver(UsbDevice device) {
        this.device = device;
        this.ports = Collections.<UsbSerialPort>singletonList(new Porta());
    }

    /** True when the device has a communication-class interface of the ACM subclass. */
    static boolean probe(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface it = device.getInterface(i);
            if (it.getInterfaceClass() == UsbConstants.USB_CLASS_COMM && it.getInterfaceSubclass() == SUBCLASSE_ACM) return true;
        }
        return false;
    }

    @Override
    public UsbDevice getDevice() {
        return device;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return ports;
    }

    /** The single ACM port: control interface (class 2) plus data interface with bulk IN and OUT. */
    private class Porta implements UsbSerialPort {

        private UsbDeviceConnection conexao;
        private UsbInterface controle;
        private UsbInterface dados;
        private UsbEndpoint entrada;
        private UsbEndpoint saida;
        private UsbRequest pedido;
        private Thread leitor;
        private volatile IOException erroLeitura;
        private final LinkedBlockingQueue<byte[]> recebidos = new LinkedBlockingQueue<>();
        private byte[] resto;
        private boolean dtr;
        private boolean rts;

        @Override
        public synchronized void open(UsbDeviceConnection connection) throws IOException {
            if (conexao != null) throw new IOException("Porta já aberta");
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface it = device.getInterface(i);
                if (controle == null && it.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) controle = it;
                if (dados == null && it.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) dados = it;
            }
            // A device tried as CDC-ACM through a ProbeTable may have neither class: the first
            // interface with bulk endpoints then carries the data and the control requests.
            for (int i = 0; dados == null && i < device.getInterfaceCount(); i++) {
                if (endpoint(device.getInterface(i), UsbConstants.USB_DIR_IN) != null) dados = device.getInterface(i);
            }
            if (dados == null) throw new IOException("Dispositivo sem interface de dados");
            if (controle == null) controle = dados;
            entrada = endpoint(dados, UsbConstants.USB_DIR_IN);
            saida = endpoint(dados, UsbConstants.USB_DIR_OUT);
            if (entrada == null || saida == null) throw new IOException("Interface de dados sem endpoints bulk");
            if (!connection.claimInterface(controle, true) || !connection.claimInterface(dados, true)) {
                throw new IOException("Não foi possível reservar a interface");
            }
            pedido = new UsbRequest();
            if (!pedido.initialize(connection, entrada)) throw new IOException("Falha ao preparar a leitura");
            conexao = connection;
            erroLeitura = null;
            recebidos.clear();
            resto = null;
            // Unlike the library, whose read does its own transfer only while it is called, this
            // stub starts a thread at open that keeps queueing incoming packets, so bytes that
            // arrive before read is called are kept.
            leitor = new Thread(this::receber, "CdcAcm-leitor");
            leitor.start();
        }

        private UsbEndpoint endpoint(UsbInterface it, int direcao) {
            for (int i = 0; i < it.getEndpointCount(); i++) {
                UsbEndpoint ep = it.getEndpoint(i);
                if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.getDirection() == direcao) return ep;
            }
            return null;
        }

        /** Reader thread: one request of the endpoint's packet size at a time, queued until the port closes. */
        private void receber() {
            UsbRequest req = pedido;
            UsbDeviceConnection con = conexao;
            ByteBuffer buf = ByteBuffer.allocate(entrada.getMaxPacketSize());
            try {
                while (conexao == con) {
                    buf.clear();
                    if (!req.queue(buf) || con.requestWait() != req) break;
                    if (buf.position() > 0) {
                        byte[] b = new byte[buf.position()];
                        buf.flip();
                        buf.get(b);
                        recebidos.add(b);
                    }
                }
            } catch (RuntimeException e) {
                // a request closed under requestWait ends the reading like a failed queue
            }
            if (conexao == con) erroLeitura = new IOException("Falha na leitura USB");
        }

        @Override
        public void close() throws IOException {
            UsbDeviceConnection con;
            synchronized (this) {
                con = conexao;
                if (con == null) return;
                conexao = null;
            }
            pedido.close();
            leitor.interrupt();
            con.releaseInterface(dados);
            if (controle != dados) con.releaseInterface(controle);
            con.close();
            controle = null;
            dados = null;
        }

        @Override
        public int read(byte[] dest, int timeout) throws IOException {
            if (conexao == null) throw new IOException("Porta fechada");
            byte[] b = resto;
            resto = null;
            try {
                // A timeout of 0 makes poll return at once here, while the library treats a read
                // timeout of 0 as waiting with no limit.
                if (b == null) b = recebidos.poll(timeout, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return 0;
            }
            int n = 0;
            while (b != null) {
                int k = Math.min(b.length, dest.length - n);
                System.arraycopy(b, 0, dest, n, k);
                n += k;
                if (k < b.length) {
                    byte[] r = new byte[b.length - k];
                    System.arraycopy(b, k, r, 0, r.length);
                    resto = r;
                    break;
                }
                b = recebidos.poll();
            }
            if (n == 0 && erroLeitura != null) throw erroLeitura;
            return n;
        }

        @Override
        public void write(byte[] src, int timeout) throws IOException {
            UsbDeviceConnection con = conexao;
            if (con == null) throw new IOException("Porta fechada");
            int enviado = 0;
            while (enviado < src.length) {
                int n = con.bulkTransfer(saida, src, enviado, src.length - enviado, timeout);
                if (n < 0) throw new IOException("Falha ao escrever após " + enviado + " bytes");
                enviado += n;
            }
        }

        /**
         * Nothing is checked here, unlike the library, which throws IllegalArgumentException for a
         * baud rate of zero or less or an unknown stop-bit, parity or data-bit value.
         */
        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            // CDC line coding: dwDTERate (little endian), bCharFormat (0 = 1, 1 = 1.5, 2 = 2 stop
            // bits), bParityType (0..4 = none, odd, even, mark, space), bDataBits.
            byte formato = (byte) (stopBits == 2 ? 2 : stopBits == 3 ? 1 : 0);
            byte[] linha = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                    formato, (byte) parity, (byte) dataBits};
            controlar(SET_LINE_CODING, 0, linha);
        }

        private void controlar(int pedidoClasse, int valor, byte[] dadosControle) throws IOException {
            UsbDeviceConnection con = conexao;
            if (con == null) throw new IOException("Porta fechada");
            int tam = dadosControle == null ? 0 : dadosControle.length;
            if (con.controlTransfer(REQ_CLASSE_INTERFACE, pedidoClasse, valor, controle.getId(), dadosControle, tam, TIMEOUT_CONTROLE_MS) < 0) {
                throw new IOException("Falha no pedido de controle 0x" + Integer.toHexString(pedidoClasse));
            }
        }

        private void linhasDeControle(boolean novoDtr, boolean novoRts) throws IOException {
            controlar(SET_CONTROL_LINE_STATE, (novoDtr ? 1 : 0) | (novoRts ? 2 : 0), null);
            dtr = novoDtr;
            rts = novoRts;
        }

        @Override
        public boolean getDTR() {
            return dtr;
        }

        @Override
        public void setDTR(boolean value) throws IOException {
            linhasDeControle(value, rts);
        }

        @Override
        public boolean getRTS() {
            return rts;
        }

        @Override
        public void setRTS(boolean value) throws IOException {
            linhasDeControle(dtr, value);
        }
    }
}
