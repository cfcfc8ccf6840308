/*
 * Manages kiosk-style restrictions on a few point-of-sale device models and renders barcodes as
 * bitmaps. The public enable/disable methods read system properties through reflection to identify
 * the device. Each then uses one of three mechanisms: a reflective StatusBarManager.hideBars call,
 * plain broadcast intents, or reflective boolean setters on the "mdmservice" system object through
 * setFeature. The static keyguard lock is shared by every instance and is touched only on the
 * MINIPDV_M10 status-bar path. Each barcode builder picks a format and hints and calls
 * createBarcode, which encodes with ZXing and crops away the white border. The linear-code
 * builders then stretch that result to a computed width.
 */
package com.altania.e1.Core;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import com.altania.e1.Impressora.Utilidades.Utilidades;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.pdf417.encoder.Dimensions;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.EnumMap;
import java.util.Map;

public class Utils {

    private static final String TAG = "UTILS KIOSK";

    /**
     * Static and created once, so every Utils re-enables the keyguard through the same lock that
     * disabled it.
     */
    private static KeyguardManager.KeyguardLock mKeyguardLock = null;

    // Dispositivos suportados
    private static final String MODEL_Q2 = "Q2";
    /**
     * MODEL_Q2 is matched against ro.wp.product.model, while this constant and MINIPDV_M10 are
     * matched against ro.product.device; every match is an exact comparison after trimming the
     * property value.
     */
    private static final String MODEL_HM_1005 = "HM-1005";
    private static final String MINIPDV_M10 = "Pace_2_Lite";

    // Intents enviadas por broadcast
    private static final String STATUS_BAR_VISIBLE = "android.intent.action.STATUS_BAR_VISIBLE";
    /**
     * These bar actions go out as bare broadcasts with no extras or flags, so their effect depends
     * entirely on whatever receiver the device has for them.
     */
    private static final String STATUS_BAR_GONE = "android.intent.action.STATUS_BAR_GONE";
    private static final String NAVIGATION_BAR_GONE = "android.intent.action.NAVIGATION_BAR_GONE";
    private static final String NAVIGATION_BAR_VISIBLE = "android.intent.action.NAVIGATION_BAR_VISIBLE";
    /**
     * Unlike the bar actions, this one is sent through setEnable/setDisable, carrying an int extra
     * "powerkey" of 1 or 0 and the background-delivery flag.
     */
    private static final String XC_ACTION_POWER_KEY_ENABLE = "android.intent.action.ACTION_POWER_KEY_ENABLE";

    // Contexto.
    private Context mContext;

    /**
     * Construtor da classe Utils.
     *
     * @param context Contexto da aplicacao.
     */
    public Utils(Context context) {
        // Rejected up front because the status-bar, broadcast and MDM paths all go through
        // mContext.
        if (null == context) {
            throw new IllegalArgumentException("Context não pode ser null!");
        }

        // Atribui o Context.
        mContext = context;

        // Only the first construction asks for a KeyguardLock; later ones keep it.
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

        // Without a KeyguardManager the static lock keeps whatever an earlier instance stored;
        // TelaBloqueio is its only user.
        if (keyguardManager != null) {
            if (mKeyguardLock == null) mKeyguardLock = keyguardManager.newKeyguardLock("lock");
        } else {
            Log.w(TAG, "KeyguardManager não disponível neste dispositivo");
        }
    }

    /**
     * Habilita/Desabilita a tela de bloqueio.
     *
     * @param state - true habilita, false desabilita.
     */
    private void TelaBloqueio(boolean state) {
        // The two calls are meant to pair on the one shared lock: desabilitaBarraStatus disables
        // the keyguard and habilitaBarraStatus re-enables it.
        if (state) {
            mKeyguardLock.reenableKeyguard();
        } else {
            mKeyguardLock.disableKeyguard();
        }
    }

