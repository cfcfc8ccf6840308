/*
 * Runs the settings screen for a USB serial scale and a receipt printer, and mirrors the state of
 * BalancaManager and ImpressoraManager, which it observes from onCreate until onDestroy. A scale
 * connection starts from a button or from a saved config. Either way it may pass through a USB
 * permission request, whose answer arrives in usbReceiver and then leads to a ScannerBalanca scan
 * or to BalancaManager.conectar. The flag scanEmAndamento is the state those paths share: the
 * receiver reads it to choose between scanning and connecting. Printer tests run on a worker
 * thread and report back through mainHandler, and every path writes timestamped lines into the
 * on-screen log.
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
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.ellarex.balancaurano.databinding.ActivityConfigBinding
import com.hoho.android.usbserial.driver.UsbSerialProber

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONObject

class ConfigActivity : AppCompatActivity(), BalancaManager.Observer, ImpressoraManager.Observer {

    private lateinit var binding: ActivityConfigBinding
    /**
     * Set just after iniciar and cleared in finalizarScan. onDestroy cancels whatever scan it
     * still holds.
     */
    private var scanner: ScannerBalanca? = null
    /**
     * True from the moment a permission request or scan begins until the scan finishes, is
     * cancelled or permission is denied. The scan button and usbReceiver both branch on it.
     */
    private var scanEmAndamento = false

    /**
     * Used for the delayed connects and to bring worker-thread print results back to the UI
     * thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityConfigBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Both managers are initialised before their config is read below to fill the URL field
        // and the panels.
        BalancaManager.init(this)
        BalancaManager.addObserver(this)
        ImpressoraManager.init(this)
        ImpressoraManager.registrarActivity(this)
        ImpressoraManager.addObserver(this)

        binding.etUrl.setText(BalancaManager.config.url)
        atualizarPainelConfig()

        binding.btnScan.setOnClickListener {
            if (scanEmAndamento) cancelarScan() else pedirPermissaoEScanear()
        }
        // There are three outcomes: disconnect if connected, connect if the stored config is
        // valid, otherwise ask for a scan first.
        binding.btnConectar.setOnClickListener {
            if (BalancaManager.conectado) {
                BalancaManager.desconectar()
            } else if (BalancaManager.config.valida()) {
                BalancaManager.conectar()
            } else {
                toast("Rode a varredura primeiro")
            }
        }
        binding.btnAbrirLink.setOnClickListener { abrirLink() }
        // Only the url field changes, through copy. reconectar = false leaves any live scale
        // connection untouched.
        binding.btnSalvarUrl.setOnClickListener {
            val url = binding.etUrl.text.toString().trim()
            BalancaConfig.salvarUrl(this, url)
            BalancaManager.aplicarConfig(BalancaManager.config.copy(url = url), reconectar = false)
            toast("URL salva")
            log("URL salva: $url")
        }
        configurarImpressora()
        configurarQuiosque()
        binding.btnLimpar.setOnClickListener { binding.tvLog.text = "" }
        // Disconnects before wiping storage, then applies a default BalancaConfig so the manager
        // no longer holds the old device settings.
        binding.btnEsquecer.setOnClickListener {
            BalancaManager.desconectar()
            BalancaConfig.limpar(this)
            BalancaManager.aplicarConfig(BalancaConfig(), reconectar = false)
            binding.etUrl.setText("")
            atualizarPainelConfig()
            log("Configuração apagada. Rode a varredura de novo.")
        }

        // Listens for the app's own permission answer plus attach and detach events.
        val filter = IntentFilter().apply {
            addAction(ACTION_USB_PERMISSION)
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        }
        // On Android 13 and later the receiver is registered as not exported, so other apps cannot
        // deliver these actions to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(usbReceiver, filter)
        }

        log("Tela de configuração aberta.")

        // With a valid saved config, a connect through the permission check is scheduled 500 ms
        // after the screen opens.
        if (BalancaManager.config.valida()) {
            log("Config salva encontrada: ${BalancaManager.config.descricaoCurta()}")
            mainHandler.postDelayed({ conectarComPermissao() }, 500)
        } else {
            log("Nenhuma balança configurada. Toque em PROCURAR BALANÇA.")
        }
    }

    // ---------- varredura ----------

    /** Pede permissão USB (se for preciso) e só então inicia a varredura. */
    private fun pedirPermissaoEScanear() {
        val usbManager = getSystemService(USB_SERVICE) as UsbManager
        // Devices with a known serial driver are preferred. If none match, every attached USB
        // device is used, so a scan can still be tried.
        val dispositivos = UsbSerialProber.getDefaultProber()
            .findAllDrivers(usbManager)
            .map { it.device }
            .ifEmpty { usbManager.deviceList.values.toList() }

        if (dispositivos.isEmpty()) {
            log("Nada plugado. Conecte a balança no cabo OTG e tente de novo.")
            toast("Nenhum dispositivo USB")
            return
        }

        // Permission is requested for only the first device that lacks it. Once it is granted the
        // scan starts, even if other devices are still unpermitted.
        val semPermissao = dispositivos.firstOrNull { !usbManager.hasPermission(it) }
        if (semPermissao != null) {
            log("Pedindo permissão USB...")
            scanEmAndamento = true // depois do usuário aceitar, o broadcast de permissão inicia o scan
            // From Android 12 the PendingIntent must be mutable so the system can add
            // EXTRA_PERMISSION_GRANTED to it.
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                PendingIntent.FLAG_MUTABLE else 0
            val pi = PendingIntent.getBroadcast(
                this, 0,
                Intent(ACTION_USB_PERMISSION).setPackage(packageName), flags
            )
            usbManager.requestPermission(semPermissao, pi)
            return
        }
        iniciarScan()
    }

    /**
     * Disconnects first so the scale's port is free for probing. ScannerBalanca gets three
     * callbacks: progress text, log lines, and the final config plus reading.
     */
    private fun iniciarScan() {
        BalancaManager.desconectar()
        scanEmAndamento = true
        binding.btnScan.text = "CANCELAR"
        binding.tvProgresso.text = "Iniciando..."
        binding.tvPeso.text = "--- kg"

        val s = ScannerBalanca(
            this,
            { binding.tvProgresso.text = it },
            { log(it) },
            { config, leitura -> finalizarScan(config, leitura) }
        )
        s.iniciar()
        scanner = s
    }

    private fun cancelarScan() {
        scanner?.cancelar()
        scanEmAndamento = false
        binding.btnScan.text = "PROCURAR BALANÇA"
        binding.tvProgresso.text = "Cancelado"
    }

    /**
     * A null config means the scan found no scale. A non-null config may still come with a null
     * reading.
     */
    private fun finalizarScan(config: BalancaConfig?, leitura: Leitura?) {
        scanEmAndamento = false
        binding.btnScan.text = "PROCURAR BALANÇA"
        scanner = null

        if (config == null) {
            toast("Balança não encontrada")
            return
        }

        // Mantém a URL que o usuário já digitou.
        val urlAtual = binding.etUrl.text.toString().trim()
        // The scanned settings replace the current ones, but the URL typed on screen is kept
        // rather than the scanner's value.
        BalancaManager.aplicarConfig(config.copy(url = urlAtual), reconectar = true)
        atualizarPainelConfig()

        if (leitura != null) mostrarPeso(leitura)
        toast("Balança encontrada!")

        // Conecta de verdade, já que a config acabou de ser aplicada.
        BalancaManager.conectar()
    }

    // ---------- conexão direta (quando já existe config salva) ----------

    private fun conectarComPermissao() {
        // Unlike the scan path, only devices with a serial driver count, and only the first is
        // used. If it lacks permission the method returns, and the receiver calls conectar later
        // because scanEmAndamento is false.
        val usbManager = getSystemService(USB_SERVICE) as UsbManager
        val dispositivos = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager)
        if (dispositivos.isEmpty()) {
            log("Nenhum dispositivo serial plugado.")
            return
        }
        val device = dispositivos[0].device
        if (!usbManager.hasPermission(device)) {
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                PendingIntent.FLAG_MUTABLE else 0
            val pi = PendingIntent.getBroadcast(
                this, 0,
                Intent(ACTION_USB_PERMISSION).setPackage(packageName), flags
            )
            usbManager.requestPermission(device, pi)
            return
        }
        BalancaManager.conectar()
    }

    // ---------- resto ----------

    private fun abrirLink() {
        var url = binding.etUrl.text.toString().trim()
        if (url.isEmpty()) {
            toast("Digite a URL primeiro")
            return
        }
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "https://$url"
            binding.etUrl.setText(url)
        }
        BalancaConfig.salvarUrl(this, url)
        BalancaManager.aplicarConfig(BalancaManager.config.copy(url = url), reconectar = false)
        // The web page opens even without a scale; only a warning is logged.
        if (!BalancaManager.conectado) {
            log("Aviso: abrindo o link sem a balança conectada.")
        }
        startActivity(Intent(this, WebActivity::class.java).putExtra(WebActivity.EXTRA_URL, url))
    }

    private fun configurarImpressora() {
        // Seletor do modo de impressão
        val modos = listOf(
            "Automático (interna, senão USB)",
            "Interna — Mini PDV M10",
            "USB ESC/POS (externa)"
        )
        binding.spModoImpressora.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            modos
        )
        binding.spModoImpressora.setSelection(ImpressoraManager.config.modo)
        binding.spModoImpressora.onItemSelectedListener =
            object : android.widget.AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: android.widget.AdapterView<*>?, view: View?, pos: Int, id: Long
                ) {
                    // Spinners report the initial selection too. This guard stops that, and
                    // setSelection above, from re-applying and logging the same mode.
                    if (pos == ImpressoraManager.config.modo) return
                    ImpressoraManager.aplicarConfig(
                        ImpressoraManager.config.copy(modo = pos)
                    )
                    log("Modo de impressão: ${ImpressoraManager.config.descricaoModo()}")
                    atualizarPainelImpressora()
                }
                override fun onNothingSelected(parent: android.widget.AdapterView<*>?) {}
            }

        // Testes fora da thread principal
        binding.btnTestarImpressao.setOnClickListener {
            imprimirEmBackground("teste") { ImpressoraManager.imprimirTeste() }
        }
        binding.btnAbrirGaveta.setOnClickListener {
            imprimirEmBackground("gaveta") { ImpressoraManager.abrirGaveta() }
        }
        atualizarPainelImpressora()
    }

    /** Roda a ação de impressão fora da thread principal e mostra o resultado. */
    private fun imprimirEmBackground(oque: String, acao: () -> String) {
        // Both print buttons stay disabled until the result is posted back, so two jobs cannot
        // overlap from this screen.
        binding.btnTestarImpressao.isEnabled = false
        binding.btnAbrirGaveta.isEnabled = false
        log("Enviando $oque para a impressora...")
        Thread {
            // The action blocks on the worker thread and returns a string that is expected to be
            // JSON with ok and msg.
            val resultado = acao()
            mainHandler.post {
                binding.btnTestarImpressao.isEnabled = true
                binding.btnAbrirGaveta.isEnabled = true
                // Text that is not JSON counts as a failure and is shown raw. For example,
                // {"ok":true,"msg":"x"} logs "OK: x" with the toast "Impressão enviada", while
                // plain text t logs "FALHOU: t".
                val json = try { JSONObject(resultado) } catch (_: Exception) { null }
                val ok = json?.optBoolean("ok") ?: false
                val msg = json?.optString("msg") ?: resultado
                log("${if (ok) "OK" else "FALHOU"}: $msg")
                toast(if (ok) "Impressão enviada" else msg)
                atualizarPainelImpressora()
            }
        }.start()
    }

    private fun atualizarPainelImpressora() {
        // When the printer is unavailable, the panel adds ImpressoraAltania.ultimoErro below the
        // mode, or a default text if that error is empty.
        val disponivel = ImpressoraManager.disponivel()
        val texto = buildString {
            append(ImpressoraManager.descricaoModo())
            if (!disponivel) {
                append("\n")
                append(ImpressoraAltania.ultimoErro.ifEmpty { "Impressora não encontrada" })
            }
        }
        binding.tvImpressora.text = texto
        binding.tvImpressora.setTextColor(if (disponivel) 0xFF2E7D32.toInt() else 0xFFD32F2F.toInt())
    }

    private fun configurarQuiosque() {
        // The checkbox state is set before the listener is attached, so restoring the stored value
        // does not fire it.
        binding.cbQuiosque.isChecked = Quiosque.ativo(this)
        // Each toggle is persisted right away. Turning it on also offers the home-launcher
        // chooser, and turning it off calls Quiosque.liberar.
        binding.cbQuiosque.setOnCheckedChangeListener { _, marcado ->
            Quiosque.definir(this, marcado)
            if (marcado) {
                log("Modo quiosque LIGADO. Escolha o M2 como tela inicial quando o Android perguntar.")
                AlertDialog.Builder(this)
                    .setTitle("Modo quiosque ligado")
                    .setMessage(
                        "Ao voltar, o Android vai perguntar qual app usar como tela inicial: " +
                            "escolha M2 e marque \"Sempre\".\n\n" +
                            "Para desligar depois: Configurações → senha <SENHA_QUIOSQUE> → desmarque esta opção."
                    )
                    .setPositiveButton("Escolher tela inicial") { _, _ -> Quiosque.abrirEscolhaLauncher(this) }
                    .setNegativeButton("Depois", null)
                    .show()
            } else {
                log("Modo quiosque DESLIGADO.")
                Quiosque.liberar(this)
            }
        }
    }

    // ---------- observers ----------

    override fun onLeitura(leitura: Leitura) = mostrarPeso(leitura)
    override fun onLog(msg: String) = log(msg)
    /**
     * Updates the status banner and switches the connect button label to match.
     */
    override fun onConexaoMudou(conectado: Boolean, descricao: String) {
        atualizarStatus(descricao, conectado)
        binding.btnConectar.text = if (conectado) "Desconectar" else "Conectar"
    }

    private fun mostrarPeso(leitura: Leitura) {
        // Locale.US forces a decimal point, and the weight gets three decimals. For example, peso
        // 1.5 with unidade kg shows "1.500 kg".
        binding.tvPeso.text = String.format(Locale.US, "%.3f %s", leitura.peso, leitura.unidade)
        binding.tvEstavel.text = if (leitura.estavel) "estável" else "instável"
        binding.tvEstavel.setTextColor(if (leitura.estavel) 0xFF2E7D32.toInt() else 0xFFF57C00.toInt())
    }

    private fun atualizarPainelConfig() {
        val c = BalancaManager.config
        binding.tvConfig.text = if (c.valida()) c.descricaoCompleta() else "Nenhuma balança configurada"
    }

    private fun atualizarStatus(texto: String, conectado: Boolean) {
        binding.tvStatus.text = texto
        if (conectado) {
            binding.tvStatus.setBackgroundColor(0xFFE8F5E9.toInt())
            binding.tvStatus.setTextColor(0xFF2E7D32.toInt())
        } else {
            binding.tvStatus.setBackgroundColor(0xFFFFEBEE.toInt())
            binding.tvStatus.setTextColor(0xFFD32F2F.toInt())
        }
    }

    private fun log(msg: String) {
        // The timestamp has millisecond precision, for example [14:03:07.125].
        val hora = SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date())
        binding.tvLog.append("[$hora] $msg\n")
        // The scroll is posted so it runs after the appended text has been laid out; otherwise it
        // could stop short of the newest line.
        binding.scrollLog.post { binding.scrollLog.fullScroll(View.FOCUS_DOWN) }
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

    override fun onResume() {
        super.onResume()
        // Esta tela é o "escape" do modo quiosque: ao abri-la, libera tudo.
        Quiosque.liberar(this)
        atualizarPainelConfig()
        atualizarPainelImpressora()
        // Rebuilds the status from the manager's current state. When disconnected, the banner
        // reads "Desconectado".
        onConexaoMudou(
            BalancaManager.conectado,
            if (BalancaManager.conectado) BalancaManager.config.descricaoCurta() else "Desconectado"
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops any running scan and detaches from both managers. An exception from unregistering
        // the receiver is ignored.
        scanner?.cancelar()
        BalancaManager.removeObserver(this)
        ImpressoraManager.removeObserver(this)
        try { unregisterReceiver(usbReceiver) } catch (_: Exception) {}
    }

    private val usbReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                ACTION_USB_PERMISSION -> {
                    val concedida = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                    if (concedida) {
                        log("Permissão USB concedida.")
                        // A grant after the scan button starts the scan. A grant after the
                        // saved-config path only connects.
                        if (scanEmAndamento) iniciarScan() else BalancaManager.conectar()
                    } else {
                        log("Permissão USB negada.")
                        // A denial clears the flag, so the next tap on the scan button starts over
                        // instead of cancelling.
                        scanEmAndamento = false
                    }
                }
                UsbManager.ACTION_USB_DEVICE_ATTACHED -> {
                    log("Dispositivo USB conectado.")
                    // Só auto-conecta se já tem config completa.
                    if (!BalancaManager.conectado && BalancaManager.config.valida()) {
                        // Reconnects 400 ms after attach, but only when not already connected and
                        // the saved config is valid.
                        mainHandler.postDelayed({ BalancaManager.conectar() }, 400)
                    }
                }
                UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                    log("Dispositivo USB desconectado.")
                    // Any detach disconnects the scale, whichever device was removed.
                    BalancaManager.desconectar()
                }
            }
        }
    }

    companion object {
        /**
         * The same action string is used by the PendingIntent and by the receiver's filter, so the
         * permission answer reaches usbReceiver.
         */
        private const val ACTION_USB_PERMISSION = "com.ellarex.balancaurano.USB_PERMISSION"
    }
}
