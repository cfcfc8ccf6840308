/*
 * Keeps process-wide static state on which printer connection is active (tipo), which embedded and
 * external links are held (tipoAcoplada, tipoExterna) and the settings the external one was opened
 * with, and routes open, close, write and read calls to the matching connection class. Abrir
 * checks the context and service authorization, then lets checkConnection decide whether an
 * existing link is reused or refused, and only otherwise opens a new one, choosing the embedded
 * printer from the device model. Escrever and Ler dispatch on the active tipo and return -4 until
 * a connection is active. Fechar closes the external link and the SmartPOS or M11 embedded link,
 * then clears the active type through cleanConnection.
 */
package com.altania.e1.Comunicacao;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.altania.e1.Impressora.Android;
import com.altania.e1.Impressora.Termica;
import com.altania.e1.Impressora.Utilidades.RetornoPOS;
import com.altania.e1.Servico.ServicoE1;

import java.util.ArrayList;
import java.util.Arrays;

public class Conexao {

    private static final String TAG = "Conexao";


    /**
     * Type codes kept in tipo, tipoAcoplada and tipoExterna; SEM_CONEXAO (0) means no connection
     * of that kind.
     */
    public static final int SEM_CONEXAO = 0;
    public static final int CONEXAO_USB = 1;
    public static final int CONEXAO_SERIAL = 2;
    public static final int CONEXAO_TCP_IP = 3;
    public static final int CONEXAO_BLUETOOTH = 4;
    public static final int CONEXAO_SMARTPOS = 5;
    public static final int CONEXAO_M8 = 6;
    public static final int CONEXAO_IMIN = 7;
    public static final int CONEXAO_M11 = 8;
    public static final int CONEXAO_SERVICO = 10;

    public static final int SERVICO_RTIMEOUT = 3000;
    static final int SERVICO_MAX_RETURN_LENGTH = 1024 * 1024;
    static final int SERVICO_DELAY_TIME = 100;
    static final int SERVICO_WTIMEOUT = 0;

    static final int USB_WTIMEOUT = 0;
    static final int USB_RTIMEOUT = 1000;
    static final int USB_MAX_RETURN_LENGTH = 16384;

    static final int TCP_IP_WTIMEOUT = 0;
    static final int TCP_IP_RTIMEOUT = 2000;
    static final int TCP_IP_MAX_RETURN_LENGTH = 1024;

    static final int BLUETOOTH_WTIMEOUT = 0;
    static final int BLUETOOTH_MAX_RETURN_LENGTH = 1024;

    static final int SMARTPOS_RTIMEOUT = 1500;
    static final int SMARTPOS_MAX_RETURN_LENGTH = 1024;


    /**
     * Active connection that Escrever and Ler dispatch on; Fechar and cleanConnection put it back
     * to SEM_CONEXAO.
     */
    private static int tipo = SEM_CONEXAO;
    /**
     * Held embedded link. It can outlive tipo because Fechar clears it only for SmartPOS and M11,
     * so after closing an M8 or iMin link a later embedded Abrir makes it active again instead of
     * reopening it.
     */
    private static int tipoAcoplada = SEM_CONEXAO;

    /**
     * Held external link; param1 and param2 are the settings it was recorded with, which
     * isOtherConnection compares against a new request.
     */
    private static int tipoExterna = SEM_CONEXAO;
    private static String param1 = "";
    private static int param2 = 0;
    private static int nextSocket = 0;
    private static int nextBluetoothSocket = 0;
    private static int nextPrintDevice = 0;
    private static int nextService = 0;

    /**
     * Unlike the static connection state, these handlers belong to each Conexao instance, so
     * Fechar closes the M11 link through this instance's handler.
     */
    private final ConM8 conM8 = new ConM8();
    private final ConImin conImin = new ConImin();

    private final ConM11 conM11 = new ConM11();

    public static int getTipo() {
        return tipo;
    }

    static void setTipo(int t) {
        tipo = t;
    }

    public static int getTipoAcoplada() {
        return tipoAcoplada;
    }

    static void setTipoAcoplada(int t) {
        tipoAcoplada = t;
    }

    static int getTipoExterna() {
        return tipoExterna;
    }

    static void setTipoExterna(int t) {
        tipoExterna = t;
    }

