/*
 * Opens, prints through and closes each printer transport via Termica, then checks the return
 * codes of Conexao. External transports are picked by the type number passed to
 * AbreConexaoImpressora: serial writes to a temp file, TCP connects to a loopback ServerSocket,
 * and Bluetooth goes through Robolectric's socket shadow. Embedded ones (type 5) are picked by the
 * Build model set on ShadowBuild. Each transport's captured output is searched for TEXTO. Conexao
 * keeps its connection type in static state, so semConexao clears it before and after each test,
 * and the embedded test also calls it between models.
 */
package com.altania.e1.Comunicacao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import com.altania.e1.Impressora.Termica;
import com.altania.minipdvm8.ImpressoraM8;
import com.altania.smartpos.ImpressoraSmartPOS;
import com.galvedex.printerlib.IminPrintUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.nio.file.Files;
import java.util.UUID;

/**
 * Cada tipo de conexão aberto e fechado pela Termica (a USB está em ConUSBTest), e os
 * códigos de retorno de Conexao.
 */
@RunWith(RobolectricTestRunner.class)
public class ConexaoTest {

    /**
     * Includes the trailing newline and is plain ASCII, so contemTexto can decode the captured
     * bytes with the default charset.
     */
    private static final String TEXTO = "Conexao ok\n";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    @After
    public void semConexao() {
        // a conexão embarcada fica registrada depois de Fechar; o teste começa e termina sem ela
        Conexao.cleanConnection(false);
        Conexao.setTipoAcoplada(Conexao.SEM_CONEXAO);
    }

    /**
     * Passes zero for every formatting argument; any nonzero return fails the test.
     */
    private static void imprime() {
        assertEquals(0, Termica.ImpressaoTexto(TEXTO, 0, 0, 0));
    }

    /**
     * A substring search, so any setup bytes a connection writes before the text do not affect the
     * result.
     */
    private static boolean contemTexto(byte[] recebidos) {
        return new String(recebidos).contains(TEXTO);
    }

    @Test
    public void abreImprimeEFechaAsConexoesExternas() throws Exception {
        Termica.setContext(app);
        // serial: o arquivo do dispositivo
        File porta = File.createTempFile("ttyS", null);
        // Type 2 takes the device path and a baud rate. The path here is a plain temp file, so
        // whatever the serial connection writes lands in it, and it is read back only after
        // FechaConexaoImpressora.
        assertEquals(0, Termica.AbreConexaoImpressora(2, "T58", porta.getPath(), 9600));
        imprime();
        assertEquals(0, Termica.FechaConexaoImpressora());
        assertTrue(contemTexto(Files.readAllBytes(porta.toPath())));

        // Port 0 lets the OS pick a free port. The connect completes in the backlog without
        // accept() being called, and that is all this step checks.
        try (ServerSocket servidor = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            assertEquals(0, Termica.AbreConexaoImpressora(3, "T80", "127.0.0.1", servidor.getLocalPort()));
            assertEquals(Conexao.CONEXAO_TCP_IP, Conexao.getTipo());
            assertEquals(0, Termica.FechaConexaoImpressora());
        }

        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        String mac = "00:11:22:33:44:55";
        // Type 4 takes an empty model and the MAC address as the target.
        assertEquals(0, Termica.AbreConexaoImpressora(4, "", mac, 0));
        imprime();
        // Reads the printed bytes back from a socket created for the same address and UUID. The
        // test relies on the shadow socket exposing what the connection wrote.
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        InputStream saida = shadowOf(socket).getOutputStreamSink();
        // available() sizes the buffer, and the read must fill it in one call.
        byte[] lidos = new byte[saida.available()];
        assertEquals(lidos.length, saida.read(lidos));
        assertTrue(contemTexto(lidos));
        assertEquals(0, Termica.FechaConexaoImpressora());
        assertEquals(Conexao.SEM_CONEXAO, Conexao.getTipo());
    }

    @Test
    public void abreImprimeEFechaAsEmbarcadasPeloModelo() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Termica.setActivity(activity);

        ShadowBuild.setModel("EP5855");
        assertEquals(0, Termica.AbreConexaoImpressora(5, "", "", 0));
        imprime();
        assertEquals(0, Termica.FechaConexaoImpressora());
        assertTrue(contemTexto(ImpressoraSmartPOS.getInstance(app).getRecebidos()));
        // For this model, closing also returns the embedded type to SEM_CONEXAO.
        assertEquals(Conexao.SEM_CONEXAO, Conexao.getTipoAcoplada());

