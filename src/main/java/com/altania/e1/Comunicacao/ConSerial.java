package com.altania.e1.Comunicacao;

import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Classe para comunicação com impressoras térmicas por porta serial, pelo arquivo do dispositivo
 * (por exemplo /dev/ttyS1). A velocidade é a que a porta já tem: o Java não a configura. Fecha,
 * escreve e lê pela ligação de Enlace.
 */
public final class ConSerial extends Enlace {

    private static final String TAG = "ConSerial";
    private static final int SERIAL_RTIMEOUT = 1000;
    private static final int SERIAL_MAX_RETURN_LENGTH = 1024;

    private ConSerial() {
    }

    /**
     * @param modelo   modelo da impressora
     * @param porta    caminho do dispositivo serial
     * @param baudrate velocidade, só registrada no log
     * @return 0, ou -9999 se o dispositivo não abriu
     */
    static int abrir(String modelo, String porta, int baudrate) {
        try {
            RandomAccessFile arquivo = new RandomAccessFile(porta, "rw");
            // Registra "" e 0, os valores com que Conexao compara uma serial já aberta.
            registrar(arquivo, new FileOutputStream(arquivo.getFD()), new FileInputStream(arquivo.getFD()),
                    Conexao.CONEXAO_SERIAL, "", 0);
        } catch (IOException e) {
            Log.e(TAG, String.format("Falha ao abrir [%s]", porta), e);
            return -9999;
        }
        Log.d(TAG, String.format("[%s] aberta em [%s] a %d bps", modelo, porta, baudrate));
        return 0;
    }

    static int ler() {
        return ler(SERIAL_RTIMEOUT, SERIAL_MAX_RETURN_LENGTH);
    }
}