    static String getParam1() {
        return param1;
    }

    static void setParam1(String param) {
        param1 = param;
    }

    static int getParam2() {
        return param2;
    }

    static void setParam2(int param) {
        param2 = param;
    }

    static int getNextSocket() {
        return nextSocket;
    }

    static void setNextSocket(int nS) {
        nextSocket = nS;
    }

    static int getNextBluetoothSocket() {
        return nextBluetoothSocket;
    }

    static void setNextBluetoothSocket(int nBS) {
        nextBluetoothSocket = nBS;
    }

    public static int getNextPrintDevice() {
        return nextPrintDevice;
    }

    static void setNextPrintDevice(int nPD) {
        nextPrintDevice = nPD;
    }

    static int getNextService() {
        return nextService;
    }

    static void setNextService(int nS) {
        nextService = nS;
    }

    public ConM8 getConM8() {
        return conM8;
    }

    public ConImin getConImin() {
        return conImin;
    }

    public ConM11 getConM11() {
        return conM11;
    }

    private static byte[] prtData;

    public static byte[] getPrtData() {
        return prtData;
    }

    static void setPrtData(byte[] pD) {
        prtData = pD;
    }

    static final int MAX_RECONNECTIONS = 1000;

    /**
     * Classifies a requested tipo; a code in neither list, SEM_CONEXAO included, makes
     * checkConnection return -2 before anything is opened.
     */
    private static final ArrayList<Integer> tiposAcoplada = new ArrayList<>(
            Arrays.asList(CONEXAO_SMARTPOS, CONEXAO_M8, CONEXAO_IMIN, CONEXAO_M11));

    private static final ArrayList<Integer> tiposExterna = new ArrayList<>(
            Arrays.asList(CONEXAO_USB, CONEXAO_SERIAL, CONEXAO_TCP_IP, CONEXAO_BLUETOOTH, CONEXAO_SERVICO));

    /**
     * Returns 0 or a positive value from the connection class on success, or a negative code. The
     * order of checks sets which error wins: a null context gives -7 even for an unauthorized
     * service request, and an unauthorized service gives -404 before any reuse check.
     */
    public final int Abrir(Context context, int tipo, String param1, String param2, int param3) {

        if (context == null) {
            Log.d(TAG, "Context não definido");
            return -7;
        }

        Context appContext = context.getApplicationContext();

        if ((tipo == CONEXAO_SERVICO) && !ServicoE1.isAutServico()) {
            Log.d(TAG, "Abertura de serviço não autorizada");
            return -404;
        }

        Log.d(TAG, String.format("[%d] ; [%s] ; [%s] ; [%d]", tipo, param1, param2, param3));

        RetornoPOS preConnection = new RetornoPOS();

        // Reuse or refusal decided here ends the call, so an already active link is never opened
        // twice.
        if (checkConnection(tipo, param1, param2, param3, preConnection)) {
            return preConnection.getValor();
        }

        if (isTipoAcoplada(tipo)) {

            int dispositivo;
            String interfaceImin = "usb";

            // The embedded handler comes from the device model, not from the requested tipo; for
            // example, a request for CONEXAO_M8 on an "EP5855" opens SmartPOS.
            String modelo = Android.GetModeloDispositivo();

            Log.d(TAG, "Dispositivo detectado: " + modelo);

            // M8 and M11 need an Activity: the given context if it is one, else the one Termica
            // holds; when neither exists they return -408.
            Activity activity = (context instanceof Activity) ? (Activity) context : Termica.getActivity();

            // Maps the detected device model to its embedded printer connection
            switch (modelo) {

                case "EP5855":
                    dispositivo = CONEXAO_SMARTPOS;
                    break;

                case "MiniPDV M8":
                case "MiniPDV M10":
                    dispositivo = CONEXAO_M8;
                    break;

                case "Swift 1":
                case "I22T01":
                case "D4-504":
                case "D4-503":
                case "D1":
                case "rk3568_r":
                    dispositivo = CONEXAO_IMIN;
                    break;

                case "M2-203":
                case "M2-Pro":
                    dispositivo = CONEXAO_IMIN;
                    // These iMin models use the "spi" interface; every other iMin model keeps the
                    // default "usb".
                    interfaceImin = "spi";
                    break;

                case "M11Pro":
                case "Handheld-POS":
                    dispositivo = CONEXAO_M11;
                    break;

                default:
                    dispositivo = -1;
                    break;
            }

            switch (dispositivo) {

                case CONEXAO_SMARTPOS:
                    return ConSmartPOS.abrir(appContext);

                case CONEXAO_IMIN:
                    return conImin.abrir(appContext, interfaceImin);

                case CONEXAO_M8:
                    if (activity != null) {
                        return conM8.abrir(activity);
                    } else
                        return -408;

                case CONEXAO_M11:

                    if (activity != null) {
                        return conM11.abrir(activity);
                    } else
                        return -408;

                // An unrecognized model yields -1 in the first switch and reaches this branch,
                // giving -5.
                default:
                    return -5;
            }

        } else {

            // Each external type reads different arguments: USB uses param1, serial all three,
            // TCP/IP and service param2 and param3, Bluetooth only param2.
            switch (tipo) {

                case CONEXAO_USB:

                    return abrirUSB(param1);

                case CONEXAO_SERIAL:

                    return ConSerial.abrir(param1, param2, param3);

                case CONEXAO_TCP_IP:

                    return ConTCP_IP.abrir(param2, param3);

                case CONEXAO_BLUETOOTH:

                    return ConBluetooth.abrir(param2);

                case CONEXAO_SERVICO:

                    return ConService.abrir(param2, param3);

                default:

                    return -2;
            }
        }
    }

