package com.ellarex.balancaurano

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View

/**
 * Modo quiosque (PDV): barras do sistema escondidas, voltar bloqueado pelas
 * telas e o M2 oferecido como tela inicial do aparelho. A tela de
 * configurações é a saída: [liberar] devolve as barras.
 */
object Quiosque {

    private const val PREFS = "quiosque"
    private const val K_ATIVO = "ativo"
    private const val K_PERGUNTOU = "perguntou_launcher"

    @Suppress("DEPRECATION")
    private const val BARRAS_ESCONDIDAS = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
        View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION

    private fun prefs(ctx: Context) =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** True quando o modo quiosque está ligado. */
    fun ativo(ctx: Context): Boolean = prefs(ctx).getBoolean(K_ATIVO, false)

    /** Liga ou desliga o modo quiosque (salvo na máquina). */
    fun definir(ctx: Context, ligado: Boolean) = prefs(ctx).edit().putBoolean(K_ATIVO, ligado).apply()

    /** Aplica o estado salvo à tela: ligado esconde as barras, desligado as devolve. */
    fun aplicar(activity: Activity) {
        if (ativo(activity)) esconderBarras(activity) else liberar(activity)
    }

    /** Esconde as barras de status e navegação (imersivo), só com o quiosque ligado. */
    @Suppress("DEPRECATION")
    fun esconderBarras(activity: Activity) {
        if (!ativo(activity)) return
        activity.window.decorView.systemUiVisibility = BARRAS_ESCONDIDAS
    }

    /** Devolve as barras do sistema. */
    @Suppress("DEPRECATION")
    fun liberar(activity: Activity) {
        activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
    }

    /** True quando o M2 já é a tela inicial padrão do aparelho. */
    fun ehLauncherPadrao(ctx: Context): Boolean {
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        val info = ctx.packageManager.resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY)
        return info?.activityInfo?.packageName == ctx.packageName
    }

    /** True depois que a oferta de virar tela inicial já foi feita. */
    fun jaPerguntou(ctx: Context): Boolean = prefs(ctx).getBoolean(K_PERGUNTOU, false)

    fun marcarPerguntou(ctx: Context) = prefs(ctx).edit().putBoolean(K_PERGUNTOU, true).apply()

    /** Abre a escolha da tela inicial do Android (o usuário escolhe M2 e marca "Sempre"). */
    fun abrirEscolhaLauncher(ctx: Context) {
        ctx.startActivity(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}
