package com.altania.e1.Comunicacao;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.startup.Initializer;

import com.altania.e1.Impressora.Config.dsImpressora;
import com.altania.e1.Impressora.Impressoras.ImplementacaoTermica;
import com.altania.e1.Impressora.Termica;
import com.altania.e1.Impressora.Utilidades.Utilidades;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Classe para comunicação com impressoras térmicas via USB. Classe para gerenciar conexões USB com
 * impressoras térmicas.
 */
public final class ConUSB implements Initializer<UsbManager> {
    //region Variables

    /**
     * Tag utilizada para os logs de depuração
     */
    private static final String TAG = "ConUSB";
    /**
     * Nome de Permissão Usb
     */
    private static final String ACTION_USB_PERMISSION = "com.altania.e1.USB_PERMISSION";
    /**
     * Guarda a conexão USB com a impressora.
     */
    private static UsbDeviceConnection usbConnection;
    /**
     * outEndpoint Endpoint OUT do dispositivo USB selecionado
     */
    private static UsbEndpoint outEndpoint;
    /**
     * inEndpoint Endpoint IN do dispositivo USB selecionado
     */
    private static UsbEndpoint inEndpoint;
    /**
     * Interface de conexão do dispositivo USB selecionado
     */
    private static UsbInterface intf;
    /**
     * Guarda se existe um dispositivo USB conectado/aberto
     */
    private static UsbDevice device;
    /**
     * Guarda o Id do modelo da impressora conectada
     */
    private static String connectedModel;
    /**
     * Guarda o id do modelo da impressora a ser conectada
     */
    private static String permissionModel;
    /**
     * UsbManager
     */
    private static UsbManager usbManager;
    /**
     * Guarda o Permissionintent para o método UsbManager.requestPermission
     */
    private static PendingIntent permissionIntent;
    /**
     * Guarda o contexto atual.
     */
    private static Context mContext;
    /**
     * Guarda a instância do BroadcastReceiver.
     */
    private static BroadcastReceiver usbReceiver;
    /**
     * Guarda se a classe já foi inicializada.
     */
    private static boolean initialized;

    /**
     * Indica se a impressão está sendo feita por meio de uma conexão USB.
     */
    private static boolean usb = false;
    /**
     * O ID do modelo que está sendo impresso atualmente.
     */
    private static int id = -1;
    //endregion

    //region Properties

    /**
     * Guarda o modelo conectado atual
     *
     * @param modeloConectado Id do modelo
     */
    public static void setModeloConectado(String modeloConectado) {
        connectedModel = modeloConectado;
    }

    /**
     * Recupera o nome do modelo conectado atual
     *
     * @return Nome do modelo conectado atual, nome do modelo ou "Nenhum dispositivo conectado" se
     * não houver dispositivo conectado
     */
    public static String getModeloConectado() {
        // Never returns null.
        return connectedModel == null ? "Nenhum dispositivo conectado" : connectedModel;
    }

    /**
     * Determina se a impressão está sendo feita por meio de uma conexão USB.
     *
     * @return true se a impressão está sendo feita por meio de uma conexão USB
     */
    public static boolean isUsb() {
        return usb;
    }

    /**
     * Configura se a impressão está sendo feita por meio de uma conexão USB.
     *
     * @param usb true se a impressão está sendo feita por meio de uma conexão USB
     */
    private static void setUsb(boolean usb) {
        ConUSB.usb = usb;
    }

    /**
     * Obtém o ID do modelo que está sendo impresso atualmente.
     *
     * @return ID do modelo que está sendo impresso atualmente.
     */
    public static int getId() {
        return id;
    }

    /**
     * Define o ID do modelo que está sendo impresso atualmente.
     *
     * @param id ID do modelo que está sendo impresso atualmente.
     */
    private static void setId(int id) {
        ConUSB.id = id;
    }

    //endregion

    //region Methods

