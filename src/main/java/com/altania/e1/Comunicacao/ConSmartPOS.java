package com.altania.e1.Comunicacao;

import android.content.Context;
import android.util.Log;

import com.altania.smartpos.ImpressoraSmartPOS;

import java.util.Arrays;

/**
 * Classe para comunicação com a impressora embarcada do SmartPOS (EP5855), pela API do aparelho.
 */
public final class ConSmartPOS {

    private static final String TAG = "ConSmartPOS";
    /**
     * Intervalo entre as consultas à resposta da impressora.
     */
    private static final int INTERVALO_LEITURA = 10;

    /**
     * Impressora aberta, ou null.
     */
    private static ImpressoraSmartPOS impressora;

    private ConSmartPOS() {
    }

    /**
     * @return 0; -6 se já aberta; -172 com outra conexão embarcada; -173 sem contexto ou se a
     * impressora não abriu
     */
    static int abrir(Context context) {
        if (impressora != null) return -6;

        if (Conexao.getTipoAcoplada() != Conexao.SEM_CONEXAO) return -172;

        ImpressoraSmartPOS imp = ImpressoraSmartPOS.getInstance(context);
        if (imp == null || imp.abrir() != 0) return -173;

        impressora = imp;
        Conexao.setTipoAcoplada(Conexao.CONEXAO_SMARTPOS);
        Conexao.setTipo(Conexao.getTipoAcoplada());
        Log.d(TAG, "Impressora SmartPOS aberta");
        return 0;
    }

    /**
     * @return 0, ou -4 sem impressora aberta
     */
    static int fechar() {
        if (impressora == null) return -4;
        impressora.fechar();
        impressora = null;
        return 0;
    }

    /**
     * @return a contagem enviada; -4 sem impressora; -175 para null ou erro; -176 para nenhum byte
     */
    static int escrever(byte[] data) {
        if (impressora == null) return -4;
        if (data == null) return -175;
        return Enlace.codigoEscrita(impressora.enviar(data));
    }

    /**
     * Envia o pedido em buffer e espera a resposta por até SMARTPOS_RTIMEOUT ms, guardando-a em
     * Conexao.setPrtData.
     *
     * @return 0 se a resposta chegou, -81 se não chegou, -177 em erro, ou o código de escrever
     */
    static int escreverLer(byte[] buffer) {
        int retorno = escrever(buffer);
        if (retorno < 0) return retorno;

        byte[] resposta = new byte[Conexao.SMARTPOS_MAX_RETURN_LENGTH];
        long fim = System.currentTimeMillis() + Conexao.SMARTPOS_RTIMEOUT;
        int numero;
        try {
            while ((numero = impressora.receber(resposta)) == 0 && System.currentTimeMillis() < fim) {
                Thread.sleep(INTERVALO_LEITURA);
            }
        } catch (InterruptedException e) {
            return -177;
        }
        if (numero < 0) return -177;
        if (numero == 0) return -81;
        Conexao.setPrtData(Arrays.copyOf(resposta, numero));
        return 0;
    }
}
