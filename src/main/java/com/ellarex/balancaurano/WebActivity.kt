/*
 * Shows a configured web page in a WebView and links it to the scale and the printer through two
 * JavaScript bridges, `window.BalancaAndroid` and `window.ImpressoraAndroid`. BalancaManager calls
 * this activity as an observer with each reading, and `empurrar` throttles those readings before
 * passing them to the page's `onPesoBalanca` callback. The bridge getters read BalancaManager's
 * last reading on demand. Both managers are initialised in onCreate before the URL is read from
 * config, and the observer registered there is removed in onDestroy.
 */
package com.ellarex.balancaurano

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.ellarex.balancaurano.databinding.ActivityWebBinding
import java.io.IOException
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

/**
 * Hospeda um WebView e injeta uma ponte JavaScript `window.BalancaAndroid`
 * que devolve o último peso lido direto da memória, além da ponte de
 * impressão `window.ImpressoraAndroid`.
 */
class WebActivity : AppCompatActivity(), BalancaManager.Observer {

    /**
     * Set in onCreate and used afterwards by `empurrar`, the menu handlers and back handling.
     */
    private lateinit var binding: ActivityWebBinding

    companion object {
        const val EXTRA_URL = "url"
    }

    /**
     * Called by BalancaManager for each reading. It is not forced, so repeated identical readings
     * are throttled by the heartbeat in `empurrar`.
     */
    override fun onLeitura(leitura: Leitura) {
        empurrar(leitura, forcar = false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityWebBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Both managers are initialised before `BalancaManager.config` is read on the next lines.
        BalancaManager.init(this)
        ImpressoraManager.init(this)
        ImpressoraManager.registrarActivity(this)

        // A URL passed in the intent takes precedence over the configured one. If neither gives a
        // non-blank URL, the activity finishes before the observer is registered and before any
        // connection is attempted.
        val url = intent.getStringExtra(EXTRA_URL) ?: BalancaManager.config.url
        if (url.isBlank()) {
            Toast.makeText(this, "Nenhuma URL configurada", Toast.LENGTH_LONG).show()
            finish()
            return
        }

        supportActionBar?.apply {
            title = "M2"
            setDisplayHomeAsUpEnabled(true)
        }

        with(binding.webview) {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.databaseEnabled = true
            settings.useWideViewPort = true
            settings.loadWithOverviewMode = true
            settings.setSupportZoom(true)
            settings.builtInZoomControls = true
            settings.displayZoomControls = false

            // Ponte JS — a página acessa via window.BalancaAndroid
            addJavascriptInterface(PonteBalanca(), "BalancaAndroid")
            // Ponte de impressão — window.ImpressoraAndroid
            addJavascriptInterface(PonteImpressora(), "ImpressoraAndroid")

            webViewClient = object : WebViewClient() {
                // Runs on every page load, including reloads and in-page navigation. The push is
                // forced so a freshly loaded page gets the current reading even if the same value
                // was sent under a second ago.
                override fun onPageFinished(view: WebView?, url: String?) {
                    // Avisa a página, se ela definir onBalancaPronta(), que a ponte está pronta.
                    view?.evaluateJavascript(
                        "if (window.onBalancaPronta) window.onBalancaPronta();",
                        null
                    )
                    // Empurra a última leitura conhecida assim que a página carregar.
                    BalancaManager.ultimaLeitura?.let { empurrar(it, forcar = true) }
                }
            }

            webChromeClient = WebChromeClient()
            loadUrl(url)
        }

        // Conecta se ainda não estiver conectado e a configuração for válida.
        BalancaManager.addObserver(this)
        // Another screen may already hold the scale connection, so this only connects when there
        // is none and the config passes `valida()`.
        if (!BalancaManager.conectado && BalancaManager.config.valida()) {
            BalancaManager.conectar()
        }
    }

    // ── Push para a página ─────────────────────────────────────────────

    private var ultimoValorEnviado: Double? = null
    private var ultimoEstavelEnviado: Boolean? = null
    private var ultimoPushMs: Long = 0
    private val heartbeatMs = 1_000L  // re-empurra mesmo se valor igual

    /**
     * Skips the push only when it is not forced, peso and estavel both match the last push, and
     * under `heartbeatMs` has passed. Example: after 2.5 kg stable is pushed at t=0, the same
     * reading at t=400 is dropped, at t=1000 it is resent, and 2.6 kg at t=100 is sent at once.
     */
    private fun empurrar(leitura: Leitura, forcar: Boolean) {
        val agora = System.currentTimeMillis()
        val mudou = ultimoValorEnviado != leitura.peso || ultimoEstavelEnviado != leitura.estavel
        if (!forcar && !mudou && agora - ultimoPushMs < heartbeatMs) return

        // Bookkeeping is updated before the script runs, so a page without `onPesoBalanca` still
        // counts as having been pushed.
        ultimoPushMs = agora
        ultimoValorEnviado = leitura.peso
        ultimoEstavelEnviado = leitura.estavel

        // peso is inserted as a Kotlin Double literal and estavel as true/false. unidade is placed
        // inside double quotes, so it is inserted as-is into a JS string.
        val js = """
            if (window.onPesoBalanca) {
                window.onPesoBalanca(${leitura.peso}, "${leitura.unidade}", ${leitura.estavel});
            }
        """.trimIndent()
        binding.webview.evaluateJavascript(js, null)
    }

    // ── Menu ───────────────────────────────────────────────────────────

    private val MENU_RECARREGAR = 1
    private val MENU_CONFIG = 2

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(0, MENU_RECARREGAR, 0, "Recarregar")
        menu.add(0, MENU_CONFIG, 1, "Configurações")
        return true
    }

