package com.ellarex.balancaurano

import android.os.Looper
import android.webkit.WebView
import com.ellarex.balancaurano.Bancada.texto
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import simulador.BalancaSimulada
import java.time.Duration

/**
 * Início do M2 sob Robolectric (o comando de início do README): abre a MainActivity pela entrada
 * do launcher, com a balança simulada ligada na USB mandando linhas de peso, e imprime o que a
 * tela mostra, segundo a segundo, até o sistema web abrir. O nome não termina em Test, então só
 * roda quando pedido (-Dtest=IniciarM2). O endereço vem de -Dm2.url.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [BalancaSimulada::class])
class IniciarM2 {

    @Test
    fun iniciar() {
        val app = RuntimeEnvironment.getApplication()
        // A balança já foi achada pela varredura antes; o link do sistema já foi salvo.
        BalancaConfig(
            vendorId = BalancaSimulada.VID, productId = BalancaSimulada.PID,
            url = System.getProperty("m2.url") ?: "http://localhost:8080/pdv"
        ).salvar(app)
        BalancaSimulada.ligar(app, null, "US,GS,+0000.000kg", "US,GS,+0000.850kg", "US,GS,+0001.230kg", "ST,GS,+0001.234kg")
        val tela = Robolectric.buildActivity(
            MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)
        ).setup().get()
        var antes = ""
        repeat(40) {
            val agora = "[${tela.texto(R.id.tvStatus)}]  ${tela.texto(R.id.tvPeso)}  ${tela.texto(R.id.tvContagem)}"
            if (agora != antes) println("MainActivity: $agora")
            antes = agora
            Thread.sleep(150)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            val aberto = shadowOf(tela).nextStartedActivity ?: return@repeat
            val web = Robolectric.buildActivity(WebActivity::class.java, aberto).setup().get()
            val wv = shadowOf(web.findViewById<WebView>(R.id.webview)!!)
            println("WebActivity: '${web.supportActionBar!!.title}' carregou ${wv.lastLoadedUrl}")
            Bancada.esperar("peso na página") { wv.lastEvaluatedJavascript != null }
            println("WebActivity: a página recebe ${wv.lastEvaluatedJavascript.lines()[1].trim()}")
            println("WebActivity: BalancaAndroid.getPesoJson() = " +
                (wv.getJavascriptInterface("BalancaAndroid") as WebActivity.PonteBalanca).getPesoJson())
            return
        }
    }
}
