package com.altania.e1.Impressora;

import com.altania.e1.Impressora.Impressoras.ImplementacaoAndroid;

/**
 * Informações do aparelho Android em que o SDK roda.
 */
public class Android {

    /**
     * Modelo do aparelho, como Conexao o compara para escolher a impressora embarcada (por exemplo
     * "MiniPDV M10" ou "Swift 1"). Nunca é null.
     */
    public static String GetModeloDispositivo() {
        return new ImplementacaoAndroid().GetModeloDispositivo();
    }
}
