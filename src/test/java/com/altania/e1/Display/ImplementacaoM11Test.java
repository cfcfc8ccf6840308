/*
 * Drives ImplementacaoM11 against ServicoM11Simulado, which Robolectric binds as the M11 printer
 * service. It checks the LCD codes, the bitmaps the display sends and the logo it uploads. NATIVE
 * graphics mode makes pixel reads return what was drawn. The first test also closes and reopens
 * the display and rebuilds it on a new activity; the second checks the black-and-white conversion
 * alone. libera clears Conexao after each test, since a connected ConM11 holds the built-in device
 * slot.
 */
package com.altania.e1.Display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.altania.e1.Comunicacao.ServicoM11Simulado;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImplementacaoM11Test {
    @After
    public void libera() {
        ServicoM11Simulado.libera();
    }

    /**
     * A solid-colour ARGB_8888 bitmap, used as display input.
     */
    private static Bitmap cheio(int largura, int altura, int cor) {
        Bitmap b = Bitmap.createBitmap(largura, altura, Bitmap.Config.ARGB_8888);
        b.eraseColor(cor);
        return b;
    }

    /**
     * Counts only pixels exactly equal to opaque black.
     */
    private static int pretos(Bitmap b) {
        int n = 0;
        for (int y = 0; y < b.getHeight(); y++) {
            for (int x = 0; x < b.getWidth(); x++) if (b.getPixel(x, y) == Color.BLACK) n++;
        }
        return n;
    }

    @Test
    public void desenhaNoLcdPeloServicoDoM11() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ServicoM11Simulado servico = ServicoM11Simulado.registra(activity.getApplication());
        ImplementacaoM11 display = new ImplementacaoM11(activity);
        assertEquals(0, display.IAbreConexaoDisplay());
        // The open returns before the bind completes. Idling the main looper delivers the bind, so
        // the calls below find the service.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, display.IInicializaDisplay());
        assertEquals(0, display.IReinicializaDisplay());
        assertEquals(0, display.IApresentaTexto("Total 9,90", 10, 10, 2));
        // x = 41 is rejected with -1 and sends no bitmap, so telas index 1 holds the inverted text
        // that follows.
        assertEquals(-1, display.IApresentaTexto("Total 9,90", 41, 10, 2));
        display.SetModoInvertido(1);
        assertEquals(0, display.IApresentaTexto("Obrigado", 10, 10, 2));
        assertEquals(0, display.IApresentaQRCode("00020126pix", 0, 0, 0));
        assertEquals(0, display.IApresentaImagemDisplay(cheio(64, 48, Color.rgb(200, 100, 50))));
        assertEquals(0, display.ICarregaImagemDisplay(cheio(32, 24, Color.RED)));
        // Every configLcd code the service received across the calls above, in order.
        assertEquals(Arrays.asList(0, 3, 3, 2, 1, 0, 0, 0, 0), servico.codigosLcd);

        Bitmap texto = servico.telas.get(0), invertido = servico.telas.get(1), qr = servico.telas.get(2);
        assertEquals(Color.WHITE, texto.getPixel(0, 0));
        assertTrue(pretos(texto) > 200);
        // In inverted mode the background is black instead of white.
        assertEquals(Color.BLACK, invertido.getPixel(0, 0));
        assertEquals(Color.WHITE, qr.getPixel(0, 0));
        assertTrue(pretos(qr) > 5000);
        // Every pixel of the 64x48 image turns black, because rgb(200, 100, 50) falls below the
        // cut checked in the second test.
        assertEquals(64 * 48, pretos(servico.telas.get(3)));
        // The 32x24 logo arrives 320 wide in RGB_565. Pixel (300, 200) is still red, so the logo
        // was scaled up to cover at least that area.
        assertEquals(320, servico.logo.getWidth());
        assertEquals(Bitmap.Config.RGB_565, servico.logo.getConfig());
        assertEquals(Color.RED, servico.logo.getPixel(300, 200));

        assertEquals(0, display.IDesconectarDisplay());
        // A second disconnect returns -4.
        assertEquals(-4, display.IDesconectarDisplay());
        // Desconectado, o display liga de novo, pela mesma instância ou por outra.
        assertEquals(0, display.IAbreConexaoDisplay());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, display.IDesconectarDisplay());
        // Uma tela recriada (rotação) liga pela atividade nova, não pela primeira.
        Activity nova = Robolectric.buildActivity(Activity.class).setup().get();
        ImplementacaoM11 recriado = new ImplementacaoM11(nova);
        assertEquals(0, recriado.IAbreConexaoDisplay());
        // The recreated display's ConM11 holds the new activity, read by reflection.
        assertSame(nova, ReflectionHelpers.getField(ReflectionHelpers.getField(recriado, "conM11"), "mActivity"));
    }

    @Test
    public void pretoEBrancoCortaEm128EMantemTransparentes() {
        Bitmap origem = cheio(3, 1, Color.rgb(200, 100, 50));
        // Green at 110 instead of 100 moves this pixel across the 128 cut, so it becomes white.
        origem.setPixel(1, 0, Color.rgb(200, 110, 50));
        origem.setPixel(2, 0, Color.TRANSPARENT);
        // The conversion needs no activity, so null is passed.
        Bitmap resultado = new ImplementacaoM11(null).toBlackAndWhite(origem);
        assertEquals(Color.BLACK, resultado.getPixel(0, 0));
        assertEquals(Color.WHITE, resultado.getPixel(1, 0));
        assertEquals(Color.TRANSPARENT, resultado.getPixel(2, 0));
    }
}
