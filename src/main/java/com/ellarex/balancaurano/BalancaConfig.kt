/*
 * Holds the serial and operating settings for a USB scale as an immutable value, and stores every
 * field in a private SharedPreferences file and rebuilds it from there. carregar reads each key
 * with the same defaults as the constructor, so with nothing saved both IDs are zero and valida()
 * is false. salvar writes all fields at once, salvarUrl rewrites only the URL key, and limpar
 * clears the file back to that empty state. The description methods build display text such as
 * "9600 8N1 • contínuo" from the current values.
 */
package com.ellarex.balancaurano

import android.content.Context
import android.content.SharedPreferences

/**
 * Configuração da balança USB, salva na máquina via SharedPreferences.
 */
data class BalancaConfig(
    // Identificação do dispositivo
    val vendorId: Int = 0,
    val productId: Int = 0,
    val portIndex: Int = 0,

    // Parâmetros seriais (paridade 0 = nenhuma, stop bits 1)
    val baud: Int = 9600,
    val dataBits: Int = 8,
    val parity: Int = 0,
    val stopBits: Int = 1,

    // Modo de operação
    val modoContinuo: Boolean = true,
    val comando: String = "",
    val intervaloMs: Long = 500,

    // Processamento do valor
    val divisor: Int = 1,

    val url: String = ""
) {
    /** Descrição legível do frame serial (ex: "8N1"). */
    fun descricaoFrame(): String {
        // 1 = ímpar, 2 = par, 3 = mark, 4 = space, demais = nenhuma
        val p = when (parity) {
            1 -> "O"
            2 -> "E"
            3 -> "M"
            4 -> "S"
            else -> "N"
        }
        // Any stopBits value other than 2 is shown as "1", so an unexpected value such as 3 still
        // reads as one stop bit.
        val s = if (stopBits == 2) "2" else "1"
        // For example, dataBits 7, parity 2 and stopBits 1 give "7E1".
        return "$dataBits$p$s"
    }

    /** Linha curta com baud, frame e modo de operação. */
    fun descricaoCurta(): String {
        // An empty command is shown as "?", so the text never ends with a bare "comando ".
        val modo = if (modoContinuo) "contínuo" else "comando ${comando.ifEmpty { "?" }}"
        return "$baud ${descricaoFrame()} • $modo"
    }

    /** Bloco completo de descrição. */
    fun descricaoCompleta(): String = buildString {
        // "%04X" pads to four uppercase hex digits, so a vendorId of 1027 prints as 0x0403.
        append("VID=0x").append("%04X".format(vendorId))
        append(" PID=0x").append("%04X".format(productId)).append("\n")
        append("Porta $portIndex • $baud bps • ${descricaoFrame()}\n")
        append(if (modoContinuo) "Modo: contínuo (balança envia sozinha)"
        else "Modo: comando '$comando' a cada ${intervaloMs}ms")
        // This line is added only when the divisor differs from 1, the default.
        if (divisor != 1) append("\nDivisor: $divisor (peso vem sem vírgula)")
    }

    /**
     * A device counts as configured when either ID is nonzero; both zero is the default and also
     * the state left by limpar.
     */
    fun valida(): Boolean = vendorId != 0 || productId != 0

    fun salvar(ctx: Context) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a carregar right after this call already sees the new values.
        prefs(ctx).edit()
            .putInt(K_VID, vendorId)
            .putInt(K_PID, productId)
            .putInt(K_PORT, portIndex)
            .putInt(K_BAUD, baud)
            .putInt(K_DATA, dataBits)
            .putInt(K_PARITY, parity)
            .putInt(K_STOP, stopBits)
            .putBoolean(K_CONTINUO, modoContinuo)
            .putString(K_CMD, comando)
            .putLong(K_INTERVALO, intervaloMs)
            .putInt(K_DIVISOR, divisor)
            .putString(K_URL, url)
            .apply()
    }

    companion object {
        private const val PREFS = "balanca_config"
        private const val K_VID = "vid"
        private const val K_PID = "pid"
        private const val K_PORT = "port"
        private const val K_BAUD = "baud"
        private const val K_DATA = "data"
        private const val K_PARITY = "parity"
        private const val K_STOP = "stop"
        private const val K_CONTINUO = "continuo"
        private const val K_CMD = "cmd"
        private const val K_INTERVALO = "intervalo"
        private const val K_DIVISOR = "divisor"
        private const val K_URL = "url"

        private fun prefs(ctx: Context): SharedPreferences =
            ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        /**
         * The defaults here must match the constructor's, and a null string falls back to "" so
         * the fields stay non-null.
         */
        fun carregar(ctx: Context): BalancaConfig = with(prefs(ctx)) {
            BalancaConfig(
                vendorId       = getInt(K_VID, 0),
                productId      = getInt(K_PID, 0),
                portIndex      = getInt(K_PORT, 0),
                baud           = getInt(K_BAUD, 9600),
                dataBits       = getInt(K_DATA, 8),
                parity         = getInt(K_PARITY, 0),
                stopBits       = getInt(K_STOP, 1),
                modoContinuo   = getBoolean(K_CONTINUO, true),
                comando        = getString(K_CMD, "") ?: "",
                intervaloMs    = getLong(K_INTERVALO, 500),
                divisor        = getInt(K_DIVISOR, 1),
                url            = getString(K_URL, "") ?: ""
            )
        }

        /** Salva só a URL, preservando o resto da configuração. */
        fun salvarUrl(ctx: Context, url: String) =
            prefs(ctx).edit().putString(K_URL, url).apply()

        /** Apaga a configuração salva (volta ao estado "sem balança configurada"). */
        fun limpar(ctx: Context) = prefs(ctx).edit().clear().apply()
    }
}