        ShadowBuild.setModel("MiniPDV M8");
        // The M8 buffer keeps bytes from earlier opens, so only what comes after this length is
        // searched.
        int antes = ImpressoraM8.getRecebidos().length;
        assertEquals(0, Termica.AbreConexaoImpressora(5, "", "", 0));
        imprime();
        assertEquals(0, Termica.FechaConexaoImpressora());
        // M8 fica ligada: a próxima abertura só a reativa
        assertEquals(0, Termica.AbreConexaoImpressora(5, "", "", 0));
        // Reopening the still-powered M8 leaves the type at CONEXAO_M8.
        assertEquals(Conexao.CONEXAO_M8, Conexao.getTipo());
        assertTrue(contemTexto(new String(ImpressoraM8.getRecebidos()).substring(antes).getBytes()));
        // Clears the reopened M8 so the next model starts with no connection.
        semConexao();

        ShadowBuild.setModel("D4-504");
        assertEquals(0, Termica.AbreConexaoImpressora(5, "", "", 0));
        imprime();
        assertEquals(0, Termica.FechaConexaoImpressora());
        // The D4-504 path leaves the Imin helper set to its USB connect type.
        assertEquals(IminPrintUtils.PrintConnectType.USB, IminPrintUtils.getInstance(app).getTipoConexao());
        assertTrue(contemTexto(IminPrintUtils.getInstance(app).getRecebidos()));
        semConexao();

        ShadowBuild.setModel("M11Pro");
        // Registers the fake service before opening, so the bind made by the open finds it.
        ByteArrayOutputStream m11 = ServicoM11Simulado.registra(app).impressos;
        assertEquals(0, Termica.AbreConexaoImpressora(5, "", "", 0));
        // Runs the main looper so the bind callback arrives and sets the M11 type checked next.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Conexao.CONEXAO_M11, Conexao.getTipo());
        imprime();
        // Printing reaches the M11 service off the test thread. This loop polls up to 200 times at
        // 10 ms, about 2 s, before the final check.
        for (int i = 0; i < 200 && !contemTexto(m11.toByteArray()); i++) Thread.sleep(10);
        assertTrue(contemTexto(m11.toByteArray()));
        // Com o serviço caído, a impressão falha em vez de sumir; o vínculo volta em 1 s.
        shadowOf(app).getBoundServiceConnections().get(0).onServiceDisconnected(null);
        assertTrue(Termica.ImpressaoTexto(TEXTO, 0, 0, 0) < 0);
        // Runs the scheduled rebind, so the close below finds the service bound again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, Termica.FechaConexaoImpressora());
        assertEquals(Conexao.SEM_CONEXAO, Conexao.getTipoAcoplada());
    }

    @Test
    public void codigosDeRetorno() throws Exception {
        // Abrir called with a null first argument returns -7; this runs before Termica.setContext.
        assertEquals(-7, new Conexao().Abrir(null, 3, "", "127.0.0.1", 9100));
        Termica.setContext(app);
        // Type 9 is none of the types used above and returns -2.
        assertEquals(-2, Termica.AbreConexaoImpressora(9, "", "", 0));
        // o serviço fica fechado sem a autorização de ServicoE1
        assertEquals(-404, Termica.AbreConexaoImpressora(10, "", "127.0.0.1", 9100));
        // Type 5 with a model that no embedded branch recognizes returns -5.
        ShadowBuild.setModel("modelo sem impressora");
        assertEquals(-5, Termica.AbreConexaoImpressora(5, "", "", 0));
        int porta;
        // A backlog of 2 leaves room for a second pending connection. The second open could
        // therefore still connect, so its -6 reflects the connection that is already open.
        try (ServerSocket servidor = new ServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
            porta = servidor.getLocalPort();
            assertEquals(0, Termica.AbreConexaoImpressora(3, "T80", "127.0.0.1", porta));
            assertEquals(-6, Termica.AbreConexaoImpressora(3, "T80", "127.0.0.1", porta));
            assertEquals(0, Termica.FechaConexaoImpressora());
        }
        // Closing with nothing open returns -4. After the try block the server is closed, so the
        // next open to the same port gets -9999.
        assertEquals(-4, Termica.FechaConexaoImpressora());
        // ninguém mais escuta na porta
        assertEquals(-9999, Termica.AbreConexaoImpressora(3, "T80", "127.0.0.1", porta));
    }
}
