package com.ellarex.balancaurano

import java.util.Locale

/**
 * Interpreta o que a balança manda: linhas de peso, respostas da varredura
 * e os comandos escritos com escapes.
 *
 * Uma linha de peso traz um número (ponto ou vírgula decimal, sinal opcional)
 * e, às vezes, a unidade (kg, g, lb). Linhas iniciadas por ST/US (ex:
 * "ST,GS,+0001.234kg") informam a estabilidade; nas demais ela vem da
 * repetição, no [BalancaManager].
 */
object PesoParser {

    private val NUMERO = Regex("""([+-]?)\s*(\d+(?:[.,]\d+)?)\s*(kg|lb|g)?""", RegexOption.IGNORE_CASE)

    /**
     * Lê uma linha de peso. O valor é dividido por [divisor] (balança que
     * manda o peso sem vírgula). Devolve null se a linha não tem número.
     */
    fun parse(linha: String, divisor: Int): Leitura? {
        val m = NUMERO.find(linha) ?: return null
        val valor = m.groupValues[2].replace(',', '.').toDoubleOrNull() ?: return null
        val sinal = if (m.groupValues[1] == "-") -1 else 1
        return Leitura(
            peso = sinal * valor / divisor,
            unidade = m.groupValues[3].lowercase(Locale.ROOT).ifEmpty { "kg" },
            estavel = linha.trimStart().startsWith("ST", true),
            bruto = linha
        )
    }

    /**
     * Diz se o texto recebido na varredura é de uma balança: a primeira linha
     * (separada por caracteres de controle, como CR, LF, STX e ETX) só de
     * ASCII imprimível com um peso de pelo menos três dígitos ou com unidade.
     * O pedaço antes da primeira quebra, quando vem mais texto depois, é o fim
     * de uma linha pega no meio e não conta. Ruído de baud errado não passa.
     * Devolve a leitura (com o divisor dessa linha), ou null.
     */
    fun respostaEhBalanca(texto: String): Leitura? {
        val linhas = texto.split(Regex("[\\x00-\\x1F]+"))
        for ((i, linha) in linhas.withIndex()) {
            if (linha.isBlank() || linha.any { it.code > 0x7E }) continue
            if (i == 0 && linhas.drop(1).any { it.isNotBlank() }) continue
            val m = NUMERO.find(linha) ?: continue
            if (m.groupValues[2].count { it.isDigit() } >= 3 || m.groupValues[3].isNotEmpty()) {
                return parse(linha, detectarDivisor(linha))
            }
        }
        return null
    }

    /**
     * Divisor do peso: 1 quando o número vem com ponto ou vírgula; 1000 quando
     * vem só com dígitos (gramas, ex: "01234" = 1,234 kg).
     */
    fun detectarDivisor(texto: String): Int {
        val m = NUMERO.find(texto) ?: return 1
        return if (m.groupValues[2].any { it == '.' || it == ',' }) 1 else 1000
    }

    /** Converte `\r`, `\n` e `\xNN` do comando em bytes. */
    fun interpretarEscapes(comando: String): ByteArray {
        val out = java.io.ByteArrayOutputStream()
        var i = 0
        while (i < comando.length) {
            val c = comando[i]
            val prox = comando.getOrNull(i + 1)
            val hex = if (prox == 'x' && i + 4 <= comando.length) comando.substring(i + 2, i + 4).toIntOrNull(16) else null
            when {
                c != '\\' || prox == null -> { out.write(c.code); i++; continue }
                prox == 'r' -> out.write('\r'.code)
                prox == 'n' -> out.write('\n'.code)
                hex != null -> { out.write(hex); i += 4; continue }
                else -> { out.write(c.code); i++; continue }
            }
            i += 2
        }
        return out.toByteArray()
    }

    /** Bytes para o log: ASCII imprimível como está, o resto como `\r`, `\n` ou `\xNN`. */
    fun paraTextoLegivel(bytes: ByteArray): String = buildString {
        for (b in bytes) {
            val v = b.toInt() and 0xFF
            when {
                v == 0x0D -> append("\\r")
                v == 0x0A -> append("\\n")
                v in 0x20..0x7E -> append(v.toChar())
                else -> append("\\x%02X".format(v))
            }
        }
    }
}