    /**
     * Returns -405 if a service link is held without authorization, -4 when nothing is active,
     * otherwise the close result, or 0 when an M8 or iMin embedded link stays held.
     */
    public final int Fechar() {

        int retorno = 0;
        // Taken before anything is closed, because cleanConnection resets tipo below.
        boolean acopladaMantida = isTipoAcoplada(getTipo());

        if ((getTipoExterna() == CONEXAO_SERVICO) && !ServicoE1.isAutServico()) {
            Log.d(TAG, "Fechamento de serviço não autorizado");
            return -405;
        }

        Log.d(TAG, String.format("t: %d; ta: %d; te: %d", getTipo(), getTipoAcoplada(), getTipoExterna()));
        Log.d(TAG, String.format("[%s] ; [%d]", getParam1(), getParam2()));

        switch (getTipo()) {

            case SEM_CONEXAO:

                return -4;

            default:

                // The external link is closed even when an embedded connection is the active one.
                // With no external link recorded this gives -2, which the embedded branch or the
                // acopladaMantida flag then overrides.
                switch (getTipoExterna()) {
                    case CONEXAO_USB:
                        retorno = fecharUSB();
                        break;
                    case CONEXAO_SERIAL:
                        retorno = ConSerial.fechar();
                        break;
                    case CONEXAO_TCP_IP:
                        retorno = ConTCP_IP.fechar();
                        break;
                    case CONEXAO_BLUETOOTH:
                        retorno = ConBluetooth.fechar();
                        break;
                    case CONEXAO_SERVICO:
                        retorno = ConService.fechar();
                        break;
                    default:
                        retorno = -2;
                        break;
                }

                // SmartPOS and M11 links are closed here and their result replaces the external
                // one; M8 and iMin links are left held, keeping acopladaMantida true.
                if (getTipoAcoplada() == CONEXAO_SMARTPOS) {

                    retorno = ConSmartPOS.fechar();
                    setTipoAcoplada(SEM_CONEXAO);
                    acopladaMantida = false;

                } else if (getTipoAcoplada() == CONEXAO_M11) {

                    retorno = conM11.fechar();
                    setTipoAcoplada(SEM_CONEXAO);
                    acopladaMantida = false;
                }

                // Passing false clears tipo whatever its kind, along with the external type and
                // settings.
                cleanConnection(false);

        }

        Log.d(TAG, String.format("result: %d", retorno));

        // Example: with M8 active and USB held, USB closes with 0, M8 stays held and 0 is
        // returned; with only M8 and no external link, retorno is -2 but 0 is still returned.
        return (acopladaMantida) ? 0 : retorno;
    }


