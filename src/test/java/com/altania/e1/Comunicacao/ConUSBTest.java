package com.altania.e1.Comunicacao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import androidx.startup.InitializationProvider;

import com.altania.e1.Impressora.Termica;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;

import simulador.BalancaSimulada;

/**
 * ConUSB começa com o app (pelo InitializationProvider do manifesto), abre a impressora
 * conectada depois da permissão e limpa tudo quando ela sai; AbrirAuto fica atrás da trava. Também
 * a abertura USB pela Termica.
 */
@RunWith(RobolectricTestRunner.class)
public class ConUSBTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ByteArrayOutputStream impressos = new ByteArrayOutputStream();

    @Test
    public void comecaComOAppAbreAImpressoraPermitidaELimpaAoSair() throws Exception {
        // ConUSB é iniciada uma vez por processo; outro teste pode tê-la iniciado noutro Application
        Field iniciada = ConUSB.class.getDeclaredField("initialized");
        iniciada.setAccessible(true);
        iniciada.set(null, false);
        Conexao.cleanConnection(false);
        UsbDevice impressora = BalancaSimulada.dispositivo("/dev/bus/usb/001/009", 0x0E1E, 0x0080, "T80",
                UsbConstants.USB_CLASS_PRINTER, 64);
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(impressora, true);

        // o papel do Android: iniciar o provider do manifesto, que o Robolectric não inicia
        Robolectric.setupContentProvider(InitializationProvider.class, "com.ellarex.balancaurano.androidx-startup");
        assertEquals("T80", ConUSB.getModeloConectado());
        int avisos = ShadowToast.shownToastCount();
        ConUSB.AbrirAuto();
        assertEquals(avisos, ShadowToast.shownToastCount());
        assertEquals(Conexao.SEM_CONEXAO, Conexao.getTipo());

        permitir(impressora);
        assertEquals(Conexao.CONEXAO_USB, Conexao.getTipo());
        assertEquals(0, Termica.ImpressaoTexto("USB\n", 0, 0, 0));

        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, impressora));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Conexao.SEM_CONEXAO, Conexao.getTipo());
        assertEquals("Nenhum dispositivo conectado", ConUSB.getModeloConectado());

        Termica.setContext(app);
        assertEquals(-3, Termica.AbreConexaoImpressora(1, "sem modelo", "", 0));
        assertEquals(0, Termica.AbreConexaoImpressora(1, "T80", "", 0));
        permitir(impressora);
        assertEquals(Conexao.CONEXAO_USB, Conexao.getTipo());
        assertEquals(0, Termica.FechaConexaoImpressora());
        assertEquals(Conexao.SEM_CONEXAO, Conexao.getTipo());

        String s;
        synchronized (impressos) { s = impressos.toString("ISO-8859-1"); }
        // ao abrir, ConUSB reinicia a impressora (ESC @, página de código 2)
        assertTrue(s.startsWith("\u001b@\u001bt\u0002\u001ba\u0000\u001bM\u0000\u001b-\u0000\u001dB\u0000\u001bE\u0000\u001d!\u0000USB\n"));
    }

    /** Entrega a permissão do usuário e passa a ler o que ConUSB escreve na conexão aberta. */
    private void permitir(UsbDevice impressora) throws Exception {
        app.sendBroadcast(new Intent("com.altania.e1.USB_PERMISSION").setPackage(app.getPackageName())
                .putExtra(UsbManager.EXTRA_DEVICE, impressora).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        shadowOf(Looper.getMainLooper()).idle();
        Field conexao = ConUSB.class.getDeclaredField("usbConnection");
        conexao.setAccessible(true);
        InputStream saida = shadowOf((UsbDeviceConnection) conexao.get(null)).getOutgoingDataStream();
        Thread leitor = new Thread(() -> {
            byte[] b = new byte[4096];
            try {
                for (int n; (n = saida.read(b)) > 0; ) synchronized (impressos) { impressos.write(b, 0, n); }
            } catch (Exception ignored) {
            }
        });
        leitor.setDaemon(true);
        leitor.start();
    }
}
