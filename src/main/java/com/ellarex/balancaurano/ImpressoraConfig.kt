/*
 * Keeps the thermal printer settings in one private SharedPreferences file. carregar reads each
 * key with the same defaults as the constructor, so a device that never saved anything gets the
 * same values as ImpressoraConfig(). salvar writes every field back in one edit, and descricaoModo
 * turns the mode into a label for the UI.
 */
package com.ellarex.balancaurano

import android.content.Context

/**
 * Configuração persistida para a impressora termica.
 *
 * Três modos:
 *   - [MODO_AUTO] – automático.  (padrão)
 *   - [MODO_INTERNA] – impressora interna.
 *   - [MODO_USB] – USB ESC/POS, com [vendorId]/[productId].
 */
data class ImpressoraConfig(
    val modo: Int = MODO_AUTO,
    val vendorId: Int = 0,
    val productId: Int = 0,
    val colunas: Int = 32,
    /** Corte parcial do papel. */
    val corteParcial: Boolean = false,
    /** Pino do relé para abrir gaveta (0 = padrão). */
    val pinoGaveta: Int = 0
) {
    companion object {
        const val MODO_AUTO = 0
        const val MODO_INTERNA = 1
        const val MODO_USB = 2

        private const val PREFS = "impressora_config"
        private const val K_MODO = "modo"
        private const val K_VID = ""
        private const val K_PID = "pid"
        private const val K_COLUNAS = "colunas"
        private const val K_CORTE_PARCIAL = "corte_parcial"
        private const val K_PINO_GAVETA = "pino_gaveta"

        /**
         * Going through applicationContext makes any Context, an Activity included, open the same
         * app-wide file.
         */
        private fun prefs(ctx: Context) =
            ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        fun carregar(ctx: Context): ImpressoraConfig {
            val p = prefs(ctx)
            // A missing key falls back to its default; untouched preferences give modo 0
            // (MODO_AUTO), 32 columns and pin 0.
            return ImpressoraConfig(
                modo = p.getInt(K_MODO, MODO_AUTO),
                vendorId = p.getInt(K_VID, 0),
                productId = p.getInt(K_PID, 0),
                colunas = p.getInt(K_COLUNAS, 32),
                corteParcial = p.getBoolean(K_CORTE_PARCIAL, false),
                pinoGaveta = p.getInt(K_PINO_GAVETA, 0)
            )
        }
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * carregar right after already sees the new values.
     */
    fun salvar(ctx: Context) {
        prefs(ctx).edit()
            .putInt(K_MODO, modo)
            .putInt(K_VID, vendorId)
            .putInt(K_PID, productId)
            .putInt(K_COLUNAS, colunas)
            .putBoolean(K_CORTE_PARCIAL, corteParcial)
            .putInt(K_PINO_GAVETA, pinoGaveta)
            .apply()
    }

    /** Legível para a UI. */
    fun descricaoModo(): String = when (modo) {
        // Any other stored modo, including unknown integers, falls to the "Automático" label.
        MODO_INTERNA -> "Interna (Mini PDV M10)"
        MODO_USB -> "USB ESC/POS"
        else -> "Automático"
    }
}