    /**
     * Obtem o objeto MDM (Mobile Device Management).
     *
     * @return Objeto do servico MDM ou null se não disponível
     */
    private Object getMdmObject() {
        // Looked up again on every setFeature call rather than cached; its concrete class is then
        // inspected reflectively for the setter.
        Object mdm = mContext.getSystemService("mdmservice");
        if (mdm == null) {
            Log.w(TAG, "MDM Service não disponível neste dispositivo");
        }
        return mdm;
    }

    /**
     * Habilita ou desabilita a barra de status.
     *
     * @throws Exception Caso o dispositivo não seja suportado.
     */
    public void desabilitaBarraStatus() throws Exception {
        // Branches are tried in order: Q2 model property first, then the device name, and the
        // first match wins. Example: ro.product.device " Pace_2_Lite " trims to the MINIPDV_M10
        // value, so the second branch disables the keyguard and then hides the bar.
        if (getProperty("ro.wp.product.model", "").trim().equals(MODEL_Q2)) {
            // 1 is passed straight to hideBars; habilitaBarraStatus passes 0 to undo it.
            setBarStatus(1);
        } else if (getProperty("ro.product.device", "").trim().equals(MINIPDV_M10)) {
            // MiniPDV M10
            TelaBloqueio(false);
            sendBroadcast(STATUS_BAR_GONE);
        } else if (getProperty("ro.product.device", "").trim().equals(MODEL_HM_1005)) {
            // HM-1005
            disableStatusBar();
        } else {
            // Any other device gets a checked exception, so callers must handle unsupported
            // hardware themselves.
            throw new Exception("Dispositivo não suportado");
        }
    }

    /**
     * Mirror of desabilitaBarraStatus with the same device checks in the same order, so each
     * disable branch has a matching enable branch.
     */
    public void habilitaBarraStatus() throws Exception {
        if (getProperty("ro.wp.product.model", "").trim().equals(MODEL_Q2)) {
            setBarStatus(0);
        } else if (getProperty("ro.product.device", "").trim().equals(MINIPDV_M10)) {
            // MiniPDV M10
            TelaBloqueio(true);
            // The keyguard is re-enabled before the broadcast, the reverse of the disable order.
            sendBroadcast(STATUS_BAR_VISIBLE);
        } else if (getProperty("ro.product.device", "").trim().equals(MODEL_HM_1005)) {
            // HM-1005
            enableStatusBar();
        } else {
            throw new Exception("Dispositivo não suportado");
        }
    }

    /**
     * Habilita ou desabilita a barra de navegação.
     *
     * @throws Exception Caso o dispositivo não seja suportado.
     */
    public void desabilitaBarraNavegacao() throws Exception {
        // There is no Q2 branch here, so a Q2 device reaches the exception even though its status
        // bar is handled above.
        if (getProperty("ro.product.device", "").trim().equals(MINIPDV_M10)) {
            // MiniPDV M10
            sendBroadcast(NAVIGATION_BAR_GONE);
        } else if (getProperty("ro.product.device", "").trim().equals(MODEL_HM_1005)) {
            // HM-1005
            disableBackButton();
            // Three independent MDM setters; setFeature catches everything, so a failing one only
            // logs and the remaining ones still run.
            disableHomeButton();
            disableTaskButton();
        }
        else {
            throw new Exception("Dispositivo não suportado");
        }
    }

    /**
     * Mirror of desabilitaBarraNavegacao, with the same device order and the same missing Q2 case.
     */
    public void habilitaBarraNavegacao() throws Exception {
        if (getProperty("ro.product.device", "").trim().equals(MINIPDV_M10)) {
            // MiniPDV M10
            sendBroadcast(NAVIGATION_BAR_VISIBLE);
        } else if (getProperty("ro.product.device", "").trim().equals(MODEL_HM_1005)) {
            // HM-1005
            enableBackButton();
            enableHomeButton();
            enableTaskButton();
        }
        else {
            throw new Exception("Dispositivo não suportado");
        }
    }

