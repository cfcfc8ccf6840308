package com.ellarex.balancaurano

import android.app.Activity
import java.lang.reflect.Method

/**
 * Wrapper da impressora térmica via SDK Altania (aar colocado em app/libs/).
 *
 * Acesso 100% por REFLEXÃO (Class.forName), para o projeto compilar e rodar
 * mesmo sem o AAR.
 */
object ImpressoraAltania {

    private const val CLASSE = "com.altania.e1.Impressora.Termica"
    private const val TIPO_INTERNA = 5 // tipo de conexão: impressora interna

    private var classe: Class<*>? = null
    private var conexaoAberta = false

    /**
     * Never cleared on success, so it can describe an older failure.
     */
    var ultimoErro: String = ""
        private set

    /** True quando o SDK Altania está presente no classpath. */
    fun disponivel(): Boolean = resolverClasse() != null

    /**
     * Only a found class is cached. When the SDK is missing, each call retries `Class.forName` and
     * rewrites `ultimoErro`.
     */
    private fun resolverClasse(): Class<*>? {
        classe?.let { return it }
        return try {
            Class.forName(CLASSE).also { classe = it }
        } catch (e: ClassNotFoundException) {
            ultimoErro = "SDK Altania ausente (coloque e1-*.aar e minipdvm8.aar em app/libs/)"
            null
        }
    }

    private fun metodo(nome: String, vararg tipos: Class<*>): Method? =
        try {
            // Lookup needs exact parameter types. `Int::class.java` is the primitive `int`, so the
            // SDK signature must take `int`, not `Integer`.
            resolverClasse()?.getMethod(nome, *tipos)
        } catch (e: NoSuchMethodException) {
            ultimoErro = "Método $nome não existe nesta versão do SDK Altania"
            null
        }

    private fun chamar(nome: String, vararg tipos: Class<*>, args: Array<out Any?> = emptyArray()): Int {
        val m = metodo(nome, *tipos) ?: return ERRO_SDK_AUSENTE
        // The call is static (receiver null). A method returning void or a non-Int value yields 0
        // here, which `sucesso` counts as success.
        return try {
            (m.invoke(null, *args) as? Int) ?: 0
        } catch (e: Exception) {
            // Exceptions thrown inside the SDK reach here wrapped by reflection, so the cause's
            // message is preferred over the wrapper's.
            ultimoErro = "Falha em $nome: ${e.cause?.message ?: e.message}"
            ERRO_CHAMADA
        }
    }

    /** Define a Activity usada pelo SDK Altania. */
    fun setActivity(activity: Activity) {
        val m = metodo("setActivity", Activity::class.java) ?: return
        try {
            m.invoke(null, activity)
        } catch (e: Exception) {
            ultimoErro = "Falha em setActivity: ${e.cause?.message ?: e.message}"
        }
    }

    /**
     * Zero and positive returns mean success. Both wrapper codes are negative, so an absent SDK or
     * a failed call always counts as failure.
     */
    fun sucesso(retorno: Int): Boolean = retorno >= 0

    fun descreverErro(codigo: Int): String = when (codigo) {
        ERRO_SDK_AUSENTE -> "SDK Altania ausente"
        ERRO_CHAMADA -> ultimoErro
        -41 -> "posição/alinhamento inválido"
        -42 -> "estilo inválido"
        -43 -> "tamanho de fonte inválido"
        -44 -> "erro de escrita na impressora"
        -51 -> "tamanho do QRCode inválido"
        -52 -> "nível de correção do QRCode inválido"
        -53 -> "dados do QRCode inválidos"
        -401 -> "função não suportada por este modelo"
        -403 -> "serviço da impressora não iniciado"
        -408 -> "Activity não definida (setActivity)"
        -175 -> "erro de escrita na porta"
        else -> "código $codigo"
    }

    fun abrirConexao(): Int {
        // A second open makes no SDK call. The flag is set only after a successful open, so a
        // failed open is retried next time.
        if (conexaoAberta) return 0
        val r = chamar(
            "AbreConexaoImpressora",
            Int::class.java, String::class.java, String::class.java, Int::class.java,
            args = arrayOf(TIPO_INTERNA, "", "", 0)
        )
        if (sucesso(r)) conexaoAberta = true else ultimoErro = descreverErro(r)
        return r
    }

