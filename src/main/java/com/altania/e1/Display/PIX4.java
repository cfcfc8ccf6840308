/*
 * Exposes a static facade over one shared ImplementacaoPIX4 that drives a customer-facing display.
 * Each static call logs its entry and arguments, forwards them to the matching I-prefixed method,
 * logs the result and returns it. The shared instance is created only by the constructor or by
 * setActivity, so one of them must run before any other static method; otherwise pix4 is null and
 * the call throws NullPointerException. Int results pass through the shared static field retorno,
 * which every call overwrites.
 */
package com.altania.e1.Display;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class PIX4 {
    private static final String TAG = "PIX4_Biblioteca_ANDROID";
    /**
     * Once setActivity has stored an activity, it takes precedence over any context passed to
     * later constructor calls.
     */
    private static Context contextoActivity;

    /**
     * All static methods share this instance, and each constructor run replaces it, so the most
     * recent construction wins.
     */
    private static ImplementacaoPIX4 pix4;
    /**
     * Holds the last int result of any wrapper. It is shared by every caller and thread, so use
     * the returned value rather than reading this field.
     */
    static int retorno;
    /**
     * Set only by ObtemConexao, so that boolean result never disturbs retorno.
     */
    static boolean retConexao;

    /**
     * Although this is a constructor, its real effect is static because it rebuilds the shared
     * pix4. Example: after setActivity(a), calling new PIX4(otherContext) still builds with a,
     * because contextoActivity is non-null.
     */
    public PIX4(Context context) {
        if (contextoActivity != null) {
            context = contextoActivity;
        }
        pix4 = new ImplementacaoPIX4(context);
    }

    /**
     * Records the activity and immediately builds the implementation with it. The created PIX4
     * object is discarded; only its side effect on pix4 matters.
     */
    public static void setActivity(Activity act){
        contextoActivity = act;
        new PIX4(act);
    }

    /**
     * The implementation's code is returned unchanged, and this layer does not interpret it.
     */
    public static int AbreConexaoDisplay(){
        Log.i(TAG, "Entrando na Função: AbreConexaoDisplay");
        retorno = pix4.IAbreConexaoDisplay();
        Log.i(TAG, "Retorno AbreConexaoDisplay: " + retorno);
        return retorno;
    }

    public static int InicializaDisplay(){
        Log.i(TAG, "Entrando na Função: InicializaDisplay");
        retorno = pix4.IInicializaDisplay();
        Log.i(TAG, "Retorno InicializaDisplay: " + retorno);
        return retorno;
    }

    public static int ReinicializaDisplay(){
        Log.i(TAG, "Entrando na Função: ReinicializaDisplay");
        retorno = pix4.IReinicializaDisplay();
        Log.i(TAG, "Retorno ReinicializaDisplay: " + retorno);
        return retorno;
    }

    public static int DesconectarDisplay(){
        Log.i(TAG, "Entrando na Função: DesconectarDisplay");
        retorno = pix4.IDesconectarDisplay();
        Log.i(TAG, "Retorno DesconectarDisplay: " + retorno);
        return retorno;
    }

    public static int ObtemVersaoFirmware(){
        Log.i(TAG, "Entrando na Função: ObtemVersaoFirmware");
        retorno = pix4.IObtemVersaoFirmware();
        Log.i(TAG, "Retorno ObtemVersaoFirmware: " + retorno);
        return retorno;
    }

    /**
     * posY comes before posX here, as in the other positioned display calls, so keep that order
     * when adding parameters.
     */
    public static int ApresentaImagemDisplay(String fileName, int posY, int posX, int tipo){
        Log.i(TAG, "Entrando na Função: ApresentaImagem");
        Log.i(TAG, "Parâmetros: Filename:" + fileName + " |PosY:" + posY + " |PosX:" + posX + " |Tipo:" + tipo);
        retorno = pix4.IApresentaImagemDisplay(fileName, posY, posX, tipo);
        Log.i(TAG, "Retorno ApresentaImagem: " + retorno);
        return retorno;
    }

    public static int ApresentaQrCode(String qrCode, int tamanho, int posY, int posX){
        Log.i(TAG, "Entrando na Função: ApresentaQrCode");
        Log.i(TAG, "Parâmetros: qrCode:" + qrCode + " |Tamanho:" + tamanho + " |PosY: " + posY + " |PosX: " + posX);

        retorno = pix4.IApresentaQRCode(qrCode, tamanho, posY, posX);
        Log.i(TAG, "Retorno ApresentaQrCode: " + retorno);
        return retorno;
    }

    /**
     * The colour is passed through as a hexadecimal string, and this layer does no parsing or
     * validation of it.
     */
    public static int ApresentaTextoColorido(String texto, int idTexto, int tamanho, int posY, int posX, String hexadecimal){
        Log.i(TAG, "Entrando na Função: ApresentaTextoColorido");
        Log.i(TAG, "Parâmetros: Texto:" + texto + "|Id:" + idTexto + " |Tamanho:" + tamanho + " |PosY: " + posY + " |PosX: " + posX + " |Cor: " + hexadecimal);
        retorno = pix4.IApresentaTextoColorido(texto, idTexto, tamanho, posY, posX, hexadecimal);
        Log.i(TAG, "Retorno ApresentaTextoColorido: " + retorno);
        return retorno;
    }

    /**
     * The file name, path and dimensions are logged and forwarded as given, with no checks in this
     * layer.
     */
    public static int CarregaImagemDisplay(String fileName, String filePath, int largura, int altura){
        Log.i(TAG, "Entrando na Função: CarregaImagemDisplay");
        Log.i(TAG, "Parâmetros: Filename:" + fileName + " |FilePath:" + filePath + " |Largura:" + largura + " |Tipo:" + altura);
        retorno = pix4.ICarregaImagemDisplay(fileName, filePath, largura, altura);
        Log.i(TAG, "Retorno CarregaImagemDisplay: " + retorno);
        return retorno;
    }

    public static boolean ObtemConexao(){
        Log.i(TAG, "Entrando na Função: ObtemConexao");
        retConexao = pix4.IObtemConexao();
        Log.i(TAG, "Retorno ObtemConexao: " + retConexao);
        return retConexao;
    }

    /**
     * Returns void, so the caller gets no status back for this call.
     */
    public static void ApresentaListaCompras(String descricao, String valor){
        Log.i(TAG, "Entrando na Função: ApresentaListaCompras");
        Log.i(TAG, "Parâmetros: Descrição:" + descricao + " |Valor:" + valor);
        pix4.IApresentaListaCompras(descricao, valor);
        Log.i(TAG, "Saindo da Função: InicializaLayoutPagamento");
    }

    /**
     * Like ApresentaListaCompras, this returns void. The amounts are passed as strings, so this
     * layer neither parses nor formats them.
     */
    public static void InicializaLayoutPagamento(String subTotal, String desconto, String totalPagar) {
        Log.i(TAG, "Entrando na Função: InicializaLayoutPagamento");
        Log.i(TAG, "Parâmetros: SubTotal:" + subTotal + " |Desconto:" + desconto + " |TotalPagar:" + totalPagar);
        pix4.IInicializaLayoutPagamento(subTotal, desconto, totalPagar);
        Log.i(TAG, "Saindo da Função: InicializaLayoutPagamento");
    }

    /**
     * The implementation interprets tipoPagamento. The result flows through retorno like the other
     * int wrappers.
     */
    public static int AdicionaFormaPagamento(int tipoPagamento, String valor){
        Log.i(TAG, "Entrando na Função: AdicionaFormaPagamento");
        Log.i(TAG, "Parâmetros: TipoPagamento:" + tipoPagamento + " |Valor:" + valor);
        retorno = pix4.IAdicionaFormaPagamento(tipoPagamento, valor);
        Log.i(TAG, "Retorno AdicionaFormaPagamento: " + retorno);
        return retorno;
    }

}