    /**
     * Habilita ou desabilita o botao liga/desliga.
     *
     */
    public void desabilitaBotaoPower() {
        // Unlike the bar methods there is no unsupported case: every device that isn't
        // MODEL_HM_1005 gets the broadcast, whether or not anything receives it.
        if (getProperty("ro.product.device", "").trim().equals(MODEL_HM_1005)) {
            // HM-1005
            disablePowerKey();
        } else {
            // Demais dispositivos: via broadcast
            setDisable(XC_ACTION_POWER_KEY_ENABLE, "powerkey");
        }
    }

    /**
     * Mirror of desabilitaBotaoPower; the broadcast carries 1 instead of 0 under the same
     * "powerkey" extra.
     */
    public void habilitaBotaoPower() {
        if (getProperty("ro.product.device", "").trim().equals(MODEL_HM_1005)) {
            // HM-1005
            enablePowerKey();
        } else {
            // Demais dispositivos: via broadcast
            setEnable(XC_ACTION_POWER_KEY_ENABLE, "powerkey");
        }
    }

    /**
     * Obtem a versao do firmware do dispositivo.
     *
     * @return Versao do firmware.
     */
    public String obtemVersaoFirmware() {
        // Returns the empty string when the property is absent or the reflective read fails.
        return getProperty("ro.product.version", "");
    }

    /**
     * Obtem o numero de serie do dispositivo.
     *
     * @return Numero de serie do dispositivo.
     */
    public String obtemNumeroSerie() {
        // Same fallback as above: empty string on absence or failure.
        return getProperty("ro.serialno", "");
    }

