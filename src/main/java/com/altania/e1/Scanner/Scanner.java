/*
 * Drives a QR scanner through the printer service behind ConM11, with results arriving as
 * broadcasts. init opens the connection and builds the receiver. iniciaScanner registers the
 * receiver and queues a trigger task on a single worker thread, either once or repeatedly while
 * scannerAtivo holds. Each decoded code goes to the listener, and in continuous mode the receiver
 * also queues a rearm. desativaScanner clears the flag and unregisters. All state is static and
 * shared, and init must run first because the other methods use mActivity and receiver unguarded.
 */
package com.altania.e1.Scanner;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;

import com.altania.e1.Comunicacao.ConM11;
import com.ellarex.Scanner.MainActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Scanner {
    private static final String TAG = "SCANNER M11";

    // --- Executor único e seguro
    private static final ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();
    /**
     * One connection shared by init, the trigger loop and the rearm tasks.
     */
    private static final ConM11 conM11 = new ConM11();
    /**
     * Created in init and registered or unregistered by ativaScanner and desativaScanner.
     */
    private static BroadcastReceiver receiver;
    private static Activity mActivity;

    // Controle global do estado do scanner
    private static volatile boolean scannerAtivo = false;
    /**
     * Replaced on each init call and read on the thread that delivers broadcasts.
     */
    private static OnScanListener onScanListener;

    /**
     * Receives each non-blank code read by the scanner.
     */
    public interface OnScanListener {
        void onScanResult(String codigo);
    }

    /**
     * Explicit intent for the imported MainActivity; the caller decides how to start it.
     */
    public static Intent getScanner(Context context) {
        return new Intent(context, MainActivity.class);
    }

    /**
     * Calling init again replaces the activity, listener and receiver for later register and
     * unregister calls.
     */
    public static void init(Activity act, OnScanListener listener) {
        mActivity = act;
        onScanListener = listener;
        conM11.abrir(act);

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!"com.android.NYX_QSC_DATA".equals(intent.getAction())) return;

                String codigo = intent.getStringExtra("qsc");
                // A missing or blank payload is dropped before the listener and before any rearm.
                if (codigo == null || codigo.trim().isEmpty()) {
                    Log.w(TAG, "Intent recebida sem o extra 'qsc'");
                    return;
                }

                Log.i(TAG, "Código lido: " + codigo);

                // Chama listener
                if (onScanListener != null) {
                    // A listener exception is logged and caught, so the rearm below still runs.
                    try {
                        onScanListener.onScanResult(codigo);
                    } catch (Exception e) {
                        Log.e(TAG, "Erro ao notificar listener: " + e.getMessage(), e);
                    }
                }

                // Rearma o trigger se necessário
                if (scannerAtivo) {
                    // The rearm shares the single worker thread, so it waits behind any trigger
                    // task already running.
                    singleThreadExecutor.submit(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Gives the device 300 ms after a read before it is triggered
                                // again.
                                Thread.sleep(300);
                                // Um rearme que esperou na fila atrás do laço contínuo não
                                // dispara depois da desativação.
                                if (!scannerAtivo) return;
                                int ret = conM11.getPrinterService().triggerQscScan();
                                Log.i(TAG, "Rearmando scanner: " + ret);
                            } catch (RemoteException e) {
                                Log.e(TAG, "Erro remoto ao rearmar scanner: " + e.getMessage(), e);
                            } catch (InterruptedException e) {
                                Log.w(TAG, "Thread interrompida ao tentar rearmar scanner.");
                                // Restores the interrupt flag that Thread.sleep cleared, so the
                                // executor can still see it.
                                Thread.currentThread().interrupt();
                            } catch (Exception e) {
                                Log.e(TAG, "Erro inesperado ao rearmar scanner", e);
                            }
                        }
                    });
                }
            }
        };
    }

    // Ativa o receiver (usar internamente)
    private static void ativaScanner() {
        IntentFilter filtro = new IntentFilter("com.android.NYX_QSC_DATA");
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // RECEIVER_EXPORTED lets broadcasts sent from outside this app, such as the
                // scanner service's, reach the receiver.
                mActivity.registerReceiver(receiver, filtro, Context.RECEIVER_EXPORTED);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                mActivity.registerReceiver(receiver, filtro, Context.RECEIVER_EXPORTED);
            } else {
                mActivity.registerReceiver(receiver, filtro);
            }
            Log.i(TAG, "Scanner receiver registrado com sucesso.");
        } catch (Exception e) {
            // A registration failure is only logged, so iniciaScanner still queues its trigger.
            Log.e(TAG, "Falha ao registrar receiver: " + e.getMessage(), e);
        }
    }

    // Desativa o receiver e encerra o loop
    public static void desativaScanner() {
        // Cleared before unregistering, so the continuous loop ends after its current 500 ms sleep
        // and queued rearms return without triggering.
        scannerAtivo = false;
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, for example on a second call, and that case is only logged.
            mActivity.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Erro ao desativar scanner: " + e.getMessage(), e);
        }
        Log.i(TAG, "Scanner desativado manualmente.");
    }

    /**
     * Inicia o scanner.
     *
     * @param manterAtivo Se true, o scanner roda continuamente até ser desativado manualmente.
     *                    Se false, dispara um único trigger e finaliza.
     */
    public static void iniciaScanner(boolean manterAtivo) {
        ativaScanner(); // registra receiver
        // Set after registration; the loop and the rearm tasks read this volatile flag from the
        // worker thread.
        scannerAtivo = manterAtivo;

        singleThreadExecutor.submit(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "Scanner iniciado (modo " + (manterAtivo ? "contínuo" : "único") + ").");
                try {
                    // O vínculo com o serviço é assíncrono: logo depois do init, espera a conexão (até 5 s).
                    for (int i = 0; i < 50 && conM11.getPrinterService() == null; i++) Thread.sleep(100);
                    // If the service is still null after the wait, the trigger call below throws
                    // NullPointerException, which the generic catch logs.
                    if (manterAtivo) {
                        // Modo contínuo: dispara repetidamente até scannerAtivo = false
                        while (scannerAtivo) {
                            // Triggers every 500 ms for as long as the flag holds, and rearms
                            // queued by the receiver run only after this loop ends.
                            int ret = conM11.getPrinterService().triggerQscScan();
                            Log.d(TAG, "Trigger contínuo: retorno = " + ret);
                            Thread.sleep(500); // intervalo curto para evitar flood
                        }
                    } else {
                        // Modo não persistente (leitura única)
                        int ret = conM11.getPrinterService().triggerQscScan();
                        Log.d(TAG, "Trigger único: retorno = " + ret);
                    }
                } catch (RemoteException e) {
                    Log.e(TAG, "Erro remoto no scanner: " + e.getMessage(), e);
                } catch (InterruptedException e) {
                    Log.i(TAG, "Thread do scanner interrompida.");
                    Thread.currentThread().interrupt();
                } catch (Exception e) {
                    Log.e(TAG, "Erro inesperado no scanner: " + e.getMessage(), e);
                }
                Log.i(TAG, "Loop do scanner finalizado.");
            }
        });
    }

    // Compatibilidade: mantém comportamento padrão (não persistente)
    public static void iniciaScanner() {
        // Single-read mode: one trigger and no rearm.
        iniciaScanner(false);
    }

    /**
     * Types the text as key events and then Enter on a new thread, because Instrumentation's
     * synchronous send methods cannot run on the main thread.
     */
    private static void sendTextAsKeystrokes(final String texto) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Instrumentation inst = new Instrumentation();
                for (char c : texto.toCharArray()) inst.sendCharacterSync(c);
                inst.sendKeyDownUpSync(KeyEvent.KEYCODE_ENTER);
            }
        }).start();
    }
}
