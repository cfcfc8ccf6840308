/*
 * Tests BalancaManager against BalancaSimulada, installed as a Robolectric shadow, and the
 * PesoParser rules. Before each test Bancada.reiniciar resets the singleton state. conectar then
 * registers the observer, applies the config with the simulated vendor and product ids, and opens
 * the connection, after which readings and log lines reach the two lists. Readings arrive from USB
 * threads, so tests wait with Bancada.esperar, which idles the main looper until the condition
 * holds.
 */
package com.ellarex.balancaurano

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import simulador.BalancaSimulada

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [BalancaSimulada::class])
class BalancaManagerTest {

    private val app = RuntimeEnvironment.getApplication()
    private val leituras = mutableListOf<Leitura>()
    private val logs = mutableListOf<String>()
    /**
     * Records every callback in order, so tests can assert on sequences of readings and on log
     * text.
     */
    private val observador = object : BalancaManager.Observer {
        override fun onLeitura(leitura: Leitura) { leituras += leitura }
        override fun onLog(msg: String) { logs += msg }
    }

    @Before
    fun antes() = Bancada.reiniciar()

    private fun conectar(config: BalancaConfig) {
        BalancaManager.init(app)
        BalancaManager.addObserver(observador)
        // Whatever config a test passes, the ids are replaced so that the manager matches the
        // simulated device.
        BalancaManager.aplicarConfig(config.copy(vendorId = BalancaSimulada.VID, productId = BalancaSimulada.PID))
        assert(BalancaManager.conectar())
    }

    @Test
    fun modoContinuoUsaSTeUSOuTresLeiturasIguais() {
        BalancaSimulada.ligar(app, null, "ST,GS,+0002.000kg", "US,GS,+0002.000kg", "1,000 kg")
        conectar(BalancaConfig())
        Bancada.esperar("cinco leituras") { leituras.size >= 5 }
        // ST gives 2.0 stable and US gives 2.0 unstable. "1,000 kg" carries neither flag, so the
        // first two 1.0 readings are unstable and the third identical one in a row becomes stable.
        assertEquals(listOf(2.0, 2.0, 1.0, 1.0, 1.0), leituras.take(5).map { it.peso })
        assertEquals(listOf(true, false, false, false, true), leituras.take(5).map { it.estavel })
        assertEquals("kg", BalancaManager.ultimaLeitura!!.unidade)
    }

    @Test
    fun modoComandoPergunta_eODivisorTiraAVirgula() {
        // The config holds the escaped text P\r\n while the device waits for the real bytes P, CR,
        // LF, so the command must be unescaped before it is sent.
        BalancaSimulada.ligar(app, "P\r\n".toByteArray(), "  001500")
        conectar(BalancaConfig(modoContinuo = false, comando = "P\\r\\n", divisor = 1000))
        Bancada.esperar("resposta ao comando") { leituras.isNotEmpty() }
        // "001500" with divisor 1000 gives 1500 / 1000 = 1.5.
        assertEquals(1.5, leituras[0].peso, 0.0)
        // The TX log keeps the escaped, readable form of the command.
        assert("TX: P\\r\\n" in logs)
        BalancaManager.desconectar()
        // conectado is already false when desconectar returns, with no wait.
        assertEquals(false, BalancaManager.conectado)
    }

    @Test
    fun regrasDoPesoParser() {
        // The decimal comma is handled: "-0000,250" parses to -0.25 with divisor 1.
        assertEquals(-0.25, PesoParser.parse("US,NT,-0000,250 kg", 1)!!.peso, 0.0)
        assertEquals("g", PesoParser.parse("  512 g", 1)!!.unidade)
        // A line with no number gives null, not a zero reading.
        assertNull(PesoParser.parse("ERRO", 1))
        // Between STX and ETX, "01234" has no separator, so the divisor is 1000; "1.234" already
        // has its point, so the divisor is 1.
        assertEquals(1000, PesoParser.detectarDivisor("\u000201234\u0003"))
        assertEquals(1, PesoParser.detectarDivisor("1.234"))
        // Ruído de baud errado (bytes altos) ou um número curto sem unidade não é balança.
        assertNull(PesoParser.respostaEhBalanca("\u00E9\u00F0 12\u00FF\r\n"))
        assertNull(PesoParser.respostaEhBalanca("OK 12\r\n"))
        // The same frame is accepted as a scale reply: 1234 / 1000 = 1.234.
        assertEquals(1.234, PesoParser.respostaEhBalanca("\u000201234\u0003")!!.peso, 0.0)
        // \x05 becomes byte 5, \r 13 and \n 10; paraTextoLegivel goes the other way and writes
        // byte 2 as \x02.
        assertArrayEquals(byteArrayOf(5, 'S'.code.toByte(), 13, 10), PesoParser.interpretarEscapes("\\x05S\\r\\n"))
        assertEquals("\\x02P\\r\\n", PesoParser.paraTextoLegivel(byteArrayOf(2, 'P'.code.toByte(), 13, 10)))
    }
}