    /**
     * Returns the connection class's result, -4 with no active connection, or -2 for an unlisted
     * type.
     */
    public final int Escrever(byte[] data) {

        switch (getTipo()) {

            case SEM_CONEXAO:
                return -4;

            case CONEXAO_USB:
                return escreverUSB(data);

            case CONEXAO_SERIAL:
                return ConSerial.escrever(data);

            case CONEXAO_TCP_IP:
                return ConTCP_IP.escrever(data);

            case CONEXAO_BLUETOOTH:
                return ConBluetooth.escrever(data);

            case CONEXAO_SERVICO:
                return ConService.escrever(data);

            case CONEXAO_SMARTPOS:
                return ConSmartPOS.escrever(data);

            case CONEXAO_M8:
                return conM8.escrever(data);

            case CONEXAO_IMIN:
                return conImin.escrever(data);

            case CONEXAO_M11:
                return conM11.escrever(data);

            default:
                return -2;
        }
    }

    /**
     * Only the SmartPOS branch uses buffer, through a combined write-and-read call; the other
     * readers take no buffer, and M8, iMin and M11 fall to -2.
     */
    public final int Ler(byte[] buffer) {

        switch (getTipo()) {

            case SEM_CONEXAO:

                return -4;

            case CONEXAO_USB:

                return lerUSB();

            case CONEXAO_SERIAL:

                return ConSerial.ler();

            case CONEXAO_TCP_IP:

                return ConTCP_IP.ler();

            case CONEXAO_BLUETOOTH:

                return ConBluetooth.ler();

            case CONEXAO_SERVICO:

                return ConService.ler();

            case CONEXAO_SMARTPOS:

                return ConSmartPOS.escreverLer(buffer);

            default:

                return -2;
        }
    }

    /**
     * Data is returned only for an authorized service link; otherwise the result is null and the
     * code goes into result: -406 when the service is unauthorized, -9999 for any other active
     * type.
     */
    public final byte[] ReceberDados(RetornoPOS result, int timeout) {

        byte[] retorno;

        if (getTipo() == CONEXAO_SERVICO) {

            if (ServicoE1.isAutServico()) {

                retorno = ConService.receberDados(result, timeout);

            } else {
                retorno = null;
                result.setValor(-406);
            }

        } else {
            retorno = null;
            result.setValor(-9999);
        }

        return retorno;
    }

    /**
     * Exceptions from the USB open become -9999 so Abrir always gets a numeric code.
     */
    private int abrirUSB(String modelo) {

        try {
            return ConUSB.abrir(modelo);
        } catch (Exception e) {
            e.printStackTrace();
            return -9999;
        }
    }

    /**
     * Always reports 0; nothing from ConUSB.fechar is checked.
     */
    private int fecharUSB() {

        ConUSB.fechar();
        return 0;
    }

    /**
     * Maps the byte count to a return: positive counts pass through, null data or a negative count
     * give -175, and zero bytes sent gives -176.
     */
    private int escreverUSB(byte[] data) {

        if (data == null) return -175;

        int enviado = ConUSB.escrever(data);

        if (enviado > 0) return enviado;
        else if (enviado < 0) return -175;
        else return -176;
    }

    /**
     * A positive count from ConUSB.ler becomes 0; a negative one gives -177 and zero gives -81.
     */
    private int lerUSB() {

        int numero = ConUSB.ler(false);

        if (numero > 0) return 0;
        else if (numero < 0) return -177;
        else return -81;
    }


    public static boolean isTipoAcoplada(int tipo) {
        return tiposAcoplada.contains(tipo);
    }

    public static boolean isTipoExterna(int tipo) {
        return tiposExterna.contains(tipo);
    }


