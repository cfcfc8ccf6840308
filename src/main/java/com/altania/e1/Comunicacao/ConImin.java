package com.altania.e1.Comunicacao;

import android.content.Context;

import com.altania.e1.Impressora.Impressoras.ImplementacaoTermica;
import com.galvedex.printerlib.IminPrintUtils;

/**
 * Classe responsável pela comunicação através da interface Imin. Esta classe fornece métodos para
 * abrir, fechar e escrever na conexão Imin.
 */
public final class ConImin {
    //region Variables
    /**
     * Tipo de conexão USB
     */
    public static final String IMIN_USB = "usb";
    /**
     * Tipo de conexão Bluetooth
     */
    public static final String IMIN_BLUETOOTH = "bluetooth";
    /**
     * Tipo de conexão SPI
     */
    public static final String IMIN_SPI = "spi";
    /**
     * Instância do IminPrintUtils. Esta propriedade privada armazena a instância do
     * IminPrintUtils usada nas operações relacionadas à impressão.
     */
    private IminPrintUtils imin = null;

    /**
     * Callback para reabrir a conexão.
     */
    @Deprecated
    private static IReopen callback = null;
    //endregion

    //region Properties

    /**
     * Obtém a instância do {@link IminPrintUtils} se estiver armazenada na classe.
     *
     * @return Uma instância da classe {@link IminPrintUtils} configurada para interagir com o
     * dispositivo de impressão Imin
     */
    public IminPrintUtils getImin() {
        return imin;
    }

    /**
     * Configura a instância do {@link IminPrintUtils} para interagir com a impressora.
     * Antes de chamar este método, certifique-se de derrubar a conexão atual.
     *
     * @param imin A nova instância do {@link IminPrintUtils} a ser usada pela classe
     */
    private void setImin(IminPrintUtils imin) {
        this.imin = imin;
    }

    //endregion

    //region Comunicação

    /**
     * Abre a conexão com a impressora através da porta selecionada.
     *
     * @param context         Context obrigatório para a criação da conexão IMIN.
     * @param connectProtocol CODE As informações de conexão a ser definida.
     * @return Código de status de conexão
     */
    int abrir(final Context context, final String connectProtocol) {
        //Verifica se existe uma comunicação já aberta.
        if (getImin() != null) return -6;

        //Verifica se já existe uma conexao acoplada aberta.
        if (Conexao.getTipoAcoplada() != Conexao.SEM_CONEXAO) return -172;

        if (context == null) return -173;


        // This is stored before the null check, so a null instance leaves imin null and a later
        // call can retry.
        setImin(IminPrintUtils.getInstance(context));

        if (getImin() == null) return -173;


        // connectProtocol must not be null, because trim() throws NullPointerException on null.
        // Matching ignores case and surrounding spaces.
        String subtype = checkSubtype(connectProtocol);


        // Only the USB path resets the device first. Bluetooth and every other value initialise
        // through SPI.
        if (subtype.equals(IMIN_USB)) {
            getImin().resetDevice();
            getImin().initPrinter(IminPrintUtils.PrintConnectType.USB);

        } else if (subtype.equals(IMIN_BLUETOOTH)) {
            getImin().initPrinter(IminPrintUtils.PrintConnectType.SPI);

        } else {
            getImin().initPrinter(IminPrintUtils.PrintConnectType.SPI);
        }

        // Marks the coupled connection as type 7. While Conexao keeps a nonzero coupled type, a
        // new abrir here or in ConM11 is refused with -172.
        Conexao.setTipoAcoplada(Conexao.CONEXAO_IMIN);
        Conexao.setTipo(Conexao.getTipoAcoplada());


        // The reopen callback always resets and reinitialises over USB, whatever subtype was
        // chosen here, and it replaces the stored instance.
        setCallback(new IReopen() {
            @Override
            public void reopen() {
                // Adiciona um pequeno delay para aguardar a reinicialização da impressora
                try {
                    Thread.sleep(1000); // Aguarda 1 segundo para a impressora ficar pronta
                } catch (InterruptedException e) {
                    // Ignora a exceção
                }
                setImin(IminPrintUtils.getInstance(context));
                getImin().resetDevice();
                getImin().initPrinter(IminPrintUtils.PrintConnectType.USB);
            }
        });

        return 0;
    }

    /**
     * Fecha a conexão com a impressora.
     *
     * @return Código de status da conexão
     */
    int fechar() {
        //Verifica se existe uma porta aberta
        if (getImin() == null) return -4;

        getImin().resetDevice();

        setImin(null);

        return 0;
    }

    /**
     * Escreve um array de bytes na conexão aberta.
     *
     * @param data Array de bytes a ser escrito na conexão aberta.
     * @return Código de status da conexão
     */
    int escrever(final byte[] data) {
        // This is computed before the checks. The -1 for null is never returned, because null data
        // exits with -175.
        final int tamanhoDeDadosSolicitados = (data != null ? data.length : -1);

        //Verifica se existe uma porta aberta
        if (getImin() == null) return -4;

        //Verifica se e possível escrever
        if (data == null) return -175;

        getImin().sendRAWData(data);

        // An empty array is still passed to sendRAWData and then reported as -176.
        return tamanhoDeDadosSolicitados > 0 ? tamanhoDeDadosSolicitados : -176;
    }
    //endregion

    //region Methods

    /**
     * Define o subtipo de conexão baseado no texto informado.
     *
     * @param subtype Subtipo de conexão a ser definido.
     * @return O subtipo de conexão se for usb ou bluetooth, senão retorna o padrão spi.
     */
    private String checkSubtype(final String subtype) {
        final String newSubtype = subtype.trim().toLowerCase();

        return newSubtype.equals(IMIN_USB) || newSubtype.equals(IMIN_BLUETOOTH)
                ? newSubtype
                : IMIN_SPI;
    }
    //endregion

    //region Getters

    /**
     * Obtém o callback utilizado, mas só quando {@link ImplementacaoTermica#isUnlocked()} retorna
     * verdadeiro.
     *
     * @return Uma interface de callback vinculada a impressora, ou null se a implementação não
     * estiver desbloqueada.
     */
    @Deprecated
    public static IReopen getCallback(){
        // Returns the callback only while ImplementacaoTermica.isUnlocked() is true, and null
        // otherwise even when one is stored.
        if(ImplementacaoTermica.isUnlocked())
            return callback;

        return null;
    }
    //endregion

    //region Setters

    /**
     * Define o callback utilizado.
     *
     * @param callback Uma interface de callback vinculada a impressora.
     */
    @Deprecated
    private static void setCallback(IReopen callback){
        ConImin.callback = callback;
    }
    //endregion


    @FunctionalInterface
    @Deprecated
    public interface IReopen {
        void reopen();
    }
}
