package com.altania.e1.Display;

import android.graphics.Bitmap;

/**
 * Operations shared by the customer displays. ImplementacaoPIX4 and ImplementacaoM11 implement
 * each one; a display that lacks a function logs it and returns -1.
 */
public abstract class DisplayGenerico {
    public abstract int IAbreConexaoDisplay();

    public abstract int IInicializaDisplay();

    public abstract int IReinicializaDisplay();

    public abstract int IDesconectarDisplay();

    public abstract boolean IObtemConexao();

    public abstract int IObtemVersaoFirmware();

    public abstract int IApresentaImagemDisplay(Bitmap bitmap);

    public abstract int IApresentaImagemDisplay(String caminho);

    public abstract int IApresentaImagemDisplay(String fileName, int posY, int posX, int tipo);

    public abstract int ICarregaImagemDisplay(String caminho);

    public abstract int ICarregaImagemDisplay(Bitmap bitmap);

    public abstract int ICarregaImagemDisplay(String fileName, String filePath, int largura, int altura);

    public abstract int IApresentaTexto(String texto, int tamanho, int posY, int posX);

    public abstract int IApresentaTextoColorido(String texto, int idTexto, int tamanho, int posY, int posX, String hexadecimal);

    public abstract int IApresentaQRCode(String qrCode, int tamanho, int posY, int posX);

    public abstract int SetModoInvertido(int modo);

    public abstract void IApresentaListaCompras(String descricao, String valor);

    public abstract void IInicializaLayoutPagamento(String subTotal, String desconto, String totalPagar);

    public abstract int IAdicionaFormaPagamento(int tipoPagamento, String valor);
}