    /**
     * "Configurações" and the Up arrow both just close this activity.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        MENU_RECARREGAR -> { binding.webview.reload(); true }
        MENU_CONFIG, android.R.id.home -> { finish(); true }
        else -> super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        Quiosque.aplicar(this)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) Quiosque.esconderBarras(this)
    }

    /**
     * Web history is walked first. When it is exhausted and kiosk mode is active, Back is
     * swallowed.
     */
    override fun onBackPressed() {
        if (binding.webview.canGoBack()) binding.webview.goBack()
        else if (!Quiosque.ativo(this)) super.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with addObserver in onCreate. It also runs when onCreate finished early on a blank
        // URL.
        BalancaManager.removeObserver(this)
    }

    // ── Ponte JavaScript ───────────────────────────────────────────────

    /**
     * Métodos públicos do objeto `window.BalancaAndroid` visíveis para a
     * página carregada nesse WebView.
     */
    inner class PonteBalanca {

        /** Último peso como string formatada ("%.3f"). Vazio se nunca leu. */
        @JavascriptInterface
        fun getPeso(): String {
            // Locale.US keeps the decimal point regardless of device locale, so 1.5 becomes
            // "1.500".
            val l = BalancaManager.ultimaLeitura ?: return ""
            return String.format(Locale.US, "%.3f", l.peso)
        }

        /** Último peso como número puro. 0 se nunca leu. */
        @JavascriptInterface
        fun getPesoNumero(): Double = BalancaManager.ultimaLeitura?.peso ?: 0.0

        @JavascriptInterface
        fun getUnidade(): String = BalancaManager.ultimaLeitura?.unidade ?: "kg"

        @JavascriptInterface
        fun isEstavel(): Boolean = BalancaManager.ultimaLeitura?.estavel ?: false

        @JavascriptInterface
        fun isConectado(): Boolean = BalancaManager.conectado

        /**
         * JSON completo num só round-trip (peso + unidade + estabilidade
         * + conexão + bruto + timestamp).
         */
        @JavascriptInterface
        @Throws(JSONException::class)
        fun getPesoJson(): String {
            // The same defaults as the single-value getters are used when nothing has been read
            // yet, so the JSON always has every key.
            val l = BalancaManager.ultimaLeitura
            return JSONObject().apply {
                put("peso", l?.peso ?: 0.0)
                put("unidade", l?.unidade ?: "kg")
                put("estavel", l?.estavel ?: false)
                put("conectado", BalancaManager.conectado)
                put("bruto", l?.bruto ?: "")
                put("ts", BalancaManager.ultimoTimestamp)
            }.toString()
        }

        /** Envia um comando à balança, interpretando as sequências de escape. */
        @JavascriptInterface
        fun enviarComando(cmd: String) {
            // JavascriptInterface methods are called on a WebView background thread, so the send
            // is posted to the UI thread. Escape sequences in cmd are translated by PesoParser
            // first.
            runOnUiThread { BalancaManager.enviar(PesoParser.interpretarEscapes(cmd)) }
        }

        @JavascriptInterface
        fun reconectar() { runOnUiThread { BalancaManager.desconectar(); BalancaManager.conectar() } }

        @JavascriptInterface
        fun getConfig(): String = BalancaManager.config.descricaoCurta()
    }

    /**
     * Ponte de impressão — window.ImpressoraAndroid.
     */
    inner class PonteImpressora {

        /**
         * Each method delegates straight to ImpressoraManager and returns its result to the page.
         */
        @JavascriptInterface fun isDisponivel(): Boolean = ImpressoraManager.disponivel()

        @JavascriptInterface fun getModo(): String = ImpressoraManager.descricaoModo()

        /** Imprime um cupom a partir de JSON. */
        @JavascriptInterface
        @Throws(IOException::class)
        fun imprimirCupom(json: String): String = ImpressoraManager.imprimirCupom(json)

        /** Impressão livre de texto. */
        @JavascriptInterface
        @Throws(IOException::class, JSONException::class)
        fun imprimirTexto(texto: String, alinhamento: Int, estilo: Int, tamanho: Int): String =
            ImpressoraManager.imprimirTexto(texto, alinhamento, estilo, tamanho)

        @JavascriptInterface
        fun abrirGaveta(): String = ImpressoraManager.abrirGaveta()

        @JavascriptInterface
        fun imprimirTeste(): String = ImpressoraManager.imprimirTeste()
    }
}
