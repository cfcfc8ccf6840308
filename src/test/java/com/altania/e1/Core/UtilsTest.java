/*
 * Checks Utils's kiosk controls, which pick their mechanism from system properties. Pace_2_Lite in
 * ro.product.device uses broadcasts plus a keyguard lock, HM-1005 uses calls on an MDM system
 * service, and Q2 in ro.wp.product.model controls only the status bar. Other devices throw, except
 * for the power key. The file also checks the firmware and serial readers and the pixel sizes of
 * the bar code, Code 128, QR code and PDF417 bitmaps. Broadcasts are read from the shadow
 * application's list in send order, and the keyguard lock is read by reflection from a static
 * field of Utils.
 */
package com.altania.e1.Core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    /** Serviço MDM do HM-1005: registra cada chamada recebida. */
    public static class MdmGravado {
        /**
         * One entry per call, the method's prefix then the boolean, in call order, so the test
         * checks both the mapping and the order.
         */
        public final List<String> chamadas = new ArrayList<>();

        public void setStatusBarExpandPanelDisabled(boolean b) { chamadas.add("status " + b); }
        public void setBackButtonDisabled(boolean b) { chamadas.add("back " + b); }
        public void setHomeButtonDisabled(boolean b) { chamadas.add("home " + b); }
        public void setTaskButtonDisabled(boolean b) { chamadas.add("task " + b); }
        public void setPowerKeyDisabled(boolean b) { chamadas.add("power " + b); }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Property overrides stay in effect until reset, and every device check here depends on
        // them.
        ShadowSystemProperties.reset();
    }

    /**
     * Every broadcast the application sent during this test, oldest first.
     */
    private List<Intent> broadcasts() {
        return shadowOf(app).getBroadcastIntents();
    }

    private String ultimaAcao() {
        return broadcasts().get(broadcasts().size() - 1).getAction();
    }

    /**
     * The field is static, hence get(null), so every Utils instance shares the one lock.
     */
    private static Object travaDoTeclado() throws Exception {
        Field f = Utils.class.getDeclaredField("mKeyguardLock");
        f.setAccessible(true);
        return f.get(null);
    }

    private static boolean tecladoBloqueadoAtivo() throws Exception {
        // isEnabled is false after the lock has disabled the keyguard and true once it re-enables
        // it.
        ShadowKeyguardManager.ShadowKeyguardLock lock = Shadow.extract(travaDoTeclado());
        return lock.isEnabled();
    }

    @Test
    public void quiosqueNoM10() throws Exception {
        ShadowSystemProperties.override("ro.product.device", "Pace_2_Lite");
        Utils utils = new Utils(app);

        utils.desabilitaBarraStatus();
        assertEquals("android.intent.action.STATUS_BAR_GONE", ultimaAcao());
        // On this device, hiding the status bar also disables the keyguard.
        assertFalse(tecladoBloqueadoAtivo());
        // uma instância criada no meio reabilita pela mesma trava que desabilitou
        Object trava = travaDoTeclado();
        utils = new Utils(app);
        // The new instance did not replace the lock, so habilitaBarraStatus below re-enables the
        // same lock that disabled the keyguard.
        assertSame(trava, travaDoTeclado());
        utils.habilitaBarraStatus();
        assertEquals("android.intent.action.STATUS_BAR_VISIBLE", ultimaAcao());
        assertTrue(tecladoBloqueadoAtivo());

        utils.desabilitaBarraNavegacao();
        assertEquals("android.intent.action.NAVIGATION_BAR_GONE", ultimaAcao());
        utils.habilitaBarraNavegacao();
        assertEquals("android.intent.action.NAVIGATION_BAR_VISIBLE", ultimaAcao());

        utils.desabilitaBotaoPower();
        utils.habilitaBotaoPower();
        // Both power calls send the same action. The last two broadcasts carry powerkey 0 for
        // disable and 1 for enable, and each has the 0x01000000 flag bit set.
        int n = broadcasts().size();
        for (int i = 0; i < 2; i++) {
            Intent power = broadcasts().get(n - 2 + i);
            assertEquals("android.intent.action.ACTION_POWER_KEY_ENABLE", power.getAction());
            assertEquals(i, power.getIntExtra("powerkey", -1));
            assertTrue((power.getFlags() & 0x01000000) != 0);
        }
    }

    @Test
    public void quiosqueNoHM1005PeloMdm() throws Exception {
        ShadowSystemProperties.override("ro.product.device", "HM-1005");
        MdmGravado mdm = new MdmGravado();
        // getSystemService("mdmservice") returns the recorder; every other service still comes
        // from the application.
        Utils utils = new Utils(new ContextWrapper(app) {
            @Override
            public Object getSystemService(String name) {
                return "mdmservice".equals(name) ? mdm : super.getSystemService(name);
            }
        });
        int antes = broadcasts().size();

        utils.desabilitaBarraStatus();
        utils.desabilitaBarraNavegacao();
        utils.desabilitaBotaoPower();
        utils.habilitaBarraStatus();
        utils.habilitaBarraNavegacao();
        utils.habilitaBotaoPower();

        // desabilitaBarraStatus maps to the status call, desabilitaBarraNavegacao to back, home
        // and task, and desabilitaBotaoPower to power. The enabling methods repeat the same calls
        // with false.
        assertEquals(List.of("status true", "back true", "home true", "task true", "power true",
                "status false", "back false", "home false", "task false", "power false"), mdm.chamadas);
        // On this device nothing is broadcast.
        assertEquals(antes, broadcasts().size());

        // sem o serviço MDM só fica o log
        new Utils(app).desabilitaBarraStatus();
        // The plain application has no mdmservice, so the call returns without throwing and writes
        // this message under the tag UTILS KIOSK.
        assertTrue(ShadowLog.getLogsForTag("UTILS KIOSK").stream().anyMatch(l -> l.msg.equals("MDM não inicializado")));
    }

    @Test
    public void q2SoControlaABarraDeStatusEOutrosNaoSaoSuportados() throws Exception {
        ShadowSystemProperties.override("ro.wp.product.model", "Q2");
        Utils q2 = new Utils(app);
        q2.desabilitaBarraStatus();
        q2.habilitaBarraStatus();
        // On Q2 the navigation bar is unsupported, and the exception's message says so.
        Exception e = assertThrows(Exception.class, q2::desabilitaBarraNavegacao);
        assertEquals("Dispositivo não suportado", e.getMessage());

        // With no device property set, the bar methods throw, but the power key still broadcasts.
        ShadowSystemProperties.reset();
        Utils outro = new Utils(app);
        assertThrows(Exception.class, outro::desabilitaBarraStatus);
        assertThrows(Exception.class, outro::habilitaBarraStatus);
        assertThrows(Exception.class, outro::habilitaBarraNavegacao);
        outro.desabilitaBotaoPower();
        assertEquals("android.intent.action.ACTION_POWER_KEY_ENABLE", ultimaAcao());
    }

    @Test
    public void firmwareENumeroDeSerie() {
        // Firmware comes from ro.product.version and the serial number from ro.serialno.
        ShadowSystemProperties.override("ro.product.version", "1.2.3");
        ShadowSystemProperties.override("ro.serialno", "SN0001");
        Utils utils = new Utils(app);
        assertEquals("1.2.3", utils.obtemVersaoFirmware());
        assertEquals("SN0001", utils.obtemNumeroSerie());
    }

    private static String tamanho(Bitmap b) {
        return b.getWidth() + "x" + b.getHeight();
    }

    @Test
    public void bitmapsDeCodigos() {
        // 1-D: largura = round(tamanho * 0,8 * 83,46457)
        assertEquals("134x80", tamanho(Utils.GetBarCodeBitmap(2, "5901234123457", 80, 2)));
        // A width of 1 gives round(1 * 0.8 * 83.46457) = round(66.77) = 67, and the height is the
        // 50 passed. Type 2 above, with width 2, gives round(133.54) = 134.
        assertEquals("67x50", tamanho(Utils.GetBarCodeBitmap(4, "ABC-123", 50, 1)));
        // Type 2 with only 11 digits returns null rather than throwing.
        assertNull(Utils.GetBarCodeBitmap(2, "59012341234", 80, 2));
        // Code 128: o prefixo "{C" sai; 4 pares + início, verificação e parada = 79 módulos
        assertEquals("158x50", tamanho(Utils.GetCode128Bitmap("{C12345678", 50, 2)));
        // Type 8 gives the same 158 width as GetCode128Bitmap, but a height of 220 instead of the
        // 50 passed.
        assertEquals("158x220", tamanho(Utils.GetCodeFullBitmap(8, "{C12345678", 50, 2)));
        // For type 2 the height passed, 40, is kept.
        assertEquals(40, Utils.GetCodeFullBitmap(2, "5901234123457", 40, 1).getHeight());

        Utils utils = new Utils(app);
        // QRCode versão 1 (21 módulos) com 4 px por módulo
        assertEquals("84x84", tamanho(utils.GetQRCodeBitmap("abc", 4, '0')));
        Bitmap qr = utils.GetQRCodeBitmap("abcdefghijklmno", 4, '3');
        assertEquals("58x58", tamanho(qr)); // correção H: versão 3, 29 módulos de 2 px
        // The top-left pixel is opaque black, so the bitmap has no margin around the symbol.
        assertEquals(0xFF000000, qr.getPixel(0, 0));

        // PDF417 de 2 colunas com 2 px por módulo: 103 módulos, ou 69 no compacto
        assertEquals("206x64", tamanho(utils.GetPDF417Bitmap(0, 0, 300, 100, '2', 0, "123456")));
        // A sixth argument of 1 selects the compact form: 69 modules at 2 px each gives 138.
        assertEquals("138x64", tamanho(utils.GetPDF417Bitmap(0, 0, 300, 100, '2', 1, "123456")));
        // A negative width, with 3 and 3 as the first two arguments, returns null.
        assertNull(utils.GetPDF417Bitmap(3, 3, -1, 100, '2', 0, "123456"));
    }
}
