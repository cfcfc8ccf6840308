/*
 * Drives the static Termica API against an ImpressoraTCP on a loopback port and compares the exact
 * bytes the printer received. Each test gets a fresh listener, and abrir opens the connection
 * after setContext. recebido closes that connection, which lets the listener thread end, and only
 * then returns the captured bytes. Commands are checked as ESC/POS sequences, images as GS v 0
 * rasters, and invalid arguments as negative codes with nothing sent.
 */
package com.altania.e1.Impressora;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;

import com.altania.e1.Impressora.Utilidades.RetornoPOS;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;

/**
 * Termica como uma aplicação a usa, numa impressora de teste em TCP de loopback (modelo T80,
 * bobina de 80 mm).
 */
@RunWith(RobolectricTestRunner.class)
public class TermicaTest {

    private ImpressoraTCP impressora;

    @Before
    public void abrir() throws Exception {
        impressora = new ImpressoraTCP();
        Termica.setContext(RuntimeEnvironment.getApplication());
        // The image test expects this model to start at 72-byte raster rows (576 dots).
        assertEquals(0, Termica.AbreConexaoImpressora(3, "T80", "127.0.0.1", impressora.getPorta()));
    }

    @After
    public void fechar() throws Exception {
        Termica.FechaConexaoImpressora();
        impressora.close();
    }

    private byte[] recebido() throws Exception {
        // Closing must come first, because recebidos waits up to five seconds for the listener
        // thread, and that thread ends only at end of stream.
        assertEquals(0, Termica.FechaConexaoImpressora());
        return impressora.recebidos();
    }

    private static byte[] bytes(int... b) {
        byte[] r = new byte[b.length];
        // The cast keeps the low byte, so 0xA0 or 0x80 can be written as ints.
        for (int i = 0; i < b.length; i++) r[i] = (byte) b[i];
        return r;
    }

    /** É também o exemplo do README, que mostra o que a impressora recebeu. */
    @Test
    public void textoAvancoCorteGavetaESom() throws Exception {
        assertEquals(0, Termica.InicializaImpressora());
        assertEquals(0, Termica.ImpressaoTexto("Olá\n", 1, 8, 17));
        assertEquals(0, Termica.AvancaPapel(2));
        assertEquals(0, Termica.DefinePosicao(2));
        assertEquals(0, Termica.SinalSonoro(2, 3, 4));
        assertEquals(0, Termica.AbreGavetaAltania());
        assertEquals(0, Termica.AbreGaveta(1, 10, 20));
        assertEquals(0, Termica.Corte(3));
        assertEquals(0, Termica.CorteTotal(0));
        byte[] r = recebido();
        StringBuilder hex = new StringBuilder();
        for (byte b : r) hex.append(String.format("%02X ", b));
        System.out.println("A impressora recebeu: " + hex.toString().trim());
        // Worked mapping: "Olá" goes out as O, l, 0xA0 under code table 2. ImpressaoTexto(..., 1,
        // 8, 17) emits ESC a 1, then ESC M 0, ESC - 0 and GS B 0, then ESC E 1 and GS ! 0x11.
        // Corte(3) feeds 3 lines before GS V 1.
        assertArrayEquals(bytes(0x1B, '@', 0x1B, 't', 2,
                0x1B, 'a', 1, 0x1B, 'M', 0, 0x1B, '-', 0, 0x1D, 'B', 0, 0x1B, 'E', 1, 0x1D, '!', 0x11, 'O', 'l', 0xA0, '\n',
                0x1B, 'd', 2, 0x1B, 'a', 2, 0x1B, '(', 'A', 3, 0, 2, 3, 4,
                0x1B, 'p', 0, 50, 100, 0x1B, 'p', 1, 10, 20,
                0x1B, 'd', 3, 0x1D, 'V', 1, 0x1B, 'd', 0, 0x1D, 'V', 0), r);
    }

