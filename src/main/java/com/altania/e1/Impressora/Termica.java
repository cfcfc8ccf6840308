/*
 * Provides a static facade over a single ImplementacaoTermica, created in the static initializer.
 * It forwards printing, paper, drawer, page-mode and fiscal-XML calls to that instance. Callers
 * register a Context or Activity first, because AbreConexaoImpressora passes the stored
 * application context to the implementation. Most forwarding methods first ask
 * imp.isConnectionLost(); when it is true they return ERRO_TAMPA_ABERTA (-2023) without reaching
 * the printer. GetVersaoDLL and StatusM2 skip that check, and GetSerialEquipamento returns a text
 * message instead of the code.
 */
package com.altania.e1.Impressora;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import com.altania.e1.Impressora.Impressoras.ImplementacaoTermica;
import com.altania.e1.Impressora.Utilidades.RetornoPOS;

import java.lang.ref.WeakReference;

public class Termica
{
    /**
     * Returned by the guarded wrappers whenever the implementation reports a lost connection, so
     * callers compare results against -2023.
     */
    @Deprecated
    private final static int ERRO_TAMPA_ABERTA = -2023;

    /**
     * Final and built once at class load, so every static call shares the same implementation and
     * its connection state.
     */
    private final static ImplementacaoTermica imp;

    /**
     * Always holds an application context rather than an activity, so keeping it in a static field
     * does not retain a screen.
     */
    private static Context appContext;
    /**
     * The reference is weak so this static field does not keep the activity alive. get() yields
     * null once the activity has been collected.
     */
    private static WeakReference<Activity> activityRef;
    /**
     * Holds NULL, CONTEXT or ACTIVITY, reflecting the most recent registration call.
     */
    private static int flag = 0;


    public static final int NULL = 0;
    public static final int CONTEXT = 1;
    public static final int ACTIVITY = 2;

