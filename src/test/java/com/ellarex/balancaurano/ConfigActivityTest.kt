/*
 * Exercises ConfigActivity end to end with BalancaSimulada as the USB shadow. It covers scanning
 * for a scale in command and continuous modes, connecting on its own from a saved config, saving
 * the web link and opening WebActivity, choosing the printer mode, and printing through the USB
 * printer from Bancada. Each test starts with Bancada.reiniciar because the managers keep state
 * between tests. Scale and printer work runs on background threads, so results are awaited with
 * Bancada.esperar, and saved settings are read back through the carregar methods.
 */
package com.ellarex.balancaurano

import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import com.ellarex.balancaurano.Bancada.texto
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import simulador.BalancaSimulada
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [BalancaSimulada::class])
class ConfigActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun antes() = Bancada.reiniciar()

    /**
     * setup takes the screen through create, start and resume, so anything it schedules on opening
     * is already posted.
     */
    private fun abrir() = Robolectric.buildActivity(ConfigActivity::class.java).setup()

    /**
     * performClick runs the listener directly on the test thread, so synchronous effects can be
     * asserted right after it.
     */
    private fun ConfigActivity.clicar(id: Int) = findViewById<Button>(id)!!.performClick()

    @Test
    fun varreduraAchaABalancaPorComandoSalvaEConecta() {
        // Balança sob comando: só responde ao ENQ. A primeira resposta chega depois do fim de uma
        // linha pega no meio ("4kg"), que não vale como resposta nem dá o divisor.
        BalancaSimulada.ligar(app, byteArrayOf(5), "4kg\r\nST,GS,+0001.234kg", "ST,GS,+0001.234kg")
        val tela = abrir().get()
        tela.clicar(R.id.btnScan)
        // The scan counts as done only once the manager is connected and has a reading, which
        // means the settings it found were applied.
        Bancada.esperar("balança encontrada e lida") { BalancaManager.conectado && BalancaManager.ultimaLeitura != null }
        val salva = BalancaConfig.carregar(app)
        assertEquals(BalancaSimulada.VID, salva.vendorId)
        assertEquals(9600, salva.baud)
        // The device only answers byte 5, so command mode is saved with that byte written back as
        // the escaped text \x05. The point in 1.234 gives divisor 1.
        assertFalse(salva.modoContinuo)
        assertEquals("\\x05", salva.comando)
        assertEquals(1, salva.divisor)
        // The log shows the weight read during the scan itself.
        assertTrue(tela.texto(R.id.tvLog).contains("Peso lido no teste: 1.234 kg"))
        assertEquals(1.234, BalancaManager.ultimaLeitura!!.peso, 0.0)
        assertTrue(tela.texto(R.id.tvConfig).contains("Modo: comando '\\x05'"))
        // Once the scan ends, the button is back to its idle label.
        assertEquals("PROCURAR BALANÇA", tela.texto(R.id.btnScan))
    }

    @Test
    fun varreduraOuveABalancaContinuaSemMandarComando() {
        // Balança contínua: STX + peso sem vírgula + ETX a cada 100 ms, ouvida na escuta passiva.
        BalancaSimulada.ligar(app, null, "\u000201234\u0003")
        abrir().get().clicar(R.id.btnScan)
        Bancada.esperar("balança encontrada e lida") { BalancaManager.conectado && BalancaManager.ultimaLeitura != null }
        val salva = BalancaConfig.carregar(app)
        // Hearing the scale without sending anything saves continuous mode, and "01234" with no
        // separator gives divisor 1000, so 1234 / 1000 = 1.234.
        assertTrue(salva.modoContinuo)
        assertEquals(1000, salva.divisor)
        assertEquals(1.234, BalancaManager.ultimaLeitura!!.peso, 0.0)
    }

    @Test
    fun conectaMostraPesoEstavelLogDesconectaLimpaEEsquece() {
        // A saved config that has ids and a url lets the screen connect on its own after it opens.
        BalancaConfig(vendorId = BalancaSimulada.VID, productId = BalancaSimulada.PID, url = "http://localhost/pdv").salvar(app)
        BalancaSimulada.ligar(app, null, "US,GS,+0001.240kg", "ST,GS,+0001.234kg")
        val tela = abrir().get()
        // A tela conecta sozinha 500 ms depois de abrir, quando há configuração salva.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        // The first line is US, so waiting for "estável" means the ST line has arrived and 1.234
        // has replaced 1.240.
        Bancada.esperar("peso estável") { tela.texto(R.id.tvEstavel) == "estável" }
        assertEquals("1.234 kg", tela.texto(R.id.tvPeso))
        assertEquals("Desconectar", tela.texto(R.id.btnConectar))
        assertTrue(tela.texto(R.id.tvLog).contains("Conectado: 9600 8N1 • contínuo"))

        // The same button toggles the connection; it disconnects synchronously, so the state can
        // be checked right after the click.
        tela.clicar(R.id.btnConectar)
        assertFalse(BalancaManager.conectado)
        assertEquals("Desconectado", tela.texto(R.id.tvStatus))
        // btnLimpar empties only the log text.
        tela.clicar(R.id.btnLimpar)
        assertEquals("", tela.texto(R.id.tvLog))
        // btnEsquecer erases the saved config, so carregar returns one that fails valida, and it
        // also clears the url field.
        tela.clicar(R.id.btnEsquecer)
        assertFalse(BalancaConfig.carregar(app).valida())
        assertEquals("Nenhuma balança configurada", tela.texto(R.id.tvConfig))
        assertEquals("", tela.texto(R.id.etUrl))
    }

    @Test
    fun salvaAUrlEAbreOLinkComHttps() {
        val tela = abrir().get()
        // The address is saved exactly as typed, with no scheme added.
        tela.findViewById<EditText>(R.id.etUrl)!!.setText("localhost:8080/pdv")
        tela.clicar(R.id.btnSalvarUrl)
        assertEquals("localhost:8080/pdv", BalancaConfig.carregar(app).url)
        tela.clicar(R.id.btnAbrirLink)
        assertEquals("https://localhost:8080/pdv", tela.texto(R.id.etUrl))
        val web = shadowOf(tela).nextStartedActivity
        assertEquals(WebActivity::class.java.name, web.component!!.className)
        assertEquals("https://localhost:8080/pdv", web.getStringExtra("url"))
    }

    @Test
    fun modoDaImpressoraFicaSalvoEOPainelMostraAImpressora() {
        val ctl = abrir()
        val tela = ctl.get()
        // The spinner position is the mode value itself. The selection listener that saves it runs
        // only once the looper is idled.
        tela.findViewById<Spinner>(R.id.spModoImpressora)!!.setSelection(ImpressoraConfig.MODO_USB)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(ImpressoraConfig.MODO_USB, ImpressoraConfig.carregar(app).modo)
        // With no printer attached, the panel starts with the not-found line and continues after
        // the newline.
        assertTrue(tela.texto(R.id.tvImpressora).startsWith("USB ESC/POS (nenhuma impressora encontrada)\n"))
        // A printer attached while the screen is shown appears only after pause and resume refresh
        // the panel.
        Bancada.Impressora(app)
        ctl.pause().resume()
        assertEquals("USB ESC/POS (Impressora Simulada)", tela.texto(R.id.tvImpressora))
    }

    @Test
    fun impressaoDeTesteEGavetaPelaImpressoraUsb() {
        // The USB mode is saved and the printer attached before the screen opens, so the print
        // goes to it.
        ImpressoraConfig(modo = ImpressoraConfig.MODO_USB).salvar(app)
        val impressora = Bancada.Impressora(app)
        val tela = abrir().get()
        tela.clicar(R.id.btnTestarImpressao)
        // The log can report OK before the drain thread has copied every byte, so the cut at the
        // end is awaited separately.
        Bancada.esperar("cupom de teste impresso") { tela.texto(R.id.tvLog).contains("OK: Impresso") }
        Bancada.esperar("corte") { impressora.texto().endsWith("\u001DV\u0000") }
        val cupom = impressora.texto()
        // Reset, página 850, texto dobrado, acentos em CP850, QR Code (correção 1 = L, como no SDK)
        // guardado e impresso, corte total.
        assertTrue(cupom.startsWith("\u001B@\u001Bt\u0002"))
        assertTrue(cupom.contains("\u001D!\u0011*** TESTE M2 ***\n"))
        assertTrue(cupom.contains("Acentua\u0087\u00C6o"))
        assertTrue(cupom.contains("\u001D(k\u0003\u00001E0") && cupom.contains("1P0https://") && cupom.contains("\u001D(k\u0003\u00001Q0"))
        // The drawer command is awaited as the new tail of the captured output, after the receipt.
        tela.clicar(R.id.btnAbrirGaveta)
        Bancada.esperar("gaveta") { impressora.texto().endsWith("\u001Bp\u0000\u0032\u0064") }
    }
}
