package com.altania.e1.Comunicacao;

import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

/**
 * Base das conexões externas por fluxos de bytes: serial, TCP/IP, Bluetooth e serviço. Conexao
 * guarda uma conexão externa por vez, então elas compartilham a ligação aberta daqui; escrevem e
 * leem com os códigos da conexão USB. Cada subclasse só abre a sua e lê com os seus limites.
 */
abstract class Enlace {

    private static final String TAG = "Enlace";
    /**
     * Intervalo entre as consultas ao fluxo de entrada enquanto a leitura espera dados.
     */
    private static final int INTERVALO_LEITURA = 10;

    /**
     * O que fechar ao fim (socket ou arquivo) e os fluxos da ligação aberta, ou null.
     */
    private static Closeable recurso;
    private static OutputStream saida;
    private static InputStream entrada;

    /**
     * Guarda a ligação aberta e a registra em Conexao como a conexão externa ativa.
     *
     * @param param1 e param2: os parâmetros com que Conexao compara uma nova abertura
     */
    static void registrar(Closeable aberto, OutputStream saidaAberta, InputStream entradaAberta, int tipo, String param1, int param2) {
        recurso = aberto;
        saida = saidaAberta;
        entrada = entradaAberta;
        Conexao.setTipoExterna(tipo);
        Conexao.setTipo(Conexao.getTipoExterna());
        Conexao.setParam1(param1);
        Conexao.setParam2(param2);
        Log.d(TAG, String.format("Conexão %d aberta: [%s] ; [%d]", tipo, param1, param2));
    }

    /**
     * Conecta por TCP/IP, esperando até TCP_IP_RTIMEOUT ms.
     *
     * @return 0, ou -9999 se a conexão falhou
     */
    static int socket(String host, int porta, int tipo) {
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(host, porta), Conexao.TCP_IP_RTIMEOUT);
            registrar(s, s.getOutputStream(), s.getInputStream(), tipo, host, porta);
            return 0;
        } catch (Exception e) {
            Log.e(TAG, String.format("Falha ao conectar em [%s:%d]", host, porta), e);
            fechar(s);
            return -9999;
        }
    }

    /**
     * @return 0, ou -4 sem ligação aberta
     */
    static int fechar() {
        int retorno = fechar(recurso);
        recurso = null;
        saida = null;
        entrada = null;
        return retorno;
    }

    private static int fechar(Closeable aberto) {
        if (aberto == null) return -4;
        try {
            aberto.close();
        } catch (IOException e) {
            Log.e(TAG, "Erro ao fechar", e);
        }
        return 0;
    }

    /**
     * @return a contagem enviada; -175 para null ou erro; -176 para nenhum byte
     */
    static int escrever(byte[] data) {
        if (data == null) return -175;
        try {
            saida.write(data);
            saida.flush();
        } catch (IOException e) {
            Log.e(TAG, "Erro no envio", e);
            return -175;
        }
        return codigoEscrita(data.length);
    }

    /**
     * Código de uma escrita, como na USB: a contagem enviada; -175 para erro; -176 para nenhum
     * byte.
     */
    static int codigoEscrita(int enviado) {
        if (enviado > 0) return enviado;
        else if (enviado < 0) return -175;
        else return -176;
    }

    /**
     * Espera até timeout ms por dados e lê até max bytes para Conexao.setPrtData. Como na leitura
     * USB: 0 se leu, -81 se nada chegou, -177 em erro.
     */
    static int ler(int timeout, int max) {
        try {
            long fim = System.currentTimeMillis() + timeout;
            while (entrada.available() == 0 && System.currentTimeMillis() < fim) {
                Thread.sleep(INTERVALO_LEITURA);
            }
            int disponivel = Math.min(max, entrada.available());
            if (disponivel == 0) return -81;

            byte[] buffer = new byte[disponivel];
            int numero = entrada.read(buffer);
            if (numero <= 0) return -81;
            Conexao.setPrtData(Arrays.copyOf(buffer, numero));
            Log.d(TAG, String.format("Read %d bytes", numero));
            return 0;
        } catch (Exception e) {
            Log.e(TAG, "Erro na leitura", e);
            return -177;
        }
    }
}
