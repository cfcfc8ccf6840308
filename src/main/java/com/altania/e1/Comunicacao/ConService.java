package com.altania.e1.Comunicacao;

import com.altania.e1.Impressora.Utilidades.RetornoPOS;

/**
 * Classe para comunicação com o serviço E1, por socket no endereço e porta do serviço. Conexao só
 * chega aqui com a autorização de ServicoE1. Fecha e escreve pela ligação de Enlace.
 */
public final class ConService extends Enlace {

    private ConService() {
    }

    /**
     * @return 0, ou -9999 se a conexão falhou
     */
    static int abrir(String host, int porta) {
        return socket(host, porta, Conexao.CONEXAO_SERVICO);
    }

    static int ler() {
        return ler(Conexao.SERVICO_RTIMEOUT, Conexao.SERVICO_MAX_RETURN_LENGTH);
    }

    /**
     * Espera a resposta do serviço por até timeout ms.
     *
     * @param result recebe a quantidade de bytes, ou -81 (nada chegou) ou -177 (erro)
     * @return os bytes recebidos, ou null
     */
    static byte[] receberDados(RetornoPOS result, int timeout) {
        int retorno = ler(timeout, Conexao.SERVICO_MAX_RETURN_LENGTH);
        if (retorno < 0) {
            result.setValor(retorno);
            return null;
        }
        result.setValor(Conexao.getPrtData().length);
        return Conexao.getPrtData();
    }
}
