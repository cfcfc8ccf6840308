/*
 * Runs the start screen: it counts down SEGUNDOS_AUTO seconds and then opens the configured URL in
 * WebActivity, finds a USB serial scale, asks permission for it and hands the connection to the
 * shared BalancaManager, and puts ConfigActivity behind a numeric password dialog. The countdown
 * is contagemRunnable posted on a main-looper Handler and guarded by contagemAtiva, so
 * pararContagem clears the flag and removes pending posts. jaAbriuAutomatico limits the automatic
 * open to once per activity instance. Readings and connection changes arrive through the Observer
 * callbacks, registered in onCreate and removed in onDestroy.
 */
package com.ellarex.balancaurano

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.ellarex.balancaurano.databinding.ActivityMainBinding
import com.hoho.android.usbserial.driver.UsbSerialProber
import java.util.Locale

/**
 * Tela inicial.
 * Abre sozinha a página configurada após N segundos, e mostra o botão
 * "Configurações" atrás de senha. Usa o BalancaManager compartilhado.
 */
class MainActivity : AppCompatActivity(), BalancaManager.Observer {

    private lateinit var binding: ActivityMainBinding

    // ---- contagem regressiva ----
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Reset to SEGUNDOS_AUTO by iniciarContagem and decremented once per tick.
     */
    private var segundosRestantes = SEGUNDOS_AUTO
    private var contagemAtiva = false
    private var jaAbriuAutomatico = false

    /**
     * Each run decrements once and reposts itself a second later; with SEGUNDOS_AUTO = 30 the
     * label shows 29 down to 1, and the 30th tick, about 30 s after iniciarContagem, opens the
     * link. The flag check turns a run into a no-op once the countdown has been stopped.
     */
    private val contagemRunnable = object : Runnable {
        override fun run() {
            if (!contagemAtiva) return
            segundosRestantes--
            if (segundosRestantes <= 0) {
                contagemAtiva = false
                abrirLink(automatico = true)
            } else {
                binding.tvContagem.text = "Abrindo o sistema em ${segundosRestantes}s"
                handler.postDelayed(this, 1000)
            }
        }
    }

    // ---------------- USB (permissão + plug/unplug) ----------------
    private val usbReceiver = object : BroadcastReceiver() {
        // Receives the reply to the permission request made in conectar, plus plug and unplug
        // broadcasts.
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                ACTION_USB_PERMISSION -> {
                    val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                    // On denial only the countdown label changes; tvStatus keeps its previous
                    // text.
                    if (granted) BalancaManager.conectar() else binding.tvContagem.text = "Permissão USB negada"
                }
                UsbManager.ACTION_USB_DEVICE_ATTACHED -> {
                    // The delayed call repeats every check in conectar: valid config, connected
                    // flag, driver search and permission.
                    if (!BalancaManager.conectado) handler.postDelayed({ conectar() }, 400)
                }
                UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                    BalancaManager.desconectar()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.hide()

        // init runs before the observer is added and before onResume reads config and
        // ultimaLeitura.
        BalancaManager.init(this)
        BalancaManager.addObserver(this)

        // Botões
        binding.btnConectar.setOnClickListener { pararContagem(); abrirLink(automatico = false) }
        binding.btnConfig.setOnClickListener { pedirSenha() }

        // Receivers USB
        val f = IntentFilter().apply {
            addAction(ACTION_USB_PERMISSION)
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            // From API 33 an explicit export flag is needed; the permission intent built in
            // conectar uses setPackage, so it still reaches this non-exported receiver.
            registerReceiver(usbReceiver, f, Context.RECEIVER_NOT_EXPORTED)
        else @Suppress("UnspecifiedRegisterReceiverFlag") registerReceiver(usbReceiver, f)

        // First connection attempt, which may pop the system USB permission dialog.
        conectar()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) Quiosque.esconderBarras(this)
    }

    // Em modo PDV o botão voltar não sai do M2.
    override fun onBackPressed() {
        // In kiosk mode the back press is swallowed and the activity stays.
        if (Quiosque.ativo(this)) return
        super.onBackPressed()
    }

