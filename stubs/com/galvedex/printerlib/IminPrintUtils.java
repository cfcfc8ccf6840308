package com.galvedex.printerlib;

import android.content.Context;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in: substitui a biblioteca da impressora embarcada iMin, que nenhum repositório serve.
 * Não fala com hardware: guarda os bytes ESC/POS recebidos por sendRAWData, que getRecebidos
 * devolve, e o tipo de ligação do último initPrinter.
 */
public class IminPrintUtils {

    public enum PrintConnectType {USB, SPI}

    private static IminPrintUtils instancia;

    private final ByteArrayOutputStream recebidos = new ByteArrayOutputStream();
    private PrintConnectType tipoConexao;

    private IminPrintUtils() {
    }

    /**
     * @return a instância única, ou null sem contexto
     */
    public static synchronized IminPrintUtils getInstance(Context context) {
        if (context == null) return null;
        if (instancia == null) instancia = new IminPrintUtils();
        return instancia;
    }

    /** Reinicia a impressora: esquece a ligação aberta. */
    public synchronized void resetDevice() {
        tipoConexao = null;
    }

    public synchronized void initPrinter(PrintConnectType tipo) {
        tipoConexao = tipo;
    }

    /** Sem initPrinter antes, os bytes se perdem, como numa impressora desligada. */
    public synchronized void sendRAWData(byte[] dados) {
        if (tipoConexao != null) recebidos.write(dados, 0, dados.length);
    }

    /** @return tipo de ligação do último initPrinter, ou null depois de resetDevice */
    public synchronized PrintConnectType getTipoConexao() {
        return tipoConexao;
    }

    /** @return todos os bytes impressos até agora */
    public synchronized byte[] getRecebidos() {
        return recebidos.toByteArray();
    }
}