    /**
     * Decides whether Abrir can skip opening. True means the value placed in resultado is
     * the final result. It is -6 when a connection is already active or held with other settings,
     * 0 when a held connection is made active again, and -2 for a tipo in neither list, including
     * SEM_CONEXAO.
     */
    private boolean checkConnection(int tipo, String param1, String param2, int param3, RetornoPOS resultado) {

        RetornoPOS status = new RetornoPOS();

        if (isTipoAcoplada(tipo)) {

            if (isTipoAcopladaConectada(status)) {
                resultado.setValor(-6);
                Log.d(TAG, String.format("checkConnection/isTipoAcoplada: %d", resultado.getValor()));
                return true;
            } else if (status.getValor() == 1) {
                setTipo(getTipoAcoplada());
                resultado.setValor(0);
                Log.d(TAG, String.format("checkConnection/isTipoAcoplada: %d", resultado.getValor()));
                return true;
            }

        } else if (isTipoExterna(tipo)) {

            if (isTipoExternaConectada(tipo, param1, param2, param3, status)) {
                resultado.setValor(-6);
                Log.d(TAG, String.format("checkConnection/isTipoExterna: %d", resultado.getValor()));
                return true;
            } else if (status.getValor() == 1) {
                setTipo(getTipoExterna());
                resultado.setValor(0);
                Log.d(TAG, String.format("checkConnection/isTipoExterna: %d", resultado.getValor()));
                return true;
            }

        } else {

            resultado.setValor(-2);
            Log.d(TAG, "checkConnection/tipoInvalido");
            return true;
        }

        Log.d(TAG, "checkConnection/semConexao");

        return false;
    }


    /**
     * True only when an embedded type is already active. Otherwise, status becomes 1 if an
     * embedded link is still held, telling checkConnection to make it active again.
     */
    private boolean isTipoAcopladaConectada(RetornoPOS status) {

        if (isTipoAcoplada(getTipo())) {
            Log.d(TAG, "isTipoAcopladaConectada/mesmaConexao");
            return true;
        } else if (getTipoAcoplada() != SEM_CONEXAO) {
            Log.d(TAG, "isTipoAcopladaConectada/conexaoIgual");
            status.setValor(1);
        }

        Log.d(TAG, "isTipoAcopladaConectada/conexaoOk");

        return false;
    }


    /**
     * True means refuse with -6: an external type is already active, or the held external link is
     * of another type. For a held link of the same type, the settings decide through
     * isOtherConnection; with none held it returns false and leaves status at 0, so Abrir opens a
     * new link.
     */
    private boolean isTipoExternaConectada(int tipo, String param1, String param2, int param3, RetornoPOS status) {

        if (isTipoExterna(getTipo())) {
            Log.d(TAG, "isTipoExternaConectada/mesmaConexao");
            return true;
        } else if ((getTipoExterna() != SEM_CONEXAO) && (getTipoExterna() != tipo)) {
            Log.d(TAG, "isTipoExternaConectada/conexaoDiferente");
            return true;
        }

        switch (getTipoExterna()) {

            case Conexao.CONEXAO_USB:
                return isOtherConnection(param1, 0, status);

            case CONEXAO_SERIAL:
                // Serial compares the fixed values "" and 0 with the recorded ones rather than the
                // requested settings.
                return isOtherConnection("", 0, status);

            case Conexao.CONEXAO_TCP_IP:
            case Conexao.CONEXAO_SERVICO:
                return isOtherConnection(param2, param3, status);

            case Conexao.CONEXAO_BLUETOOTH:
                return isOtherConnection(param2, 0, status);

            default:
                Log.d(TAG, "isTipoExternaConectada/conexaoOk");
                return false;
        }
    }


    /**
     * Returns false and sets status to 1 when the text and number both match the recorded param1
     * and param2, so the held link is reused; any difference returns true and is refused. Example:
     * TCP/IP recorded with param1 "a" and param2 9100, request "a" and 9100 gives reuse, request
     * "a" and 9101 gives -6.
     */
    private boolean isOtherConnection(String param1, int param2, RetornoPOS status) {

        boolean mesmaConexao;

        // Null is treated as empty so equals cannot fail and a null request matches a link
        // recorded with "".
        if (param1 == null) param1 = "";

        mesmaConexao = param1.equals(getParam1()) && (param2 == getParam2());

        if (mesmaConexao) {
            Log.d(TAG, "isOtherConnection/conexaoIgual/conexaoOk");
            status.setValor(1);
            return false;
        } else {
            Log.d(TAG, "isOtherConnection/conexaoDiferente");
        }

        return true;
    }


    /**
     * Clears the held external type and its settings in every case.
     */
    static void cleanConnection(boolean usbDetached) {

        setTipoExterna(SEM_CONEXAO);

        // With usbDetached true, tipo is cleared only when USB was active, so an active embedded
        // or other link keeps working; with false, tipo is always cleared.
        if (!usbDetached || (getTipo() == CONEXAO_USB)) setTipo(SEM_CONEXAO);

        setParam1("");
        setParam2(0);
    }
}
