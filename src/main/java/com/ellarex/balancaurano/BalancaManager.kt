package com.ellarex.balancaurano

import android.content.Context
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.Looper

import com.hoho.android.usbserial.driver.CdcAcmSerialDriver
import com.hoho.android.usbserial.driver.ProbeTable
import com.hoho.android.usbserial.driver.UsbSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber
import com.hoho.android.usbserial.util.SerialInputOutputManager

/**
 * Gerencia a conexão com a balança via USB-serial usando a biblioteca
 * usb-serial-for-android. Objeto singleton que guarda o estado de conexão
 * e a última leitura.
 *
 * O listener recebe bytes com `onNewData(byte[])` e erros com
 * `onRunError(Exception)`.
 */
object BalancaManager : SerialInputOutputManager.Listener {

    interface Observer {
        fun onLeitura(leitura: Leitura) {}
        fun onLog(msg: String) {}
        fun onConexaoMudou(conectado: Boolean, descricao: String) {}
    }

    private var appContext: Context? = null
    private var port: UsbSerialPort? = null
    private var io: SerialInputOutputManager? = null

    /**
     * Serial callbacks arrive on the I/O manager's thread and are posted through this handler, so
     * parsing, the line buffer and the reading state are only touched on the main looper.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Every notification loops over a toList() copy, so an observer may add or remove observers
     * inside its own callback without breaking the loop.
     */
    private val observers = mutableListOf<Observer>()
    /**
     * Holds received text that has no CR or LF yet, so a reading split across several USB packets
     * is parsed only once it is complete.
     */
    private val buffer = StringBuilder()

    var ultimaLeitura: Leitura? = null
        private set
    var ultimoTimestamp: Long = 0L
        private set
    var config: BalancaConfig = BalancaConfig()
        private set

    /**
     * Keeps at most the three most recent parsed weights; stability by repetition is judged from
     * them.
     */
    private val ultimosValores = ArrayDeque<Double>()

    val conectado: Boolean get() = port != null

    /**
     * Only the first call stores the application context and loads the saved config. Later calls
     * are ignored, so config changes after that go through aplicarConfig.
     */
    fun init(ctx: Context) {
        if (appContext == null) {
            appContext = ctx.applicationContext
            config = BalancaConfig.carregar(ctx)
        }
    }

    fun addObserver(o: Observer) { if (!observers.contains(o)) observers += o }
    fun removeObserver(o: Observer) { observers.remove(o) }

    fun aplicarConfig(novaConfig: BalancaConfig, salvar: Boolean = true, reconectar: Boolean = false) {
        config = novaConfig
        if (salvar) appContext?.let { novaConfig.salvar(it) }
        // Reopens an open connection so the new port, baud and frame take effect.
        if (reconectar && conectado) { desconectar(); conectar() }
    }

    /**
     * Returns true at once if a port is already open. Otherwise it finds a driver, checks USB
     * permission, opens the device, then sets the line parameters. Each failure is logged,
     * reported to observers and returns false.
     */
    fun conectar(): Boolean {
        val ctx = appContext ?: return false
        if (port != null) return true

        val usbManager = ctx.getSystemService(Context.USB_SERVICE) as UsbManager
        val driver = escolherDriver(usbManager)
        if (driver == null) {
            log("Nenhum dispositivo serial USB encontrado.")
            notificarConexao(false, "Sem dispositivo")
            return false
        }

        if (!usbManager.hasPermission(driver.device)) {
            log("Sem permissão USB para o dispositivo.")
            notificarConexao(false, "Sem permissão")
            return false
        }

        val connection = usbManager.openDevice(driver.device)
        if (connection == null) {
            log("Falha ao abrir a conexão USB.")
            notificarConexao(false, "Erro ao abrir")
            return false
        }

        // Clamps the saved index to the driver's ports, so portIndex 3 on a two-port driver
        // selects port 1.
        val idx = config.portIndex.coerceIn(0, driver.ports.size - 1)
        val p = driver.ports[idx]
        return try {
            p.open(connection)
            p.setParameters(config.baud, config.dataBits, config.stopBits, config.parity)
            // A failure to set DTR or RTS is only logged. The connection still goes ahead.
            try {
                p.dtr = true
                p.rts = true
            } catch (e: Exception) {
                log("Aviso DTR/RTS: ${e.message}")
            }
            port = p
            // Text and weights left from an earlier session are dropped, so they cannot merge with
            // the new stream.
            buffer.clear()
            ultimosValores.clear()

            io = SerialInputOutputManager(p, this).apply {
                start()
            }
            log("Conectado: ${config.descricaoCurta()}")
            notificarConexao(true, config.descricaoCurta())

            // Polling runs only in command mode with a command set. Removing pending posts first
            // keeps a reconnect from starting a second polling loop.
            if (!config.modoContinuo && config.comando.isNotEmpty()) {
                main.removeCallbacks(pollRunnable)
                main.post(pollRunnable)
            }
            true
        } catch (e: Exception) {
            // Closes both the port and the raw connection, so a failed open leaves the manager
            // disconnected.
            log("Erro ao abrir a porta: ${e.message}")
            try { p.close() } catch (_: Exception) {}
            try { connection.close() } catch (_: Exception) {}
            port = null
            notificarConexao(false, "Erro")
            false
        }
    }

