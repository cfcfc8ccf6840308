package com.altania.e1.Impressora.Impressoras;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Html;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import com.altania.e1.Comunicacao.ConUSB;
import com.altania.e1.Comunicacao.Conexao;
import com.altania.e1.Impressora.Android;
import com.altania.e1.Impressora.Config.dsImpressora;
import com.altania.e1.Impressora.Termica;
import com.altania.e1.Impressora.Utilidades.ESCPOS;
import com.altania.e1.Impressora.Utilidades.RetornoPOS;
import com.altania.e1.Impressora.Utilidades.Utilidades;
import com.altania.e1.Impressora.XML.ImplementacaoOBJXMLNFCE;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Implementação da impressora térmica por trás de Termica. Monta os comandos ESC/POS e os escreve
 * numa única Conexao. Os recibos fiscais (XML) passam por uma ImplementacaoAndroid ligada à mesma
 * conexão, e os códigos QR, PDF417 e de barras são impressos como imagens que ela gera.
 * Como nos outros métodos do SDK, 0 é sucesso e um número negativo é o código do erro.
 */
public class ImplementacaoTermica {

    private static final String TAG = "ImplementacaoTermica";
    private static final String VERSAO = "01.00.00";

    private static final byte ESC = 0x1B;
    private static final byte GS = 0x1D;
    private static final byte DLE = 0x10;
    private static final byte EOT = 0x04;

    /**
     * Texto em PC850, a página de código (ESC t 2) das impressoras de dsImpressora; num Android
     * sem essa tabela, Latin-1, para a classe carregar mesmo assim.
     */
    private static final Charset CP850 = Charset.isSupported("IBM850") ? Charset.forName("IBM850") : StandardCharsets.ISO_8859_1;

    /**
     * Linhas de avanço que os recibos de ImplementacaoAndroid usam: entre blocos, entre seções,
     * depois de cada código no modelo 12 e no fim de cada recibo.
     */
    static int avancoSimples = 1;
    static int avancoDuplo = 2;
    static int avancoPers = 1;
    static int avancoFinalSat = 5;
    static int avancoFinalNfce1 = 2;
    static int avancoFinalNfce2 = 5;
    /**
     * Pixels por módulo dos Code 128 das chaves de acesso.
     */
    static int larguraCode128 = 2;

    private final Conexao con = new Conexao();
    private final dsImpressora ds = new dsImpressora();
    /**
     * Modelo da impressora aberta; a genérica até a primeira abertura.
     */
    private dsImpressora.infoHW info = ds.getIDHardwareImpressora(0);
    /**
     * Largura de impressão em pontos (8 por milímetro).
     */
    private int larguraPontos = pontos(info.larguraBobina);
    /**
     * Recibos fiscais do modelo aberto; criado no primeiro uso.
     */
    private ImplementacaoAndroid impAndroid;

    /**
     * Libera as funções restritas (ConUSB.AbrirAuto e ConImin.getCallback). Nada no SDK concede
     * essa liberação, então fica fechada.
     *
     * @return false
     */
    public static boolean isUnlocked() {
        return false;
    }

    /**
     * Perda da conexão (tampa aberta), que Termica informa com -2023. Nenhuma das conexões do SDK
     * acusa essa perda, então a resposta é false.
     */
    public boolean isConnectionLost() {
        return false;
    }

    /**
     * Abre a conexão e adota o modelo da impressora: o informado para as conexões externas, o do
     * aparelho para as embarcadas, ou o genérico se não está em dsImpressora. Na USB, 0 diz só
     * que a permissão foi pedida; o modelo chega em IInicializaImpressora quando ConUSB abre.
     */
    public int IAbreConexaoImpressora(Context context, int tipo, String modelo, String conexao, int parametro) {
        int retorno = con.Abrir(context, tipo, modelo, conexao, parametro);
        if (retorno == 0) {
            dsImpressora.infoHW modeloAberto = Utilidades.getPrinterInfo(
                    Conexao.isTipoAcoplada(tipo) ? Android.GetModeloDispositivo() : modelo);
            configurar(modeloAberto == null ? 0 : modeloAberto.id);
        }
        Log.d(TAG, String.format("AbreConexaoImpressora: %d (modelo %d)", retorno, info.id));
        return retorno;
    }

    public int IFechaConexaoImpressora() {
        return con.Fechar();
    }

