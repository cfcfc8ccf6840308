package com.altania.minipdvm8;

import android.app.Activity;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in: substitui a biblioteca da impressora embarcada dos MiniPDV M8 e M10 (minipdvm8.aar),
 * que nenhum repositório serve. Não fala com hardware: guarda os bytes ESC/POS impressos, que
 * getRecebidos devolve.
 */
public class ImpressoraM8 {

    private static final ByteArrayOutputStream recebidos = new ByteArrayOutputStream();

    private final Activity activity;
    private boolean conectada;

    public ImpressoraM8(Activity activity) {
        this.activity = activity;
    }

    /**
     * @return 0 ao ligar a impressora, -1 sem Activity
     */
    public int conectar() {
        if (activity == null) return -1;
        conectada = true;
        return 0;
    }

    /**
     * @return quantidade de bytes impressos, ou -1 sem conectar antes
     */
    public int imprimir(byte[] dados) {
        if (!conectada) return -1;
        synchronized (recebidos) {
            recebidos.write(dados, 0, dados.length);
        }
        return dados.length;
    }

    /** @return todos os bytes impressos desde que a classe carregou */
    public static byte[] getRecebidos() {
        synchronized (recebidos) {
            return recebidos.toByteArray();
        }
    }
}
