package com.altania.smartpos;

import android.content.Context;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in: substitui a API da impressora embarcada do SmartPOS (EP5855), que nenhum repositório
 * serve. Não fala com hardware: guarda os bytes ESC/POS recebidos, que getRecebidos devolve, e
 * responde ao pedido de status DLE EOT n com 0x12, o byte de uma impressora pronta, com papel.
 */
public class ImpressoraSmartPOS {

    private static final byte STATUS_PRONTA = 0x12;

    private static ImpressoraSmartPOS instancia;

    private final ByteArrayOutputStream recebidos = new ByteArrayOutputStream();
    private boolean aberta;
    private byte[] resposta;

    private ImpressoraSmartPOS() {
    }

    /**
     * @return a instância única, ou null sem contexto
     */
    public static synchronized ImpressoraSmartPOS getInstance(Context context) {
        if (context == null) return null;
        if (instancia == null) instancia = new ImpressoraSmartPOS();
        return instancia;
    }

    /** @return 0 */
    public synchronized int abrir() {
        aberta = true;
        return 0;
    }

    /** @return 0, ou -1 se não estava aberta */
    public synchronized int fechar() {
        if (!aberta) return -1;
        aberta = false;
        resposta = null;
        return 0;
    }

    /**
     * @return quantidade de bytes enviados, ou -1 se fechada
     */
    public synchronized int enviar(byte[] dados) {
        if (!aberta) return -1;
        recebidos.write(dados, 0, dados.length);
        if (dados.length == 3 && dados[0] == 0x10 && dados[1] == 0x04) resposta = new byte[]{STATUS_PRONTA};
        return dados.length;
    }

    /**
     * Entrega a resposta pendente do último pedido.
     *
     * @return bytes copiados para destino, 0 sem resposta, -1 se fechada
     */
    public synchronized int receber(byte[] destino) {
        if (!aberta) return -1;
        if (resposta == null) return 0;
        int n = Math.min(resposta.length, destino.length);
        System.arraycopy(resposta, 0, destino, 0, n);
        resposta = null;
        return n;
    }

    /** @return todos os bytes recebidos até agora */
    public synchronized byte[] getRecebidos() {
        return recebidos.toByteArray();
    }
}
