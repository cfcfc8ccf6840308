/*
 * Drives a 320x240 LCD that is reached through the printer service of a ConM11 connection, as a
 * DisplayGenerico implementation. Each display call first builds a Bitmap on the caller's thread,
 * by decoding a file, encoding a QR code or drawing text, and then thresholding the result to
 * black and white. It then submits a Callable to a single-thread executor and blocks on
 * Future.get, so device calls run one at a time in submission order. A service code of 0 is
 * returned as 0; any other code, a RemoteException or an executor failure becomes -1.
 * IAbreConexaoDisplay opens the connection with the stored Activity, and IDesconectarDisplay
 * closes it. Many interface methods only log a warning and return -1 or false.
 */
package com.altania.e1.Display;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.RemoteException;
import android.util.Log;

import androidx.core.util.Pair;

import com.altania.e1.Comunicacao.ConM11;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

public class ImplementacaoM11 extends DisplayGenerico {
    /**
     * One connection object per instance; every device task reaches the hardware through its
     * getPrinterService.
     */
    private final ConM11 conM11 = new ConM11();
    private static final String TAG = "DisplayM11_ANDROID";
    /**
     * Holds the bitmap most recently decoded by IApresentaImagemDisplay(String). Each call
     * overwrites it, and no other method reads it.
     */
    private Bitmap decodedImage;
    /**
     * A value of 0 or below selects white background with black text; any positive value inverts
     * this. Only IApresentaTexto reads it, through getColorsForMode.
     */
    private int modoDisplay = MODO_NORMAL;
    /**
     * The activity given to this instance. IAbreConexaoDisplay opens the connection with it.
     */
    private Activity mActivity;

    private static final int MODO_NORMAL = 0;
    /**
     * Target size for scaled images, the QR matrix and the text canvas. Both dimensions are fixed,
     * so scaled images are stretched to 320x240 whatever their aspect ratio.
     */
    private static final int LARGURA_DISPLAY = 320;
    private static final int ALTURA_DISPLAY = 240;

    // Pool de threads de thread única para processar tarefas de display
    private final ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();

    /**
     * mActivity is still null when the constructor runs, so the given activity is always stored.
     * IAbreConexaoDisplay hands it to the connection later.
     */
    public ImplementacaoM11(Activity activity) {
        if (mActivity == null) {
            mActivity = activity;
        }
    }

    public void setModoDisplay(int modo) {
        this.modoDisplay = modo;
    }

    /**
     * Returns (background, text). For example, modo 0 gives (WHITE, BLACK) and modo 1 gives
     * (BLACK, WHITE). Negative modes fall into the first branch.
     */
    private Pair<Integer, Integer> getColorsForMode() {
        int bgColor;
        int textColor;
        if (modoDisplay <= MODO_NORMAL) {
            bgColor = Color.WHITE;
            textColor = Color.BLACK;
        } else {
            bgColor = Color.BLACK;
            textColor = Color.WHITE;
        }
        return new Pair<>(bgColor, textColor);
    }

