package com.altania.e1.Impressora;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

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
}
