package com.ellarex.balancaurano

import android.app.Activity
import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Shadows.shadowOf
import simulador.BalancaSimulada
import java.io.ByteArrayOutputStream

/** Bancada dos testes do app: estado limpo entre testes, espera no looper principal e a impressora USB simulada. */
object Bancada {

    /** Os singletons do app sobrevivem entre testes: desconecta e zera o estado deles. */
    fun reiniciar() {
        BalancaManager.desconectar()
        ImpressoraManager.fecharUsb()
        for ((classe, valores) in listOf(
            BalancaManager::class.java to mapOf("appContext" to null, "ultimaLeitura" to null, "config" to BalancaConfig()),
            ImpressoraManager::class.java to mapOf("appContext" to null, "activity" to null, "config" to ImpressoraConfig())
        )) {
            for ((nome, valor) in valores) classe.getDeclaredField(nome).apply { isAccessible = true }.set(null, valor)
            (classe.getDeclaredField("observers").apply { isAccessible = true }.get(null) as MutableList<*>).clear()
        }
    }

    /** Roda o looper principal até a condição valer (as threads USB trabalham em tempo real). */
    fun esperar(oQue: String, condicao: () -> Boolean) {
        val fim = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condicao()) return
            if (System.currentTimeMillis() > fim) throw AssertionError("Não aconteceu: $oQue")
            Thread.sleep(20)
        }
    }

    /** Texto que a tela mostra na view. */
    fun Activity.texto(id: Int): String = findViewById<TextView>(id)!!.text.toString()

    /** Primeira view da classe na árvore (ex: o campo de senha de um diálogo). */
    fun <T : View> achar(v: View, classe: Class<T>): T? {
        if (classe.isInstance(v)) return classe.cast(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) achar(v.getChildAt(i), classe)?.let { return it }
        return null
    }

    private var criadas = 0

    /** Impressora USB ESC/POS simulada (classe 7): guarda tudo o que o app manda para ela. */
    class Impressora(ctx: Context) {
        // Nome novo a cada teste: a thread que esvazia o cano de um teste anterior não lê desta.
        val device: UsbDevice = BalancaSimulada.dispositivo("/dev/bus/usb/002/${++criadas}", 0x1209, 0x0002, "Impressora Simulada", UsbConstants.USB_CLASS_PRINTER, 64)
        private val recebido = ByteArrayOutputStream()

        init {
            shadowOf(ctx.getSystemService(Context.USB_SERVICE) as UsbManager).addOrUpdateUsbDevice(device, true)
            // Esvazia o cano de saída da conexão aberta (o cano só guarda 1024 bytes).
            Thread {
                while (true) {
                    // O cano nasce no claimInterface; até lá a leitura falha e só se tenta de novo.
                    try {
                        val s = shadowOf(BalancaSimulada.conexao(device)!!).outgoingDataStream
                        while (s.available() > 0) synchronized(recebido) { recebido.write(s.read()) }
                    } catch (_: Exception) {
                    }
                    Thread.sleep(5)
                }
            }.apply { isDaemon = true }.start()
        }

        /** O que chegou até agora, como texto ISO-8859-1 (os comandos ESC/POS ficam como caracteres). */
        fun texto(): String = synchronized(recebido) { String(recebido.toByteArray(), Charsets.ISO_8859_1) }
    }
}