    fun desconectar() {
        // Stops polling first. The listener is detached before stop() so no further data reaches
        // processar, and the state is reset even if closing throws.
        main.removeCallbacks(pollRunnable)
        try {
            io?.setListener(null)
            io?.stop()
            port?.close()
        } catch (e: Exception) {
            log("Erro ao desconectar: ${e.message}")
        }
        io = null
        port = null
        notificarConexao(false, "Desconectado")
    }

    fun enviar(bytes: ByteArray) {
        val p = port ?: run { log("Não conectado."); return }
        try {
            // Write timeout is 1000 ms. Errors are logged and not rethrown.
            p.write(bytes, 1000)
            log("TX: ${PesoParser.paraTextoLegivel(bytes)}")
        } catch (e: Exception) {
            log("Erro ao enviar: ${e.message}")
        }
    }

    /**
     * Sends the configured command, then schedules itself again. It stops once the port is closed
     * or continuous mode is on. An interval of 20 ms is raised to 50.
     */
    private val pollRunnable = object : Runnable {
        override fun run() {
            if (port == null || config.modoContinuo) return
            enviar(PesoParser.interpretarEscapes(config.comando))
            main.postDelayed(this, config.intervaloMs.coerceAtLeast(50))
        }
    }

    /**
     * If the default prober finds nothing, every attached device is probed as CDC ACM. A driver
     * matching the saved vendor and product IDs wins; otherwise the first candidate is used.
     */
    private fun escolherDriver(manager: UsbManager): UsbSerialDriver? {
        var candidatos = UsbSerialProber.getDefaultProber().findAllDrivers(manager)
        if (candidatos.isEmpty()) {
            val tabela = ProbeTable()
            for (d in manager.deviceList.values) {
                tabela.addProduct(d.vendorId, d.productId, CdcAcmSerialDriver::class.java)
            }
            candidatos = UsbSerialProber(tabela).findAllDrivers(manager)
        }
        if (candidatos.isEmpty()) return null
        return candidatos.firstOrNull { it.device.vendorId == config.vendorId && it.device.productId == config.productId }
            ?: candidatos[0]
    }

    /**
     * Splits on CR or LF. "ST,GS,1.250\r\n" yields one line at CR, then an empty line at LF, which
     * is skipped. More than 64 chars with no terminator are parsed as one line and dropped.
     */
    private fun processar(data: ByteArray) {
        log("RX: ${PesoParser.paraTextoLegivel(data)}")
        buffer.append(String(data, Charsets.US_ASCII))

        while (true) {
            val idx = buffer.indexOfAny(charArrayOf('\r', '\n'))
            if (idx < 0) break
            val linha = buffer.substring(0, idx).trim()
            buffer.delete(0, idx + 1)
            if (linha.isNotEmpty()) interpretar(linha)
        }

        if (buffer.length > 64) {
            interpretar(buffer.toString())
            buffer.clear()
        }
    }

    private fun interpretar(linha: String) {
        // Lines the parser rejects leave the last reading and the repeat history unchanged.
        val bruta = PesoParser.parse(linha, config.divisor) ?: return
        ultimosValores.addLast(bruta.peso)
        while (ultimosValores.size > 3) ultimosValores.removeFirst()
        // Estável quando as três últimas leituras têm o mesmo peso
        val estavelPorRepeticao = ultimosValores.size == 3 && ultimosValores.all { it == bruta.peso }

        // Linhas iniciadas por ST/US já trazem a estabilidade informada pela balança
        val ehToledo = linha.startsWith("ST", true) || linha.startsWith("US", true)
        val leitura = if (ehToledo) bruta else bruta.copy(estavel = estavelPorRepeticao)

        ultimaLeitura = leitura
        ultimoTimestamp = System.currentTimeMillis()
        observers.toList().forEach { it.onLeitura(leitura) }
    }

    private fun log(msg: String) = observers.toList().forEach { it.onLog(msg) }
    private fun notificarConexao(conectado: Boolean, descricao: String) =
        observers.toList().forEach { it.onConexaoMudou(conectado, descricao) }

    /**
     * Copies nothing and does no work on the reader thread. It only hands the bytes to the main
     * looper.
     */
    override fun onNewData(data: ByteArray) {
        main.post { processar(data) }
    }

    /**
     * Any reader error ends the connection. Observers get the error text, then a disconnected
     * notice.
     */
    override fun onRunError(e: Exception) {
        main.post {
            log("Erro de comunicação: ${e.message}")
            desconectar()
        }
    }
}