    /**
     * @param posicao 0 esquerda, 1 centro, 2 direita
     * @param estilo  bits: 1 fonte pequena (ESC M), 2 sublinhado (ESC -), 4 inverso (GS B),
     *                8 negrito (ESC E)
     * @param tamanho bits 0-2 altura e 4-6 largura, em multiplicadores menos 1 (GS !)
     * @return 0; -41, -42 ou -43 para posição, estilo ou tamanho inválidos; -44 se a escrita falhou
     */
    public int IImpressaoTexto(String dados, int posicao, int estilo, int tamanho) {
        if (posicao < 0 || posicao > 2) return -41;
        if (estilo < 0 || estilo > 15) return -42;
        if ((tamanho & ~0x77) != 0) return -43;
        byte[] formato = {ESC, 'a', (byte) posicao,
                ESC, 'M', (byte) (estilo & 1), ESC, '-', (byte) ((estilo >> 1) & 1),
                GS, 'B', (byte) ((estilo >> 2) & 1), ESC, 'E', (byte) ((estilo >> 3) & 1),
                GS, '!', (byte) tamanho};
        return enviar(formato, dados.getBytes(CP850)) < 0 ? -44 : 0;
    }

    /**
     * Texto cru dos recibos NFC-e: vai sem comandos, mantendo os estilos que o recibo ligou.
     */
    private int escreverTexto(String dados) {
        return enviar(dados.getBytes(CP850)) < 0 ? -44 : 0;
    }

    /**
     * Avança avanco linhas (ESC d) e corta: total (GS V 0) ou parcial (GS V 1).
     */
    public int ICorte(int avanco, boolean total) {
        return enviar(new byte[]{ESC, 'd', (byte) avanco, GS, 'V', (byte) (total ? 0 : 1)});
    }

    /**
     * @param tamanho       pixels por módulo, de 1 a 16
     * @param nivelCorrecao 1 a 4: L, M, Q, H
     * @return 0; -51 tamanho, -52 nível ou -53 dados inválidos; ou o código da escrita
     */
    public int IImpressaoQRCode(String dados, int tamanho, int nivelCorrecao) {
        if (tamanho < 1 || tamanho > 16) return -51;
        if (nivelCorrecao < 1 || nivelCorrecao > 4) return -52;
        if (dados == null || dados.isEmpty()) return -53;
        // ImplementacaoAndroid recebe o nível como dígito ASCII: '0' a '3' são L, M, Q e H.
        Bitmap qr = getAndroid().GetQRCodeBitmap(dados, tamanho, '0' + nivelCorrecao - 1);
        return qr == null ? -53 : imprimirRaster(qr);
    }

    /**
     * @param errCorLvl nível de correção como dígito ASCII, de '0' a '8'
     * @param options   1 para o PDF417 compacto
     * @return 0; -9999 se o código não pôde ser gerado; ou o código da escrita
     */
    public int IImpressaoPDF417(int numCols, int numRows, int width, int height, int errCorLvl, int options, String dados) {
        return imprimirRaster(getAndroid().GetPDF417Bitmap(numCols, numRows, width, height, errCorLvl, options, dados));
    }

    /**
     * @param tipo    0 UPC-A, 1 UPC-E, 2 EAN-13, 3 EAN-8, 4 CODE39, 5 ITF, 6 CODABAR, 7 CODE93,
     *                8 CODE128 (dados com o prefixo "{A", "{B" ou "{C")
     * @param altura  altura em pontos
     * @param largura pixels por módulo
     * @param HRI     texto legível: bit 1 acima, bit 2 abaixo; os demais valores, nenhum
     * @return 0; -9999 se o código não pôde ser gerado; ou o código da escrita
     */
    public int IImpressaoCodigoBarras(int tipo, String dados, int altura, int largura, int HRI) {
        Bitmap codigo = (tipo == 8) ? getAndroid().GetCode128Bitmap(dados, altura, largura)
                : getAndroid().GetBarCodeBitmap(tipo, dados, altura, largura);
        if (codigo == null) return -9999;
        byte[] legivel = (((tipo == 8) ? dados.substring(2) : dados) + "\n").getBytes(CP850);
        int retorno = ((HRI & 1) != 0) ? enviar(legivel) : 0;
        if (retorno == 0) retorno = imprimirRaster(codigo);
        if (retorno == 0 && (HRI & 2) != 0) retorno = enviar(legivel);
        return retorno;
    }

    public int IAvancaPapel(int linhas) {
        return enviar(new byte[]{ESC, 'd', (byte) linhas});
    }

