package com.altania.e1.Impressora.Utilidades;

/**
 * Parâmetro de saída inteiro: o chamado guarda aqui um valor (contagem ou código de retorno) que o
 * chamador lê depois. Começa em 0.
 */
public class RetornoPOS {

    private int valor = 0;

    public int getValor() {
        return valor;
    }

    public void setValor(int valor) {
        this.valor = valor;
    }
}
