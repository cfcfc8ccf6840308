package com.ellarex.balancaurano

import android.content.Intent
import android.view.View
import com.altania.minipdvm8.ImpressoraM8
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowToast

/**
 * A impressora interna do aparelho pelo SDK. No modo automático, com o SDK presente, o app
 * usa a interna; no MiniPDV M10 o teste e a gaveta das configurações e o cupom da ponte web
 * chegam à impressora do aparelho (ConM8); num modelo que o SDK não conhece, falham com o código
 * do SDK, que o app mostra.
 */
@RunWith(RobolectricTestRunner::class)
class ImpressoraInternaTest {

    @Before
    @After
    fun limpar() {
        Bancada.reiniciar()
        // o SDK guarda a impressora embarcada aberta entre testes
        Class.forName("com.altania.e1.Comunicacao.Conexao").getDeclaredMethod("setTipoAcoplada", Int::class.java)
            .apply { isAccessible = true }.invoke(null, 0)
    }

    private fun recebido(desde: Int) = String(ImpressoraM8.getRecebidos(), Charsets.ISO_8859_1).substring(desde)

    /** Toca o botão das configurações e espera o aviso do resultado. */
    private fun tocar(tela: ConfigActivity, botao: Int): String {
        ShadowToast.reset()
        tela.findViewById<View>(botao)!!.performClick()
        Bancada.esperar("o resultado da impressão") { ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun noM10TesteGavetaECupomDaPonteChegamAImpressoraInterna() {
        ShadowBuild.setModel("MiniPDV M10")
        val tela = Robolectric.buildActivity(ConfigActivity::class.java).setup().get()
        assertEquals(ImpressoraConfig.MODO_INTERNA, ImpressoraManager.modoAtivo())
        val antes = ImpressoraM8.getRecebidos().size

        assertEquals("Impressão enviada", tocar(tela, R.id.btnTestarImpressao))
        assertTrue(recebido(antes).contains("*** TESTE M2 ***\n"))
        assertEquals("Impressão enviada", tocar(tela, R.id.btnAbrirGaveta))
        assertTrue(recebido(antes).endsWith("\u001bp\u0000\u0032\u0064"))

        val web = Robolectric.buildActivity(WebActivity::class.java,
            Intent().putExtra(WebActivity.EXTRA_URL, "http://localhost/")).setup().get()
        val resposta = web.PonteImpressora().imprimirCupom("""{"linhas":[{"texto":"Cupom web"},{"tipo":"corte"}]}""")
        assertTrue(resposta, resposta.contains("\"ok\":true"))
        assertTrue(recebido(antes).contains("Cupom web\n\u001bd\u0004"))
    }

    @Test
    fun numModeloSemImpressoraOAppMostraOCodigoDoSDK() {
        ShadowBuild.setModel("Tablet sem impressora")
        val tela = Robolectric.buildActivity(ConfigActivity::class.java).setup().get()
        assertTrue(tocar(tela, R.id.btnTestarImpressao).contains("-5"))
        assertTrue(tocar(tela, R.id.btnAbrirGaveta).contains("-5"))
    }
}
