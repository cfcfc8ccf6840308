package com.altania.e1.Impressora.Utilidades;

/**
 * Comandos ESC/POS que os recibos enviam direto à conexão, entre trechos de texto.
 */
public final class ESCPOS {

    /** ESC E 1 – liga o negrito. */
    public static final byte[] NEGRITO = {0x1B, 0x45, 1};
    /** ESC E 0 – desliga o negrito. */
    public static final byte[] CANC_NEGRITO = {0x1B, 0x45, 0};
    /** ESC M 1 – fonte pequena (fonte B). */
    public static final byte[] MINIFONT = {0x1B, 0x4D, 1};
    /** ESC M 0 – volta à fonte normal (fonte A). */
    public static final byte[] CANC_MINIFONT = {0x1B, 0x4D, 0};
    /** GS B 1 – texto em modo inverso (branco sobre preto). */
    public static final byte[] MODO_INVERSO = {0x1D, 0x42, 1};
    /** GS B 0 – desliga o modo inverso. */
    public static final byte[] DESABILITA_INVERSO = {0x1D, 0x42, 0};
    /** ESC 3 n – espaçamento entre linhas de 24 pontos, para as faixas inversas se tocarem. */
    public static final byte[] ESPACAMENTO_ENTRE_LINHA = {0x1B, 0x33, 24};
    /** ESC t – seleciona a página de código; o número da página vem no byte seguinte. */
    public static final byte[] CODE_PAGE = {0x1B, 0x74};

    private ESCPOS() {
    }
}