    /**
     * Abrir automaticamente primeira porta usb detectada.
     */
    public static void AbrirAuto() {
        // Does nothing unless ImplementacaoTermica.isUnlocked() is true.
        if (ImplementacaoTermica.isUnlocked()) {
            abrirAuto(true);
        }
    }

    /**
     * Abrir automaticamente primeira porta usb detectada
     *
     * @param showAlert se deve exibir alerta
     */
    private static void abrirAuto(boolean showAlert) {
        // Get the list of attached devices
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        // HashMap order is unspecified, so with several printers attached, the one opened is
        // whichever the map yields first.
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        Log.d(TAG, String.format("Found %d devices", deviceList.size()));

        String modeloDetectado;
        UsbDevice dev;

        // Iterate through the list of attached devices
        while (deviceIterator.hasNext()) {
            dev = deviceIterator.next();

            //Verifica se é uma impressora Altania
            modeloDetectado = Utilidades.isAltaniaPrinter(dev);

            //Se for diferente de nulo, então é uma impressora Altania
            if (modeloDetectado != null) {
                Log.d(TAG, "connecting device...");
                Toast.makeText(mContext, "Dispositivo detectado: " + modeloDetectado, Toast.LENGTH_SHORT).show();

                //Abre a porta USB
                abrirAttached(dev, modeloDetectado);
                return;
            }
        }

        if (showAlert)
            Toast.makeText(mContext, "Nenhuma impressora USB Altania encontrada", Toast.LENGTH_SHORT).show();
    }

    /**
     * Método para abrir a porta usb de uma impressora através de vid e pid
     *
     * @param modelo Nome da impressora como E1, i7
     * @return -3 se o modelo não for suportado, -21 se a impressora não for encontrada, 0 se a
     * permissão foi solicitada
     */
    static int abrir(String modelo) {
        // Clears the previous connection state, which setUpDevice relies on to find intf and the
        // endpoints null.
        cleanUSB();

        // Get the list of attached devices
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        Log.d(TAG, String.format("Found %d devices", deviceList.size()));

        // Get printer info
        dsImpressora.infoHW printerInfo = Utilidades.getPrinterInfo(modelo);

        if (printerInfo == null) {
            Log.e(TAG, String.format("[%s] is not support by E1", modelo));
            return -3;
        }

        // Iterate through the list of attached devices
        while (deviceIterator.hasNext()) {
            device = deviceIterator.next();

            // Verificar se o dispositivo atual é o modelo desejado
            if (device.getVendorId() == printerInfo.VID
                    && device.getProductId() == printerInfo.PID && Utilidades.isPrinter(device)) {
                permissionModel = modelo;
                // The model is recorded before permission is granted, so getModeloConectado
                // reports it while the request is pending or after a denial.
                setModeloConectado(modelo);
                usbManager.requestPermission(device, permissionIntent);
                Log.d(TAG, String.format("[%s] found, requesting permission...", modelo));
                // 0 means only that permission was requested. The connection is opened later by
                // setUpDevice when the grant reaches the receiver.
                return 0;
            }
        }

        Log.e(TAG, String.format("[%s] is not connected/powered on", modelo));
        return -21;
    }

    /**
     * Método para abrir a porta usb de uma impressora através callback de usb attached
     *
     * @param attached Dispositivo usb conectado
     * @param modeloE1 Modelo da impressora
     */
    private static void abrirAttached(UsbDevice attached, String modeloE1) {
        // Clears the previous state first, for the same reason as in abrir.
        cleanUSB();
        device = attached;
        permissionModel = modeloE1;
        setModeloConectado(modeloE1);
        usbManager.requestPermission(device, permissionIntent);
        Log.d(TAG, String.format("[%s] found, requesting permission...", modeloE1));

    }

