package com.altania.e1.Comunicacao;

import android.app.Activity;
import android.util.Log;

import com.altania.minipdvm8.ImpressoraM8;

/**
 * Classe para comunicação com a impressora embarcada dos MiniPDV M8 e M10, pela biblioteca do
 * aparelho. Conexao não a fecha: a impressora fica ligada e uma nova abertura só a reativa.
 */
public final class ConM8 {

    private static final String TAG = "ConM8";

    /**
     * Impressora ligada, ou null.
     */
    private ImpressoraM8 impressora;

    /**
     * @param activity Activity exigida pela biblioteca do aparelho
     * @return 0; -6 se já ligada; -172 com outra conexão embarcada; -173 sem Activity ou se a
     * impressora não ligou
     */
    int abrir(Activity activity) {
        if (Conexao.getTipoAcoplada() == Conexao.CONEXAO_M8) return -6;

        if (Conexao.getTipoAcoplada() != Conexao.SEM_CONEXAO) return -172;

        if (activity == null) return -173;

        ImpressoraM8 imp = new ImpressoraM8(activity);
        if (imp.conectar() != 0) return -173;

        impressora = imp;
        Conexao.setTipoAcoplada(Conexao.CONEXAO_M8);
        Conexao.setTipo(Conexao.getTipoAcoplada());
        Log.d(TAG, "Impressora M8 ligada");
        return 0;
    }

    /**
     * @return a contagem enviada; -4 sem impressora; -175 para null ou erro; -176 para nenhum byte
     */
    int escrever(byte[] data) {
        if (impressora == null) return -4;
        if (data == null) return -175;
        return Enlace.codigoEscrita(impressora.imprimir(data));
    }
}
