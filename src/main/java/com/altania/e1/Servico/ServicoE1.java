package com.altania.e1.Servico;

/**
 * Autorização do serviço E1 (conexão tipo 10). Conexao consulta isAutServico antes de abrir,
 * fechar ou receber dados do serviço.
 */
public final class ServicoE1 {

    private ServicoE1() {
    }

    /**
     * Nada no SDK concede a autorização do serviço, então ela fica negada: Conexao responde -404,
     * -405 e -406.
     *
     * @return false
     */
    public static boolean isAutServico() {
        return false;
    }
}
