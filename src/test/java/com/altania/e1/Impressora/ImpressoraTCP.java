package com.altania.e1.Impressora;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Impressora de teste num socket TCP de loopback: aceita uma conexão, guarda os bytes recebidos e
 * responde ao pedido de status DLE EOT n com 0x12 (pronta, com papel).
 */
class ImpressoraTCP implements AutoCloseable {
    private final ServerSocket servidor = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    private final ByteArrayOutputStream recebidos = new ByteArrayOutputStream();
    private final Thread atendente = new Thread(() -> {
        try (Socket s = servidor.accept(); InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
            for (int b, ant = -1, antAnt = -1; (b = in.read()) >= 0; antAnt = ant, ant = b) {
                synchronized (recebidos) { recebidos.write(b); }
                if (antAnt == 0x10 && ant == 0x04) out.write(0x12);
            }
        } catch (Exception ignored) {
        }
    });

    ImpressoraTCP() throws Exception {
        atendente.start();
    }

    int getPorta() {
        return servidor.getLocalPort();
    }

    /** Espera a conexão fechar e devolve tudo o que chegou. */
    byte[] recebidos() throws InterruptedException {
        atendente.join(5000);
        synchronized (recebidos) { return recebidos.toByteArray(); }
    }

    @Override
    public void close() throws Exception {
        servidor.close();
    }

    /**
     * Lê cada imagem raster (GS v 0) recebida: uma entrada por imagem, com o texto do código lido
     * ou "" quando ela não se lê (imagem comum ou código de barras reduzido).
     */
    static List<String> codigosLidos(byte[] b) {
        List<String> lidos = new ArrayList<>();
        for (int i = 0; i + 8 <= b.length; i++) {
            if (b[i] != 0x1D || b[i + 1] != 'v' || b[i + 2] != '0') continue;
            int bytesLinha = (b[i + 4] & 0xFF) | (b[i + 5] & 0xFF) << 8;
            int altura = (b[i + 6] & 0xFF) | (b[i + 7] & 0xFF) << 8;
            int w = bytesLinha * 8 + 32, h = altura + 32;
            int[] px = new int[w * h];
            Arrays.fill(px, 0xFFFFFFFF);
            for (int y = 0; y < altura; y++) {
                for (int x = 0; x < bytesLinha * 8; x++) {
                    if ((b[i + 8 + y * bytesLinha + x / 8] & (0x80 >> (x % 8))) != 0) px[(y + 16) * w + x + 16] = 0xFF000000;
                }
            }
            try {
                lidos.add(new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                        new RGBLuminanceSource(w, h, px))), Map.of(DecodeHintType.PURE_BARCODE, true)).getText());
            } catch (Exception e) {
                lidos.add("");
            }
            i += 7 + bytesLinha * altura;
        }
        return lidos;
    }
}