    /**
     * Método para configurar a conexão USB com o dispositivo selecionado
     */
    private static void setUpDevice() {
        //Zerar variáveis
        usbConnection = null;

        //Abrir conexão com o dispositivo
        if ((usbConnection = usbManager.openDevice(device)) == null) {
            Toast.makeText(mContext, "Impossível abrir conexão USB", Toast.LENGTH_SHORT).show();
            Log.e(TAG, "Unable to open USB connection");
            return;
        }

        try {
            //Buscar interface de impressora
            int i;
            int intfCount = device.getInterfaceCount();
            UsbInterface aux;
            for (i = 0; i < intfCount; i++) {
                aux = device.getInterface(i);
                // Interface class 7 is the USB printer class, and the first such interface is
                // used.
                if (aux.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                    intf = aux;
                    break;
                }
            }
            // Relies on cleanUSB having set intf to null beforehand, because a stale interface
            // would pass this check.
            if (intf == null) {
                Toast.makeText(mContext, "Dispositivo não tem interface de impressora", Toast.LENGTH_SHORT).show();
                Log.e(TAG, "Device has no printer interface");
                return;
            }

            //Buscar endpoints
            int endpCount = intf.getEndpointCount();
            UsbEndpoint endpoint;
            for (i = 0; i < endpCount; i++) {
                endpoint = intf.getEndpoint(i);

                //Salvar endpoints
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK &&
                        endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    inEndpoint = endpoint;
                } else if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK &&
                        endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    outEndpoint = endpoint;
                }
            }
            if (inEndpoint == null || outEndpoint == null) {
                Toast.makeText(mContext, "Dispositivo não tem endpoints para E/S", Toast.LENGTH_SHORT).show();
                Log.e(TAG, "Interface has no endpoints for I/O");
                return;
            }

            //Abrir conexão, fechando a aberta acima
            usbConnection.close();
            usbConnection = usbManager.openDevice(device);
            if (!usbConnection.claimInterface(intf, true)) {
                Toast.makeText(mContext, "Erro ao tentar reinvidicar interface (claim)", Toast.LENGTH_SHORT).show();
                Log.e(TAG, "Error trying to claim interface");
                return;
            }

            //Salvar modelo
            connectedModel = permissionModel;

            //Salvar conexão
            Conexao.setTipoExterna(Conexao.CONEXAO_USB);
            Conexao.setTipo(Conexao.getTipoExterna());
            Conexao.setParam1(permissionModel);
            Conexao.setParam2(0);

            // Get the printer information
            dsImpressora.infoHW printerInfo = Utilidades.getPrinterInfo(permissionModel);

            // Determine the ID of the printer information, or set it to -1 if printerInfo is null
            int id = printerInfo == null ? -1 : printerInfo.id;

            // Set the ID to the print settings
            setId(id);

            //Inicializar impressora
            setUsb(true);
            Termica.InicializaImpressora();
            setUsb(false);
            setId(-1);