    /**
     * Pede o status em tempo real (DLE EOT n) e lê a resposta.
     *
     * @param param 0 impressora, 1 offline, 2 erro, 3 sensor de papel
     * @return o byte de status (0 a 255), ou o código da escrita ou da leitura (-2 nas embarcadas
     * sem leitura)
     */
    public int IStatusImpressora(int param) {
        int retorno = lerResposta(new byte[]{DLE, EOT, (byte) (param + 1)});
        return retorno < 0 ? retorno : Conexao.getPrtData()[0] & 0xFF;
    }

    /**
     * Abre a gaveta no pino padrão com os tempos padrão (50 e 100).
     */
    public int IAbreGavetaAltania() {
        return IAbreGaveta(0, 50, 100);
    }

    /**
     * Pulso de gaveta (ESC p).
     *
     * @param pino 0 ou 1
     * @param ti   tempo ligado, em unidades de 2 ms
     * @param tf   tempo desligado, em unidades de 2 ms
     */
    public int IAbreGaveta(int pino, int ti, int tf) {
        return enviar(new byte[]{ESC, 'p', (byte) pino, (byte) ti, (byte) tf});
    }

    /**
     * Reinicia a impressora (ESC @), o que desfaz estilos, e seleciona a página de código do
     * modelo. Chamado por ConUSB ao abrir, adota o modelo USB conectado.
     */
    public int IInicializaImpressora() {
        if (ConUSB.isUsb()) configurar(ConUSB.getId());
        return enviar(new byte[]{ESC, '@'}, ESCPOS.CODE_PAGE, new byte[]{(byte) info.codPage});
    }

    /**
     * @param posicao 0 esquerda, 1 centro, 2 direita (ESC a)
     */
    public int IDefinePosicao(int posicao) {
        if (posicao < 0 || posicao > 2) return -41;
        return enviar(new byte[]{ESC, 'a', (byte) posicao});
    }

    /**
     * Bipes (ESC ( A): qtd toques, tempoInicio ligado e tempoFim desligado, em unidades de 100 ms.
     */
    public int ISinalSonoro(int qtd, int tempoInicio, int tempoFim) {
        return enviar(new byte[]{ESC, '(', 'A', 3, 0, (byte) qtd, (byte) tempoInicio, (byte) tempoFim});
    }

    /**
     * Envia writeNum bytes de writeData. Com readData e readNum, lê a resposta para readData e
     * põe em readNum quantos bytes vieram.
     *
     * @return a contagem enviada, ou o código da escrita ou da leitura
     */
    public int IDirectIO(byte[] writeData, int writeNum, byte[] readData, RetornoPOS readNum) {
        if (writeData == null) return -175;
        byte[] dados = Arrays.copyOf(writeData, Math.max(0, Math.min(writeNum, writeData.length)));
        if (readData == null || readNum == null) return con.Escrever(dados);

        int retorno = lerResposta(dados);
        if (retorno < 0) return retorno;
        byte[] resposta = Conexao.getPrtData();
        int numero = Math.min(resposta.length, readData.length);
        System.arraycopy(resposta, 0, readData, 0, numero);
        readNum.setValor(numero);
        return dados.length;
    }

    /**
     * Imprime uma imagem gravada na memória da impressora (GS ( L, função 69).
     *
     * @param key   chave da imagem: seus dois primeiros caracteres são o código de gravação
     * @param scala 1 normal, 2 dobrada
     */
    public int IImprimeImagemMemoria(String key, int scala) {
        byte[] chave = (key + "  ").getBytes(CP850);
        return enviar(new byte[]{GS, '(', 'L', 6, 0, 48, 69, chave[0], chave[1], (byte) scala, (byte) scala});
    }

    public int IImprimeXMLSAT(String dados, int param) {
        return getAndroid().IImprimeXMLSAT(dados, param);
    }

    public int IImprimeXMLCancelamentoSAT(String dados, String assQRCode, int param) {
        return getAndroid().IImprimeXMLCancelamentoSAT(dados, assQRCode, param);
    }

    /**
     * Lê o XML da NFC-e, reinicia a impressora e imprime o DANFE NFC-e; na impressora do MiniPDV
     * M10, no leiaute dela. Emissão em contingência (tpEmis maior que 1) sai com a faixa de
     * contingência.
     *
     * @return 0; -4 sem conexão; -9999 se o XML não pôde ser lido
     */
    public int IImprimeXMLNFCe(String dados, int indexcsc, String csc, int param) {
        if (Conexao.getTipo() == Conexao.SEM_CONEXAO) return -4;
        ImplementacaoOBJXMLNFCE nfce = new ImplementacaoOBJXMLNFCE(dados.getBytes());
        if (!nfce.ConstroiObj()) return -9999;
        int tipoEmissao;
        try {
            tipoEmissao = Integer.parseInt(nfce.GetTpEmis());
        } catch (NumberFormatException e) {
            tipoEmissao = 1;
        }
        IInicializaImpressora();
        return "MiniPDV M10".equals(info.modelo)
                ? getAndroid().EnviaDadosNFCeImpressaoM10(nfce, indexcsc, csc, tipoEmissao, param)
                : getAndroid().EnviaDadosNFCeImpressao(nfce, indexcsc, csc, tipoEmissao, param);
    }

