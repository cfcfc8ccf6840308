package com.altania.e1.Comunicacao;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.nyx.printerservice.print.IPrinterService;

/**
 * Essa classe gerencia a conexão com um dispositivo de impressora usando o serviço de impressora.
 */
public class ConM11 {
    //region Variables

    /**
     * Tag para os logs de depuração
     */
    private static final String TAG = "CONM11";
    /**
     * O serviço da impressora
     */
    private IPrinterService printerService = null;
    /**
     * O executor que é responsável por executar as impressões
     */
    private ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();
    /**
     * Uma instância da atividade atual
     */
    private Activity mActivity;
    /**
     * Um booleano que indica se o serviço está vinculado ou não
     */
    private boolean isServiceBound = false;
    /**
     * Handler para a Thread Principal
     */
    private Handler handler;
    /**
     * Android delivers both callbacks on the main thread.
     */
    private final ServiceConnection connService = new ServiceConnection() {

        /**
         * Chamado quando a conexão com o Serviço foi perdida. Isso pode acontecer
         * quando o processo que hospeda o serviço cair ou for morto.
         * <p>
         * Tentar reconectar ao processo!
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "Printer service disconnected, trying to reconnect.");
            // Cleared first, so abrir and fechar see no active service while the reconnect is
            // pending.
            printerService = null;

            // Rebinds after 1 second on the main looper, using the activity saved by the last
            // abrir call.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    bindService(mActivity);
                }
            }, 1000);
        }
        /**
         * Chamado quando a conexão com o Serviço foi estabelecida.
         *
         * @param service O objeto IBinder para o serviço conectado
         */
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            Log.i(TAG, "onServiceConnected: " + componentName);
            printerService = IPrinterService.Stub.asInterface(service);
            // The coupled type 8 is set only here, once the service is connected, not when abrir
            // returns.
            Conexao.setTipoAcoplada(Conexao.CONEXAO_M11);
            Conexao.setTipo(Conexao.getTipoAcoplada());
            Log.i(TAG, "Conexao Aberta com sucesso.");
        }
    };

    //endregion

    //region Properties

    /**
     * Obtém o serviço de impressão se estiver armazenado na classe.
     *
     * @return Uma instância da classe {@link IPrinterService} configurada para interagir com o
     * dispositivo de impressão M11
     */
    public IPrinterService getPrinterService() {
        return printerService;
    }

    /**
     * Define o serviço de impressão a ser usado para interagir com o dispositivo de impressão
     * M11.
     *
     * @param printerService A instância da classe {@link IPrinterService} a ser definida como serviço
     *                       de impressão da classe.
     */
    private void setPrinterService(IPrinterService printerService) {
        this.printerService = printerService;
    }

    /**
     * Obtém o executor de thread única para executar tarefas em segundo plano.
     *
     * @return A instância do {@link ExecutorService} de thread única para executar as tarefas em
     * segundo plano.
     */
    public ExecutorService getExecutor() {
        return singleThreadExecutor;
    }

    /**
     * Define o executor de thread única para executar tarefas em segundo plano.
     *
     * @param singleThreadExecutor A nova instância do {@link ExecutorService} de thread única para
     *                             executar tarefas em segundo plano.
     */
    private void setExecutor(ExecutorService singleThreadExecutor) {
        this.singleThreadExecutor = singleThreadExecutor;
    }

    //endregion

    //region Methods

    /**
     * Abre uma conexão com a impressora.
     *
     * @param currentActivity O objeto Activity usado para obter o contexto
     * @return Código de status da conexão
     */
    public int abrir(Activity currentActivity) {
        if (currentActivity == null) {
            Log.e(TAG, "Activity fornecida é nula.");
            return -173;
        }

        // These are stored before the state checks, so even a rejected call replaces the activity
        // and the handler.
        mActivity = currentActivity;
        handler = new Handler(mActivity.getMainLooper());

        if (printerService != null) {
            Log.e(TAG, "CONEXAO_ATIVA");
            return -6;
        }

        //Verifica se já existia uma conexão acoplada ativa.
        if (Conexao.getTipoAcoplada() != Conexao.SEM_CONEXAO) {
            Log.e(TAG, "Conexão com outro dispositivo já está ativa.");
            return -172;
        }

        // 0 means only that the bind request was accepted. printerService stays null until
        // onServiceConnected runs.
        bindService(currentActivity);
        if (isServiceBound) {
            return 0;
        }
        Log.e(TAG, "Erro ao tentar vincular o serviço da impressora.");
        return -173;
    }

    /**
     * Tenta vincular ao serviço de impressora.
     *
     * @param currentActivity A atividade que tentará vincular o serviço.
     */
    private void bindService(Activity currentActivity) {
        Intent intent = new Intent();
        intent.setPackage("net.nyx.printerservice");
        intent.setAction("net.nyx.printerservice.IPrinterService");
        // This records only whether bindService accepted the request, not whether the service is
        // connected.
        isServiceBound = currentActivity.bindService(intent, connService, Context.BIND_AUTO_CREATE);

        if (isServiceBound) {
            Log.i(TAG, "Tentando vincular ao serviço da impressora.");
        } else {
            Log.e(TAG, "Falha ao tentar vincular ao serviço da impressora.");
        }
    }

    /**
     * Fecha uma conexão com a impressora.
     *
     * @return Código de status da conexão
     */
    public int fechar() {
        if (printerService == null) {
            return -4;
        }

        // While the bind is still pending, fechar returns -4, since it tests printerService rather
        // than isServiceBound.
        mActivity.unbindService(connService);
        isServiceBound = false;
        printerService = null;
        // Libera o slot acoplado que onServiceConnected ocupou, para a próxima abertura.
        if (Conexao.getTipo() == Conexao.getTipoAcoplada()) Conexao.setTipo(Conexao.SEM_CONEXAO);
        Conexao.setTipoAcoplada(Conexao.SEM_CONEXAO);
        Log.i(TAG, "Serviço da impressora desconectado.");
        Log.i(TAG, "Porta Fechada com Sucesso");
        return 0;
    }

    /**
     * Escreve um array de bytes na conexão aberta.
     *
     * @param data Array de bytes a ser escrito na conexão aberta.
     * @return Código de status da conexão
     */
    int escrever(final byte[] data) {
        final int tamanhoDeDadosSolicitados = (data != null ? data.length : 0);

        // Needs the connected service: before onServiceConnected, or after the service dropped,
        // nothing is queued. The job keeps the service it was queued with.
        final IPrinterService servico = printerService;
        if (!isServiceBound || servico == null) {
            return -4;
        }

        if (data == null) {
            return -175;
        }

        // Only the reference is captured, so changes the caller makes to the array before the job
        // runs reach the printer.
        // Impressão executada em segundo plano
        singleThreadExecutor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    servico.printEscposData(data);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });

        // Returns as soon as the job is queued, so a positive count does not mean the data was
        // printed. An empty array is still queued and reported as -176.
        return tamanhoDeDadosSolicitados > 0 ? tamanhoDeDadosSolicitados : -176;
    }

    //endregion

}
