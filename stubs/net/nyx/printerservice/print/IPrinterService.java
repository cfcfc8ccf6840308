package net.nyx.printerservice.print;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in: interface do serviço de impressora do M11 (pacote net.nyx.printerservice), que nenhum
 * repositório serve. Os códigos de transação do serviço real não estão no projeto, então Stub só
 * atende no mesmo processo: asInterface devolve a implementação local do binder.
 */
public interface IPrinterService extends IInterface {

    /** Imprime bytes ESC/POS. */
    void printEscposData(byte[] data) throws RemoteException;

    /** Controla o display LCD; 0 = ok. */
    int configLcd(int code) throws RemoteException;

    /** Mostra a imagem no display LCD; 0 = ok. */
    int showLcdBitmap(Bitmap bitmap) throws RemoteException;

    /** Grava a imagem de abertura do display LCD; 0 = ok. */
    int setLcdLogo(Bitmap bitmap) throws RemoteException;

    /** Dispara uma leitura do scanner. */
    int triggerQscScan() throws RemoteException;

    abstract class Stub extends Binder implements IPrinterService {

        static final String DESCRIPTOR = "net.nyx.printerservice.print.IPrinterService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * @return a implementação local do binder, ou null para null ou para um binder de outro
         * processo
         */
        public static IPrinterService asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return (local instanceof IPrinterService) ? (IPrinterService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
