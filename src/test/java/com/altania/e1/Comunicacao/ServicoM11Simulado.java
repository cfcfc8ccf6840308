package com.altania.e1.Comunicacao;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.graphics.Bitmap;

import net.nyx.printerservice.print.IPrinterService;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in, for tests, of the M11's built-in service (net.nyx.printerservice) as the display and
 * the scanner use it: it serves ConM11's bind, keeps the ESC/POS bytes, the LCD codes and the
 * bitmaps it is sent, and counts the scanner triggers.
 */
public class ServicoM11Simulado extends IPrinterService.Stub {
    public final ByteArrayOutputStream impressos = new ByteArrayOutputStream();
    public final List<Integer> codigosLcd = Collections.synchronizedList(new ArrayList<Integer>());
    public final List<Bitmap> telas = Collections.synchronizedList(new ArrayList<Bitmap>());
    public volatile Bitmap logo;
    public final AtomicInteger disparos = new AtomicInteger();

    /** Serves the bind in app, with no built-in device taken yet. */
    public static ServicoM11Simulado registra(Application app) {
        libera();
        ServicoM11Simulado servico = new ServicoM11Simulado();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("net.nyx.printerservice", "PrinterService"), servico);
        return servico;
    }

    /** Frees the built-in device slot that a connected ConM11 keeps, for the next test. */
    public static void libera() {
        Conexao.setTipo(Conexao.SEM_CONEXAO);
        Conexao.setTipoAcoplada(Conexao.SEM_CONEXAO);
    }

    @Override
    public void printEscposData(byte[] data) {
        impressos.write(data, 0, data.length);
    }

    @Override
    public int configLcd(int code) {
        codigosLcd.add(code);
        return 0;
    }

    @Override
    public int showLcdBitmap(Bitmap bitmap) {
        telas.add(bitmap);
        return 0;
    }

    @Override
    public int setLcdLogo(Bitmap bitmap) {
        logo = bitmap;
        return 0;
    }

    @Override
    public int triggerQscScan() {
        disparos.incrementAndGet();
        return 0;
    }
}
