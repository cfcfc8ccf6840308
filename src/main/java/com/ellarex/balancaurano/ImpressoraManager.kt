/*
 * Translates a JSON receipt description into printer output through one of two paths, chosen by
 * modoAtivo on each call. The internal path opens a connection through ImpressoraAltania, sends
 * each line as a separate call and closes the connection afterwards. The USB path encodes every
 * line into one ESC/POS byte buffer with EscPos and streams it over a bulk OUT endpoint that stays
 * open between prints. init must run first, because USB discovery, permission requests and config
 * saving all depend on appContext and on the loaded config. Each print entry point returns a small
 * JSON string from resposta with ok, msg and the current mode description, and log messages reach
 * registered observers on the main thread.
 */
package com.ellarex.balancaurano

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.util.Locale
import kotlin.math.min

/**
 * Ponte nativa <-> web da(s) impressora(s).
 *
 * Dois modos, escolhidos pelo modo salvo (em [ImpressoraConfig]):
 *   - INTERNA: usa o SDK Altania ([ImpressoraAltania]).
 *   - EXTERNA: envia comandos ESC/POS brutos por USB bulk transfer
 *     ([EscPos]) para uma impressora termica conectada ao tablet.
 *
 * O lado web manda um JSON descrevendo o cupom (linhas de texto/qrcode/
 * codigodebarras/separador/avanco/gaveta/corte) e o manager traduz para o modo
 * ativo.
 */
object ImpressoraManager {

    /** Action usada no PendingIntent da permissao USB. */
    const val ACAO_PERMISSAO_USB = "com.ellarex.balancaurano.PERMISSAO_IMPRESSORA"

    // Recebe as mensagens de log da impressora.
    interface Observer {
        /**
         * The default body is empty, so observers override only what they need; log calls it on
         * the main thread.
         */
        fun onLog(msg: String) {}
    }

    /**
     * enviarUsb splits larger buffers into chunks of this size; for example, a 10000-byte receipt
     * goes out as 4096 + 4096 + 1808 bytes.
     */
    private const val PACOTE = 4096      // bytes por transferencia USB
    /**
     * Timeout in milliseconds, passed to every bulkTransfer call.
     */
    private const val TIMEOUT_MS = 5000
    /**
     * Feed used before a cut when a 'corte' line has no 'avanco' field; both modes use it.
     */
    private const val AVANCO_ANTES_CORTE = 4  // linhas de avanco antes do corte

    /**
     * Bound to the main looper, so log can post observer callbacks to the UI thread whichever
     * thread calls it.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Set once by init. While it is null, USB lookup finds no device and aplicarConfig does not
     * save.
     */
    private var appContext: Context? = null
    /**
     * Holds the latest activity from registrarActivity; abrirInterna hands it to the SDK again
     * each time the internal printer is opened.
     */
    private var activity: Activity? = null
    private val observers = mutableListOf<Observer>()

    /**
     * Starts as defaults and is replaced by the saved config on the first init, or by
     * aplicarConfig. modoAtivo and the USB encoders read it on every call.
     */
    var config: ImpressoraConfig = ImpressoraConfig()
        private set

    // Estado da conexao USB (modo externa).
    private var usbConnection: UsbDeviceConnection? = null
    /**
     * abrirUsb sets these three fields together and fecharUsb clears them together; a non-null
     * usbEndpoint is what marks the connection as already open.
     */
    private var usbInterface: UsbInterface? = null
    private var usbEndpoint: UsbEndpoint? = null

    /**
     * Only the first call has any effect. Later calls, even with another context, neither reload
     * the config nor replace the application context.
     */
    fun init(ctx: Context) {
        if (appContext == null) {
            appContext = ctx.applicationContext
            config = ImpressoraConfig.carregar(ctx)
        }
    }

    /**
     * Can be called again for each new activity; the SDK receives it only when ImpressoraAltania
     * reports itself available.
     */
    fun registrarActivity(a: Activity) {
        activity = a
        if (ImpressoraAltania.disponivel()) ImpressoraAltania.setActivity(a)
    }

