/*
 * Tests the start screen MainActivity opened through the launcher intent. It covers the weight
 * display and the countdown that opens WebActivity, the state with no scale and no link, the
 * password dialog in front of ConfigActivity, and the kiosk mode switched on from ConfigActivity.
 * Timers advance by idling the main looper for set durations, and dialogs are reached through
 * ShadowDialog. Bancada.reiniciar runs first because the managers keep state between tests.
 */
package com.ellarex.balancaurano

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.ellarex.balancaurano.Bancada.achar
import com.ellarex.balancaurano.Bancada.texto
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import simulador.BalancaSimulada
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [BalancaSimulada::class])
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun antes() = Bancada.reiniciar()

    /** Abre o M2 pela entrada do launcher. */
    private fun iniciar() = Robolectric.buildActivity(
        MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)
    ).setup()

    /**
     * The cast fails if the latest dialog is not an androidx AlertDialog.
     */
    private fun ultimoDialogo() = ShadowDialog.getLatestDialog() as AlertDialog

    /** O diálogo entrega o clique pelo looper principal. */
    private fun clicar(d: AlertDialog, botao: Int) {
        d.getButton(botao).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun telaInicialMostraPesoEAbreOSistemaEm30s() {
        BalancaConfig(vendorId = BalancaSimulada.VID, productId = BalancaSimulada.PID, url = "http://localhost:8080/pdv").salvar(app)
        BalancaSimulada.ligar(app, null, "ST,GS,+0001.234kg")
        val tela = iniciar().get()
        // The reading comes from the USB thread, so the test waits for it instead of asserting at
        // once.
        Bancada.esperar("peso na tela") { tela.texto(R.id.tvPeso) == "1.234 kg" }
        assertEquals("Balança conectada", tela.texto(R.id.tvStatus))
        // The countdown starts at 30 s and drops by one for each second of looper time: after 1 s
        // it shows 29 and nothing has started yet. Another 30 s takes it past zero and starts
        // WebActivity with the saved url.
        assertEquals("Abrindo o sistema em 30s", tela.texto(R.id.tvContagem))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("Abrindo o sistema em 29s", tela.texto(R.id.tvContagem))
        assertNull(shadowOf(tela).nextStartedActivity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        val web = shadowOf(tela).nextStartedActivity
        assertEquals(WebActivity::class.java.name, web.component!!.className)
        assertEquals("http://localhost:8080/pdv", web.getStringExtra("url"))
    }

    @Test
    fun semLinkNaoContaESemBalancaAvisaModoImpressao() {
        // With no saved config, there is neither a scale nor a url.
        val tela = iniciar().get()
        assertEquals("Sem balança — modo impressão", tela.texto(R.id.tvStatus))
        assertEquals("Link não configurado — toque em Configurações", tela.texto(R.id.tvContagem))
        // The connect button stays disabled while no scale is configured.
        assertFalse(tela.findViewById<Button>(R.id.btnConectar)!!.isEnabled)
    }

    @Test
    fun configuracoesSoComASenha741852() {
        val tela = iniciar().get()
        // Opens the password dialog, types into its first EditText and confirms.
        fun entrar(senha: String) {
            tela.findViewById<Button>(R.id.btnConfig)!!.performClick()
            val d = ultimoDialogo()
            achar(d.window!!.decorView, EditText::class.java)!!.setText(senha)
            clicar(d, AlertDialog.BUTTON_POSITIVE)
        }
        entrar("123456")
        // A wrong password shows a toast and starts nothing.
        assertEquals("Senha incorreta", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(tela).nextStartedActivity)
        entrar("741852")
        // The right password starts ConfigActivity.
        assertEquals(ConfigActivity::class.java.name, shadowOf(tela).nextStartedActivity.component!!.className)
    }

    @Test
    fun quiosqueEscondeBarrasBloqueiaVoltarOfereceHomeUmaVezEAConfiguracaoLibera() {
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        // Outro launcher é a tela inicial padrão do aparelho.
        shadowOf(app.packageManager).addResolveInfoForIntent(home, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.exemplo.launcher"; name = "Home" }
        })
        val config = Robolectric.buildActivity(ConfigActivity::class.java).setup().get()
        // Ticking the box asks for confirmation; confirming starts an intent with the HOME
        // category.
        config.findViewById<CheckBox>(R.id.cbQuiosque)!!.performClick()
        clicar(ultimoDialogo(), AlertDialog.BUTTON_POSITIVE)
        assertTrue(shadowOf(config).nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))

        val ctl = iniciar()
        val tela = ctl.get()
        // Kiosk mode hides the navigation bar through the deprecated systemUiVisibility flags.
        @Suppress("DEPRECATION")
        assertTrue(tela.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION != 0)
        // The offer shown on opening is refused with the negative button.
        val oferta = ultimoDialogo()
        assertTrue(oferta.isShowing)
        clicar(oferta, AlertDialog.BUTTON_NEGATIVE)
        // In kiosk mode back is swallowed, so the activity does not finish.
        tela.onBackPressed()
        assertFalse(tela.isFinishing)
        // After pause and resume the latest dialog is still the same one, so the offer is not
        // shown a second time.
        ctl.pause().resume()
        assertTrue(ShadowDialog.getLatestDialog() === oferta)

        // Na configuração, desmarcar o quiosque devolve as barras e o voltar.
        config.findViewById<CheckBox>(R.id.cbQuiosque)!!.performClick()
        // The kiosk setting is read again on resume, which brings the system UI back to visible.
        ctl.pause().resume()
        @Suppress("DEPRECATION")
        assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, tela.window.decorView.systemUiVisibility)
        // With kiosk off, back finishes the activity again.
        tela.onBackPressed()
        assertTrue(tela.isFinishing)
    }
}