            Log.d(TAG, "Successfully opened USB connection");
            Toast.makeText(mContext, "Conexão USB aberta com sucesso", Toast.LENGTH_SHORT).show();
            return;
        } catch (Exception e) {
            e.printStackTrace();

            //Notificar erro e avisar para liberar conexão
            Log.e(TAG, "Error trying to open USB connection", e);
            Toast.makeText(mContext, "Erro ao tentar abrir conexão USB", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Método para fechar a conexão USB com o dispositivo
     */
    static void fechar() {
        if (device != null) {
            Log.d(TAG, "disconnecting device " + device);
        }
        if (connectedModel != null) {
            Log.d(TAG, String.format("device model: [%s]", connectedModel));
        }

        // Drains pending input before releasing the interface. With no open connection, ler
        // returns -1 and the release below throws into the catch, so fechar still ends in
        // cleanUSB.
        Log.d(TAG, String.format("Cleaned %d bytes from inEndpoint", ler(true)));

        try {
            usbConnection.releaseInterface(intf);
            usbConnection.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Error trying to close USB connection", e);
        }

        // Always runs, even after a failed release.
        cleanUSB();
        Log.d(TAG, "Successfully closed USB connection");
    }

    /**
     * Método para limpar as variáveis de conexão USB
     */
    private static void cleanUSB() {
        Log.d(TAG, "Clearing USB settings...");
        // Uma conexão ainda aberta (reaberta sem fechar, ou deixada por setUpDevice) é fechada.
        if (usbConnection != null) usbConnection.close();
        usbConnection = null;
        outEndpoint = null;
        inEndpoint = null;
        intf = null;
        device = null;
        connectedModel = null;
        permissionModel = null;
    }

    /**
     * Método para escrever dados na conexão USB, enviando em pacotes do tamanho máximo do endpoint
     *
     * @param data Dados a serem escritos
     * @return Quantidade de bytes enviados, ou -1 em caso de erro
     */
    static int escrever(byte[] data) {
        int totalSent = 0;
        // outEndpoint and data must not be null. Neither is checked, so a call before setUpDevice
        // has succeeded throws NullPointerException.
        int maxPacketSize = outEndpoint.getMaxPacketSize();

        int offset = 0;
        // Sends chunks of at most one packet, each with a 1000 ms timeout. For example, 1000 bytes
        // with a 64-byte packet size go as 15 chunks of 64 and one of 40. Empty data sends nothing
        // and returns 0.
        while (offset < data.length) {
            int length = Math.min(maxPacketSize, data.length - offset);
            int sent = usbConnection.bulkTransfer(outEndpoint, data, offset, length, 1000);

            // Any failed or empty transfer returns -1, and the bytes already sent are not
            // reported.
            if (sent <= 0) {
                Log.e(TAG, "Erro no envio: retorno = " + sent + " no offset " + offset);
                return -1;
            }

            // Advances by the count actually sent, so after a short transfer the rest goes out in
            // the next chunk.
            offset += sent;
            totalSent += sent;
        }

        Log.d(TAG, "Enviados " + totalSent + " bytes para o  outEndpoint");
        return totalSent;
    }


    /**
     * Método para ler dados da conexão USB
     *
     * @param flush true para limpar o buffer de entrada, false para ler dados
     * @return Quantidade de bytes lidos
     */
    static int ler(boolean flush) {
        int returnCode;

        try {
            byte[] response = new byte[Conexao.USB_MAX_RETURN_LENGTH];
            // Each attempt waits up to 1000 ms, and the buffer size caps one read at 16384 bytes.
            returnCode = usbConnection.bulkTransfer(inEndpoint, response, response.length, Conexao.USB_RTIMEOUT);

            // Only a zero result is retried, up to five more times, so an idle printer can hold
            // the call for about 6 seconds. A negative result is returned at once.
            if (returnCode == 0) {
                for (int i = 0; i < 5; i++) {
                    returnCode = usbConnection.bulkTransfer(inEndpoint, response, response.length, Conexao.USB_RTIMEOUT);
                    if (returnCode != 0)
                        break;
                }
            }

            Log.d(TAG, String.format("Flush? %s", flush ? "true" : "false"));

            // When flushing, read bytes are discarded. Otherwise only the bytes actually received
            // are handed to Conexao.setPrtData.
            if (!flush && returnCode > 0) {
                //Ler dados
                byte[] buffer = new byte[returnCode];
                System.arraycopy(response, 0, buffer, 0, returnCode);
                Conexao.setPrtData(buffer);
            }

            Log.d(TAG, String.format("Read %d bytes from inEndpoint", returnCode));
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Error trying to read", e);
            // This also covers a null connection or endpoint, so ler returns -1 instead of
            // throwing.
            returnCode = -1;
        }

        return returnCode;
    }

    /**
     * Inicializa a classe {@link ConUSB} e retorna o objeto {@link UsbManager}. Inicializa a classe
     * {@link ConUSB} e retorna o objeto {@link UsbManager} para gerenciar conexões USB.
     *
     * @param context Contexto em que a classe será inicializada.
     * @return Objeto {@link UsbManager} para gerenciar conexões USB.
     */
    @Override
    public UsbManager create(Context context) {
        // usbManager, permissionIntent, mContext and the receiver are only set below, so the other
        // methods need this to have run first. A second call returns null and registers nothing.
        if (ConUSB.initialized) {
            Log.e(TAG, "Class already initialized!");
            return null;
        }

        Log.d(TAG, "Initializing class...");
        ConUSB.usbReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Log.d(TAG, String.format("Action: %s", action != null ? action : "null"));

                if (ACTION_USB_PERMISSION.equals(action)) {
                    // Locks on the receiver instance, so permission results are handled one at a
                    // time.
                    synchronized (this) {
                        //Obter dispositivo
                        device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                            // A grant without a device extra opens nothing.
                            if (device != null) {
                                Log.d(TAG, "permission granted for device " + device);
                                Toast.makeText(mContext, "Permissão concedida", Toast.LENGTH_SHORT).show();
                                setUpDevice();
                            }
                        } else {
                            Log.d(TAG, "permission denied for device " + device);
                            Toast.makeText(mContext, "Permissão negada", Toast.LENGTH_SHORT).show();
                        }
                    }
                } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                    UsbDevice dev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // Auto-connects only while no connection of any type is active.
                    if (Conexao.getTipo() == Conexao.SEM_CONEXAO) {
                        //Verifica se é uma impressora Altania
                        String modeloDetectado = Utilidades.isAltaniaPrinter(dev);

                        //Se for diferente de nulo, então é uma impressora Altania
                        if (modeloDetectado != null) {
                            Log.d(TAG, "connecting device...");
                            Toast.makeText(mContext, "Dispositivo detectado: " + modeloDetectado, Toast.LENGTH_SHORT).show();

                            //Abre a porta USB
                            abrirAttached(dev, modeloDetectado);
                        }
                    }
                } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                    UsbDevice dev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    //Verificar se o dispositivo removido é a impressora conectada
                    if (Conexao.getTipoExterna() == Conexao.CONEXAO_USB && Utilidades.isCurrentPrinter(dev, connectedModel)) {
                        Log.d(TAG, "disconnecting device...");
                        Toast.makeText(mContext, "Desconectando " + connectedModel, Toast.LENGTH_SHORT).show();
                        fechar();
                        Conexao.cleanConnection(true);
                    }
                }
            }
        };
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        //Filtro para permissão de USB e conexão/desconexão de dispositivos USB
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

        // The package makes the intent explicit, which Android 14 requires of a mutable
        // PendingIntent.
        Intent usbPermissionIntent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Mutable so the system can add the device and grant extras that the receiver reads.
            permissionIntent = PendingIntent.getBroadcast(context, 0,
                    usbPermissionIntent,
                    PendingIntent.FLAG_MUTABLE);

            // Not exported, because the permission broadcast is sent to this app's own package.
            context.registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                permissionIntent = PendingIntent.getBroadcast(context, 0,
                        usbPermissionIntent, PendingIntent.FLAG_MUTABLE);
            } else {
                permissionIntent = PendingIntent.getBroadcast(context, 0,
                        usbPermissionIntent, 0);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(usbReceiver, filter);
            }
        }
        // Set before abrirAuto, which shows toasts with mContext.
        mContext = context;

        Log.d(TAG, "Successfully initialized");
        // Runs before initialized is set. With false, no toast appears when no printer is found.
        abrirAuto(false);
        initialized = true;
        return usbManager;
    }

    /**
     * Obtém a lista de classes de que a classe atual depende. Como não há dependências, a função
     * retorna uma lista vazia.
     *
     * @return A lista de classes de inicialização de que a classe atual depende.
     */
    @Override
    public List<Class<? extends Initializer<?>>> dependencies() {
        // No other Initializer has to run before this one.
        return Collections.emptyList();
    }

    //endregion
}