    override fun onResume() {
        super.onResume()
        Quiosque.aplicar(this)
        // Called before the countdown starts below; its posted pararContagem runs after onResume
        // returns, so it cancels that countdown.
        perguntarSeViraLauncher()
        atualizarStatus(BalancaManager.conectado)
        // Replays the last reading so the weight label is filled after returning to this screen.
        BalancaManager.ultimaLeitura?.let { onLeitura(it) }

        // Se o link ainda não foi configurado, não inicia a contagem.
        val cfg = BalancaManager.config
        // With a blank URL the button is disabled and no countdown starts.
        if (cfg.url.isBlank()) {
            binding.tvContagem.text = "Link não configurado — toque em Configurações"
            binding.btnConectar.isEnabled = false
            return
        }
        if (jaAbriuAutomatico) {
            binding.tvContagem.text = "Toque em CONECTAR para abrir o sistema"
            binding.btnConectar.isEnabled = true
        } else {
            binding.btnConectar.isEnabled = true
            iniciarContagem()
        }
    }

    override fun onPause() {
        super.onPause()
        pararContagem()
    }

    private fun iniciarContagem() {
        // Stopping first keeps a single runnable queued; two queued copies would tick twice per
        // second.
        pararContagem()
        segundosRestantes = SEGUNDOS_AUTO
        contagemAtiva = true
        binding.tvContagem.text = "Abrindo o sistema em ${segundosRestantes}s"
        handler.postDelayed(contagemRunnable, 1000)
    }

    private fun pararContagem() {
        contagemAtiva = false
        handler.removeCallbacks(contagemRunnable)
    }

    // ---------------- Conexão USB ----------------
    private fun conectar() {
        // An invalid config means printing-only mode, so no USB search is made.
        if (!BalancaManager.config.valida()) return    // sem balança: não conecta
        if (BalancaManager.conectado) return
        val manager = getSystemService(USB_SERVICE) as UsbManager
        val drivers = UsbSerialProber.getDefaultProber().findAllDrivers(manager)
        if (drivers.isEmpty()) {
            atualizarStatus(false, "Balança não encontrada — confira o cabo")
            return
        }
        // Prefers the device whose vendorId matches the config, otherwise the first driver found;
        // with two adapters where only the second matches, the second is used.
        val device = drivers.firstOrNull { it.device.vendorId == BalancaManager.config.vendorId }?.device
            ?: drivers[0].device
        if (!manager.hasPermission(device)) {
            // From API 31 a mutability flag is required, and the system must be able to add
            // EXTRA_PERMISSION_GRANTED to this intent.
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
            val pi = PendingIntent.getBroadcast(this, 0, Intent(ACTION_USB_PERMISSION).setPackage(packageName), flags)
            // Connection continues in usbReceiver when the permission reply arrives.
            manager.requestPermission(device, pi)
            return
        }
        BalancaManager.conectar()
    }

    // ---------------- Navegação ----------------
    private fun abrirLink(automatico: Boolean) {
        val url = BalancaManager.config.url
        if (url.isBlank()) {
            Toast.makeText(this, "Link não configurado", Toast.LENGTH_LONG).show()
            return
        }
        // Manual opens leave the flag false, so after returning from one the next onResume starts
        // the countdown again.
        if (automatico) jaAbriuAutomatico = true  // a partir daqui, nunca mais sozinho
        startActivity(Intent(this, WebActivity::class.java).putExtra(WebActivity.EXTRA_URL, url))
    }