    @Test
    public void textoEQRCodeRecusamParametrosInvalidos() throws Exception {
        // Each out-of-range argument has its own code, and none of these calls sends a byte, as
        // the empty capture shows.
        assertEquals(-41, Termica.ImpressaoTexto("x", 3, 0, 0));
        assertEquals(-42, Termica.ImpressaoTexto("x", 0, 16, 0));
        assertEquals(-43, Termica.ImpressaoTexto("x", 0, 0, 0x08));
        assertEquals(-51, Termica.ImpressaoQRCode("x", 17, 1));
        assertEquals(-52, Termica.ImpressaoQRCode("x", 4, 0));
        assertEquals(-53, Termica.ImpressaoQRCode("", 4, 1));
        assertEquals(0, recebido().length);
        // sem conexão, o texto dá erro de escrita e os comandos, o código da Conexao
        assertEquals(-44, Termica.ImpressaoTexto("x", 0, 0, 0));
        assertEquals(-4, Termica.AvancaPapel(1));
    }

    /** Os códigos saem como imagens raster que se leem de volta. */
    @Test
    public void qrCodePdf417ECodigosDeBarras() throws Exception {
        assertEquals(0, Termica.ImpressaoQRCode("https://exemplo.com/cupom?id=42", 4, 2));
        assertEquals(0, Termica.ImpressaoPDF417(0, 0, 300, 90, '2', 0, "PDF417 do cupom"));
        String[] dados = {"12345678901", "0123456", "590123412345", "9638507", "ABC-123", "12345678",
                "A12345B", "CODE93", "{BM2TESTE123"};
        for (int tipo = 0; tipo < dados.length; tipo++) {
            assertEquals(dados[tipo], 0, Termica.ImpressaoCodigoBarras(tipo, dados[tipo], 60, 2, tipo == 8 ? 2 : 0));
        }
        // Letters in type 2 data get -9999 and print nothing. That is why 11 rasters are found:
        // the QR Code, the PDF417 and nine barcodes.
        assertEquals(-9999, Termica.ImpressaoCodigoBarras(2, "letras", 60, 2, 0));
        byte[] r = recebido();
        List<String> lidos = ImpressoraTCP.codigosLidos(r);
        assertEquals(11, lidos.size());
        // The last barcode's text follows its image without the leading "{B".
        assertTrue(new String(r, Charset.forName("IBM850")).endsWith("M2TESTE123\n"));
        assertTrue(lidos.toString(), lidos.contains("https://exemplo.com/cupom?id=42"));
    }

    /** Status e DirectIO, com e sem leitura da resposta. */
    @Test
    public void statusEDirectIO() throws Exception {
        // DLE EOT 1 is sent, and the 0x12 the test printer answers with is returned.
        assertEquals(0x12, Termica.StatusImpressora(0));
        assertEquals(2, Termica.DirectIO(bytes(0x1B, '@'), 2));
        byte[] resposta = new byte[4];
        RetornoPOS lidos = new RetornoPOS();
        // The return value 3 counts the bytes written, while lidos receives 1, the number of reply
        // bytes placed in resposta.
        assertEquals(3, Termica.DirectIO(bytes(0x10, 0x04, 4), 3, resposta, lidos));
        assertEquals(1, lidos.getValor());
        assertEquals(0x12, resposta[0]);
        assertArrayEquals(bytes(0x10, 0x04, 1, 0x1B, '@', 0x10, 0x04, 4), recebido());
    }