    /**
     * Duplicates are ignored, so an observer added twice still gets each message once.
     */
    fun addObserver(o: Observer) { if (!observers.contains(o)) observers.add(o) }
    fun removeObserver(o: Observer) { observers.remove(o) }

    /**
     * With salvar=false only the in-memory config changes; before init the save is skipped
     * silently.
     */
    fun aplicarConfig(nova: ImpressoraConfig, salvar: Boolean = true) {
        config = nova
        if (salvar) appContext?.let { nova.salvar(it) }
    }

    /** Modo efetivo: 1 = interna, 2 = externa (USB); o automatico resolve para interna se o SDK existir. */
    fun modoAtivo(): Int = when (config.modo) {
        // Explicit modes are returned unchanged. Any other value is resolved again on every call
        // from ImpressoraAltania.disponivel().
        ImpressoraConfig.MODO_INTERNA -> ImpressoraConfig.MODO_INTERNA
        ImpressoraConfig.MODO_USB -> ImpressoraConfig.MODO_USB
        else -> if (ImpressoraAltania.disponivel()) ImpressoraConfig.MODO_INTERNA
        else ImpressoraConfig.MODO_USB
    }

    /**
     * resposta calls this for every response, so each USB-mode response also performs a device
     * lookup. When the device has no product name, the hex IDs are shown instead; vendorId 4660
     * with productId 1 gives 1234:0001.
     */
    fun descricaoModo(): String {
        return if (modoAtivo() == ImpressoraConfig.MODO_INTERNA) {
            "Interna M10 (SDK Altania)"
        } else {
            val dev = acharImpressoraUsb()
            if (dev != null) "USB ESC/POS (${dev.productName ?: "%04X:%04X".format(dev.vendorId, dev.productId)})"
            else "USB ESC/POS (nenhuma impressora encontrada)"
        }
    }

    /**
     * Checks only that a device is present. In USB mode, a device found without permission still
     * counts as available.
     */
    fun disponivel(): Boolean {
        return if (modoAtivo() == ImpressoraConfig.MODO_INTERNA) ImpressoraAltania.disponivel()
        else acharImpressoraUsb() != null
    }

    // ------------------------------------------------------------------
    // Entrada publica
    // ------------------------------------------------------------------

    /**
     * Imprime um cupom descrito em JSON. Formato:
     * { "linhas": [ {"tipo":"texto","texto":"x","alinhamento":0,"estilo":0,"tamanho":0},
     *      {"tipo":"separador"}, {"tipo":"qrcode","dados":"...","tamanho":4,"correcao":1},
     *      {"tipo":"codigobarras","codigo":8,"dados":"123","altura":60,"largura":2,"hri":2},
     *      {"tipo":"avanco","linhas":3}, {"tipo":"gaveta"}, {"tipo":"corte"} ] }
     */
    fun imprimirCupom(json: String): String {
        // A parse error reaches the web side as a failed response rather than as an exception.
        val doc: JSONObject = try {
            JSONObject(json)
        } catch (e: Exception) {
            return resposta(false, "JSON inválido: ${e.message}")
        }
        // A document without a 'linhas' array is rejected. An empty array is accepted and still
        // opens the printer.
        val linhas = doc.optJSONArray("linhas")
            ?: return resposta(false, "JSON sem a lista 'linhas'")

        // The mode is resolved once per receipt, so every line goes through the same path.
        return if (modoAtivo() == ImpressoraConfig.MODO_INTERNA) {
            imprimirCupomInterna(linhas)
        } else {
            imprimirCupomUsb(linhas)
        }
    }

    /** Imprime uma unica linha de texto. */
    fun imprimirTexto(texto: String, alinhamento: Int, estilo: Int, tamanho: Int): String {
        // Wraps the single line in the receipt format, so it passes through the same validation
        // and mode dispatch as a full receipt.
        val linha = JSONObject()
        linha.put("tipo", "texto")
        linha.put("texto", texto)
        linha.put("alinhamento", alinhamento)
        linha.put("estilo", estilo)
        linha.put("tamanho", tamanho)
        val doc = JSONObject().put("linhas", JSONArray().put(linha))
        return imprimirCupom(doc.toString())
    }

