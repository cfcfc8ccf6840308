package com.altania.e1.Comunicacao;

/**
 * Classe para comunicação com impressoras térmicas em rede, por socket TCP/IP. Fecha, escreve e
 * lê pela ligação de Enlace.
 */
public final class ConTCP_IP extends Enlace {

    private ConTCP_IP() {
    }

    /**
     * @return 0, ou -9999 se a conexão falhou
     */
    static int abrir(String ip, int porta) {
        return socket(ip, porta, Conexao.CONEXAO_TCP_IP);
    }

    static int ler() {
        return ler(Conexao.TCP_IP_RTIMEOUT, Conexao.TCP_IP_MAX_RETURN_LENGTH);
    }
}