    /** Imagem da memória, de arquivo e Bitmap (reduzidas à bobina), densidade e bobina. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void imagensDensidadeEBobina() throws Exception {
        Bitmap larga = Bitmap.createBitmap(1000, 10, Bitmap.Config.ARGB_8888);
        larga.eraseColor(Color.BLACK);
        File arquivo = File.createTempFile("imagem", ".png");
        try (FileOutputStream out = new FileOutputStream(arquivo)) {
            larga.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Bitmap pequena = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888);
        pequena.eraseColor(Color.BLACK);
        assertEquals(0, Termica.ImprimeImagemMemoria("logo.img", 1));
        assertEquals(0, Termica.ImprimeImagem(arquivo.getPath()));
        assertEquals(0, Termica.DefineDensidade(3));
        // 70 is refused with -2 and nothing is sent. 58 sends GS W 0x80 1, which is 384 dots in
        // little-endian order.
        assertEquals(-2, Termica.DefineLarguraBobina(70));
        assertEquals(0, Termica.DefineLarguraBobina(58));
        assertEquals(0, Termica.ImprimeImagem(larga));
        assertEquals(0, Termica.ImprimeBitmap(pequena));
        assertEquals(-9999, Termica.ImprimeImagem(arquivo.getPath() + ".nada"));

        ByteArrayOutputStream esperado = new ByteArrayOutputStream();
        esperado.write(bytes(0x1D, '(', 'L', 6, 0, 48, 69, 'l', 'o', 1, 1));
        // At 576 dots the 1000x10 image becomes 72 bytes per row, with a height of 10*576/1000 =
        // 5.76 kept as 5. At 384 dots it becomes 48 bytes per row with 3.84 kept as 3.
        esperado.write(bytes(0x1D, 'v', '0', 0, 72, 0, 5, 0));
        esperado.write(preto(72 * 5));
        esperado.write(bytes(0x1D, '(', 'K', 2, 0, 49, 3, 0x1D, 'W', 0x80, 1));
        esperado.write(bytes(0x1D, 'v', '0', 0, 48, 0, 3, 0));
        esperado.write(preto(48 * 3));
        // The 10x2 bitmap is not enlarged: each row is 2 bytes, 8 black bits and then 0xC0,
        // zero-padded.
        esperado.write(bytes(0x1D, 'v', '0', 0, 2, 0, 2, 0, 0xFF, 0xC0, 0xFF, 0xC0));
        assertArrayEquals(esperado.toByteArray(), recebido());
    }

    private static byte[] preto(int n) {
        byte[] b = new byte[n];
        Arrays.fill(b, (byte) 0xFF);
        return b;
    }

    /** Modo página. */
    @Test
    public void modoPagina() throws Exception {
        assertEquals(0, Termica.ModoPagina());
        assertEquals(0, Termica.DirecaoImpressao(1));
        assertEquals(0, Termica.DefineAreaImpressao(0, 0, 384, 300));
        assertEquals(0, Termica.PosicaoImpressaoHorizontal(10));
        assertEquals(0, Termica.PosicaoImpressaoVertical(20));
        assertEquals(0, Termica.ImprimeModoPagina());
        assertEquals(0, Termica.LimpaBufferModoPagina());
        assertEquals(0, Termica.ImprimeMPeRetornaPadrao());
        assertEquals(0, Termica.ModoPadrao());
        // Sizes are little-endian pairs, so 384 is 0x80 0x01 and 300 is 0x2C 0x01.
        // ImprimeModoPagina sends ESC FF, LimpaBufferModoPagina sends CAN and
        // ImprimeMPeRetornaPadrao sends FF alone.
        assertArrayEquals(bytes(0x1B, 'L', 0x1B, 'T', 1, 0x1B, 'W', 0, 0, 0, 0, 0x80, 1, 0x2C, 1,
                0x1B, '$', 10, 0, 0x1D, '$', 20, 0, 0x1B, 0x0C, 0x18, 0x0C, 0x1B, 'S'), recebido());
    }

    /** Versão, número de série e o status pelo callback StatusM2. */
    @Test
    @SuppressWarnings("deprecation")
    public void versaoSerieEStatusM2() throws Exception {
        assertEquals("01.00.00", Termica.GetVersaoDLL());
        assertEquals(Build.SERIAL, Termica.GetSerialEquipamento());
        // The one-element array lets the lambda store the value. The assertion expects StatusM2 to
        // have run the callback before it returns.
        int[] status = {0};
        Termica.StatusM2(v -> status[0] = v);
        assertEquals(0x12, status[0]);
    }
}