    /**
     * Imprime um trecho HTML (negrito, itálico, tamanhos, quebras), desenhado na largura da
     * bobina.
     */
    @SuppressWarnings("deprecation")
    public int IImprimeEHTML(String dados) {
        CharSequence texto = Html.fromHtml(dados);
        TextPaint pincel = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        pincel.setColor(Color.BLACK);
        pincel.setTextSize(24);
        StaticLayout layout = new StaticLayout(texto, pincel, larguraPontos, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
        Bitmap imagem = Bitmap.createBitmap(larguraPontos, Math.max(1, layout.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(imagem);
        canvas.drawColor(Color.WHITE);
        layout.draw(canvas);
        return imprimirRaster(imagem);
    }

    /** ESC L – entra no modo página. */
    public int IModoPagina() {
        return enviar(new byte[]{ESC, 'L'});
    }

    /**
     * @param direcao 0 a 3: a rotação do texto no modo página (ESC T)
     */
    public int IDirecaoImpressao(int direcao) {
        return enviar(new byte[]{ESC, 'T', (byte) direcao});
    }

    /**
     * Área de impressão do modo página (ESC W): origem e tamanho, em pontos.
     */
    public int IDefineAreaImpressao(int oHorizontal, int oVertical, int dHorizontal, int dVertical) {
        return enviar(new byte[]{ESC, 'W', (byte) oHorizontal, (byte) (oHorizontal >> 8), (byte) oVertical,
                (byte) (oVertical >> 8), (byte) dHorizontal, (byte) (dHorizontal >> 8), (byte) dVertical, (byte) (dVertical >> 8)});
    }

    /** Posição horizontal absoluta, em pontos (ESC $). */
    public int IPosicaoImpressaoHorizontal(int nLnH) {
        return enviar(new byte[]{ESC, '$', (byte) nLnH, (byte) (nLnH >> 8)});
    }

    /** Posição vertical absoluta no modo página, em pontos (GS $). */
    public int IPosicaoImpressaoVertical(int nLnH) {
        return enviar(new byte[]{GS, '$', (byte) nLnH, (byte) (nLnH >> 8)});
    }

    /** ESC FF – imprime a página e continua no modo página. */
    public int IImprimeModoPagina() {
        return enviar(new byte[]{ESC, 0x0C});
    }

    /** CAN – descarta a página sem imprimir. */
    public int ILimpaBufferModoPagina() {
        return enviar(new byte[]{0x18});
    }

    /** FF – imprime a página e volta ao modo padrão. */
    public int IImprimeMPeRetornaPadrao() {
        return enviar(new byte[]{0x0C});
    }

    /** ESC S – volta ao modo padrão, descartando a página. */
    public int IModoPadrao() {
        return enviar(new byte[]{ESC, 'S'});
    }

    public String IGetVersaoDLL() {
        return VERSAO;
    }

    /**
     * Cupom TEF em fonte pequena, em que as linhas de 40 colunas do TEF cabem nas duas bobinas.
     */
    public int IImprimeCupomTEF(String dados) {
        return IImpressaoTexto(dados, 0, 1, 0);
    }

    /**
     * @param nomeImagem caminho do arquivo de imagem
     * @return 0; -9999 se o arquivo não é uma imagem; ou o código da escrita
     */
    public int IImprimeImagem(String nomeImagem) {
        try (FileInputStream arquivo = new FileInputStream(nomeImagem)) {
            return IImprimeImagem(BitmapFactory.decodeStream(arquivo));
        } catch (IOException e) {
            return -9999;
        }
    }

    /**
     * Imprime a imagem reduzida, se preciso, à largura da bobina.
     */
    public int IImprimeImagem(Bitmap bitmap) {
        if (bitmap != null && bitmap.getWidth() > larguraPontos) {
            bitmap = Bitmap.createScaledBitmap(bitmap, larguraPontos,
                    Math.max(1, bitmap.getHeight() * larguraPontos / bitmap.getWidth()), true);
        }
        return imprimirRaster(bitmap);
    }

    /**
     * Imprime a imagem no tamanho dela, um pixel por ponto.
     */
    public int IImprimeBitmap(Bitmap bitmap) {
        return imprimirRaster(bitmap);
    }

    /**
     * Densidade de impressão (GS ( K, função 49).
     *
     * @param tipoDensidade -6 (mais clara) a 6 (mais escura); 0 é a padrão
     * @return 0, ou o código da escrita
     */
    public int IDefineDensidade(int tipoDensidade) {
        return enviar(new byte[]{GS, '(', 'K', 2, 0, 49, (byte) tipoDensidade});
    }

    /**
     * Define a largura de impressão (GS W) pela bobina; as imagens passam a caber nela.
     *
     * @param larguraBobina 58 ou 80, em milímetros
     * @return 0; -2 para outra largura; ou o código da escrita
     */
    public int IDefineLarguraBobina(int larguraBobina) {
        if (larguraBobina != 58 && larguraBobina != 80) return -2;
        int retorno = enviar(new byte[]{GS, 'W', (byte) pontos(larguraBobina), (byte) (pontos(larguraBobina) >> 8)});
        if (retorno == 0) larguraPontos = pontos(larguraBobina);
        return retorno;
    }

    /**
     * @return o número de série do aparelho
     */
    public String IGetSerialEquipamento() {
        return getAndroid().GetNumeroSerie();
    }

    /**
     * Entrega ao callback o status da impressora (IStatusImpressora(0)).
     */
    @Deprecated
    public void StatusM2(Termica.IStatusM2 callback) {
        if (callback != null) callback.getStatus(IStatusImpressora(0));
    }

    /**
     * Adota o modelo id de dsImpressora (o genérico se não está lá).
     */
    private void configurar(int id) {
        info = ds.getIDHardwareImpressora(id);
        larguraPontos = pontos(info.larguraBobina);
        impAndroid = null;
    }

    private static int pontos(int larguraBobina) {
        return larguraBobina == 58 ? 384 : 576;
    }

    /**
     * Os recibos fiscais escrevem na mesma conexão; o texto cru que eles mandam chega por
     * escreverTexto.
     */
    private ImplementacaoAndroid getAndroid() {
        if (impAndroid == null) {
            impAndroid = new ImplementacaoAndroid(info.id, con, this) {
                {
                    setImpTexto(dados -> escreverTexto(dados));
                }
            };
            impAndroid.setInfo(info);
        }
        return impAndroid;
    }

    /**
     * Junta as partes numa só escrita.
     *
     * @return 0, ou o código negativo de Conexao.Escrever
     */
    private int enviar(byte[]... partes) {
        ByteArrayOutputStream saida = new ByteArrayOutputStream();
        for (byte[] parte : partes) saida.write(parte, 0, parte.length);
        int retorno = con.Escrever(saida.toByteArray());
        return retorno < 0 ? retorno : 0;
    }

    /**
     * Envia o pedido e lê a resposta para Conexao.getPrtData. No SmartPOS, Conexao.Ler faz as
     * duas coisas numa chamada.
     *
     * @return 0 se a resposta chegou, ou o código da escrita ou da leitura
     */
    private int lerResposta(byte[] pedido) {
        if (Conexao.getTipo() != Conexao.CONEXAO_SMARTPOS) {
            int retorno = con.Escrever(pedido);
            if (retorno < 0) return retorno;
        }
        return con.Ler(pedido);
    }

    /**
     * Imprime a imagem como raster (GS v 0): pixels escuros e opacos viram pontos.
     *
     * @return 0; -9999 sem imagem; ou o código da escrita
     */
    private int imprimirRaster(Bitmap imagem) {
        if (imagem == null) return -9999;
        int largura = imagem.getWidth();
        int altura = imagem.getHeight();
        int bytesLinha = (largura + 7) / 8;
        int[] pixels = new int[largura * altura];
        imagem.getPixels(pixels, 0, largura, 0, 0, largura, altura);

        byte[] raster = new byte[8 + bytesLinha * altura];
        byte[] cabecalho = {GS, 'v', '0', 0, (byte) bytesLinha, (byte) (bytesLinha >> 8), (byte) altura, (byte) (altura >> 8)};
        System.arraycopy(cabecalho, 0, raster, 0, cabecalho.length);
        for (int y = 0; y < altura; y++) {
            for (int x = 0; x < largura; x++) {
                int c = pixels[y * largura + x];
                int luz = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
                if (Color.alpha(c) > 127 && luz < 128) raster[8 + y * bytesLinha + x / 8] |= (byte) (0x80 >> (x % 8));
            }
        }
        return enviar(raster);
    }
}