    /** Aciona a gaveta de dinheiro conectada a impressora. */
    fun abrirGaveta(): String {
        return if (modoAtivo() == ImpressoraConfig.MODO_INTERNA) {
            // Here the SDK's last error is returned as it is, whereas imprimirCupomInterna
            // substitutes a default message when that error is empty.
            if (!abrirInterna()) return resposta(false, ImpressoraAltania.ultimoErro)
            val r = ImpressoraAltania.abrirGaveta()
            // The connection is closed before the result is checked, so a failed drawer pulse
            // still releases the printer.
            ImpressoraAltania.fecharConexao()
            val ok = ImpressoraAltania.sucesso(r)
            resposta(ok,
                if (ok) "Gaveta acionada" else ImpressoraAltania.descreverErro(r))
        } else {
            // Sends only the drawer pulse for the configured pin, reusing an open USB connection
            // if there is one.
            enviarUsb(EscPos.abrirGaveta(config.pinoGaveta))
        }
    }

    /** Cupom de teste cobrindo varios estilos (usa tambem o peso da balanca). */
    fun imprimirTeste(): String {
        val linhas = JSONArray()

        fun texto(t: String, alin: Int = 0, estilo: Int = 0, tam: Int = 0): JSONObject {
            val o = JSONObject()
            o.put("tipo", "texto"); o.put("texto", t)
            o.put("alinhamento", alin); o.put("estilo", estilo); o.put("tamanho", tam)
            return o
        }
        fun sep(): JSONObject = JSONObject().put("tipo", "separador")

        // The line labels pair estilo 8 with bold, estilo 2 with underline and tamanho 17 with
        // doubled size; these values pass unchanged to either mode.
        linhas.put(texto("*** TESTE M2 ***", alin = 1, estilo = 8, tam = 17))
        linhas.put(texto(""))
        linhas.put(texto("Acentuação: ção ãõ é ú Ç"))
        linhas.put(sep())
        linhas.put(texto("Esquerda", alin = 0))
        linhas.put(texto("Centro", alin = 1))
        linhas.put(texto("Direita", alin = 2))
        linhas.put(sep())
        linhas.put(texto("Negrito", estilo = 8))
        linhas.put(texto("Sublinhado", estilo = 2))
        linhas.put(texto("Dobrado", tam = 17))
        linhas.put(sep())
        linhas.put(texto("Peso da balança:"))
        // Prints the scale's last reading, or a placeholder when there is none.
        linhas.put(texto(pesoAtualFormatado(), alin = 1, estilo = 8, tam = 17))
        // Code 8 data with no set prefix, so ajustarDadosCodigoBarras turns it into {BM2TESTE123.
        linhas.put(JSONObject().put("tipo", "codigobarras").put("codigo", 8).put("dados", "M2TESTE123"))
        linhas.put(JSONObject().put("tipo", "qrcode").put("dados", "https://github.com/AltaniaDeveloperCommunity"))
        // descricaoModo runs while the document is being built, before printing starts, so this
        // line shows the mode resolved at that moment.
        linhas.put(texto("Modo: ${descricaoModo()}", alin = 1))
        linhas.put(JSONObject().put("tipo", "avanco").put("linhas", 3))
        linhas.put(JSONObject().put("tipo", "corte"))

        return imprimirCupom(JSONObject().put("linhas", linhas).toString())
    }

    /**
     * Para CODE128 (codigo 8) adiciona o prefixo '{B' (conjunto B) quando os
     * dados nao trazem um prefixo de conjunto.
     */
    private fun ajustarDadosCodigoBarras(codigo: Int, dados: String): String {
        // Example: code 8 with data '123' becomes '{B123'. Data such as '{C1234', or any code
        // other than 8, is left unchanged.
        return if (codigo == 8 && !dados.startsWith("{")) "{B$dados" else dados
    }

    private fun pesoAtualFormatado(): String {
        // Locale.US keeps the decimal separator a dot: a weight of 1.5 with unit kg becomes '1.500
        // kg'.
        val l = BalancaManager.ultimaLeitura ?: return "--- (balança off)"
        return String.format(Locale.US, "%.3f %s", l.peso, l.unidade)
    }

