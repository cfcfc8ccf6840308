package com.ellarex.balancaurano

import android.content.Context
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.Looper
import com.hoho.android.usbserial.driver.CdcAcmSerialDriver
import com.hoho.android.usbserial.driver.ProbeTable
import com.hoho.android.usbserial.driver.UsbSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber
import kotlin.text.Charsets

/**
 * Sonda o OTG procurando a balança rodando [PesoParser.respostaEhBalanca].
 *
 * Estratégia (roda fora da main thread, em uma Thread dedicada):
 *  1. Lista todos os conversores USB-serial reconhecidos
 *  2. Para cada porta, tenta baud rates e formatos de quadro comuns
 *  3. Para cada combinação, abre a porta e:
 *     a. Escuta passivamente ([ESCUTA_PASSIVA_MS]) pra ver se a balança já
 *        está transmitindo sem ser pedida (modo "stream")
 *     b. Se não houver peso válido, manda ENQ + comandos comuns e tenta de novo
 *  4. Quando ler peso válido, para e devolve o [BalancaConfig].
 *
 * Cada chamada para a UI passa por [Handler] da main thread.
 */
class ScannerBalanca(
    private val context: Context,
    private val onProgresso: (String) -> Unit,
    private val onLog: (String) -> Unit,
    private val onResultado: (BalancaConfig?, Leitura?) -> Unit,
) {

    @Volatile private var cancelado = false
    private var thread: Thread? = null
    private val main = Handler(Looper.getMainLooper())

    fun cancelar() {
        // The flag is set before interrupting, so the thread sees it as soon as it wakes.
        cancelado = true
        // Pode estar bloqueado em port.read() por até a janela de timeout, mas
        // setamos a flag e a thread sai assim que retornar do read.
        thread?.interrupt()
    }

    fun iniciar() {
        // Clearing the flag lets the same instance scan again after a cancel.
        cancelado = false
        val t = Thread {
            varrer()
        }
        t.start()
        thread = t
    }

    private fun varrer() {
        val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        val drivers = encontrarDrivers(usbManager)
        if (drivers.isEmpty()) {
            logMain(
                "Nenhum conversor serial USB encontrado. " +
                    "Confira o cabo OTG e se a balança está ligada."
            )
            // Each return in this method posts exactly one onResultado, with null, null whenever
            // no scale was found.
            main.post { onResultado(null, null) }
            return
        }

        // Pré-check: todos têm permissão?
        val semPermissao = drivers.filter { !usbManager.hasPermission(it.device) }
        if (semPermissao.isNotEmpty()) {
            logMain(
                "Sem permissão USB para ${semPermissao.size} dispositivo(s). " +
                    "Conceda a permissão e rode a varredura de novo."
            )
            main.post { onResultado(null, null) }
            return
        }

        val totalPortas = drivers.sumOf { it.ports.size }
        // For example, 1 port × 8 bauds × 2 frames = 16 combinations.
        val totalCombinacoes = totalPortas * BAUDS.size * FRAMES.size
        var tentativa = 0

        logMain("Iniciando varredura: $totalCombinacoes combinações de porta/baud/paridade.")

        for (driver in drivers) {
            val dev = driver.device
            logMain(
                "Dispositivo: ${driver.javaClass.simpleName} " +
                    "VID=0x${"%04X".format(dev.vendorId)} " +
                    "PID=0x${"%04X".format(dev.productId)} " +
                    "(${driver.ports.size} porta[s])"
            )

            for ((portIdx, port) in driver.ports.withIndex()) {
                for (baud in BAUDS) {
                    for (frame in FRAMES) {
                        // Cancellation is checked between combinations. A cancelled scan still
                        // reports null, null.
                        if (cancelado) {
                            logMain("Varredura cancelada.")
                            main.post { onResultado(null, null) }
                            return
                        }
                        tentativa++
                        progressoMain(
                            "[$tentativa/$totalCombinacoes] " +
                                "porta $portIdx @ $baud ${frame.nome}"
                        )

                        val res = testarCombinacao(
                            usbManager, driver, port, portIdx, baud, frame
                        )
                        if (res != null) {
                            val (config, leitura) = res
                            logMain("")
                            logMain("✔ BALANÇA ENCONTRADA")
                            logMain(config.descricaoCompleta())
                            logMain("Peso lido no teste: ${leitura.peso} ${leitura.unidade}")
                            progressoMain("Encontrada: ${config.descricaoCurta()}")
                            main.post { onResultado(config, leitura) }
                            return
                        }
                        // Curto descanso entre combinações
                        dormir(PAUSA_ENTRE_PORTAS_MS)
                    }
                }
            }
        }

        logMain("")
        logMain("Varredura terminou sem achar peso válido.")
        logMain(
            "Confira no menu da balança: transmissão serial ligada, modo contínuo " +
                "ou sob comando, e ASCII."
        )
        progressoMain("Não encontrada")
        main.post { onResultado(null, null) }
    }

    /**
     * Tenta uma combinação completa. Devolve (config, leitura) se OK.
     * A porta e a conexão são sempre fechadas antes de retornar.
     */
    private fun testarCombinacao(
        usbManager: UsbManager,
        driver: UsbSerialDriver,
        port: UsbSerialPort,
        portIdx: Int,
        baud: Int,
        frame: Frame,
    ): Pair<BalancaConfig, Leitura>? {
        // null means the device could not be opened. It counts as a miss and the scan moves on.
        val conn = usbManager.openDevice(driver.device)
        if (conn == null) {
            logMain("  não consegui abrir a conexão USB")
            return null
        }
        val resultado = try {
            sondar(driver, port, conn, portIdx, baud, frame)
        } catch (e: Exception) {
            logMain("  erro em $baud ${frame.nome}: ${e.message}")
            fecharSilencioso(port, conn)
            return null
        } catch (t: Throwable) {
            fecharSilencioso(port, conn)
            throw t
        }
        if (resultado == null) {
            fecharSilencioso(port, conn)
            return null
        }
        // The success path closes the port and connection too, so the caller gets only the config
        // and reading and must reopen the device with that config to read weight.
        port.close()
        conn.close()
        return resultado
    }

    private fun sondar(
        driver: UsbSerialDriver,
        port: UsbSerialPort,
        conn: UsbDeviceConnection,
        portIdx: Int,
        baud: Int,
        frame: Frame,
    ): Pair<BalancaConfig, Leitura>? {
        port.open(conn)
        // Parameters can only be set after open.
        port.setParameters(baud, frame.dataBits, frame.stopBits, frame.parity)
        try {
            port.dtr = true
            port.rts = true
        } catch (_: Exception) {
            // Não suportado pelo chip — ok, segue.
        }

        val configBase = BalancaConfig(
            vendorId = driver.device.vendorId,
            productId = driver.device.productId,
            portIndex = portIdx,
            baud = baud,
            dataBits = frame.dataBits,
            parity = frame.parity,
            stopBits = frame.stopBits,
        )

        // 1) Limpa buffer RX, escuta passivamente
        limparBuffer(port)
        // Listening comes before sending anything, so a scale in continuous mode is found without
        // receiving any command.
        val rx1 = ler(port, ESCUTA_PASSIVA_MS)
        if (rx1.isNotEmpty()) {
            logMain("  passivo RX: ${PesoParser.paraTextoLegivel(rx1)}")
            val txt = String(rx1, Charsets.US_ASCII)
            PesoParser.respostaEhBalanca(txt)?.let { leitura ->
                val cfg = configBase.copy(
                    modoContinuo = true,
                    divisor = PesoParser.detectarDivisor(leitura.bruto),
                )
                return cfg to leitura
            }
        }

        // 2) Tenta cada comando de requisição
        for ((cmdCodigo, cmdName) in COMANDOS) {
            if (cancelado) return null
            // Drains leftover bytes so this reply isn't mixed with output from the previous
            // command or the passive window.
            limparBuffer(port)
            val bytesTx = PesoParser.interpretarEscapes(cmdCodigo)
            try {
                port.write(bytesTx, 600)
            } catch (e: Exception) {
                logMain("  falha ao enviar $cmdName: ${e.message}")
                // A failed write skips only this command.
                continue
            }
            val rx = ler(port, ESPERA_COMANDO_MS)
            if (rx.isNotEmpty()) {
                val txtLog = PesoParser.paraTextoLegivel(rx)
                logMain("  TX $cmdName → RX: $txtLog")
                val txt = String(rx, Charsets.US_ASCII)
                PesoParser.respostaEhBalanca(txt)?.let { leitura ->
                    val cfg = configBase.copy(
                        modoContinuo = false,
                        comando = cmdCodigo,
                        divisor = PesoParser.detectarDivisor(leitura.bruto),
                    )
                    return cfg to leitura
                }
            }
        }
        return null
    }

    private fun fecharSilencioso(port: UsbSerialPort, conn: UsbDeviceConnection) {
        // Each close is guarded separately, so the connection is closed even if closing the port
        // throws.
        try { port.close() } catch (_: Exception) {}
        try { conn.close() } catch (_: Exception) {}
    }

    /**
     * Lê bytes do port por até [janelaMs] milissegundos, em reads de no
     * máximo 200 ms cada. Para ao estourar o tempo, ao passar de 256 bytes,
     * em erro de leitura ou quando cancelado. Retorna o que foi acumulado
     * (vazio se nada chegou).
     */
    private fun ler(port: UsbSerialPort, janelaMs: Long): ByteArray {
        val buf = ByteArray(512)
        val acumulado = mutableListOf<Byte>()
        val deadline = System.currentTimeMillis() + janelaMs
        while (System.currentTimeMillis() < deadline && !cancelado) {
            // Each read is capped at 200 ms, so the cancel flag is rechecked at least that often.
            // A 700 ms passive window is roughly reads of 200, 200, 200 and 100 ms.
            val restante = (deadline - System.currentTimeMillis()).toInt()
            if (restante <= 0) break
            val n = try {
                port.read(buf, restante.coerceAtMost(200))
            } catch (_: Exception) {
                break
            }
            if (n > 0) {
                for (i in 0 until n) acumulado.add(buf[i])
                // Stops once past 256 bytes, but a single read can add up to 512 more, so the
                // result can be longer than 256.
                if (acumulado.size > 256) break   // sem precisar de mais
            }
        }
        return acumulado.toByteArray()
    }

    /** Lê tudo que estiver no buffer (sem esperar) para zerar o RX. */
    private fun limparBuffer(port: UsbSerialPort) {
        val buf = ByteArray(256)
        // Faz até 3 reads curtos; para no primeiro vazio ou com erro.
        repeat(3) {
            val n = try {
                // At most 3 reads of 30 ms each, about 90 ms in total. It stops at the first empty
                // read or error.
                port.read(buf, 30)
            } catch (_: Exception) {
                return
            }
            if (n <= 0) return
        }
    }

    private fun encontrarDrivers(usbManager: UsbManager): List<UsbSerialDriver> {
        val padrao = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager)
        // The fallback only runs when the default prober recognizes no chip.
        if (padrao.isNotEmpty()) return padrao

        // Fallback: tenta abrir como CDC-ACM tudo que estiver conectado.
        val dispositivos = usbManager.deviceList.values
        if (dispositivos.isEmpty()) return emptyList()
        logMain("Nenhum chip conhecido. Tentando CDC-ACM nos dispositivos plugados...")
        val table = ProbeTable().apply {
            for (d in dispositivos) {
                // Every plugged-in device is tried as CDC-ACM. findAllDrivers can still return an
                // empty list.
                addProduct(d.vendorId, d.productId, CdcAcmSerialDriver::class.java)
                logMain(
                    "  candidato: VID=0x${"%04X".format(d.vendorId)} " +
                        "PID=0x${"%04X".format(d.productId)}"
                )
            }
        }
        return UsbSerialProber(table).findAllDrivers(usbManager)
    }

    private fun dormir(ms: Long) {
        // cancelar interrupts the thread. The sleep swallows that interrupt and the next loop pass
        // sees the cancelado flag instead.
        try { Thread.sleep(ms) } catch (_: InterruptedException) { /* ok */ }
    }

    /**
     * Posting to the main looper runs the callbacks on the main thread in the order they were
     * sent.
     */
    private fun logMain(msg: String) = main.post { onLog(msg) }
    private fun progressoMain(msg: String) = main.post { onProgresso(msg) }

    companion object {
        private const val ESCUTA_PASSIVA_MS = 700L
        private const val ESPERA_COMANDO_MS = 350L
        private const val PAUSA_ENTRE_PORTAS_MS = 120L

        /**
         * Order sets the scan order, and the first combination that yields a valid weight wins.
         * With no scale on a port, each combination waits about 700 + 7×350 + 120 = 3270 ms plus
         * buffer clears, so 16 combinations take close to a minute.
         */
        private val BAUDS = listOf(9600, 4800, 2400, 19200, 38400, 1200, 57600, 115200)

        /** 8N1 primeiro, depois 7E1. */
        private val FRAMES = listOf(
            Frame(8, UsbSerialPort.PARITY_NONE, UsbSerialPort.STOPBITS_1, "8N1"),
            Frame(7, UsbSerialPort.PARITY_EVEN, UsbSerialPort.STOPBITS_1, "7E1"),
        )

        /**
         * Comandos a tentar — em ordem. Strings escapadas literalmente
         * ("\\r\\n" = CR+LF).
         */
        private val COMANDOS = listOf(
            "\\x05" to "ENQ",
            "P\\r\\n" to "P",
            "W\\r\\n" to "W",
            "S\\r\\n" to "S",
            "SI\\r\\n" to "SI",
            "\\r\\n" to "CRLF",
            "R\\r\\n" to "R",
        )
    }

    private data class Frame(
        val dataBits: Int,
        val parity: Int,
        val stopBits: Int,
        val nome: String,
    )
}