    /**
     * Always returns 0. Passing null only resets flag to NULL; the previously stored appContext
     * and activityRef stay in place, so getContext can still return them.
     */
    public static int setContext(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext();
            flag = CONTEXT;
        } else {
            flag = NULL;
        }
        return 0;
    }

    /**
     * Stores both a weak activity reference and its application context, so later getContext calls
     * succeed even after the activity is gone. Always returns 0.
     */
    public static int setActivity(Activity activity) {
        if (activity != null) {
            activityRef = new WeakReference<>(activity);
            appContext = activity.getApplicationContext();
            flag = ACTIVITY;
        } else {
            flag = NULL;
        }
        return 0;
    }

    public static int getFlag() {
        return flag;
    }

    /**
     * appContext wins. The activity fallback applies only when appContext was never set, and null
     * is returned when neither source is available.
     */
    public static Context getContext() {
        if (appContext != null) return appContext;
        if (activityRef != null && activityRef.get() != null) {
            return activityRef.get().getApplicationContext();
        }
        return null;
    }

    /**
     * Can return null even after setActivity if the activity has since been garbage-collected.
     */
    public static Activity getActivity() {
        return activityRef != null ? activityRef.get() : null;
    }

    static {
        // Runs once when the class is first used, so imp exists before any static method body
        // executes.
        imp = new ImplementacaoTermica();
    }


    /**
     * appContext is passed as stored, so it is null if no earlier setContext or setActivity call
     * received a non-null value.
     */
    public static int AbreConexaoImpressora(int tipo, String modelo, String conexao, int parametro)
    {
        if (imp.isConnectionLost()) return ERRO_TAMPA_ABERTA;
        return imp.IAbreConexaoImpressora(appContext, tipo, modelo, conexao, parametro);
    }

    public static int FechaConexaoImpressora()
    {
        if (imp.isConnectionLost()) return ERRO_TAMPA_ABERTA;
        return imp.IFechaConexaoImpressora();
    }

    public static int ImpressaoTexto(String dados, int posicao, int fonte, int tamanhoFonte)
    {
        if (imp.isConnectionLost()) return ERRO_TAMPA_ABERTA;
        return imp.IImpressaoTexto(dados, posicao, fonte, tamanhoFonte);
    }

    /**
     * Corte and CorteTotal share ICorte and differ only in the boolean argument: false here, true
     * in CorteTotal.
     */
    public static int Corte(int avanco)
    {
        if (imp.isConnectionLost()) return ERRO_TAMPA_ABERTA;
        return imp.ICorte(avanco, false);
    }

    public static int CorteTotal(int avanco)
    {
        if (imp.isConnectionLost()) return ERRO_TAMPA_ABERTA;
        return imp.ICorte(avanco, true);
    }

    public static int ImpressaoQRCode(String dados, int tamanho, int nivelCorrecao)
    {
        if (imp.isConnectionLost()) return ERRO_TAMPA_ABERTA;
        return imp.IImpressaoQRCode(dados, tamanho, nivelCorrecao);
    }

    public static int ImpressaoPDF417 (int numCols, int numRows, int width, int height, int errCorLvl, int options, String dados){
        if (imp.isConnectionLost()) return ERRO_TAMPA_ABERTA;
        return imp.IImpressaoPDF417(numCols, numRows, width, height, errCorLvl, options, dados);
    }

    public static int ImpressaoCodigoBarras(int tipo, String dados, int altura, int largura, int HRI)
    {
        if (imp.isConnectionLost()) return ERRO_TAMPA_ABERTA;
        return imp.IImpressaoCodigoBarras(tipo, dados, altura, largura, HRI);
    }

    public static int AvancaPapel(int linhas)
    {
        if (imp.isConnectionLost()) return ERRO_TAMPA_ABERTA;
        return imp.IAvancaPapel(linhas);
    }

    public static int StatusImpressora(int param)
    {
        if (imp.isConnectionLost()) return ERRO_TAMPA_ABERTA;
        return imp.IStatusImpressora(param);
    }

    public static int AbreGavetaAltania()
    {
        if (imp.isConnectionLost()) return ERRO_TAMPA_ABERTA;
        return imp.IAbreGavetaAltania();
    }

    public static int AbreGaveta(int pino, int ti, int tf)
    {
        if (imp.isConnectionLost()) return ERRO_TAMPA_ABERTA;
        return imp.IAbreGaveta(pino, ti, tf);
    }

    public static int InicializaImpressora()
    {
        if (imp.isConnectionLost()) return ERRO_TAMPA_ABERTA;
        return imp.IInicializaImpressora();
    }

    public static int DefinePosicao(int posicao)
    {
        if (imp.isConnectionLost()) return ERRO_TAMPA_ABERTA;
        return imp.IDefinePosicao(posicao);
    }

    public static int SinalSonoro(int qtd, int tempoInicio, int tempoFim)
    {
        if (imp.isConnectionLost()) return ERRO_TAMPA_ABERTA;
        return imp.ISinalSonoro(qtd, tempoInicio, tempoFim);
    }

    /**
     * Write-only form: it passes null for both the read buffer and the length holder, so no
     * response is collected.
     */
    public static int DirectIO(byte[] writeData, int writeNum)
    {
        if (imp.isConnectionLost()) return ERRO_TAMPA_ABERTA;
        return imp.IDirectIO(writeData, writeNum, null, null);
    }

    /**
     * readData and readNum are handed straight to the implementation so it can return the
     * printer's reply to the caller.
     */
    public static int DirectIO(byte[] writeData, int writeNum, byte[] readData, RetornoPOS readNum)
    {
        if (imp.isConnectionLost()) return ERRO_TAMPA_ABERTA;
        return imp.IDirectIO(writeData, writeNum, readData, readNum);
    }

    public static int ImprimeImagemMemoria(String key, int scala)
    {
        if (imp.isConnectionLost()) return ERRO_TAMPA_ABERTA;
        return imp.IImprimeImagemMemoria(key, scala);
    }

    public static int ImprimeXMLSAT(String dados, int param)
    {
        if (imp.isConnectionLost()) return ERRO_TAMPA_ABERTA;
        return imp.IImprimeXMLSAT(dados, param);
    }

    public static int ImprimeXMLCancelamentoSAT(String dados, String assQRCode, int param)
    {
        if (imp.isConnectionLost()) return ERRO_TAMPA_ABERTA;
        return imp.IImprimeXMLCancelamentoSAT(dados, assQRCode, param);
    }

    public static int ImprimeXMLNFCe(String dados, int indexcsc, String csc, int param)
    {
        if (imp.isConnectionLost()) return ERRO_TAMPA_ABERTA;
        return imp.IImprimeXMLNFCe(dados, indexcsc, csc, param);
    }

    public static int ImprimeEHTML(String dados)
    {
        if (imp.isConnectionLost()) return ERRO_TAMPA_ABERTA;
        return imp.IImprimeEHTML(dados);
    }

    /**
     * This layer keeps no page-mode state. Any required ordering of ModoPagina,
     * DefineAreaImpressao, the position setters and ImprimeModoPagina is left to the
     * implementation.
     */
    public static int ModoPagina()
    {
        if (imp.isConnectionLost()) return ERRO_TAMPA_ABERTA;
        return imp.IModoPagina();
    }

    public static int DirecaoImpressao(int direcao)
    {
        if (imp.isConnectionLost()) return ERRO_TAMPA_ABERTA;
        return imp.IDirecaoImpressao(direcao);
    }

    public static int DefineAreaImpressao(int oHorizontal, int oVertical, int dHorizontal, int dVertical)
    {
        if (imp.isConnectionLost()) return ERRO_TAMPA_ABERTA;
        return imp.IDefineAreaImpressao(oHorizontal, oVertical, dHorizontal, dVertical);
    }

    public static int PosicaoImpressaoHorizontal(int nLnH)
    {
        if (imp.isConnectionLost()) return ERRO_TAMPA_ABERTA;
        return imp.IPosicaoImpressaoHorizontal(nLnH);
    }

    public static int PosicaoImpressaoVertical(int nLnH)
    {
        if (imp.isConnectionLost()) return ERRO_TAMPA_ABERTA;
        return imp.IPosicaoImpressaoVertical(nLnH);
    }

    public static int ImprimeModoPagina()
    {
        if (imp.isConnectionLost()) return ERRO_TAMPA_ABERTA;
        return imp.IImprimeModoPagina();
    }

    public static int LimpaBufferModoPagina()
    {
        if (imp.isConnectionLost()) return ERRO_TAMPA_ABERTA;
        return imp.ILimpaBufferModoPagina();
    }

    public static int ImprimeMPeRetornaPadrao()
    {
        if (imp.isConnectionLost()) return ERRO_TAMPA_ABERTA;
        return imp.IImprimeMPeRetornaPadrao();
    }

    public static int ModoPadrao()
    {
        if (imp.isConnectionLost()) return ERRO_TAMPA_ABERTA;
        return imp.IModoPadrao();
    }

    /**
     * Not guarded by isConnectionLost, so the version string is available even when other calls
     * would return -2023.
     */
    public static String GetVersaoDLL() { return imp.IGetVersaoDLL(); }

    public static int ImprimeCupomTEF(String dados)
    {
        if (imp.isConnectionLost()) return ERRO_TAMPA_ABERTA;
        return imp.IImprimeCupomTEF(dados);
    }

    public static int ImprimeImagem(String nomeImagem)
    {
        if (imp.isConnectionLost()) return ERRO_TAMPA_ABERTA;
        return imp.IImprimeImagem(nomeImagem);
    }

    /**
     * The Bitmap overload goes to IImprimeImagem, while ImprimeBitmap below goes to
     * IImprimeBitmap; they are distinct implementation paths.
     */
    public static int ImprimeImagem(Bitmap bitmap)
    {
        if (imp.isConnectionLost()) return ERRO_TAMPA_ABERTA;
        return imp.IImprimeImagem(bitmap);
    }

    public static int ImprimeBitmap(Bitmap bitmap)
    {
        if (imp.isConnectionLost()) return ERRO_TAMPA_ABERTA;
        return imp.IImprimeBitmap(bitmap);
    }

    public static int DefineDensidade(int tipoDensidade)
    {
        if (imp.isConnectionLost()) return ERRO_TAMPA_ABERTA;
        return imp.IDefineDensidade(tipoDensidade);
    }

    public static int DefineLarguraBobina(int larguraBobina)
    {
        if (imp.isConnectionLost()) return ERRO_TAMPA_ABERTA;
        return imp.IDefineLarguraBobina(larguraBobina);
    }

    /**
     * On a lost connection this returns the text "ERRO TAMPA ABERTA" instead of a numeric code, so
     * callers must compare the string.
     */
    public static String GetSerialEquipamento()
    {
        if (imp.isConnectionLost()) return "ERRO TAMPA ABERTA";
        return imp.IGetSerialEquipamento();
    }

    /**
     * Callback through which StatusM2 delivers an int status.
     */
    @Deprecated
    @FunctionalInterface
    public interface IStatusM2 { @Deprecated void getStatus(int status); }
    /**
     * Unguarded: the callback is forwarded to the implementation even when the connection is
     * reported lost.
     */
    @Deprecated
    public static void StatusM2(IStatusM2 callback)
    {
        imp.StatusM2(callback);
    }


}