    // ------------------------------------------------------------------
    // Modo INTERNA (SDK Altania)
    // ------------------------------------------------------------------

    private fun abrirInterna(): Boolean {
        // Returns false without recording a reason; callers read ImpressoraAltania.ultimoErro for
        // the message.
        if (!ImpressoraAltania.disponivel()) return false
        activity?.let { ImpressoraAltania.setActivity(it) }
        if (!ImpressoraAltania.sucesso(ImpressoraAltania.abrirConexao())) return false
        // The result of inicializar is ignored; only the result of abrirConexao decides success.
        ImpressoraAltania.inicializar()
        return true
    }

    private fun imprimirCupomInterna(linhas: JSONArray): String {
        if (!abrirInterna()) {
            // When the SDK left no error text, a default message is returned instead.
            return resposta(false, ImpressoraAltania.ultimoErro.ifEmpty { "Não abriu a impressora interna" })
        }
        // Itens que falham sao pulados (e contados), em vez de abortar o
        // cupom inteiro — assim o resto ainda sai impresso.
        val falhas = mutableListOf<String>()
        try {
            for (i in 0 until linhas.length()) {
                // Entries that are not objects are skipped and do not count as failures.
                val o = linhas.optJSONObject(i) ?: continue
                // A missing or unknown 'tipo' falls through to the text branch.
                val r = when (o.optString("tipo", "texto")) {
                    "separador" -> ImpressoraAltania.imprimirTexto("-".repeat(config.colunas) + "\n", 0, 0, 0)
                    "qrcode" -> ImpressoraAltania.qrcode(
                        o.optString("dados"), o.optInt("tamanho", 4), o.optInt("correcao", 1))
                    "codigobarras" -> ImpressoraAltania.codigoBarras(
                        o.optInt("codigo", 8),
                        ajustarDadosCodigoBarras(o.optInt("codigo", 8), o.optString("dados")),
                        o.optInt("altura", 60),
                        o.optInt("largura", 2), o.optInt("hri", 2))
                    "avanco" -> ImpressoraAltania.avancarPapel(o.optInt("linhas", 1))
                    "gaveta" -> ImpressoraAltania.abrirGaveta()
                    "corte" -> {
                        // The same feed count is used for the explicit feed and is passed to
                        // cortarComFallback.
                        val avanco = o.optInt("avanco", AVANCO_ANTES_CORTE)
                        ImpressoraAltania.avancarPapel(avanco)
                        val res = ImpressoraAltania.cortarComFallback(avanco, config.corteParcial)
                        log("Corte via ${ImpressoraAltania.ultimaViaCorte}")
                        res
                    }
                    else -> ImpressoraAltania.imprimirTexto(
                        o.optString("texto") + "\n",
                        o.optInt("alinhamento", 0), o.optInt("estilo", 0), o.optInt("tamanho", 0))
                }
                // A failed item is recorded with its index and type, for example 'linha 3
                // (qrcode): ...', and printing continues with the next line.
                if (!ImpressoraAltania.sucesso(r)) {
                    val motivo = ImpressoraAltania.descreverErro(r)
                    val falha = "linha $i (${o.optString("tipo")}): $motivo"
                    log("Pulou $falha")
                    falhas.add(falha)
                }
            }
            // Logged even when some items failed.
            log("Cupom impresso (interna, ${linhas.length()} linhas)")
            // Only the first failure's detail goes into the response; the others appear only in
            // the log.
            return if (falhas.isEmpty()) resposta(true, "Impresso")
            else resposta(false, "Impresso sem ${falhas.size} item(ns) — ${falhas.first()}")
        } finally {
            // Runs on every exit from the try block, including exceptions thrown by the SDK, so
            // the connection is not left open.
            ImpressoraAltania.fecharConexao()
        }
    }

    // ------------------------------------------------------------------
    // Modo EXTERNA (USB ESC/POS)
    // ------------------------------------------------------------------

