/*
 * Drives a Dsp280API customer display over a USB serial link, exposing the DisplayGenerico
 * operations as int status codes (0 for success, -1 for failure) or as void calls. The device is
 * opened with IAbreConexaoDisplay, and nearly every later call first checks through ValidaFunction
 * that it is still connected. Images are uploaded to the device under a file name and then shown
 * by that name. Text is drawn in slots numbered 1 to 19. The sale-list and payment screens keep
 * their running totals, item counts, next slot and next Y position in instance fields between
 * calls.
 */
package com.altania.e1.Display;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ralveza.commands.DeviceAPI;
import com.ralveza.commands.Dsp280API;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class ImplementacaoPIX4 extends DisplayGenerico
{
    private static final String TAG = "PIX4_Biblioteca_ANDROID";
    /**
     * Static, so the first constructed instance's Context and API objects are shared by every
     * later instance.
     */
    private static Context localContext;
    private static final int SUCESSO = 0;
    private static final int FALHA = -1;
    private static Dsp280API mDsp;

    /**
     * Numbers the uploaded bitmap files P1.jpg, P2.jpg and so on, and advances only after a bitmap
     * is shown successfully.
     */
    private static int contFile = 1;
    private String serialPort = "USB";
    private int serialBaudrate = 9600;
    private int serialFlag = 0;
    private static DeviceAPI mDeviceAPI;
    private static final DecimalFormat df = new DecimalFormat("0.00");
    Thread thread;
    /**
     * Static status of the most recent operation, shared across instances and overwritten by most
     * methods before they return.
     */
    static int result;
    double valorTotal = 0;
    int quantidade = 0 ;
    /**
     * Number of items on earlier full pages, so numbering continues across pages.
     */
    int controle = 0;
    String ultimo = "";
    boolean finalizaVenda = false;
    /**
     * Y coordinate and text slot of the last payment line; a new payment line goes 30 pixels
     * lower, in the next slot.
     */
    int posicao = 158;
    int id = 8;
    List<String[]> produtos = new ArrayList<String[]>();

    public ImplementacaoPIX4(Context context){
        // Only the first instance creates the device objects; later contexts are ignored.
        if(localContext == null){
            mDsp = new Dsp280API(context);
            mDeviceAPI = new DeviceAPI(context);
            localContext = context;
        }
    }

    @Override
    public int IAbreConexaoDisplay()
    {
        try
        {
            // Drops any previous link before reconnecting, so calling this twice replaces the
            // connection.
            if(mDsp != null) mDsp.disconnect();

            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    mDsp.connect(serialPort, serialBaudrate, serialFlag);
                }
            });
            thread.start();
            // join blocks the caller until connect returns, so the isConnect check below sees the
            // outcome of this attempt.
            thread.join();
        }
        catch (Exception e){
            Log.e(TAG, "Erro na abertura de conexão PIX4 "+e.getMessage());
            return FALHA;
        }

        if(mDsp.isConnect()) {
            Log.i(TAG, "Conexão com PIX4 realizada com sucesso");
            result = SUCESSO;
        }
        else{
            Log.e(TAG, "Nao foi possivel realizar conexão com PIX4");
            result = FALHA;
        }

        return result;
    }

    @Override
    public int IInicializaDisplay()
    {

        // ValidaFunction returns true when the device is unusable, so true here means failure.
        if(ValidaFunction())return FALHA;
        else{
            // The sale list, item counters and running total are reset only when the list holds
            // items.
            if(produtos.size() != 0){
                produtos.clear();
                quantidade = 0 ;
                controle = 0;
                valorTotal = 0;
            }
        }

        if(mDsp.DSP_Init()){
            Log.i(TAG, "Display inicializado com sucesso");
            result = SUCESSO;
        }else{
            Log.e(TAG, "Não foi possivel inicializar o Display");
            result = FALHA;
        }

        return result;
    }

    @Override
    public int IReinicializaDisplay()
    {

        if(ValidaFunction())return FALHA;
        if(mDsp.DSP_Restart()){
            Log.i(TAG, "Display reinicializado com Sucesso");
            result = SUCESSO;
        }else {
            Log.e(TAG, "Erro na reinicialização do Display");
            result = FALHA;
        }

        return result;
    }

    @Override
    public int IApresentaImagemDisplay(Bitmap bitmap) {

        // Reads contFile before any check, so a failed call reuses the same name next time.
        String fileName = "P"+contFile+".jpg";

        if(bitmap == null){
            Log.e(TAG, "Erro ao apresentar imagem no IMIN, objeto bitmap nulo");
            return FALHA;
        }

        // The bitmap is first written to the app cache as images/image.jpg, because the upload
        // step takes a file path.
        File cachePath = new File(localContext.getCacheDir(), "images");
        cachePath.mkdirs(); // don't forget to make the directory
        try
        {
            FileOutputStream stream = new FileOutputStream(cachePath + "/image.jpg");
            // Quality 100 is the highest value Bitmap.compress accepts.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.close();

            // 320 by 480 is passed as the upload width and height, and the picture is then drawn
            // at the origin with tipo 0.
            if(ICarregaImagemDisplay(fileName, cachePath.getAbsolutePath()+"/image.jpg",320,480) == SUCESSO){
                if(IApresentaImagemDisplay(fileName,0,0,0) == SUCESSO){
                    Log.e(TAG,"Imagem apresentada com sucesso ");
                    contFile++;
                    result = SUCESSO;
                }else{
                    Log.e(TAG,"Falha na apresentação da imagem ");
                    result = FALHA;
                }
            }else{
                result = FALHA;
            }

            return result;
        }
        catch (Exception e) {
            Log.e(TAG, "Falha na apresentação da imagem(Bitmap) "+e.getMessage());
            return FALHA;
        }
    }

    @Override
    public int IApresentaImagemDisplay(String caminho){
        // Every path upload reuses the device name P1.jpg, replacing the previous one.
        String fileName = "P1.jpg";
        if (ValidaFunction())return FALHA;
        if(caminho.isEmpty()){
            Log.e(TAG,"Parâmetro caminho não pode ser vazio ");
            return FALHA;
        }

        if(ICarregaImagemDisplay(fileName , caminho,320,480) == SUCESSO){
            if(IApresentaImagemDisplay(fileName,0,0,0) == SUCESSO){
                Log.i(TAG,"Imagem apresentada com sucesso ");
                result = SUCESSO;
            }else{
                Log.e(TAG,"Falha na apresentação da imagem ");
                result = FALHA;
            }
        }else{
            result = FALHA;
        }

        return result;
    }

    @Override
    public int IApresentaImagemDisplay(String fileName , int posY , int posX , int tipo) {

        if(ValidaFunction())return FALHA;
        // tipo is clamped rather than rejected, so -5 becomes 0 and 7 becomes 1.
        if(tipo < 0) tipo = 0;
        if(tipo > 1) tipo = 1;
        // Positions are limited to Y 0..450 and X 0..300; the device call below takes X before Y.
        if(posY < 0 || posY > 450) {
            Log .e(TAG, "Parâmetro posY fora do especificado "+posY);
            return FALHA;
        }
        if(posX < 0 || posX > 300) {
            Log.e(TAG, "Parâmetro posX fora do especificado "+posX);
            return FALHA;
        }
        if(fileName.isEmpty()) {
            Log.e(TAG, "Parâmetro fileName não pode ser vazio  [" + fileName+"]");
            return FALHA;
        }

        if(mDsp.DSP_ShowPicture(fileName  , posX , posY , tipo)){
            Log.i(TAG, "Apresentação de imagem executada com sucesso ");
            result = SUCESSO;
        }else{
            Log.e(TAG, "Não foi possível executar a apresentação de imagem ");
            result = FALHA;
        }

        return result;
    }

    @Override
    public int IObtemVersaoFirmware()
    {

        if(ValidaFunction())return FALHA;
        // The firmware version number itself is returned; a reading of 0 counts as failure and
        // becomes -1.
        if((result =  mDsp.DSP_GetFirmwareVersion_LCD()) != 0 ){
            Log.i(TAG, "Versão de Firmware Atual: [ "+result +" ]");
        }else {
            Log.e(TAG, "Não foi possível obter a versão do firmware");
            result = FALHA;
        }

        return result;
    }

    @Override
    public int IApresentaTextoColorido(String texto , int idTexto , int tamanho , int posY , int posX , String hexadecimal)
    {

        // Checks run in order: connection, color, slot 1..19, size 10..50, Y 0..450, X 0..300. The
        // first failing check returns -1.
        if (ValidaFunction())return FALHA;
        if(!ValidaHexadecimalColor(hexadecimal)){
            Log.e(TAG,"Parâmetro hexadecimal fora do especificado");
            return FALHA;
        }
        // parseColor reads only #RRGGBB, so an accepted #RGB has each digit doubled first.
        int color = Color.parseColor(hexadecimal.length() == 4 ? hexadecimal.replaceAll("(\\w)", "$1$1") : hexadecimal);
        if(idTexto < 1 || idTexto > 19){
            Log.e(TAG, "Parâmetro idTexto fora do especificado");
            return FALHA;
        }
        if(tamanho < 10 || tamanho > 50){
            Log.e(TAG, "Tamanho do texto fora do especificado");
            return FALHA;
        }
        if(posY < 0 || posY > 450) {
            Log .e(TAG, "Parâmetro posY fora do especificado "+posY);
            return FALHA;
        }
        if(posX < 0 || posX > 300) {
            Log.e(TAG, "Parâmetro posX fora do especificado "+posX);
            return FALHA;
        }
        // Argument order changes here, with posX passed before posY.
        if(mDsp.DSP_ShowColorText(texto, idTexto, tamanho, posX, posY, color)){
            Log.i(TAG, "Apresentação de texto executada com sucesso ");
            result = SUCESSO;
            return SUCESSO;
        }

        Log.e(TAG,"Falha ao Apresentar Texto");
        return FALHA;
    }

    @Override
    public int IApresentaQRCode(String qrCode, int tamanho, int posY , int posX)
    {

        if(ValidaFunction())return FALHA;
        if(qrCode.isEmpty()) {
            Log .e(TAG, "Dado do QRCODE não pode ser vazio ");
            return FALHA;
        }
        // Accepted QR sizes run from 15 to 255; coordinates follow the same limits as text.
        if(tamanho < 15 || tamanho > 255) {
            Log .e(TAG, "Tamanho qrCode fora do especificado "+tamanho);
            return FALHA;
        }
        if(posY < 0 || posY > 450) {
            Log .e(TAG, "Parâmetro posY fora do especificado "+posY);
            return FALHA;
        }
        if(posX < 0 || posX > 300) {
            Log .e(TAG, "Parâmetro posX fora do especificado "+posX);
            return FALHA;
        }
        if(mDsp.DSP_ShowQrCode( qrCode, tamanho, posX, posY)){
            Log.i(TAG, "Apresentação do QRcode executada com sucesso");
            result = SUCESSO;
            return SUCESSO;
        }

        Log.e(TAG, "Erro na apresentação do QrCode");
        return FALHA;
    }

    @Override
    public boolean IObtemConexao()
    {
        return mDsp != null && mDsp.isConnect();
    }

    @Override
    public int IApresentaTexto(String texto, int tamanho, int posY, int posX){
        Log.w(TAG, "Dispositivo não suporta esta função.");
        return FALHA;
    }

    @Override
    public int SetModoInvertido(int modo){
        Log.w(TAG, "Dispositivo não suporta esta função.");
        return FALHA;
    }

    @Override
    public int ICarregaImagemDisplay(String caminho) {
        Log.w(TAG, "Dispositivo não suporta esta função.");
        return FALHA;
    }

    @Override
    public int ICarregaImagemDisplay(Bitmap bitmap) {
        Log.w(TAG, "Dispositivo não suporta esta função.");
        return FALHA;
    }

    @Override
    public void IApresentaListaCompras(String descricao , String valor)
    {
        // Rows start at Y 80, 28 pixels apart, in slots 4 upward. The footer uses slots 17 to 19
        // and the header uses slots 1 to 3.
        int posY = 80;
        int contador = 4;
        DecimalFormat df = new DecimalFormat("0.00");
        if(ValidaFunction()) return;

        if(descricao.isEmpty()){
            Log.e(TAG,"Parâmetro descrição não pode ser vazio ");
            return;
        }
        // The value must pass Valida_Dec_1302 before it is added to the running total.
        if (!Valida_Dec_1302(valor)){
            Log.e(TAG,"Nao foi possivel finalizar operação, valor fora do especificado");
            return;
        }
        double valorFinal = Double.parseDouble(valor);
        valorTotal  = valorTotal += valorFinal;

        IApresentaTextoColorido("Pré-Venda",1,22,0,10,"#005344");
        IApresentaTextoColorido("#  Produto          R$",2,22,30,10,"#005344");
        IApresentaTextoColorido("\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500",3,22,50,0,"#005344");

        // The display holds at most 11 items per page; start a new page afterwards
        if((produtos.size() >= 11)) {
            // Example: when the 12th item arrives, the list already holds 11. controle becomes 11,
            // DSP_Init clears the screen, and the new item is printed as number 12 (1 + 11) in the
            // first row. Its row is at Y 80 and slot 4.
            controle += 11;
            mDsp.DSP_Init();
            produtos.clear();
            contador = 4;
            IApresentaTextoColorido("Pré-Venda",1,22,0,10,"#005344");
            IApresentaTextoColorido("#  Produto          R$",2,22,30,10,"#005344");
            IApresentaTextoColorido("\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500",3,22,50,0,"#005344");
        }

        // Descriptions are cut or padded to exactly 15 characters so the value column lines up.
        if(descricao.length() > 15) descricao = descricao.substring(0,15);
        else descricao = String.format("%-15s",descricao.trim()).replace(' ',' ');

        produtos.add(new String[]{descricao, valor});

        // The whole current page is redrawn on each call. quantidade ends as the number of the
        // last item, which the footer shows as the count.
        for(int i = 0 ; i < produtos.size() ; i++){
            quantidade = i + 1;
            quantidade += controle;
            // Row layout is number left-aligned in 3 columns, description in 15, value
            // right-aligned in 6; for example "1   Cafe            4.50".
            String aux = String.format("%-3s %-15s %6s",Integer.toString(quantidade).trim(),produtos.get(i)[0].trim(),produtos.get(i)[1].trim());
            IApresentaTextoColorido(aux,contador,20,posY,0,"#005344");
            posY += 28;
            contador++;
        }

        IApresentaTextoColorido("\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500",19,22,400,0,"#005344");
        IApresentaTextoColorido("Quantidade : "+quantidade,17,22,420,0,"#005344");
        IApresentaTextoColorido("Valor Total: "+df.format(valorTotal),18,22,450,0,"#005344");
    }

    @Override
    public void IInicializaLayoutPagamento(String subTotal, String desconto, String totalPagar)
    {
        int contador = 3;
        // This local posicao hides the field. It grows by 30 before each draw, giving the three
        // summary rows Y 70, 100 and 130 in slots 3 to 5.
        int posicao = 40;

        if(ValidaFunction()) return;

        // Resets the payment state so payment lines start just below the separator drawn at Y 158
        // in slot 7.
        ultimo = "";
        this.posicao = 158;
        this.id = 8;
        String cabecalho = "Finalizando Venda";
        String separador = "\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500";
        List<String> valores = new ArrayList<>();


        // All three amounts must pass Valida_Dec_1302, or nothing is drawn and finalizaVenda stays
        // unchanged.
        if (!Valida_Dec_1302(subTotal) || !Valida_Dec_1302(desconto) || !Valida_Dec_1302(totalPagar)){
            Log.e(TAG,"Nao foi possivel finalizar operação, valor fora do especificado");
            return;
        }

        valores.add(subTotal);
        valores.add(desconto);
        valores.add(totalPagar);

        IApresentaTextoColorido(cabecalho,1,30,10,10,"#000000");
        IApresentaTextoColorido(separador,2,30,35,0,"#000000");

        // Set only after validation; IAdicionaFormaPagamento refuses to run until this layout has
        // been drawn once.
        finalizaVenda = true;
        String[] chaves = {"Sub-Total", "Descontos", "Total-Pagar"};

        for (int i = 0; i < chaves.length; i++) {
            String aux = String.format("%-11s %10s", chaves[i].trim(), valores.get(i).trim());
            IApresentaTextoColorido(aux, contador, 23, posicao += 30, 5, "#000000");
            contador++;
        }

        IApresentaTextoColorido(separador,7,30,158,0,"#000000");
    }

    @Override
    public int IAdicionaFormaPagamento(int tipoPagamento, String valor){

        String [] tipos =  {"Dinheiro","Crédito","Débito","PIX","Outros"};

        if (!Valida_Dec_1302(valor)){
            Log.e(TAG,"Nao foi possivel finalizar operação, valor fora do especificado");
            return FALHA;
        }
        else {
            // Needs IInicializaLayoutPagamento to have run first, because it sets finalizaVenda.
            if(!finalizaVenda){
                Log.e(TAG,"Nao existe operação de finalizar venda ");
                return FALHA;
            }
        }
        // Codes 1 to 4 map to Dinheiro, Crédito, Débito and PIX.
        if(tipoPagamento < 1 || tipoPagamento > 4) {
            Log.e(TAG,"Tipo de pagamento fora do especificado ");
            return FALHA;
        }

        // Only an immediate repeat of the last added type is refused; for example Dinheiro, PIX,
        // Dinheiro is accepted.
        if(ultimo == tipos[tipoPagamento - 1]){
            Log.e(TAG,"Tipo de pagamento já adicionado ");
            return FALHA;
        }

        String aux = String.format("%-11s %10s",tipos[tipoPagamento - 1].trim(),valor.trim());
        // The first payment goes to slot 9 at Y 188, the next to slot 10 at Y 218. Both counters
        // advance before the draw, even when the draw fails. Once Y passes 450, the draw is
        // refused by the Y check.
        if(IApresentaTextoColorido(aux,++this.id,23,posicao += 30,5,"#000000") == SUCESSO){
            Log.e(TAG,"Forma de Pagamento adicionado com sucesso ");
            ultimo = tipos[tipoPagamento - 1];
            return SUCESSO;
        }

        Log.e(TAG,"Não foi possível adicionar a forma de pagamento ");
        return FALHA;
    }

    @Override
    public int ICarregaImagemDisplay(String fileName, String filePath, int largura, int altura)
    {
        // A one-element array carries the worker thread's result back, because the Runnable cannot
        // assign a local variable.
        final int[] retorno = new int[1];
        final File file = new File(filePath);

        Log.i(TAG,"Parâmetros : GETPATH("+file.getPath()+")");

        if(ValidaFunction()) return FALHA;
        if(fileName.isEmpty()) {
            Log.e(TAG, "Parâmetro fileName não pode ser vazio  [" + fileName+"]");
            return FALHA;
        }
        // The path must name an existing regular file; directories and missing paths return -1.
        if(!file.isFile()) {
            Log.i(TAG, "Arquivo não existe no caminho especificado ("+ file.getPath() + ")");
            return FALHA;
        }

        try{
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    if(mDsp.DSP_UploadPicture(fileName , file.getPath() , largura , altura) == 0 ){
                        Log.i(TAG, "Upload de imagem realizado com sucesso");
                        retorno[0] = SUCESSO;
                        // The device buffer is cleared after a successful upload only.
                        mDsp.clearbuffer();
                    }
                    else{
                        Log.e(TAG, "Falha no upload da imagem");
                        retorno[0] = FALHA;
                    }
                }
            });
            thread.start();
            // The caller waits for the upload to finish; if the wait is interrupted, the catch
            // returns -1.
            thread.join();
        }
        catch (Exception e){
            Log.e(TAG, "Não foi possível realizar a operação de Upload de Imagem"+e.getMessage());
            return FALHA;
        }

        return retorno[0];
    }

    @Override
    public int IDesconectarDisplay() {
        if(ValidaFunction())return FALHA;

        if(mDsp.disconnect() == 0) {
            Log.i(TAG, "Display desconectado com Sucesso");
        }else{
            Log.e(TAG, "Não foi possível desconectar o display");
            result = FALHA;
            return FALHA;
        }

        return SUCESSO;
    }

    /**
     * Inverted sense: returns true when the device object is missing or not connected, so callers
     * abort on true.
     */
    private boolean ValidaFunction()
    {
        if(mDsp == null || !mDsp.isConnect()) {
            Log.e(TAG, "Não foi possível concluir a operação, objeto nulo ou display desconectado ");
            return true;
        }

        return false;
    }

    public boolean Valida_Dec_1302(String text){
        // Accepts "0", "0." followed by two digits, or 1 to 13 digits without a leading zero with
        // an optional two-digit fraction. For example, "12.50" and "0.05" pass, while "12.5",
        // "012" and ".50" fail.
        String REGEX_PATTERN = "0|0\\.[0-9]{2}|[1-9]{1}[0-9]{0,12}(\\.[0-9]{2})?";
        return text.matches(REGEX_PATTERN);
    }

    public boolean ValidaHexadecimalColor(String hexadecimal){

        // Allows a # followed by exactly six or three hex digits in either case; for example
        // "#005344" and "#fff" pass, and "005344" fails.
        String REGEX_HEXADECIMAL = "^#([A-Fa-f0-9]{6}|[A-Fa-f0-9]{3})$";

        if (hexadecimal.isEmpty()) {
            Log.e(TAG, "Parâmetro hexadecimal vazio");
            return false;
        }

        return hexadecimal.matches(REGEX_HEXADECIMAL);
    }


    /**
     * Holds its owner only through a WeakReference, so a pending handler does not keep the display
     * object reachable.
     */
    private static class NoLeakHandler extends Handler
    {
        WeakReference<ImplementacaoPIX4> wf;
        private NoLeakHandler(ImplementacaoPIX4 dono)
        {
            this.wf = new WeakReference<>(dono);
        }
    }

    /**
     * Built with the no-argument Handler constructor, which uses the Looper of the thread that
     * creates the instance. Message what 0 logs a successful connection and 1 logs a failure;
     * other codes are ignored.
     */
    Handler showHandler = new NoLeakHandler(this) {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what){
                case 0 : Log.i(TAG,"Conexão Bem sucedida");
                    break;
                case 1 : Log.i(TAG,"Falha na Conexão");
                    break;
                default:
                    break;
            }
        }
    };

}
