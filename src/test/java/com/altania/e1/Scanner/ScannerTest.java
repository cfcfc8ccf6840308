/*
 * Drives Scanner against ServicoM11Simulado with Robolectric. The first part goes through the
 * MainActivity screen, which returns a read code as an activity result; the second goes through
 * the callback registered with Scanner.init. Readings are injected as broadcasts, and before each
 * read the test waits for the service's disparos counter to reach a cumulative target. The last
 * part checks that after desativaScanner neither the repeating mode nor a queued re-arm fires
 * again, and the service is released after each test.
 */
package com.altania.e1.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.altania.e1.Comunicacao.ServicoM11Simulado;
import com.ellarex.Scanner.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {
    @After
    public void libera() {
        ServicoM11Simulado.libera();
    }

    /**
     * Sends the broadcast with the reading in the qsc extra, or without the extra when codigo is
     * null. Idling the main looper delivers it before the caller asserts.
     */
    private static void le(Activity activity, String codigo) {
        Intent leitura = new Intent("com.android.NYX_QSC_DATA");
        activity.sendBroadcast(codigo == null ? leitura : leitura.putExtra("qsc", codigo));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 500 times at 10 ms, about 5 s in all, because the counter is updated from
     * another thread; the assert fails if n was never reached.
     */
    private static void aguardaDisparos(ServicoM11Simulado servico, int n) throws InterruptedException {
        for (int i = 0; i < 500 && servico.disparos.get() < n; i++) Thread.sleep(10);
        assertTrue(servico.disparos.get() >= n);
    }

    @Test
    public void leCodigosEDevolveOCodigoPelaTela() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ServicoM11Simulado servico = ServicoM11Simulado.registra(activity.getApplication());
        // A tela aberta pela primeira vez liga o serviço e só dispara a leitura quando ele conecta.
        Intent tela = Scanner.getScanner(activity);
        assertEquals(MainActivity.class.getName(), tela.getComponent().getClassName());
        ActivityController<MainActivity> controle = Robolectric.buildActivity(MainActivity.class, tela).setup();
        MainActivity scanner = controle.get();
        aguardaDisparos(servico, 1);
        le(scanner, "7891000100103");
        // A single reading finishes the screen with RESULT_OK and puts the code in the extra named
        // codigo.
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertEquals("7891000100103", shadowOf(scanner).getResultIntent().getStringExtra("codigo"));
        controle.destroy();

        List<String> codigos = new ArrayList<>();
        Scanner.init(activity, codigos::add);
        // Runs whatever init posted to the main looper before scanning starts.
        shadowOf(Looper.getMainLooper()).idle();

        Scanner.iniciaScanner();
        // The count is cumulative: 2 means one trigger beyond the screen's.
        aguardaDisparos(servico, 2);
        le(activity, "789");
        // Null and blank readings are dropped, so only 789 reaches the callback.
        le(activity, null);
        le(activity, " ");
        assertEquals(Arrays.asList("789"), codigos);
        Scanner.desativaScanner();

        // With true, the count must reach 4 before any reading is sent, so the scanner fires twice
        // more on its own.
        Scanner.iniciaScanner(true);
        aguardaDisparos(servico, 4);
        le(activity, "123");
        Scanner.desativaScanner();
        Thread.sleep(50);
        // Desativado, nada mais dispara: nem o laço nem o rearme que a leitura deixou na fila.
        int disparos = servico.disparos.get();
        le(activity, "456");
        assertEquals(Arrays.asList("789", "123"), codigos);
        // A 1.2 s wait gives the loop and the queued re-arm time to fire if they were still
        // active.
        Thread.sleep(1200);
        assertEquals(disparos, servico.disparos.get());
    }
}