    /** Procura um dispositivo USB que seja uma impressora (classe 7). */
    private fun acharImpressoraUsb(): UsbDevice? {
        val ctx = appContext ?: return null
        val mgr = ctx.getSystemService(Context.USB_SERVICE) as UsbManager
        val lista = mgr.deviceList.values

        // 1) Se VID/PID configurados, usa exatamente esse.
        if (config.vendorId != 0 || config.productId != 0) {
            // When either ID is set, both must match. If no attached device matches, the search
            // falls back to the printer-class scan below rather than failing.
            lista.firstOrNull { it.vendorId == config.vendorId && it.productId == config.productId }
                ?.let { return it }
        }
        // 2) Senao, primeiro dispositivo com interface de impressora (classe 7).
        return lista.firstOrNull { dev ->
            (0 until dev.interfaceCount).any { dev.getInterface(it).interfaceClass == UsbConstants.USB_CLASS_PRINTER }
        }
    }

    /** Abre a conexao e a interface de impressora. Erro traduzido em String ou null se ok. */
    private fun abrirUsb(): String? {
        // An existing connection is reused, so discovery, permission and claiming happen only on
        // the first send or after fecharUsb.
        if (usbEndpoint != null) return null // ja aberta
        val ctx = appContext ?: return "App não inicializado"
        val mgr = ctx.getSystemService(Context.USB_SERVICE) as UsbManager
        val dev = acharImpressoraUsb() ?: return "Nenhuma impressora USB encontrada"

        // Permission is asked for asynchronously: this call fails now, and the user must retry
        // after accepting. The result is broadcast with ACAO_PERMISSAO_USB.
        if (!mgr.hasPermission(dev)) {
            solicitarPermissaoUsb(ctx, dev)
            return "Sem permissão USB — aceite o pedido na tela e tente de novo"
        }

        // Takes the first printer-class interface, even when the device itself was picked by a
        // VID/PID match.
        val iface = (0 until dev.interfaceCount).map { dev.getInterface(it) }
            .firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_PRINTER }
            ?: return "Dispositivo não expõe interface de impressora"

        // Endpoint bulk de saida (OUT).
        val endpoint = (0 until iface.endpointCount).map { iface.getEndpoint(it) }
            .firstOrNull { it.direction == UsbConstants.USB_DIR_OUT && it.type == UsbConstants.USB_ENDPOINT_XFER_BULK }
            ?: return "Impressora sem endpoint de saída"

        val conn = mgr.openDevice(dev) ?: return "Falha ao abrir o dispositivo USB"
        // The claim is forced, which detaches a kernel driver bound to the interface. On failure
        // the connection is closed, so nothing stays half open.
        if (!conn.claimInterface(iface, true)) {
            conn.close()
            return "Não consegui reservar a interface da impressora"
        }

