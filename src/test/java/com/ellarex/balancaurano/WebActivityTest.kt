/*
 * Tests WebActivity: the page load, the weight pushed to the page by JavaScript, the
 * BalancaAndroid and ImpressoraAndroid interfaces, the options menu and back handling. The
 * activity is opened with the url extra. The shadow WebView records loaded urls, evaluated scripts
 * and registered interface objects, and the tests read those records. The scale part uses
 * BalancaSimulada sending one stable line; the printer part uses the USB printer from Bancada and
 * checks the bytes it captured.
 */
package com.ellarex.balancaurano

import android.content.Intent
import android.webkit.WebView
import org.json.JSONObject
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

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [BalancaSimulada::class])
class WebActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun antes() = Bancada.reiniciar()

    private fun abrir(): WebActivity = Robolectric.buildActivity(
        WebActivity::class.java, Intent(app, WebActivity::class.java).putExtra("url", "http://localhost:8080/pdv")
    ).setup().get()

    /**
     * Shadow of the page's WebView, which records loads, scripts and interfaces instead of running
     * them.
     */
    private fun WebActivity.web() = shadowOf(findViewById<WebView>(R.id.webview))

    @Test
    fun paginaCarregaRecebeOPesoPelaPonteEPeloPushEOMenu() {
        BalancaConfig(vendorId = BalancaSimulada.VID, productId = BalancaSimulada.PID).salvar(app)
        BalancaSimulada.ligar(app, null, "ST,GS,+0001.234kg")
        val logs = mutableListOf<String>()
        val tela = abrir()
        // The observer is added after the screen opened, so it sees later log lines such as the TX
        // one.
        BalancaManager.addObserver(object : BalancaManager.Observer {
            override fun onLog(msg: String) { logs += msg }
        })
        val web = tela.web()
        assertEquals("http://localhost:8080/pdv", web.lastLoadedUrl)
        // The weight reaches the page as a call to window.onPesoBalanca(peso, unidade, estavel);
        // the wait ends once the stable 1.234 kg reading is pushed.
        Bancada.esperar("peso empurrado para a página") {
            web.lastEvaluatedJavascript?.contains("window.onPesoBalanca(1.234, \"kg\", true)") == true
        }
        // After the page-load callbacks, the last evaluated script still carries the weight.
        web.performSuccessfulPageLoadClientCallbacks()
        assertTrue(web.lastEvaluatedJavascript.contains("onPesoBalanca(1.234"))

        val ponte = web.getJavascriptInterface("BalancaAndroid") as WebActivity.PonteBalanca
        // getPeso returns text, while getPesoNumero returns the same value as a number.
        assertEquals("1.234", ponte.getPeso())
        assertEquals(1.234, ponte.getPesoNumero(), 0.0)
        assertEquals("kg", ponte.getUnidade())
        assertTrue(ponte.isEstavel() && ponte.isConectado())
        val json = JSONObject(ponte.getPesoJson())
        // The JSON carries the raw scale line under bruto.
        assertEquals("ST,GS,+0001.234kg", json.getString("bruto"))
        assertTrue(json.getBoolean("conectado"))
        // getConfig describes the default config: 9600 baud, 8N1, continuous.
        assertEquals("9600 8N1 • contínuo", ponte.getConfig())
        // The command is logged with TX in its escaped form.
        ponte.enviarComando("Z\\r\\n")
        assertTrue("TX: Z\\r\\n" in logs)
        // After reconectar the bridge reports a connection again.
        ponte.reconectar()
        assertTrue(ponte.isConectado())

        // Menu item 1 reloads the page.
        shadowOf(tela).clickMenuItem(1)
        assertEquals(1, web.reloadInvocations)
        // When the WebView can go back, back goes back in the page and does not finish the
        // activity.
        web.setCanGoBack(true)
        tela.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        // Menu item 2 finishes the activity.
        shadowOf(tela).clickMenuItem(2)
        assertTrue(tela.isFinishing)
    }

    @Test
    fun ponteDeImpressaoImprimeCupomETextoPelaUsb() {
        ImpressoraConfig(modo = ImpressoraConfig.MODO_USB).salvar(app)
        val ponte = abrir().web().getJavascriptInterface("ImpressoraAndroid") as WebActivity.PonteImpressora
        // In USB mode with no printer attached, the bridge reports itself unavailable and print
        // calls answer with a msg in JSON.
        assertFalse(ponte.isDisponivel())
        assertEquals("Nenhuma impressora USB encontrada", JSONObject(ponte.imprimirTexto("x", 0, 0, 0)).getString("msg"))

        // A printer attached afterwards is seen at once, without reopening the screen.
        val impressora = Bancada.Impressora(app)
        assertTrue(ponte.isDisponivel())
        assertEquals("USB ESC/POS (Impressora Simulada)", ponte.getModo())
        val cupom = """{"linhas":[{"tipo":"texto","texto":"Pão 1,000 kg","alinhamento":2,"estilo":8},
            {"tipo":"codigobarras","codigo":8,"dados":"789"},{"tipo":"qrcode","dados":"pix"},
            {"tipo":"gaveta"},{"tipo":"corte"}]}"""
        assertTrue(JSONObject(ponte.imprimirCupom(cupom)).getBoolean("ok"))
        assertTrue(JSONObject(ponte.imprimirTexto("Total", 1, 0, 17)).getBoolean("ok"))
        // An object with no linhas is rejected with ok false.
        assertFalse(JSONObject(ponte.imprimirCupom("{}")).getBoolean("ok"))
        // A background thread drains the output, so the test waits for the last text sent.
        Bancada.esperar("cupom e texto na impressora") { impressora.texto().contains("Total") }
        val t = impressora.texto()
        // The text line begins with its style prefix, carries the accented character as a single
        // byte and ends with a newline.
        assertTrue(t.contains("\u001Ba\u0002\u001BM\u0000\u001B-\u0000\u001DB\u0000\u001BE\u0001\u001D!\u0000P\u00C6o 1,000 kg\n"))
        assertTrue(t.contains("\u001DkI\u0005{B789"))
        assertTrue(t.contains("\u001D(k\u0006\u00001P0pix"))
        // The gaveta entry comes first, and the corte entry then gives a feed followed by the cut.
        assertTrue(t.contains("\u001Bp\u0000\u0032\u0064\u001Bd\u0004\u001DV\u0000"))
        // imprimirTexto writes its own style prefix before the text, built from its own arguments.
        assertTrue(t.contains("\u001Ba\u0001\u001BM\u0000\u001B-\u0000\u001DB\u0000\u001BE\u0000\u001D!\u0011Total\n"))
    }
}