    fun fecharConexao(): Int {
        val r = chamar("FechaConexaoImpressora")
        // The flag clears even when closing fails, so the next `abrirConexao` calls the SDK again.
        conexaoAberta = false
        return r
    }

    fun imprimirTexto(dados: String, posicao: Int, estilo: Int, tamanho: Int): Int =
        chamar(
            "ImpressaoTexto",
            String::class.java, Int::class.java, Int::class.java, Int::class.java,
            args = arrayOf(dados, posicao, estilo, tamanho)
        )

    fun avancarPapel(linhas: Int): Int =
        chamar("AvancaPapel", Int::class.java, args = arrayOf(linhas))

    /** Corte via função "Corte" do SDK. */
    fun cortar(avanco: Int): Int =
        chamar("Corte", Int::class.java, args = arrayOf(avanco))

    /** Corte via função "CorteTotal" do SDK. */
    fun cortarTotal(avanco: Int): Int =
        chamar("CorteTotal", Int::class.java, args = arrayOf(avanco))

    fun inicializar(): Int = chamar("InicializaImpressora")

    /** Envio bruto de bytes. Usado para ESC/POS direto (GS V). */
    fun directIO(bytes: ByteArray): Int =
        chamar("DirectIO", ByteArray::class.java, Int::class.java, args = arrayOf(bytes, bytes.size))

    /** Qual método de corte acabou funcionando na última chamada. */
    var ultimaViaCorte: String = ""
        private set

    /**
     * Cascata de fallback para o corte.
     *  - [preferirParcial] = true  → tenta "Corte", "CorteTotal" e só depois GS V com parâmetro 1.
     *  - [preferirParcial] = false → tenta "CorteTotal", "Corte" e só depois GS V com parâmetro 0.
     * Retorna o código de sucesso da primeira via que funcionou, ou o último erro se todas falharam.
     */
    fun cortarComFallback(avanco: Int, preferirParcial: Boolean): Int {
        // The lambdas run only when reached, so later vias are never tried once one succeeds.
        val vias: List<Pair<String, () -> Int>> = if (preferirParcial) {
            listOf(
                "Corte" to { cortar(avanco) },
                "CorteTotal" to { cortarTotal(avanco) },
                "DirectIO GS V 1" to { directIO(EscPos.avancarPapel(avanco) + EscPos.cortar(true)) }
            )
        } else {
            listOf(
                "CorteTotal" to { cortarTotal(avanco) },
                "Corte" to { cortar(avanco) },
                "DirectIO GS V 0" to { directIO(EscPos.avancarPapel(avanco) + EscPos.cortar(false)) }
            )
        }
        // The lists are never empty, so this initial value is always overwritten before it is
        // returned.
        var ultimo = ERRO_CHAMADA
        for ((nome, via) in vias) {
            ultimo = via()
            if (sucesso(ultimo)) {
                ultimaViaCorte = nome
                return ultimo
            }
        }
        ultimaViaCorte = "nenhuma funcionou"
        return ultimo
    }

    fun qrcode(dados: String, tamanho: Int, correcao: Int): Int =
        chamar(
            "ImpressaoQRCode",
            String::class.java, Int::class.java, Int::class.java,
            args = arrayOf(dados, tamanho, correcao)
        )

    fun codigoBarras(tipo: Int, dados: String, altura: Int, largura: Int, hri: Int): Int =
        chamar(
            "ImpressaoCodigoBarras",
            Int::class.java, String::class.java, Int::class.java, Int::class.java, Int::class.java,
            args = arrayOf(tipo, dados, altura, largura, hri)
        )

    fun abrirGaveta(): Int = chamar("AbreGavetaAltania")

    fun status(): Int = chamar("StatusImpressora", Int::class.java, args = arrayOf(0))

    // Códigos internos do wrapper
    const val ERRO_SDK_AUSENTE = -1001
    /**
     * `descreverErro` returns `ultimoErro` for this code, so read it right after the failing call.
     */
    const val ERRO_CHAMADA = -1002
}
