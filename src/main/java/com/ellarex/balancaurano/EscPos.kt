package com.ellarex.balancaurano

import java.io.ByteArrayOutputStream

/**
 * Constrói sequências de bytes ESC/POS.
 */
object EscPos {

    private const val DLE: Byte = 0x10
    private const val EOT: Byte = 0x04
    private const val ESC: Byte = 0x1B
    private const val GS: Byte = 0x1D

    // ---------------------------------------------------------------
    // Reset / alinhamento / estilo / tamanho
    // ---------------------------------------------------------------

    /** ESC @ – inicializa / reseta a impressora. */
    fun inicializar(): ByteArray = byteArrayOf(ESC, '@'.code.toByte())

    /** ESC t 2 – seleciona a página de código 850 (multilíngue), a de [texto]. */
    fun paginaCodigo850(): ByteArray = byteArrayOf(ESC, 't'.code.toByte(), 2)

    /** ESC a n – alinhamento sem justificativa. valor: 0 esq, 1 centro, 2 direita. */
    fun alinhamento(pos: Int): ByteArray =
        byteArrayOf(ESC, 'a'.code.toByte(), pos.coerceIn(0, 2).toByte())

    /**
     * Converte a máscara de estilo em sequência de comandos.
     * bit 0 → ESC M, bit 1 → ESC -, bit 2 → GS B, bit 3 → ESC E.
     */
    fun estilo(estilo: Int): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(ESC, 'M'.code.toByte(), if (estilo and 0x01 != 0) 1 else 0))
        out.write(byteArrayOf(ESC, '-'.code.toByte(), if (estilo and 0x02 != 0) 1 else 0))
        out.write(byteArrayOf(GS, 'B'.code.toByte(), if (estilo and 0x04 != 0) 1 else 0))
        out.write(byteArrayOf(ESC, 'E'.code.toByte(), if (estilo and 0x08 != 0) 1 else 0))
        return out.toByteArray()
    }

    /** GS ! n – altura (bits 0-2) e largura (bits 4-6) do caractere; 0 normal, 17 dobrado. */
    fun tamanho(tamanho: Int): ByteArray {
        val altura = tamanho and 0x07
        val largura = (tamanho shr 4) and 0x07
        return byteArrayOf(GS, '!'.code.toByte(), ((largura shl 4) or altura).toByte())
    }

    // ---------------------------------------------------------------
    // Papel / corte / gaveta
    // ---------------------------------------------------------------

    /** ESC d n – avança n linhas. */
    fun avancarPapel(linhas: Int): ByteArray =
        byteArrayOf(ESC, 'd'.code.toByte(), linhas.coerceIn(0, 255).toByte())

    /** GS V m – corte de papel: m = 1 parcial, m = 0 total. */
    fun cortar(parcial: Boolean): ByteArray =
           byteArrayOf(GS, 'V'.code.toByte(), if (parcial) 1 else 0)

    /**
     * Abre a gaveta via pino do relé (ESC p m t1 t2).
     * pino 0=padrão, 1=alternativo/segundo.
     */
    fun abrirGaveta(pino: Int = 0): ByteArray =
        byteArrayOf(ESC, 'p'.code.toByte(), (if (pino != 0) 1 else 0).toByte(), 0x32, 0x64)

    // ---------------------------------------------------------------
    // Status / real-time
    // ---------------------------------------------------------------

    /**
     * DLE EOT n – transmit real-time status.
     *  n = 1 → printer status
     *  n = 2 → offline status
     *  n = 3 → error status
     *  n = 4 → paper sensor status
     */
    fun pedirStatus(n: Int = 1): ByteArray =
        byteArrayOf(DLE, EOT, n.toByte())

    // ---------------------------------------------------------------
    // QR Code
    // ---------------------------------------------------------------

    /**
     * Monta o bloco de QR Code (GS ( k): modelo 2, módulo [tamanho] (1-16),
     * correção [correcao] 1-4 = L, M, Q, H (como no SDK), guarda os dados (UTF-8) e imprime.
     */
    fun qrcode(dados: String, tamanho: Int, correcao: Int): ByteArray {
        val pls = dados.toByteArray(Charsets.UTF_8)
        val out = ByteArrayOutputStream()

        out.write(byteArrayOf(GS, '('.code.toByte(), 'k'.code.toByte(), 4, 0, 49, 65, 50, 0))
        out.write(byteArrayOf(GS, '('.code.toByte(), 'k'.code.toByte(), 3, 0, 49, 67, tamanho.toByte()))
        out.write(byteArrayOf(GS, '('.code.toByte(), 'k'.code.toByte(), 3, 0, 49, 69, (47 + correcao).toByte()))

        val tam = pls.size + 3
        out.write(byteArrayOf(GS, '('.code.toByte(), 'k'.code.toByte(), (tam and 0xFF).toByte(), (tam shr 8).toByte(), 49, 80, 48))
        out.write(pls)

        out.write(byteArrayOf(GS, '('.code.toByte(), 'k'.code.toByte(), 3, 0, 49, 81, 48))

        return out.toByteArray()
    }

    // ---------------------------------------------------------------
    // Código de barras (GS h/w/k)
    // ---------------------------------------------------------------

    /**
     * Imprime código de barras.
     * @param tipo 0-8 (fora da faixa usa CODE128)
     * @param dados conteúdo ASCII
     * @param altura 1-255
     * @param largura 2-6
     * @param hri 0=nenhum, 1=acima, 2=abaixo, 3=ambos
     */
    fun codigoBarras(tipo: Int, dados: String, altura: Int, largura: Int, hri: Int): ByteArray {
        val m = when (tipo) {
            in 0..8 -> tipo + 0x41   // 0x41 = UPC-A, etc (Epson)
            else -> 0x49             // CODE128
        }
        val alt = altura.coerceIn(1, 255)
        val lar = largura.coerceIn(2, 6)
        val h = hri.coerceIn(0, 3)
        val b = dados.toByteArray(Charsets.US_ASCII)

        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(GS, 'h'.code.toByte(), alt.toByte()))
        out.write(byteArrayOf(GS, 'w'.code.toByte(), lar.toByte()))
        out.write(byteArrayOf(GS, 'H'.code.toByte(), h.toByte()))
        // ESC/POS GS k m n → [GS k m n data]. Convenção Epson sem flag de caracteres: n = comprimento.
        out.write(byteArrayOf(GS, 'k'.code.toByte(), m.toByte(), b.size.toByte()))
        out.write(b)
        return out.toByteArray()
    }

    // ---------------------------------------------------------------
    // Texto
    // ---------------------------------------------------------------

    /**
     * Codifica texto em CP850 (ASCII direto; acima de 127 via tabela).
     * Cacteres fora da tabela são substituídos por '?'.
     */
    fun texto(texto: String): ByteArray {
        val out = ByteArrayOutputStream(texto.length)
        for (c in texto) {
            when {
                c.code < 128 -> out.write(c.code)             // ASCII padrão
                CP850[c] != null -> out.write(CP850[c]!!.toInt())
                else -> out.write('?'.code)
            }
        }
        return out.toByteArray()
    }

    /** Linha separadora de [colunas] caracteres com '-'. */
    fun separador(colunas: Int = 32): ByteArray =
        texto("-".repeat(colunas) + "\n")

    /** Tabela parcial de mapeamento para CP850. */
    private val CP850: Map<Char, Byte> = mapOf(
        'Ç' to 0x80.toByte(), 'ü' to 0x81.toByte(), 'é' to 0x82.toByte(), 'â' to 0x83.toByte(),
        'ä' to 0x84.toByte(), 'à' to 0x85.toByte(), 'ç' to 0x87.toByte(), 'ê' to 0x88.toByte(),
        'ë' to 0x89.toByte(), 'è' to 0x8A.toByte(), 'ï' to 0x8B.toByte(), 'î' to 0x8C.toByte(),
        'ì' to 0x8D.toByte(), 'Ä' to 0x8E.toByte(), 'É' to 0x90.toByte(), 'ô' to 0x93.toByte(),
        'ö' to 0x94.toByte(), 'ò' to 0x95.toByte(), 'û' to 0x96.toByte(), 'ù' to 0x97.toByte(),
        'Ö' to 0x99.toByte(), 'Ü' to 0x9A.toByte(), 'á' to 0xA0.toByte(), 'í' to 0xA1.toByte(),
        'ó' to 0xA2.toByte(), 'ú' to 0xA3.toByte(), 'ñ' to 0xA4.toByte(), 'Ñ' to 0xA5.toByte(),
        'ª' to 0xA6.toByte(), 'º' to 0xA7.toByte(), 'Á' to 0xB5.toByte(), 'Â' to 0xB6.toByte(),
        'À' to 0xB7.toByte(), 'ã' to 0xC6.toByte(), 'Ã' to 0xC7.toByte(), 'Ê' to 0xD2.toByte(),
        'Ë' to 0xD3.toByte(), 'È' to 0xD4.toByte(), 'Í' to 0xD6.toByte(), 'Î' to 0xD7.toByte(),
        'Ï' to 0xD8.toByte(), 'Ì' to 0xDE.toByte(), 'Ó' to 0xE0.toByte(), 'ß' to 0xE1.toByte(),
        'Ô' to 0xE2.toByte(), 'Ò' to 0xE3.toByte(), 'õ' to 0xE4.toByte(), 'Õ' to 0xE5.toByte(),
        'µ' to 0xE6.toByte(), 'Ú' to 0xE9.toByte(), 'Û' to 0xEA.toByte(), 'Ù' to 0xEB.toByte(),
        'ý' to 0xEC.toByte(), 'Ý' to 0xED.toByte(), '°' to 0xF8.toByte(), '·' to 0xFA.toByte(),
        '²' to 0xFD.toByte()
    )
}