        // State is stored only after every step has succeeded.
        usbConnection = conn
        usbInterface = iface
        usbEndpoint = endpoint
        log("Impressora USB aberta: ${dev.productName ?: "%04X:%04X".format(dev.vendorId, dev.productId)}")
        return null
    }

    /** Pede a permissao do usuario para o dispositivo USB. */
    private fun solicitarPermissaoUsb(ctx: Context, dev: UsbDevice) {
        val mgr = ctx.getSystemService(Context.USB_SERVICE) as UsbManager
        // FLAG_IMMUTABLE is passed from Android 12 (S) on, where PendingIntents must declare
        // mutability.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            PendingIntent.FLAG_IMMUTABLE else 0
        val pi = PendingIntent.getBroadcast(ctx, 0, Intent(ACAO_PERMISSAO_USB), flags)
        mgr.requestPermission(dev, pi)
    }

    /**
     * Every step is null-guarded, so it can be called when nothing is open; the fields are cleared
     * even if closing throws.
     */
    fun fecharUsb() {
        try {
            usbInterface?.let { usbConnection?.releaseInterface(it) }
            usbConnection?.close()
        } catch (e: Exception) {
            log("Erro ao fechar USB: ${e.message}")
        }
        usbConnection = null
        usbInterface = null
        usbEndpoint = null
    }

    private fun enviarUsb(bytes: ByteArray): String {
        // Opens the connection on demand, and any error text from abrirUsb becomes the failed
        // response.
        abrirUsb()?.let { return resposta(false, it) }
        val conn = usbConnection ?: return resposta(false, "USB não conectada")
        val ep = usbEndpoint ?: return resposta(false, "USB sem endpoint")

        var enviado = 0
        while (enviado < bytes.size) {
            val tamanho = min(PACOTE, bytes.size - enviado)
            // Each call sends at most PACOTE bytes starting at offset enviado. The loop advances
            // by the count actually written, so a partial transfer continues from where it
            // stopped.
            val n = conn.bulkTransfer(ep, bytes, enviado, tamanho, TIMEOUT_MS)
            if (n < 0) {
                // A negative result closes the connection, so the next send finds and claims the
                // device again.
                fecharUsb()
                return resposta(false, "Falha ao enviar após $enviado bytes")
            }
            enviado += n
        }
        log("Cupom impresso (USB, $enviado bytes)")
        return resposta(true, "Impresso")
    }

    private fun imprimirCupomUsb(linhas: JSONArray): String {
        // The whole receipt is built in memory and sent in one enviarUsb call, so if building a
        // line throws, nothing is transmitted.
        val out = ByteArrayOutputStream()
        // Every receipt starts with the reset, followed by the code page selection.
        out.write(EscPos.inicializar())
        // Pagina de codigo CP850 para a acentuacao.
        out.write(EscPos.paginaCodigo850())

        for (i in 0 until linhas.length()) {
            val o = linhas.optJSONObject(i) ?: continue
            when (o.optString("tipo", "texto")) {
                "separador" -> out.write(EscPos.separador(config.colunas))
                "qrcode" -> {
                    // Alinhamento proprio do QR, centralizado por padrao.
                    out.write(EscPos.alinhamento(o.optInt("alinhamento", 1)))
                    // QR codes and barcodes default to centered, while text defaults to left. The
                    // trailing newline starts the next item on a fresh line.
                    out.write(EscPos.qrcode(o.optString("dados"), o.optInt("tamanho", 4), o.optInt("correcao", 1)))
                    out.write('\n'.code)
                }
                "codigobarras" -> {
                    out.write(EscPos.alinhamento(o.optInt("alinhamento", 1)))
                    out.write(EscPos.codigoBarras(
                        o.optInt("codigo", 8),
                        ajustarDadosCodigoBarras(o.optInt("codigo", 8), o.optString("dados")),
                        o.optInt("altura", 60), o.optInt("largura", 2), o.optInt("hri", 2)))
                    out.write('\n'.code)
                }
                "avanco" -> out.write(EscPos.avancarPapel(o.optInt("linhas", 1)))
                "gaveta" -> out.write(EscPos.abrirGaveta(config.pinoGaveta))
                "corte" -> {
                    // Feeds AVANCO_ANTES_CORTE lines by default before cutting, the same default
                    // as the internal path.
                    out.write(EscPos.avancarPapel(o.optInt("avanco", AVANCO_ANTES_CORTE)))
                    out.write(EscPos.cortar(config.corteParcial))
                }
                else -> { // texto
                    // Alignment is not reset after the line, so it stays in effect for later items
                    // that set none, such as separators.
                    out.write(EscPos.alinhamento(o.optInt("alinhamento", 0)))
                    out.write(EscPos.estilo(o.optInt("estilo", 0)))
                    out.write(EscPos.tamanho(o.optInt("tamanho", 0)))
                    out.write(EscPos.texto(o.optString("texto") + "\n"))
                    // reseta tamanho/estilo apos a linha para nao vazar pro proximo
                    out.write(EscPos.estilo(0)); out.write(EscPos.tamanho(0))
                }
            }
        }
        // The returned JSON comes from enviarUsb, which also handles opening the connection and
        // sending in chunks.
        return enviarUsb(out.toByteArray())
    }

    // ------------------------------------------------------------------

    private fun resposta(ok: Boolean, msg: String): String =
        JSONObject().put("ok", ok).put("msg", msg).put("modo", descricaoModo()).toString()

    /**
     * toList runs inside the posted block, so observers that are added or removed during a
     * callback do not disturb the iteration.
     */
    private fun log(msg: String) {
        main.post { observers.toList().forEach { it.onLog(msg) } }
    }
}