    /**
     * No modo PDV, oferece uma vez usar o M2 como tela inicial do aparelho
     * (assim ele abre sozinho ao ligar e o operador não sai dali).
     */
    private fun perguntarSeViraLauncher() {
        // All three checks must pass; once marcarPerguntou is called by either button the question
        // is not shown again.
        if (!Quiosque.ativo(this)) return
        if (Quiosque.ehLauncherPadrao(this)) return   // já é a home: ótimo
        if (Quiosque.jaPerguntou(this)) return        // já oferecemos antes
        // The countdown stays stopped while the dialog is up. The stop is posted, so it also ends
        // the countdown that onResume starts after this call. "Agora não" restarts it, and
        // "Configurar agora" leaves it for the next onResume.
        handler.post { pararContagem() }
        AlertDialog.Builder(this)
            .setTitle("Usar o M2 como tela inicial?")
            .setMessage(
                "No modo PDV o M2 fica sendo a tela inicial do aparelho: " +
                    "ele abre sozinho ao ligar e o operador não sai dele.\n\n" +
                    "Na tela que vai abrir, escolha M2 e marque \"Sempre\".\n\n" +
                    "Para desfazer depois: Configurações → senha 741852."
            )
            .setPositiveButton("Configurar agora") { _, _ ->
                Quiosque.marcarPerguntou(this)
                // The countdown stays stopped here and starts again only on the next onResume.
                Quiosque.abrirEscolhaLauncher(this)
            }
            .setNegativeButton("Agora não") { _, _ ->
                Quiosque.marcarPerguntou(this)
                iniciarContagem()
            }
            .setCancelable(false)
            .show()
    }

    private fun pedirSenha() {
        // Neither dialog button restarts the countdown; it resumes only on the next onResume, for
        // example when coming back from ConfigActivity.
        pararContagem()
        val input = EditText(this).apply {
            // Numeric keypad with masked digits.
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            hint = "Senha"
            setPadding(48, 32, 48, 32)
        }
        AlertDialog.Builder(this)
            .setTitle("Configurações")
            .setMessage("Digite a senha de acesso:")
            .setView(input)
            .setPositiveButton("Entrar") { _, _ ->
                if (input.text.toString() == SENHA_CONFIG) {
                    startActivity(Intent(this, ConfigActivity::class.java))
                } else {
                    Toast.makeText(this, "Senha incorreta", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    // ---------------- Observer ----------------
    override fun onLeitura(leitura: Leitura) {
        // Locale.US forces a dot separator and three decimals: a weight of 1.5 with unit kg shows
        // "1.500 kg".
        binding.tvPeso.text = String.format(Locale.US, "%.3f %s", leitura.peso, leitura.unidade)
    }

    override fun onConexaoMudou(conectado: Boolean, descricao: String) {
        // The description is ignored; the text comes from atualizarStatus's own defaults.
        atualizarStatus(conectado)
    }

    /**
     * textoCustom replaces only the text; colours still follow conectado and the config. The "not
     * found" message from conectar is only sent with a valid config and conectado false, so it
     * shows in red.
     */
    private fun atualizarStatus(conectado: Boolean, textoCustom: String? = null) {
        val semBalanca = !BalancaManager.config.valida()
        binding.tvStatus.text = textoCustom ?: when {
            conectado -> "Balança conectada"
            semBalanca -> "Sem balança — modo impressão"
            else -> "Balança desconectada"
        }
        // Connected wins over the no-scale case: green, then neutral blue-grey for printing-only
        // mode, else red.
        val (bg, fg) = when {
            conectado -> 0xFFE8F5E9.toInt() to 0xFF2E7D32.toInt()
            semBalanca -> 0xFFEEF2F6.toInt() to 0xFF12283F.toInt()
            else -> 0xFFFFEBEE.toInt() to 0xFFD32F2F.toInt()
        }
        binding.tvStatus.setBackgroundColor(bg)
        binding.tvStatus.setTextColor(fg)
    }

    override fun onDestroy() {
        super.onDestroy()
        pararContagem()
        BalancaManager.removeObserver(this)
        // Any exception from unregistering is ignored so the rest of teardown still runs.
        try { unregisterReceiver(usbReceiver) } catch (_: Exception) { }
        // Only a finishing activity disconnects, so a recreation such as a rotation keeps the
        // shared connection open.
        if (isFinishing) BalancaManager.desconectar()
    }

    companion object {
        /**
         * Action string used only by this activity's permission intent and receiver filter.
         */
        private const val ACTION_USB_PERMISSION = "com.ellarex.balancaurano.USB_PERMISSION_MAIN"
        private const val SEGUNDOS_AUTO = 30
        const val SENHA_CONFIG = "741852"
    }
}