    /**
     * Habilita ou desabilita a barra de status.
     *
     * @param args 0: Habilita. 1: Desabilita.
     */
    private void setBarStatus(int args) {
        // hideBars is resolved by name on StatusBarManager at run time; reflective failures are
        // printed and swallowed, so the caller sees no error either way.
        try {
            // Obtendo o servico de barra de status.
            Object statusBarService = mContext.getSystemService("statusbar");

            // Obtendo a classe da barra de status.
            Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");

            // Obtendo o metodo para esconder a barra de status.
            Method hideBars = statusbarManager.getMethod("hideBars", int.class);

            // Ocultando a barra de status.
            hideBars.invoke(statusBarService, args);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * Envia uma intent.
     *
     * @param action Acao a ser enviada.
     */
    private void sendBroadcast(String action) {
        // No flags or extras, unlike setEnable/setDisable.
        Intent sendIntent = new Intent(action);
        mContext.sendBroadcast(sendIntent);

    }

    /**
     * Obtem uma property do sistema.
     *
     * @param key          Chave da property.
     * @param defaultValue Valor padrao caso a property nao exista.
     * @return Valor da property.
     */
    private static String getProperty(String key, String defaultValue) {
        // Starts at defaultValue so that a failure anywhere before the invoke returns it
        // unchanged.
        String value = defaultValue;
        try {
            // SystemProperties.get is static, so the Class object passed as the invoke target is
            // ignored by reflection.
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);
            value = (String) (get.invoke(c, key, defaultValue));
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            // Ignorado: retorna o valor obtido ate aqui.
        }
        return value;
    }

    /**
     * Habilita um determinado recurso.
     *
     * @param action Acao a ser enviada.
     * @param key    Chave do recurso.
     */
    private void setEnable(String action, String key) {
        Intent intent = new Intent(action);
        // 0x01000000: entrega tambem a receivers em segundo plano
        intent.addFlags(16777216);
        // 1 marks the feature enabled; setDisable sends 0 under the same key and action.
        intent.putExtra(key, 1);
        mContext.sendBroadcast(intent);
    }

    /**
     * Desabilita um determinado recurso.
     *
     * @param action Acao a ser enviada.
     * @param key    Chave do recurso.
     */
    private void setDisable(String action, String key) {
        Intent intent = new Intent(action);
        // 0x01000000: entrega tambem a receivers em segundo plano
        intent.addFlags(16777216);
        // 0 marks the feature disabled, the counterpart of setEnable's 1.
        intent.putExtra(key, 0);
        mContext.sendBroadcast(intent);
    }

    /**
     * Desabilita o botao Voltar.
     */
    private void disableBackButton() {
        // The boolean means "disabled", so true here blocks the button; the string must match the
        // MDM method name that setFeature looks up.
        setFeature("setBackButtonDisabled", true);
    }

    /**
     * Habilita o botao Voltar.
     */
    private void enableBackButton() {
        setFeature("setBackButtonDisabled", false);
    }

    /**
     * Desabilita o botao Home.
     */
    private void disableHomeButton() {
        setFeature("setHomeButtonDisabled", true);
    }

    /**
     * Habilita o botao Home.
     */
    private void enableHomeButton() {
        setFeature("setHomeButtonDisabled", false);
    }

    /**
     * Desabilita o botao Task.
     */
    private void disableTaskButton() {
        setFeature("setTaskButtonDisabled", true);
    }

    /**
     * Habilita o botao Task.
     */
    private void enableTaskButton() {
        setFeature("setTaskButtonDisabled", false);
    }

    /**
     * Desabilita o status bar.
     */
    private void disableStatusBar() {
        setFeature("setStatusBarExpandPanelDisabled", true);
    }

    /**
     * Habilita o status bar.
     */
    private void enableStatusBar() {
        setFeature("setStatusBarExpandPanelDisabled", false);
    }

    /**
     * Desabilita o botao power.
     */
    private void disablePowerKey() {
        setFeature("setPowerKeyDisabled", true);
    }

    /**
     * Habilita o botao power.
     */
    private void enablePowerKey() {
        setFeature("setPowerKeyDisabled", false);
    }

    /**
     * Define um feature do MDM.
     *
     * Verifica null e captura as excecoes para nao falhar
     * quando o método não existe no modelo específico.
     *
     * @param method Method a ser executado.
     * @param desabilitar Indica se deve ser desabilitado ou nao.
     */
    private void setFeature(String method, boolean desabilitar) {
        // Nothing propagates: a null service, a missing method or an invocation error is only
        // logged, so callers cannot tell whether the feature changed.
        try {
            Object mdm = getMdmObject();

            if (mdm == null) {
                Log.e(TAG, "MDM não inicializado");
                return;
            }

            Class<?> mdmClass = mdm.getClass();
            // Matches only a method taking one primitive boolean; a variant declared with a
            // Boolean parameter would not be found.
            Method m = mdmClass.getMethod(method, boolean.class);
            m.invoke(mdm, desabilitar);

            Log.i(TAG, method + " -> " + desabilitar);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "Método não encontrado: " + method, e);
        } catch (Exception e) {
            Log.e(TAG, "Erro ao definir " + method, e);
        }
    }