    @Override
    public int IInicializaDisplay() {
        // Limpa o bitmap de texto ao inicializar
        if (bitmapTexto != null && !bitmapTexto.isRecycled()) {
            bitmapTexto.recycle();
        }
        bitmapTexto = null;

        Callable<Integer> tarefa = new Callable<Integer>() {
            @Override
            public Integer call() {
                try {
                    // configLcd(3) is sent only when configLcd(0) returned 0. The task therefore
                    // returns the first nonzero code it meets.
                    int codigoRetorno = conM11.getPrinterService().configLcd(0);
                    if (codigoRetorno == 0) {
                        codigoRetorno = conM11.getPrinterService().configLcd(3);
                    }
                    return codigoRetorno;
                } catch (RemoteException e) {
                    e.printStackTrace();
                    return -1;
                }
            }
        };
        try {
            Future<Integer> futuro = singleThreadExecutor.submit(tarefa);
            // Blocks the calling thread until the executor has run every earlier task and then
            // this one.
            int resultado = futuro.get();
            // Any nonzero device code collapses to -1, so callers cannot tell one device error
            // from another.
            return resultado == 0 ? 0 : -1;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Sends configLcd 3, 2 and 1 with 100 ms pauses between them. The codes of the first two calls
     * are ignored, and only the last one decides the result. An interrupt during a pause returns
     * -1.
     */
    @Override
    public int IReinicializaDisplay() {
        Callable<Integer> tarefa = new Callable<Integer>() {
            @Override
            public Integer call() {
                try {
                    conM11.getPrinterService().configLcd(3);
                    Thread.sleep(100);
                    conM11.getPrinterService().configLcd(2);
                    Thread.sleep(100);
                    return conM11.getPrinterService().configLcd(1);
                } catch (RemoteException | InterruptedException e) {
                    e.printStackTrace();
                    return -1;
                }
            }
        };
        Future<Integer> futuro = singleThreadExecutor.submit(tarefa);
        try {
            int resultado = futuro.get();
            return resultado == 0 ? 0 : -1;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public int IApresentaImagemDisplay(Bitmap bitmap) {
        // A null bitmap is rejected before anything is queued on the executor.
        if (bitmap == null) {
            Log.e(TAG, "Erro na apresentação de imagem M11. Bitmap nulo");
            return -1;
        }

        // Converter para preto e branco

        final Bitmap IMAGEM = toBlackAndWhite(bitmap);

        Callable<Integer> tarefa = new Callable<Integer>() {
            @Override
            public Integer call() {
                try {
                    // configLcd(0) must return 0 before showLcdBitmap is attempted. Every show
                    // path in this class uses the same two-step sequence.
                    int codigoRetorno = conM11.getPrinterService().configLcd(0);
                    if (codigoRetorno == 0) {
                        codigoRetorno = conM11.getPrinterService().showLcdBitmap(IMAGEM);
                    }
                    return codigoRetorno;
                } catch (RemoteException e) {
                    e.printStackTrace();
                    return -1;
                }
            }
        };
        try {
            Future<Integer> futuro = singleThreadExecutor.submit(tarefa);
            int resultado = futuro.get();
            return resultado == 0 ? 0 : -1;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public int IApresentaImagemDisplay(String caminho) {

        // Returns -1 when the path names no regular file, either because nothing exists there or
        // because it is a directory.
        File file = new File(caminho);

        Log.i(TAG, "Parâmetros : ApresentaImagemDisplay - GETPATH(" + file.getAbsolutePath() + ")");

        if (!file.isFile()) {
            Log.i(TAG, "Arquivo não existe no caminho especificado (" + file.getAbsolutePath() + ")");
            return -1;
        }

        // BitmapFactory.decodeFile returns null when the file cannot be decoded; the else branch
        // handles that case.
        decodedImage = BitmapFactory.decodeFile(file.getPath());

        if (decodedImage != null) {
            // Scaled with filtering to exactly 320x240 before thresholding, so the device always
            // receives a full-screen image.
            Bitmap resizedBitmapImagem = Bitmap.createScaledBitmap(decodedImage, LARGURA_DISPLAY, ALTURA_DISPLAY, true);
            Bitmap IMAGEM = toBlackAndWhite(resizedBitmapImagem);
            Callable<Integer> tarefa = new Callable<Integer>() {
                @Override
                public Integer call() {
                    try {
                        int codigoRetorno = conM11.getPrinterService().configLcd(0);
                        if (codigoRetorno == 0) {
                            codigoRetorno = conM11.getPrinterService().showLcdBitmap(IMAGEM);
                        }
                        return codigoRetorno;
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        return -1;
                    }
                }
            };
            try {
                Future<Integer> futuro = singleThreadExecutor.submit(tarefa);
                int resultado = futuro.get();
                return resultado == 0 ? 0 : -1;
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
        } else {
            Log.i(TAG, "Bitmap Nulo");
            return -1;
        }
    }

    @Override
    public int IApresentaTextoColorido(String texto, int idTexto, int tamanho, int posY, int posX, String hexadecimal) {
        Log.w(TAG, "Dispositivo não suporta esta função.");
        return -1;
    }

    @Override
    public int IApresentaQRCode(String qrCode, int tamanho, int posY, int posX) {
        BitMatrix result;
        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
        try {
            // Encodes at the display size. A WriterException is rethrown unchecked, so an encoding
            // failure reaches the caller as an exception rather than as -1.
            result = multiFormatWriter.encode(qrCode, BarcodeFormat.QR_CODE, LARGURA_DISPLAY, ALTURA_DISPLAY);
        } catch (WriterException w) {
            throw new RuntimeException(w);
        }
        // The dimensions are read back from the matrix rather than assumed to be 320x240.
        int width = result.getWidth();
        int height = result.getHeight();
        // Row-major buffer with index y*width + x. For example, pixel (3, 2) on a 320-wide matrix
        // sits at index 643.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                // Set modules become opaque black and clear ones opaque white. The image is
                // already two-colour, so it skips toBlackAndWhite.
                pixels[offset + x] = result.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        final Bitmap bitmapQr = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmapQr.setPixels(pixels, 0, width, 0, 0, width, height);
        Callable<Integer> tarefa = new Callable<Integer>() {
            @Override
            public Integer call() {
                try {
                    int codigoRetorno = conM11.getPrinterService().configLcd(0);
                    if (codigoRetorno == 0) {
                        codigoRetorno = conM11.getPrinterService().showLcdBitmap(bitmapQr);
                    }
                    return codigoRetorno;
                } catch (RemoteException e) {
                    e.printStackTrace();
                    return -1;
                }
            }
        };
        try {
            Future<Integer> futuro = singleThreadExecutor.submit(tarefa);
            int resultado = futuro.get();
            return resultado == 0 ? 0 : -1;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public void IInicializaLayoutPagamento(String subTotal, String desconto, String totalPagar) {
        Log.w(TAG, "Dispositivo não suporta esta função.");
    }

    @Override
    public void IApresentaListaCompras(String descricao, String valor) {
        Log.w(TAG, "Dispositivo não suporta esta função.");
    }

    @Override
    public int IAdicionaFormaPagamento(int tipoPagamento, String valor) {
        Log.w(TAG, "Dispositivo não suporta esta função.");
        return -1;
    }

    @Override
    public int ICarregaImagemDisplay(String fileName, String filePath, int largura, int altura) {
        Log.w(TAG, "Dispositivo não suporta esta função.");
        return -1;
    }

    @Override
    public int IApresentaImagemDisplay(String fileName, int posY, int posX, int tipo) {
        Log.w(TAG, "Dispositivo não suporta esta função.");
        return -1;
    }

    @Override
    public int IAbreConexaoDisplay() {
        // Returns the result of ConM11.abrir unchanged, without mapping it to 0 or -1.
        return conM11.abrir(mActivity);
    }

    @Override
    public int IDesconectarDisplay() {
        // Returns the result of ConM11.fechar unchanged.
        return conM11.fechar();
    }

    @Override
    public int IObtemVersaoFirmware() {
        Log.w(TAG, "Dispositivo não suporta esta função.");
        return -1;
    }

    @Override
    public boolean IObtemConexao() {
        Log.w(TAG, "Dispositivo não suporta esta função.");
        return false;
    }

    /**
     * Canvas reused across IApresentaTexto calls. It is allocated lazily there, and
     * IInicializaDisplay recycles it and sets it to null.
     */
    private Bitmap bitmapTexto;

    // Método principal para apresentar texto no display M11
    @Override
    public int IApresentaTexto(String texto, int tamanho, int posY, int posX) {
        // Validação dos parâmetros de entrada
        if (tamanho < 0 || tamanho > 40) {
            // tamanho is accepted from 0 to 40 inclusive. This bounds the font size at 20 to 100
            // px.
            Log.e(TAG, "tamanho deve estar entre 0 e 40. Valor recebido: " + tamanho);
            return -1;
        }

        if (posX < 0 || posX > 50) {
            // posX is accepted from 0 to 50 inclusive, which maps to 0 to 250 px.
            Log.e(TAG, "posX deve estar entre 0 e 50. Valor recebido: " + posX);
            return -1;
        }

        if (posY < 0 || posY > 50) {
            // posY is accepted from 0 to 50 inclusive, which maps to 0 to 175 px before the ascent
            // offset.
            Log.e(TAG, "posY deve estar entre 0 e 50. Valor recebido: " + posY);
            return -1;
        }

        // Inicializa o bitmap apenas se ainda não existir
        if (bitmapTexto == null) {
            // Created only once and then reused. Because the whole canvas is repainted below, each
            // call shows only its own text and none from earlier calls.
            bitmapTexto = Bitmap.createBitmap(LARGURA_DISPLAY, ALTURA_DISPLAY, Bitmap.Config.ARGB_8888);
        }

        // Prepara o canvas para desenhar o texto
        Canvas canvas = new Canvas(bitmapTexto);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // Obtém as cores baseadas no modo de exibição (claro/escuro)
        Pair<Integer, Integer> colors = getColorsForMode();
        // Colours are read on every call, so a mode change applies to the next text shown.
        int backgroundColor = colors.first;
        int textColor = colors.second;

        // Limpa o canvas com a cor de fundo
        canvas.drawColor(backgroundColor);
        paint.setColor(textColor);

        // Configura o tamanho da fonte (min 20px, max 100px)
        int fontSize = (tamanho + 10) * 2;
        // Example: tamanho 5 gives (5 + 10) * 2 = 30 px. tamanho 0 gives 20 px, and tamanho 40
        // gives 100 px.
        paint.setTextSize(fontSize);

        // Define o estilo da fonte como negrito
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        // Calcula a posição do texto
        Paint.FontMetrics fm = paint.getFontMetrics();
        // The ascent is negative, so subtracting it moves the baseline down and puts the top of
        // the glyphs at posY*3.5. For example, posY 10 with an ascent of -28 gives a baseline at
        // 35 + 28 = 63 px. Text that runs past the 320 px width is clipped by the canvas.
        float yPosition = posY * 3.5f - fm.ascent;
        // Each posX step is 5 px. For example, posX 20 starts the text at x = 200.
        int xPosition = posX * 5;

        // Desenha o texto no canvas
        canvas.drawText(texto, xPosition, yPosition, paint);

        // Converte para preto e branco e envia para o display
        final Bitmap bwBitmap = toBlackAndWhite(bitmapTexto);

        // The thresholded copy is captured, so the cached bitmapTexto stays in colour and can be
        // drawn over on the next call.
        Callable<Integer> tarefa = new Callable<Integer>() {
            @Override
            public Integer call() {
                try {
                    // Configura o modo do display LCD
                    int codigoRetorno = conM11.getPrinterService().configLcd(0);
                    if (codigoRetorno == 0) {
                        // Mostra a imagem no display
                        codigoRetorno = conM11.getPrinterService().showLcdBitmap(bwBitmap);
                    }
                    return codigoRetorno;
                } catch (RemoteException e) {
                    Log.e(TAG, "Erro no serviço da display", e);
                    return -1;
                }
            }
        };

        // Executa a tarefa em uma thread separada
        try {
            Future<Integer> futuro = singleThreadExecutor.submit(tarefa);
            int resultado = futuro.get();
            return resultado == 0 ? 0 : -1;
        } catch (InterruptedException e) {
            // Restores the interrupt flag so code higher up the caller's stack can still see the
            // interruption.
            Thread.currentThread().interrupt();
            Log.e(TAG, "Tarefa (Apresenta Texto M11) interrompida", e);
            return -1;
        } catch (ExecutionException e) {
            // Also covers unchecked exceptions thrown inside the task, which the executor wraps.
            Log.e(TAG, "Erro durante execução da tarefa (Apresenta Texto M11)", e);
            return -1;
        }
    }

    // Define o modo de exibição (claro/escuro)
    @Override
    public int SetModoInvertido(int modo) {
        // The mode only affects later IApresentaTexto calls. Images and QR codes are rendered the
        // same in every mode.
        this.modoDisplay = modo;
        // Only 0 is logged as NORMAL; every other value, negative ones included, is logged as
        // INVERTIDO.
        Log.d(TAG, "Modo de display alterado para: " + (modo == MODO_NORMAL ? "NORMAL" : "INVERTIDO") + " (" + modo + ")");
        return modoDisplay;
    }

    /**
     * Unlike IApresentaImagemDisplay, this path does not threshold the image and does not call
     * configLcd(0). It sends an RGB_565 copy through setLcdLogo instead of showLcdBitmap.
     */
    @Override
    public int ICarregaImagemDisplay(String caminho) {
        File file = new File(caminho);

        Log.i(TAG, "Parâmetros : ApresentaLogoDisplay - GETPATH(" + file.getAbsolutePath() + ")");

        if (!file.isFile()) {
            Log.i(TAG, "Arquivo não existe no caminho especificado (" + file.getAbsolutePath() + ")");
            return -1;
        }

        // This local shadows the decodedImage field, so this method leaves the field unchanged.
        Bitmap decodedImage = BitmapFactory.decodeFile(file.getPath());

        if (decodedImage != null) {
            Bitmap resizedBitmapImagem = Bitmap.createScaledBitmap(decodedImage, LARGURA_DISPLAY, ALTURA_DISPLAY, true);
            
            // Creates a new immutable 16-bit copy, and the alpha channel is dropped in the
            // conversion.
            final Bitmap IMAGEM = resizedBitmapImagem.copy(Bitmap.Config.RGB_565, false);

            Callable<Integer> tarefa = new Callable<Integer>() {
                @Override
                public Integer call() {
                    long startTime = System.currentTimeMillis();

                    // Shared between the task thread and the progress logger. AtomicBoolean makes
                    // the false written in the finally block visible to the logger thread.
                    final AtomicBoolean carregando = new AtomicBoolean(true);

                    // Logs every 500 ms, cycling through three dot patterns: i = 0, 1, 2 and 3
                    // give ".  ", ".. ", "..." and ".  ". Because it checks the flag only after
                    // each sleep, it can log up to about one more cycle after setLcdLogo returns.
                    Thread loadingThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String[] dots = {".  ", ".. ", "..."};
                            int i = 0;
                            while (carregando.get()) {
                                Log.i("LCD_LOADING", "Enviando imagem para LCD" + dots[i % dots.length]);
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException ignored) {
                                }
                                i++;
                            }
                            Log.i("LCD_LOADING", "Envio finalizado!");
                        }
                    });

                    // The logger runs independently of the executor thread, and the task never
                    // waits for it to end.
                    loadingThread.start();

                    try {
                        Log.i("DisplayM11_ANDROID", "Chamando setLcdLogo...");
                        int retorno = conM11.getPrinterService().setLcdLogo(IMAGEM);
                        Log.i("DisplayM11_ANDROID", "Retorno setLcdLogo: " + retorno);
                        return retorno;
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        return -1;
                    } finally {
                        // Placed in finally so the logger stops both when setLcdLogo returns and
                        // when it throws RemoteException.
                        carregando.set(false);
                        long endTime = System.currentTimeMillis();
                        Log.i("DisplayM11_ANDROID", "Tempo total: " + (endTime - startTime) + " ms");
                    }
                }
            };


            try {
                Future<Integer> futuro = singleThreadExecutor.submit(tarefa);
                int resultado = futuro.get();
                // A code of 0 from setLcdLogo gives 0; anything else gives -1, just as in the
                // display paths.
                return resultado == 0 ? 0 : -1;
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
        } else {
            Log.i(TAG, "Bitmap Nulo");
            return -1;
        }
    }

    /**
     * Same flow as the path overload without the file checks and decoding. The caller's bitmap is
     * scaled to 320x240 and converted to RGB_565.
     */
    @Override
    public int ICarregaImagemDisplay(Bitmap bitmap) {
        if (bitmap == null) {
            Log.e(TAG, "Erro na apresentação de imagem M11. Bitmap nulo");
            return -1;
        }
        
        // The scaled result is a separate bitmap, so the following copy does not alter the
        // caller's image.
        Bitmap resizedBitmapImagem = Bitmap.createScaledBitmap(bitmap, LARGURA_DISPLAY, ALTURA_DISPLAY, true);
        
        final Bitmap IMAGEM = resizedBitmapImagem.copy(Bitmap.Config.RGB_565, false);

        // Exibe o loading, pois o comando "setLcdLogo" demora um certo tempo para finalizar a execução

        Callable<Integer> tarefa = new Callable<Integer>() {
            @Override
            public Integer call() {
                long startTime = System.currentTimeMillis();

                final AtomicBoolean carregando = new AtomicBoolean(true);

                Thread loadingThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String[] dots = {".  ", ".. ", "..."};
                        int i = 0;
                        while (carregando.get()) {
                            Log.i("DisplayM11_ANDROID", "Enviando imagem para LCD" + dots[i % dots.length]);
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException ignored) {
                            }
                            i++;
                        }
                        Log.i("DisplayM11_ANDROID", "Envio finalizado!");
                    }
                });

                loadingThread.start();

                try {
                    Log.i("DisplayM11_ANDROID", "Chamando setLcdLogo...");
                    int retorno = conM11.getPrinterService().setLcdLogo(IMAGEM);
                    Log.i("DisplayM11_ANDROID", "Retorno setLcdLogo: " + retorno);
                    return retorno;
                } catch (RemoteException e) {
                    e.printStackTrace();
                    return -1;
                } finally {
                    carregando.set(false);
                    long endTime = System.currentTimeMillis();
                    Log.i("DisplayM11_ANDROID", "Tempo total: " + (endTime - startTime) + " ms");
                }
            }
        };


        try {
            Future<Integer> futuro = singleThreadExecutor.submit(tarefa);
            int resultado = futuro.get();
            return resultado == 0 ? 0 : -1;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Returns a new ARGB_8888 bitmap of the same size and leaves src unchanged. It reads and
     * writes one pixel at a time, which for a 320x240 image means 76,800 getPixel and setPixel
     * pairs.
     */
    public Bitmap toBlackAndWhite(Bitmap src) {
        int width = src.getWidth();
        int height = src.getHeight();
        Bitmap bmpBW = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        int threshold = 128; // Ajuste de cor para display monochrome

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = src.getPixel(x, y);

                int alpha = Color.alpha(pixel);

                // Color.TRANSPARENT is 0, so only pixels whose alpha is exactly 0 are copied as
                // fully transparent.
                if (alpha == Color.TRANSPARENT) {
                    bmpBW.setPixel(x, y, Color.TRANSPARENT);
                } else {
                    int red = Color.red(pixel);
                    int green = Color.green(pixel);
                    int blue = Color.blue(pixel);

                    // Weighted luminance, truncated to int. For example, RGB (200, 100, 50) gives
                    // 60 + 59 + 5.5 = 124.5, which becomes 124 and then black because 124 < 128.
                    int gray = (int)(red * 0.3 + green * 0.59 + blue * 0.11);

                    // Gray values from 0 to 127 become black and values from 128 to 255 become
                    // white.
                    int color = (gray < threshold) ? Color.BLACK : Color.WHITE;

                    // Keeps the source alpha, so a half-transparent red pixel becomes a
                    // half-transparent black one.
                    color = Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));

                    bmpBW.setPixel(x, y, color);
                }
            }
        }
        return bmpBW;
    }
}
