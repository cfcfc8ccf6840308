/*
 * Drives the static PIX4 API and an ImplementacaoPIX4 instance over a simulated USB serial
 * display. It checks the command log, the uploaded image bytes and the text lines of the
 * shopping-list and payment layouts. conecta builds an activity, attaches the simulated adapter,
 * opens the display, and wraps the DeviceAPI held in ImplementacaoPIX4's static mDsp so the test
 * sees what was sent. The logs are read only after aguarda, and each test ends with the display
 * disconnected.
 */
package com.altania.e1.Display;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;

import com.ralveza.commands.DeviceAPI;
import com.ralveza.commands.Dsp280Simulado;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class PIX4Test {
    /**
     * Kept so the first test can write its image into this activity's cache directory.
     */
    private Activity activity;

    private Dsp280Simulado conecta() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Attaches an adapter with these vendor and product IDs to the activity before PIX4 opens.
        Dsp280Simulado.conectaAdaptador(activity, 0x067B, 0x2303);
        PIX4.setActivity(activity);
        assertEquals(0, PIX4.AbreConexaoDisplay());
        // mDsp is static, so it is read with a null instance.
        return new Dsp280Simulado((DeviceAPI) Dsp280Simulado.campo(ImplementacaoPIX4.class, "mDsp", null));
    }

    @Test
    public void apresentaTelasNoDisplayPeloUsb() throws Exception {
        Dsp280Simulado display = conecta();
        assertTrue(PIX4.ObtemConexao());
        assertEquals(0, PIX4.InicializaDisplay());
        assertEquals(0, PIX4.ReinicializaDisplay());
        assertEquals(0, PIX4.ApresentaTextoColorido("Olá", 1, 30, 20, 10, "#f00"));
        // A second argument of 20 is rejected. For the accepted call above, the log shows the
        // arguments reordered as 1 30 10 20 and #f00 expanded to ffff0000.
        assertEquals(-1, PIX4.ApresentaTextoColorido("Olá", 20, 30, 20, 10, "#f00"));
        // Logged as Q 100 50 200, with the last two arguments swapped.
        assertEquals(0, PIX4.ApresentaQrCode("00020126pix", 100, 200, 50));
        byte[] foto = new byte[3000];
        // Seed 7 gives the same 3000 bytes on every run. They are compared raw after upload and
        // never decoded as an image.
        new Random(7).nextBytes(foto);
        File arquivo = new File(activity.getCacheDir(), "foto.jpg");
        try (FileOutputStream saida = new FileOutputStream(arquivo)) {
            saida.write(foto);
        }
        assertEquals(0, PIX4.CarregaImagemDisplay("P1.jpg", arquivo.getPath(), 320, 480));
        assertEquals(0, PIX4.ApresentaImagemDisplay("P1.jpg", 100, 20, 5));
        // x = 451 is rejected with -1 and logs nothing, so the command from the line above stays
        // last in the log.
        assertEquals(-1, PIX4.ApresentaImagemDisplay("P1.jpg", 451, 20, 0));
        // um caminho sem arquivo falha, mesmo depois de uma imagem apresentada
        ImplementacaoPIX4 pix4 = new ImplementacaoPIX4(activity);
        // A missing file returns -1 without adding a command.
        assertEquals(-1, pix4.IApresentaImagemDisplay(new File(activity.getCacheDir(), "nenhuma.jpg").getPath()));
        display.aguarda();
        assertEquals(Arrays.asList("I", "R", "T 1 30 10 20 ffff0000 Olá", "Q 100 50 200 00020126pix",
                "U 320 480 P1.jpg 3000", "P 20 100 1 P1.jpg"), display.comandos);
        assertArrayEquals(foto, display.imagens.get("P1.jpg"));

        assertEquals(0, PIX4.InicializaDisplay());
        PIX4.ApresentaListaCompras("Café", "2.50");
        PIX4.ApresentaListaCompras("Pão de queijo especial", "10");
        display.aguarda();
        assertEquals("Pré-Venda", display.textos.get(1));
        // Each line holds the item count, the name padded or cut to 15 characters, and the price;
        // "Pão de queijo especial" becomes "Pão de queijo e".
        assertEquals("1   Café              2.50", display.textos.get(4));
        assertEquals("2   Pão de queijo e     10", display.textos.get(5));
        assertEquals("Quantidade : 2", display.textos.get(17));
        // 2.50 + 10 gives 12.50.
        assertEquals("Valor Total: 12.50", display.textos.get(18));

        // No payment can be added before InicializaLayoutPagamento.
        assertEquals(-1, PIX4.AdicionaFormaPagamento(1, "10.00"));
        PIX4.InicializaLayoutPagamento("12.50", "0", "12.50");
        assertEquals(0, PIX4.AdicionaFormaPagamento(1, "10.00"));
        // A second payment of type 1 is rejected, while type 4 with the same value then succeeds.
        assertEquals(-1, PIX4.AdicionaFormaPagamento(1, "2.50"));
        assertEquals(0, PIX4.AdicionaFormaPagamento(4, "2.50"));
        display.aguarda();
        assertEquals("Finalizando Venda", display.textos.get(1));
        assertEquals("Total-Pagar      12.50", display.textos.get(5));
        assertEquals("Dinheiro         10.00", display.textos.get(9));
        assertEquals("PIX               2.50", display.textos.get(10));

        assertEquals(Dsp280Simulado.VERSAO, PIX4.ObtemVersaoFirmware());
        assertEquals(0, PIX4.DesconectarDisplay());
        assertFalse(PIX4.ObtemConexao());
        // Once disconnected, both the static API and the separate instance return -1.
        assertEquals(-1, PIX4.InicializaDisplay());
        assertEquals(-1, pix4.IApresentaImagemDisplay(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void listaDeComprasAbrePaginaNovaAposOnzeItens() throws Exception {
        Dsp280Simulado display = conecta();
        assertEquals(0, PIX4.InicializaDisplay());
        for (int i = 1; i <= 12; i++) PIX4.ApresentaListaCompras("Item " + i, "1.25");
        display.aguarda();
        assertEquals("12  Item 12           1.25", display.textos.get(4));
        assertNull(display.textos.get(5));
        assertEquals("Quantidade : 12", display.textos.get(17));
        assertEquals("Valor Total: 15.00", display.textos.get(18));
        PIX4.DesconectarDisplay();
    }
}