    /**
     * Realiza a geracao do QRCode.
     *
     * @param Dados        Dados do QRCode.
     * @param Tamanho      Tamanho do QRCode.
     * @param CorrecaoAux  Correcao de erro do QRCode ('0' a '3').
     */
    protected Bitmap GetQRCodeBitmap(String Dados,  int Tamanho, int CorrecaoAux) {
        // CorrecaoAux is compared with character codes, not digits: '2' (50) selects Q, while an
        // int 2 or any other value keeps the default L.
        ErrorCorrectionLevel errCorLvl = ErrorCorrectionLevel.L;
        switch(CorrecaoAux){
            case '0': errCorLvl = ErrorCorrectionLevel.L;break;
            case '1': errCorLvl = ErrorCorrectionLevel.M;break;
            case '2': errCorLvl = ErrorCorrectionLevel.Q;break;
            case '3': errCorLvl = ErrorCorrectionLevel.H;break;
        }

        // A fresh map each call matters because createBarcode writes charset and margin entries
        // into it.
        Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
        hints.put(EncodeHintType.ERROR_CORRECTION, errCorLvl);

        try {

            // Both sides of the square come from Utilidades.tam2px(Tamanho, Dados); the cropped
            // result is returned without rescaling.
            int QRCODE_Px = Utilidades.tam2px(Tamanho,Dados);
            return createBarcode(Dados, BarcodeFormat.QR_CODE, QRCODE_Px,
                    QRCODE_Px, hints);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Zero columns or rows become 2, and a negative width or height returns null before any
     * encoding.
     */
    protected Bitmap GetPDF417Bitmap(int Colunas, int Linhas, int Largura, int Altura, int CorrecaoAux, int TruncAux, String Dados) {
        if (Colunas == 0)
            Colunas = 2;
        if (Linhas == 0)
            Linhas = 2;
        if (Largura < 0)
            return null;
        if (Altura < 0)
            return null;

        Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
        // ZXing's Dimensions takes (minCols, maxCols, minRows, maxRows), so Colunas and Linhas act
        // as lower bounds with 30 and 90 as upper ones; for example Colunas 0 gives 2 to 30
        // columns.
        hints.put(EncodeHintType.PDF417_DIMENSIONS, new Dimensions(Colunas, 30, Linhas, 90));
        // Turns an ASCII digit into its value: '5' (0x35) gives 5.
        hints.put(EncodeHintType.ERROR_CORRECTION, CorrecaoAux - 0x30);
        // Only TruncAux equal to 1 turns on compact mode; every other value leaves it off.
        hints.put(EncodeHintType.PDF417_COMPACT, (TruncAux == 1));

        try {
            return createBarcode(Dados, BarcodeFormat.PDF_417, Largura, Altura, hints);
        }  catch (WriterException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Realiza a geracao do BarCode
     */
    public static Bitmap GetBarCodeBitmap(int Tipo, String dados,  int altura, int tamanho) {

        Log.i("DADO QRCODE", "DADOs" + dados);

        Bitmap BARCODE;

        // Tipo 0 to 8 maps to formats in the order below; any other value silently stays UPC_A.
        BarcodeFormat TYPE = BarcodeFormat.UPC_A;
        switch (Tipo) {
            case 0:
                TYPE = BarcodeFormat.UPC_A;
                break;
            case 1:
                TYPE = BarcodeFormat.UPC_E;
                break;
            case 2:
                TYPE = BarcodeFormat.EAN_13;
                break;
            case 3:
                TYPE = BarcodeFormat.EAN_8;
                break;
            case 4:
                TYPE = BarcodeFormat.CODE_39;
                break;
            case 5:
                TYPE = BarcodeFormat.ITF;
                break;
            case 6:
                TYPE = BarcodeFormat.CODABAR;
                break;
            case 7:
                TYPE = BarcodeFormat.CODE_93;
                break;
            case 8:
                TYPE = BarcodeFormat.CODE_128;
                break;
        }

        // For Tipo 8 the first two characters are dropped before encoding, so dados must have at
        // least two characters or substring throws.
        if (Tipo == 8) {
            dados = dados.substring(2);
        }
        try {
            // Encoded at a fixed requested width of 1000 with a new hint map, then rescaled below.
            BARCODE = createBarcode(dados, TYPE, 1000, altura, new EnumMap<EncodeHintType, Object>(EncodeHintType.class));
        } catch (WriterException e) {
            e.printStackTrace();
            return null;
        }

        // Reached when createBarcode swallowed an IllegalArgumentException from the writer.
        if(BARCODE == null)
            return null;


        //EscalonaBitMap
        //Ajusta a largura

        int larg = Math.round((tamanho * .8f) * 83.46457f) ;

        long dtr	=System.currentTimeMillis();
        // larg is round(tamanho × 0.8 × 83.46457); for example tamanho 5 gives round(4 × 83.46457)
        // = 334 pixels. Width is forced to larg and height to altura, whatever size the cropped
        // code had.
        Bitmap BARCODE_RESIZED = Bitmap.createScaledBitmap(BARCODE,larg, altura, true);

        dtr = System.currentTimeMillis() - dtr;
        System.out.println("Tempo para redimensionar bitmap: "  + dtr + " ms");

        return BARCODE_RESIZED;
    }

    /**
     * Same pipeline as the Tipo 8 case of GetBarCodeBitmap, except the target width comes from
     * Utilidades.larg2px(tamanho, dados), using the already shortened dados.
     */
    public static Bitmap GetCode128Bitmap(String dados,  int altura, int tamanho) {


        // Unconditional, so dados needs at least two characters here.
        dados = dados.substring(2);

        Bitmap BARCODE;
        try {
            BARCODE = createBarcode(dados, BarcodeFormat.CODE_128, 1000, altura, new EnumMap<EncodeHintType, Object>(EncodeHintType.class));
        } catch (WriterException e) {
            e.printStackTrace();
            return null;
        }

        if(BARCODE == null)
            return null;

        // EscalonaBitMap
        int larg = Utilidades.larg2px(tamanho, dados);

        long dtr	=System.currentTimeMillis();
        Bitmap BARCODE_RESIZED = Bitmap.createScaledBitmap(BARCODE,larg, altura, true);

        dtr = System.currentTimeMillis() - dtr;
        System.out.println("Tempo para redimensionar bitmap: "  + dtr + " ms");

        return BARCODE_RESIZED;
    }

    /**
     * Like GetCode128Bitmap but for any Tipo, with largura passed to larg2px; only Tipo 8 gets a
     * taller bitmap.
     */
    public static Bitmap GetCodeFullBitmap(int Tipo, String dados,  int altura, int largura) {

        Bitmap BARCODE;

        BarcodeFormat TYPE = BarcodeFormat.UPC_A;
        switch (Tipo) {
            case 0:
                TYPE = BarcodeFormat.UPC_A;
                break;
            case 1:
                TYPE = BarcodeFormat.UPC_E;
                break;
            case 2:
                TYPE = BarcodeFormat.EAN_13;
                break;
            case 3:
                TYPE = BarcodeFormat.EAN_8;
                break;
            case 4:
                TYPE = BarcodeFormat.CODE_39;
                break;
            case 5:
                TYPE = BarcodeFormat.ITF;
                break;
            case 6:
                TYPE = BarcodeFormat.CODABAR;
                break;
            case 7:
                TYPE = BarcodeFormat.CODE_93;
                break;
            case 8:
                TYPE = BarcodeFormat.CODE_128;
                break;
        }


        int alturaTot = altura;
        // Only Tipo 8 strips two characters and adds 170 to the height; for example altura 80
        // becomes 250, used both for encoding and for the final scale.
        if (Tipo == 8) {
            dados = dados.substring(2);
            alturaTot = 170 + altura;
        }
        try {
            BARCODE = createBarcode(dados, TYPE, 1000, alturaTot, new EnumMap<EncodeHintType, Object>(EncodeHintType.class));
        } catch (WriterException e) {
            e.printStackTrace();
            return null;
        }
        if(BARCODE == null)
            return null;

        // EscalonaBitMap
        int larg = Utilidades.larg2px(largura, dados);

        long dtr	=System.currentTimeMillis();
        // Scaled to larg2px's width and to alturaTot, so a Tipo 8 code stays 170 pixels taller
        // than requested.
        Bitmap BARCODE_RESIZED = Bitmap.createScaledBitmap(BARCODE,larg, alturaTot, true);

        dtr = System.currentTimeMillis() - dtr;
        System.out.println("Tempo para redimensionar bitmap: "  + dtr + " ms");

        return BARCODE_RESIZED;
    }


    /**
     * Encodes with ZXing, converts the module matrix to black and white pixels, then crops to the
     * bounding box of non-white pixels. The result is an ARGB_8888 bitmap whose size follows the
     * cropped matrix rather than the requested Width and height.
     */
    private static Bitmap createBarcode(String dados, BarcodeFormat tipo, int Width, int height, Map<EncodeHintType, Object> hints) throws WriterException {

        // Mutates the caller's map, overriding any charset or margin already there; with a null
        // map these hints are skipped and the writer's defaults apply.
        if (hints != null) {
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, 0);
        }
        long dte = System.currentTimeMillis();
        BitMatrix matrix;

        try {
            // An IllegalArgumentException from the writer becomes a null return, while a
            // WriterException goes on to the caller.
            matrix = new MultiFormatWriter().encode(dados, tipo, Width, height, hints);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
        dte = System.currentTimeMillis() - dte;

        int width = matrix.getWidth();
        int matrixHeight = matrix.getHeight();

        long dtm = System.currentTimeMillis();
        int[][] mPixels = new int[matrixHeight][width];
        for(int y=0; y< matrixHeight; y++) {
            for(int x=0; x< width; x++) {
                // Row-major storage: mPixels[y][x] mirrors matrix.get(x, y), with the indices
                // swapped.
                mPixels[y][x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
         }
        dtm = System.currentTimeMillis() - dtm;

        long dtp = System.currentTimeMillis();
        // Bounds start inverted so that the first dark pixel sets all four; for example dark
        // columns 12 to 987 give xMin 12, xMax 987 and trimmedWidth 976.
        int xMin = Integer.MAX_VALUE;
        int xMax = 0;
        int yMin = Integer.MAX_VALUE;
        int yMax = 0;
        for(int y=0; y< matrixHeight; y++) {
            for(int x=0; x< width; x++) {
                if(mPixels[y][x] != Color.WHITE){
                    if(x < xMin)     xMin = x;
                    if(x > xMax)     xMax = x;
                    if(y < yMin)     yMin = y;
                    if(y > yMax)     yMax = y;
                }
            }
        }
        dtp = System.currentTimeMillis() - dtp;

        long dtr = System.currentTimeMillis();
        int trimmedWidth = xMax - xMin + 1;
        int trimmedHeight = yMax - yMin + 1;
        int[][] mTrimmedPixels = new int[trimmedHeight][trimmedWidth];
        // Copies rows yMin to yMax, taking trimmedWidth pixels starting at column xMin from each.
        for(int y = yMin, i = 0; y < yMax + 1 && i < trimmedHeight; y++, i++) {
            System.arraycopy(mPixels[y], xMin, mTrimmedPixels[i], 0, trimmedWidth);
         }
        dtr = System.currentTimeMillis() - dtr;

        long dtv = System.currentTimeMillis();
        // Flattened into one row-major array with stride trimmedWidth, the layout that setPixels
        // reads below.
        int[] vPixels = new int[ trimmedWidth * trimmedHeight];
        for(int y=0; y < trimmedHeight; y++) {
            System.arraycopy(mTrimmedPixels[y], 0, vPixels, y * trimmedWidth, trimmedWidth);
        }
        dtv = System.currentTimeMillis() - dtv;

        long dtb = System.currentTimeMillis();
        Bitmap bitmap = Bitmap.createBitmap(trimmedWidth, trimmedHeight, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(vPixels,0,trimmedWidth, 0, 0, trimmedWidth, trimmedHeight);
        dtb = System.currentTimeMillis() - dtb;

        // Each stage's timing goes to standard output on every call, separately from the Log tag
        // used elsewhere.
        System.out.println("Tempo para codificar dados: "  + dte + " ms");
        System.out.println("Tempo para gerar matriz: "  + dtm + " ms");
        System.out.println("Tempo para varrer matriz: "  + dtp + " ms");
        System.out.println("Tempo para remover margens: "  + dtr + " ms");
        System.out.println("Tempo para gerar vetor: "  + dtv + " ms");
        System.out.println("Tempo para gerar bitmap: "  + dtb + " ms");
        System.out.println("Tempo total (createBarcode): "  + (dte + dtm + dtp + dtr + dtv + dtb) + " ms");

        return bitmap;
    }

}
