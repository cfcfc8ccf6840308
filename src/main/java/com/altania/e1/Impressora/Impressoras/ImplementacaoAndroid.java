/*
 * Formats fiscal receipts for an Android thermal printer and renders barcode bitmaps. The two SAT
 * methods parse XML text into the OBJXML helpers and send the sale or cancellation layout through
 * the ImplementacaoTermica instance imp. The two NFC-e methods take an already parsed
 * ImplementacaoOBJXMLNFCE and mix imp calls with raw ESCPOS bytes written to con and with text
 * sent through the IIImpressaoTexto sink that a subclass installs with setImpTexto. Column widths
 * and the code page come from dsImpressora for the printer id given at construction, and a flags
 * integer is split into bits that switch optional sections. The bitmap helpers all go through
 * createBarcode, which encodes with ZXing and crops the blank margins.
 */
package com.altania.e1.Impressora.Impressoras;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import com.altania.e1.Comunicacao.Conexao;
import com.altania.e1.Impressora.Config.dsImpressora;
import com.altania.e1.Impressora.Utilidades.ESCPOS;
import com.altania.e1.Impressora.Utilidades.Utilidades;
import com.altania.e1.Impressora.XML.ImplementacaoOBJPRODUTOXMLNFCE;
import com.altania.e1.Impressora.XML.ImplementacaoOBJPRODUTOXMLSAT;
import com.altania.e1.Impressora.XML.ImplementacaoOBJXML;
import com.altania.e1.Impressora.XML.ImplementacaoOBJXMLCANCELAMENTO;
import com.altania.e1.Impressora.XML.ImplementacaoOBJXMLNFCE;
import com.altania.e1.Impressora.XML.ImplementacaoOBJXMLPRODUTO;
import com.altania.e1.Impressora.XML.ImplementacaoOBJXMLSAT;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.pdf417.encoder.Dimensions;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.galvedex.library.SystemPropManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.EnumMap;
import java.util.Map;

public class ImplementacaoAndroid implements InterfaceAndroid {
    /**
     * Static toggle for the contingency NFC-e copy label, shared by every instance. Each
     * contingency print flips it, so two such prints in a row give the consumer copy and then the
     * establishment copy. Its value after a print also picks the final paper advance and whether
     * the cut-mark separator is printed. Non-contingency prints leave it unchanged.
     */
    static private boolean controleNFCe;
    /**
     * Name of the image kept in printer memory. It is printed as the logo when the logo bit of the
     * flags is set: bit 0 for the SAT methods, bit 3 for NFC-e.
     */
    private final String logo = "logo.img";
    /**
     * Read from the hardware entry for this printer id, like numColunaB and codPage, and fixed for
     * the life of the instance.
     */
    private final int numColunaA;
    /**
     * Line width in characters used for every aligned line. A label is padded, or a value
     * justified, to numColunaB minus the other part's length, so the pair fills exactly this many
     * columns and the value ends at the right margin.
     */
    private final int numColunaB;
    /**
     * Code page byte from the hardware entry. The NFC-e methods write it right after
     * ESCPOS.CODE_PAGE whenever they switch the code page on con before writing accented text
     * directly.
     */
    private final int codPage;
    /**
     * Command layer for formatted output: text with alignment and style arguments, paper advances,
     * barcodes, QR codes, logo and position. The NFC-e methods also write raw bytes to con
     * alongside it, so the order of calls on both decides the printed result.
     */
    private final ImplementacaoTermica imp;
    protected final Conexao con;
    protected final int idImpressora;
    /**
     * Selectors passed to GetDeviceInfo by the four public getters; any other id gets "-402".
     */
    private static final int NUMERO_SERIE = 1;
    private static final int CLASSE_DISPOSITIVO = 2;
    private static final int MODELO_DISPOSITIVO = 3;
    private static final int VERSAO_FIRMWARE = 4;
    /**
     * Static hardware info shared by all instances. When it is set, gerarSeparador reads the
     * current paper roll type from it to decide whether the separator ends with a newline.
     */
    private static dsImpressora.infoHW impressoraInfo = null;
    private dsImpressora ds;
    /**
     * Holds the last XML text given to a SAT method, from whose bytes the parser is built, or the
     * CSC given to an NFC-e method.
     */
    private String info;
    /**
     * Text sink used by the private IImpressaoTexto helper. It must be installed with setImpTexto
     * before any NFC-e print, because the contingency banner, consumer block, protocol data and
     * tax line all call it without a null check.
     */
    private IIImpressaoTexto impTexto;
    private static final String TAG = "ImplementacaoAndroid";

    public dsImpressora.infoHW getInfo() {
        return impressoraInfo;
    }

    /**
     * Writes the static field, so info set through one instance is seen by every other instance
     * and by gerarSeparador everywhere.
     */
    public void setInfo(dsImpressora.infoHW info) {
        ImplementacaoAndroid.impressoraInfo = info;
    }

    private IIImpressaoTexto getImpTexto() {
        return impTexto;
    }

    protected void setImpTexto(IIImpressaoTexto impTexto) {
        this.impTexto = impTexto;
    }

    /**
     * Uses printer id 0 with null connection and command layer. The instance still gets the widths
     * and code page for id 0, but cannot print. Only members that touch neither con nor imp, such
     * as the device info getters and the bitmap helpers, work with it.
     */
    public ImplementacaoAndroid() {
        this(0, null, null);
    }

    protected ImplementacaoAndroid(int idImpressora, Conexao con, ImplementacaoTermica imp) {
        this.con = con;
        this.imp = imp;
        this.idImpressora = idImpressora;
        // A new dsImpressora is built per instance and queried three times for the same id, once
        // for each of the three final fields below.
        ds = new dsImpressora();

        codPage = ds.getIDHardwareImpressora(idImpressora).codPage;
        numColunaA = ds.getIDHardwareImpressora(idImpressora).numColunaA;
        numColunaB = ds.getIDHardwareImpressora(idImpressora).numColunaB;

    }

    /**
     * Prints a SAT sale receipt from XML text. It returns -4 when Conexao reports no connection,
     * -9999 when the XML does not parse, and 0 once every section has been sent. Flag bits: 0
     * prints the logo, 1 omits the product list, and 2 selects the test layout. The sections go
     * out in this order: header, consumer, items, totals and payments, delivery data, notes and
     * tax line, SAT serial and date, access key as text, two Code 128 barcodes, and the QR code.
     */
    @Override
    public int IImprimeXMLSAT(String StringXMLVenda, int param) {
        Utilidades.logarEntrada(TAG, "ImprimeXMLSAT");
        Utilidades.logarParametros(TAG, StringXMLVenda, String.valueOf(param));
        String auxS;
        String cabecalhoProd = "#| COD | DESC \n QTD | UN |VL UN R$|(VL TR R$)*|VL ITEM R$";
        int resultado = 0;
        this.info = StringXMLVenda;
        // The parser is created before the connection check, but ConstruirObj only runs once a
        // connection is known to exist, so no parsing happens without one.
        ImplementacaoOBJXMLSAT objSat = new ImplementacaoOBJXMLSAT(info.getBytes());
        BitSet opcoes = Utilidades.intToBits(param);

        if (Conexao.getTipo() == Conexao.SEM_CONEXAO) {
            return -4;
        }

        if (!objSat.ConstruirObj()) {
            return -9999;
        }
        // Called once before any output. The cancellation receipt instead makes this call only
        // after its title block.
        imp.IInicializaImpressora();

        /*CABECALHO*/

        /*Nome Fantasia + Razão Social + Endereço*/
        auxS = objSat.GetNomeFantasia() + "\n" + objSat.GetRazaoSocial() + "\n" +
                objSat.GetEndereco();
        // Bit 0: the logo is printed at position 1, then position 0 is restored so the header text
        // that follows is not affected.
        if (opcoes.get(0)) {
            imp.IDefinePosicao(1);
            imp.IImprimeImagemMemoria(logo, 1);
            imp.IDefinePosicao(0);
        }
        imp.IImpressaoTexto(auxS, 1, 1, 0);
        imp.IAvancaPapel(ImplementacaoTermica.avancoDuplo);
        if (auxS.length() > 156) {
            auxS = Utilidades.mid(auxS, 156, -1);
            imp.IImpressaoTexto(auxS, 0, 1, 0);
            imp.IAvancaPapel(ImplementacaoTermica.avancoSimples);
        }

        /*Cnpj, Ie e IM (se houver)*/
        auxS = "CNPJ " + objSat.GetCNPJ() + "\n IE " + objSat.GetIE() + "\n";
        if (!objSat.GetIM().isEmpty()) {
            auxS += " IM " + objSat.GetIM() + "\n";
        }
        imp.IImpressaoTexto(auxS, 1, 1, 0);
        imp.IAvancaPapel(ImplementacaoTermica.avancoSimples);
        imp.IImpressaoTexto(gerarSeparador(false), 0, 0, 0);
        // Bit 2 (test layout) prints the extract number as zeros instead of the document number,
        // and adds a TESTE banner under the title.
        if (opcoes.get(2)) {
            auxS = "Extrato No. 000000";
        } else {
            auxS = "Extrato No. " + objSat.GetNumDoc();
        }

        imp.IImpressaoTexto(auxS, 1, 8, 0);
        imp.IAvancaPapel(ImplementacaoTermica.avancoSimples);
        auxS = "CUPOM FISCAL ELETRÔNICO - SAT";

        imp.IImpressaoTexto(auxS, 1, 8, 0);
        imp.IAvancaPapel(ImplementacaoTermica.avancoSimples);

        if (opcoes.get(2)) {
            auxS = "\n= TESTE =\n" + "\n>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>\n"
                    + ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>\n"
                    + ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>\n";
            imp.IImpressaoTexto(auxS, 1, 8, 0);
        }
        imp.IImpressaoTexto(gerarSeparador(false), 0, 0, 0);

        /*Corpo*/
        /*Identificação do cliente - Documento*/
        auxS = "CPF/CNPJ do Consumidor: " + objSat.GetDocDest();

        imp.IImpressaoTexto(auxS, 0, 1, 0);
        imp.IAvancaPapel(ImplementacaoTermica.avancoSimples);
        /*Identificação do cliente - Nome*/
        if (!objSat.GetNomeDest().isEmpty()) {
            auxS = "Razão Social/Nome: " + objSat.GetNomeDest();

            imp.IImpressaoTexto(auxS, 0, 1, 0);
            imp.IAvancaPapel(ImplementacaoTermica.avancoSimples);
        }
        imp.IImpressaoTexto(gerarSeparador(false), 0, 0, 0);
        /*Cabecalho de Produto*/
        if (!opcoes.get(1)) {
            imp.IImpressaoTexto(cabecalhoProd, 0, 1, 0);
            imp.IAvancaPapel(ImplementacaoTermica.avancoSimples);
            imp.IImpressaoTexto(gerarSeparador(false), 0, 0, 0);
            /*Impressão de Produtos*/
            String linhaProd = "";
            for (int i = 0; i < objSat.GetProdutos().size(); i++) {
                String item = new String(PreencheLinhaProduto(
                        objSat.GetProdutos().get(i), -1));
                linhaProd = linhaProd.concat(item);

            }
            imp.IImpressaoTexto(linhaProd, 0, 1, 0);
        }
        imp.IAvancaPapel(ImplementacaoTermica.avancoDuplo);
        auxS = "TOTAL R$";
        // The label is padded to numColunaB minus the width of the formatted total, and the total
        // is appended. For example, with an 8-character total the label takes numColunaB - 8
        // columns and the amount fills the last 8. The change line below uses the same scheme.
        auxS = Utilidades.leftJustified(auxS, numColunaB - Utilidades.FormatarMoeda(objSat.GetValorCfe()).length(), ' ', false);
        auxS += Utilidades.FormatarMoeda(objSat.GetValorCfe());
        imp.IImpressaoTexto(auxS, 0, 1, 0);
        imp.IAvancaPapel(ImplementacaoTermica.avancoSimples);
        // Each payment line puts the method name at the left and right-justifies the amount in the
        // numColunaB minus name-length columns that remain. A longer method name shrinks the value
        // field, not the line.
        for (int i = 0; i < objSat.GetPagamentos().size(); i++) {
            ImplementacaoOBJXML.infoPag pag = objSat.GetPagamentos().get(i);
            auxS = Utilidades.numFmt(pag.valorPago);
            auxS = objSat.FormatarMoeda(auxS);
            auxS = Utilidades.rightJustified(auxS,
                    numColunaB - pag.meioPgto.length(), ' ', false);
            auxS = Utilidades.prepend(auxS, pag.meioPgto);
            imp.IImpressaoTexto(auxS, 0, 1, 0);
            imp.IAvancaPapel(ImplementacaoTermica.avancoSimples);
        }
        auxS = "Troco R$ ";
        auxS = Utilidades.leftJustified(auxS, numColunaB - Utilidades.FormatarMoeda(objSat.GetVTroco()).length(), ' ', false);
        auxS += Utilidades.FormatarMoeda(objSat.GetVTroco());

        imp.IImpressaoTexto(auxS, 0, 1, 0);

        imp.IAvancaPapel(ImplementacaoTermica.avancoSimples);
        if (!objSat.GetXTexto().isEmpty()) {
            auxS = objSat.GetXTexto();

            imp.IImpressaoTexto(auxS, 0, 1, 0);
        }
        imp.IAvancaPapel(ImplementacaoTermica.avancoSimples);
        imp.IImpressaoTexto(gerarSeparador(false), 0, 0, 0);

        /*Destinatário*/
        if (!objSat.GetEndDest().isEmpty()) {
            auxS = "DADOS PARA ENTREGA";

            imp.IImpressaoTexto(auxS, 0, 0, 0);


            imp.IAvancaPapel(ImplementacaoTermica.avancoSimples);
            auxS = objSat.GetEndDest();

            imp.IImpressaoTexto(auxS, 0, 1, 0);
            imp.IAvancaPapel(ImplementacaoTermica.avancoSimples);
            imp.IImpressaoTexto(gerarSeparador(false), 0, 0, 0);
        }

        auxS = "OBSERVAÇÕES DO CONTRIBUINTE";

        imp.IImpressaoTexto(auxS, 0, 1, 0);

        imp.IAvancaPapel(ImplementacaoTermica.avancoSimples);

        /*Observacoes*/
        if (!objSat.GetInfCpl().isEmpty()) {
            auxS = objSat.GetInfCpl();

            imp.IImpressaoTexto(auxS, 0, 1, 0);
            imp.IAvancaPapel(ImplementacaoTermica.avancoSimples);

        }
        imp.IAvancaPapel(ImplementacaoTermica.avancoSimples);
        auxS = "*Valor aproximado dos tributos do item\n";

        imp.IImpressaoTexto(auxS, 0, 1, 0);

        auxS = "Valor aproximado dos tributos deste cupom\n";
        auxS += "(conforme Lei Fed. 12.741/2012)R$";
        // The tax amount is right-justified in the columns left after the literal law label, so
        // label and amount share one numColunaB-wide line under the explanatory first line.
        auxS += Utilidades.rightJustified(Utilidades.FormatarMoeda(objSat.GetVCFeLei12741()),
                numColunaB - "(conforme Lei Fed. 12.741/2012)R$".length(), ' ', false);
        auxS += "\n";
        imp.IImpressaoTexto(auxS, 0, 1, 0);
        imp.IImpressaoTexto(gerarSeparador(false), 0, 0, 0);

        /*Rodapé*/
        if (idImpressora == 12) {
            auxS = "SAT No. " + objSat.GetNumSerieSAT();
            imp.IImpressaoTexto(auxS, 1, 8, 0);
            imp.IAvancaPapel(ImplementacaoTermica.avancoSimples);
            auxS = new String(objSat.FormatarDataSAT(objSat.GetDtHrEmissao())) + "\n";

            imp.IImpressaoTexto(auxS, 1, 8, 0);
        } else {
            auxS = "SAT No. " + new String(ESCPOS.NEGRITO) + objSat.GetNumSerieSAT();

            imp.IImpressaoTexto(auxS, 1, 0, 0);
            imp.IAvancaPapel(ImplementacaoTermica.avancoSimples);
            auxS = new String(objSat.FormatarDataSAT(objSat.GetDtHrEmissao())) + "\n";

            imp.IImpressaoTexto(auxS, 1, 0, 0);
        }

        imp.IAvancaPapel(ImplementacaoTermica.avancoSimples);
        auxS = objSat.GetCodigoBarras();

        // separa a chave em blocos de 4 caracteres
        for (int i = 4; i < auxS.length(); i += 5) {
            auxS = Utilidades.insert(auxS, i, " ");

        }
        auxS = Utilidades.insert(auxS, 29, "\n");

        imp.IImpressaoTexto(auxS + "\n", 1, 1, 0);

        imp.IAvancaPapel(ImplementacaoTermica.avancoSimples);
        imp.IDefinePosicao(1);
        // The key is printed as two barcodes of type 8: its first 22 characters and its last 22
        // characters, each prefixed with "{C". GetBarCodeBitmap maps type 8 to Code 128 and drops
        // those first two characters. For a 44-character key the two halves cover it without
        // overlap.
        auxS = "{C" + Utilidades.left(objSat.GetCodigoBarras(), 22);
        imp.IImpressaoCodigoBarras(8, auxS, 50, ImplementacaoTermica.larguraCode128, 4);
        if (idImpressora == 12)
            imp.IAvancaPapel(ImplementacaoTermica.avancoPers);

        auxS = "{C" + Utilidades.right(objSat.GetCodigoBarras(), 22);
        imp.IImpressaoCodigoBarras(8, auxS, 50, ImplementacaoTermica.larguraCode128, 4);
        if (idImpressora == 12)
            imp.IAvancaPapel(ImplementacaoTermica.avancoPers);
        imp.IDefinePosicao(0);
        imp.IAvancaPapel(ImplementacaoTermica.avancoSimples);

        /*
        campos do QR Code:
        - chaveAcesso
        - dtHrEmissao
        - Valor total da cupom (campo <vCFe>)
        - CNPJ ou o CPF do destinatário
        - assQRCode*/

        auxS = objSat.GetCodigoBarras() + "|" + objSat.GetDtHrEmissao() + "|"
                + objSat.GetValorCfe() + "|" + objSat.GetDocDestRaw() + "|" + objSat.GetCodQRCode();
        imp.IDefinePosicao(1);
        imp.IImpressaoQRCode(auxS, 4, 1);
        if (idImpressora == 12)
            imp.IAvancaPapel(ImplementacaoTermica.avancoPers);

        imp.IDefinePosicao(0);
        imp.IAvancaPapel(ImplementacaoTermica.avancoSimples);
        auxS = "Consulte o QR Code pelo aplicativo \"De olho na nota\", disponível na"
                + " AppStore (Apple) e PlayStore (Android)";
        imp.IImpressaoTexto(auxS, 1, 1, 0);

        // The SAT-specific final advance ends the receipt; the result stays 0, since no call in
        // between changes it.
        imp.IAvancaPapel(ImplementacaoTermica.avancoFinalSat);
        Utilidades.logarSaida(TAG, "ImprimeXMLSAT");
        Utilidades.logarRetornos(TAG, String.valueOf(resultado));
        return resultado;
    }

    /**
     * Prints a SAT cancellation receipt. It returns -4 without a connection, -91 when assQRCode is
     * not exactly 344 characters, -9999 when the XML does not parse, and 0 otherwise. After the
     * header come two blocks. The first covers the cancelled sale: consumer, total, serial,
     * original date, key, barcodes, and a QR code with the caller's assQRCode. The second covers
     * the cancellation: its own date, key, barcodes, and a QR code with the signature read from
     * the XML. Only flag bit 0, the logo, is read.
     */
    @Override
    public int IImprimeXMLCancelamentoSAT(String xmlCanc, String assQRCode, int param) {
        Utilidades.logarEntrada(TAG, "ImprimeXMLCancelamentoSAT");
        Utilidades.logarParametros(TAG, xmlCanc, assQRCode, String.valueOf(param));
        int resultado = 0;
        String auxS;
        BitSet opcoes = Utilidades.intToBits(param);

        if (Conexao.getTipo() == Conexao.SEM_CONEXAO) {
            return -4;
        }

        // Checked before parsing, so a signature of the wrong length never reaches the XML parser.
        if (assQRCode.length() != 344) {
            return -91;
        }

        this.info = xmlCanc;
        ImplementacaoOBJXMLCANCELAMENTO objCancelamento = new ImplementacaoOBJXMLCANCELAMENTO(info.getBytes());
        if (!objCancelamento.ConstroiObj()) {
            return -9999;
        }

        /*CABECALHO*/
        /*Nome Fantasia*/
        auxS = objCancelamento.GetNomeFantasia();
        // The fantasy name line is skipped when empty, but the single advance after it is always
        // sent.
        if (!auxS.isEmpty()) {
            imp.IImpressaoTexto(auxS + "\n", 1, 1, 0);
        }

        imp.IAvancaPapel(ImplementacaoTermica.avancoSimples);
        /*Razão Social e Endereco do emitente*/
        auxS = objCancelamento.GetRazaoSocial() + "\n" + objCancelamento.GetEndereco();
        if (opcoes.get(0)) {
            imp.IDefinePosicao(1);
            imp.IImprimeImagemMemoria(logo, 1);
            imp.IDefinePosicao(0);
        }

        imp.IImpressaoTexto(auxS, 1, 1, 0);
        imp.IAvancaPapel(ImplementacaoTermica.avancoDuplo);

        auxS = "CNPJ " + objCancelamento.GetCNPJ() + "\n IE " + objCancelamento.GetIE() + "\n";
        if (!objCancelamento.GetIM().isEmpty()) {
            auxS += " IM " + objCancelamento.GetIM() + "\n";
        }


        imp.IImpressaoTexto(auxS, 1, 1, 0);
        imp.IAvancaPapel(ImplementacaoTermica.avancoSimples);
        imp.IImpressaoTexto(gerarSeparador(false), 0, 0, 0);
        auxS = "Extrato No. " + objCancelamento.GetNCfe()
                + "\nCUPOM FISCAL ELETRÔNICO - SAT\nCANCELAMENTO";
        imp.IImpressaoTexto(auxS, 1, 8, 0);
        imp.IAvancaPapel(ImplementacaoTermica.avancoSimples);
        imp.IImpressaoTexto(gerarSeparador(false), 0, 0, 0);

        /*Corpo*/
        /*Dados do cupom cancelado*/
        auxS = "DADOS DO CUPOM FISCAL ELETRÔNICO CANCELADO";
        imp.IImpressaoTexto(auxS, 0, 8, 0);
        imp.IAvancaPapel(ImplementacaoTermica.avancoDuplo);
        // The printer is initialized only here, after the section heading. Everything above it is
        // printed with whatever state the printer already had.
        imp.IInicializaImpressora();
        /*Identificação do Consumidor*/
        auxS = "CPF/CNPJ do Consumidor: " + objCancelamento.GetCPF_CNPJ()
                + "\nTOTAL R$ " + objCancelamento.GetVCfe();
        imp.IImpressaoTexto(auxS, 0, 1, 0);
        imp.IAvancaPapel(ImplementacaoTermica.avancoDuplo);
        /*Número de Série do SAT/Data do cupom cancelado*/
        auxS = "SAT No. " + objCancelamento.GetNumSerieSAT() + "\n";
        auxS += new String(objCancelamento.FormatarDataSAT(objCancelamento.GetDtHrCupomACancelar()));
        imp.IImpressaoTexto(auxS, 1, 1, 0);

        imp.IAvancaPapel(ImplementacaoTermica.avancoDuplo);
        /*Chave do cupom cancelado*/
        auxS = objCancelamento.GetChaveAcessoACancelar();
        // Same key grouping as in the sale receipt: blocks of four separated by spaces, with a
        // newline inserted at index 29 so the key spans two lines.
        for (int i = 4; i < auxS.length(); i += 5) {
            auxS = Utilidades.insert(auxS, i, " ");
        }
        auxS = Utilidades.insert(auxS, 29, "\n");
        imp.IImpressaoTexto(auxS + "\n", 1, 1, 0);

        imp.IAvancaPapel(ImplementacaoTermica.avancoSimples);
        imp.IDefinePosicao(1);
        auxS = "{C" + Utilidades.left(objCancelamento.GetChaveAcessoACancelar(), 22);
        imp.IImpressaoCodigoBarras(8, auxS, 50, ImplementacaoTermica.larguraCode128, 4);
        if (idImpressora == 12)
            imp.IAvancaPapel(ImplementacaoTermica.avancoPers);
        auxS = "{C" + Utilidades.right(objCancelamento.GetChaveAcessoACancelar(), 22);
        imp.IImpressaoCodigoBarras(8, auxS, 50, ImplementacaoTermica.larguraCode128, 4);
        if (idImpressora == 12)
            imp.IAvancaPapel(ImplementacaoTermica.avancoPers);

        imp.IDefinePosicao(0);

        imp.IAvancaPapel(ImplementacaoTermica.avancoSimples);
        imp.IDefinePosicao(1);
        // The QR payload for the cancelled sale is its key, the original date, the total, the
        // consumer document and the assQRCode argument, joined by "|".
        auxS = objCancelamento.GetChaveAcessoACancelar() +
                "|" + objCancelamento.GetDtHrCupomACancelar() +
                "|" + objCancelamento.GetVCfe() +
                "|" + objCancelamento.GetCPF_CNPJ() +
                "|" + assQRCode;
        imp.IDefinePosicao(1);
        imp.IImpressaoQRCode(auxS, 4, 1);
        if (idImpressora == 12)
            imp.IAvancaPapel(ImplementacaoTermica.avancoPers);

        imp.IDefinePosicao(0);

        imp.IImpressaoTexto(gerarSeparador(false), 0, 0, 0);

        /*CUPOM DE CANCELAMENTO*/
        auxS = "DADOS DO CUPOM FISCAL ELETRÔNICO DE CANCELAMENTO";
        imp.IImpressaoTexto(auxS, 1, 1, 0);
        imp.IAvancaPapel(ImplementacaoTermica.avancoDuplo);
        /*Número de Série do SAT/Data de Emissão do Cancelamento*/
        auxS = "SAT No. " + objCancelamento.GetNumSerieSAT() + "\n";
        auxS += new String(objCancelamento.FormatarDataSAT(objCancelamento.GetDtHrEmissao()));
        imp.IImpressaoTexto(auxS, 1, 1, 0);
        imp.IAvancaPapel(ImplementacaoTermica.avancoDuplo);
        /*Chave do cupom de cancelamento*/
        auxS = objCancelamento.GetChaveAcesso();
        for (int i = 4; i < auxS.length(); i += 5) {
            auxS = Utilidades.insert(auxS, i, " ");
        }

        auxS = Utilidades.insert(auxS, 29, "\n");

        imp.IImpressaoTexto(auxS + "\n", 1, 1, 0);

        imp.IAvancaPapel(ImplementacaoTermica.avancoSimples);
        imp.IDefinePosicao(1);
        auxS = "{C" + Utilidades.left(objCancelamento.GetChaveAcesso(), 22);
        imp.IImpressaoCodigoBarras(8, auxS, 50, ImplementacaoTermica.larguraCode128, 4);
        if (idImpressora == 12)
            imp.IAvancaPapel(ImplementacaoTermica.avancoPers);
        auxS = "{C" + Utilidades.right(objCancelamento.GetChaveAcesso(), 22);
        imp.IImpressaoCodigoBarras(8, auxS, 50, ImplementacaoTermica.larguraCode128, 4);
        if (idImpressora == 12)
            imp.IAvancaPapel(ImplementacaoTermica.avancoPers);
        imp.IDefinePosicao(0);

        imp.IAvancaPapel(ImplementacaoTermica.avancoSimples);
        imp.IDefinePosicao(1);
        //chaveAcesso|dtHrEmissao|vCFe|CNPJ ou o CPF do consumidor|assQRCode
        auxS = objCancelamento.GetChaveAcesso() +
                "|" + objCancelamento.GetDtHrEmissao() +
                "|" + objCancelamento.GetVCfe() +
                "|" + objCancelamento.GetCPF_CNPJ() +
                "|" + objCancelamento.GetAssQRCode();
        imp.IDefinePosicao(1);
        imp.IImpressaoQRCode(auxS, 4, 1);
        if (idImpressora == 12)
            imp.IAvancaPapel(ImplementacaoTermica.avancoPers);
        imp.IDefinePosicao(0);

        auxS = "Consulte o QR Code pelo aplicativo \"De olho na nota\", disponível na"
                + " AppStore(Apple) e PlayStore(Android)";
        imp.IImpressaoTexto(auxS, 1, 1, 0);
        imp.IAvancaPapel(ImplementacaoTermica.avancoFinalSat);
        Utilidades.logarSaida(TAG, "ImprimeXMLCancelamentoSAT");
        Utilidades.logarRetornos(TAG, String.valueOf(resultado));
        return resultado;
    }

    /**
     * Prints an NFC-e receipt from a parsed object. It always returns 0 and does not check the
     * connection. Flag bits: 0 omits items, 1 shows the EAN instead of the product code, 2 puts
     * the description on its own line, 3 prints the logo, 4 adds the homologation banner, 6 adds
     * separators, and 8 adds the item number column. A tipoEmissao above 1 selects contingency,
     * which adds banners and the copy label in place of protocol data. indexcsc and csc are passed
     * only to ConstroiInfQRCode.
     */
    @Override
    public int EnviaDadosNFCeImpressao(ImplementacaoOBJXMLNFCE objNfce, int indexcsc, String csc, int tipoEmissao, int param) {
        String auxS;
        BitSet opcoes = Utilidades.intToBits(param);
        // The header builder receives the same flags, with false as its second argument; the fixed
        // document title is appended on the next line.
        auxS = new String(objNfce.PreencheCabecalho(param, false)) + "\n";
        auxS += "Documento Auxiliar da Nota Fiscal de Consumidor Eletrônica";
        if (opcoes.get(3)) {
            imp.IDefinePosicao(1);
            imp.IImprimeImagemMemoria(logo, 1);
            imp.IDefinePosicao(0);
        }

        imp.IImpressaoTexto(auxS, 1, 1, 0);
        if (opcoes.get(6)) {
            imp.IAvancaPapel(ImplementacaoTermica.avancoSimples);
            imp.IImpressaoTexto(gerarSeparador(false), 0, 0, 0);
        } else {
            imp.IAvancaPapel(ImplementacaoTermica.avancoSimples);
        }
        if (tipoEmissao > 1) {
            // Contingency banner written as raw bytes: line spacing and code page first, then
            // inverse blocks framing a bold title and a small-font subtitle. Printers 12 and 25
            // get the compact sequence. Other printers first get a double advance, then a sequence
            // that interleaves inverse blocks with the small font. Each style is switched on and
            // off around its own text, so removing a DESABILITA or CANC write would leave that
            // style active for later text.
            if (idImpressora == 12 || idImpressora == 25) {
                imp.IInicializaImpressora();
                imp.IDefinePosicao(1);
                con.Escrever(ESCPOS.ESPACAMENTO_ENTRE_LINHA);
                con.Escrever((new String(ESCPOS.CODE_PAGE) +
                        (new String(new byte[]{(byte) codPage}))).getBytes());
                con.Escrever(ESCPOS.MODO_INVERSO);
                IImpressaoTexto("   ");
                con.Escrever(ESCPOS.DESABILITA_INVERSO);
                con.Escrever(ESCPOS.NEGRITO);
                auxS = " EMITIDA EM CONTINGÊNCIA ";
                IImpressaoTexto(auxS);
                con.Escrever(ESCPOS.CANC_NEGRITO);
                con.Escrever(ESCPOS.MINIFONT);
                auxS = "     Pendente de autorização     ";
                IImpressaoTexto(auxS);
                con.Escrever(ESCPOS.CANC_MINIFONT);
                con.Escrever(ESCPOS.MODO_INVERSO);
                IImpressaoTexto("     ");
                con.Escrever(ESCPOS.DESABILITA_INVERSO);
            } else {
                imp.IAvancaPapel(ImplementacaoTermica.avancoDuplo);
                imp.IInicializaImpressora();
                imp.IDefinePosicao(1);
                con.Escrever(ESCPOS.ESPACAMENTO_ENTRE_LINHA);
                con.Escrever((new String(ESCPOS.CODE_PAGE) +
                        (new String(new byte[]{(byte) codPage}))).getBytes());
                con.Escrever(ESCPOS.MODO_INVERSO);
                IImpressaoTexto("   ");
                con.Escrever(ESCPOS.DESABILITA_INVERSO);
                con.Escrever(ESCPOS.NEGRITO);
                auxS = " EMITIDA EM CONTINGÊNCIA ";
                IImpressaoTexto(auxS);
                con.Escrever(ESCPOS.CANC_NEGRITO);
                con.Escrever(ESCPOS.MODO_INVERSO);
                IImpressaoTexto("   ");
                con.Escrever(ESCPOS.MINIFONT);
                IImpressaoTexto("     ");
                con.Escrever(ESCPOS.DESABILITA_INVERSO);
                auxS = "     Pendente de autorização     ";
                IImpressaoTexto(auxS);
                con.Escrever(ESCPOS.MODO_INVERSO);
                IImpressaoTexto("     ");
                con.Escrever(ESCPOS.DESABILITA_INVERSO);
                con.Escrever(ESCPOS.CANC_MINIFONT);
            }
        }
        imp.IAvancaPapel(ImplementacaoTermica.avancoSimples);

        /*LEGENDA DOS PRODUTOS*/
        if (!opcoes.get(0)) {
            // Legend and item lines are built from the same flags so their columns match. All
            // items are joined into one string and printed after an initialize call.
            imp.IImpressaoTexto(new String(PreencheLegendaProduto(param)), 0, 1, 0);
            imp.IAvancaPapel(ImplementacaoTermica.avancoSimples);

            if (opcoes.get(6)) {
                imp.IImpressaoTexto(gerarSeparador(false), 0, 0, 0);
                imp.IAvancaPapel(ImplementacaoTermica.avancoSimples);
            }

            auxS = "";
            for (int i = 0; i < objNfce.GetProdutos().size(); i++) {
                auxS += new String(PreencheLinhaProduto(
                        objNfce.GetProdutos().get(i), param));

            }
            imp.IInicializaImpressora();
            imp.IImpressaoTexto(auxS, 0, 1, 0);
            imp.IAvancaPapel(ImplementacaoTermica.avancoSimples);
        }
        if (opcoes.get(6)) {
            imp.IImpressaoTexto(gerarSeparador(false), 0, 0, 0);
            imp.IAvancaPapel(ImplementacaoTermica.avancoSimples);
        }

        /*TOTAIS*/
        auxS = "Qtde. total de itens";
        // Item count line: the label is padded to numColunaB minus the count's digit count. For
        // example, 12 items leave numColunaB - 2 columns for the label and 2 for the number.
        int tam = objNfce.GetProdutos().size();
        char qtd[] = Integer.toString(tam).toCharArray();
        auxS = Utilidades.leftJustified(auxS, numColunaB - qtd.length, ' ', false);
        auxS += new String(qtd);
        imp.IImpressaoTexto("\n" + auxS, 0, 1, 0);
        imp.IAvancaPapel(ImplementacaoTermica.avancoSimples);

        /*PAGAMENTOS*/
        double desconto = 0f;
        double acrescimos = 0f;
        double valorProd = 0f;

        // Each amount is parsed on its own, and a failure leaves its variable at 0. A malformed
        // discount therefore suppresses the discount line. Surcharges are assigned only after the
        // whole sum succeeds, so a parse failure in any one of freight, insurance or other costs
        // leaves all three at 0.
        try {
            desconto = Double.parseDouble(objNfce.GetVDesc());
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        try {
            acrescimos = Double.parseDouble(objNfce.GetVFrete())
                    + Double.parseDouble(objNfce.GetVSeg())
                    + Double.parseDouble(objNfce.GetVOutros());
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        try {
            valorProd = Double.parseDouble(objNfce.GetVProd());
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        auxS = Utilidades.numFmt(valorProd);
        auxS = Utilidades.FormatarMoeda(auxS);
        // 14 is the length of "Valor Total R$", so the formatted products value fills the rest of
        // the numColunaB-wide line.
        auxS = Utilidades.rightJustified(auxS, numColunaB - 14, ' ', false);
        auxS = Utilidades.prepend(auxS, "Valor Total R$");

        // Both branches print the same line; the choice between them does not change the output.
        if (acrescimos > 0 || desconto > 0) {
            imp.IImpressaoTexto(auxS, 0, 1, 0);
        } else {
            imp.IImpressaoTexto(auxS, 0, 1, 0);

        }
        imp.IAvancaPapel(ImplementacaoTermica.avancoSimples);

        if (acrescimos > 0) {
            auxS = Utilidades.FormatarMoeda(Utilidades.numFmt(acrescimos));
            auxS = Utilidades.prepend(Utilidades.rightJustified(auxS, numColunaB - "Acrescimos R$".length(), ' ', false), "Acréscimos R$");
            imp.IImpressaoTexto(auxS, 0, 1, 0);
            imp.IAvancaPapel(ImplementacaoTermica.avancoSimples);
        }

        if (desconto > 0) {
            auxS = Utilidades.FormatarMoeda(Utilidades.numFmt(desconto));
            auxS = Utilidades.prepend(Utilidades.rightJustified(auxS, numColunaB - "Desconto R$".length(), ' ', false), "Desconto R$");
            imp.IImpressaoTexto(auxS, 0, 1, 0);
            imp.IAvancaPapel(ImplementacaoTermica.avancoSimples);
        }

        // The payable total from GetVNF is printed only when there is a surcharge or a discount
        // greater than zero.
        if (acrescimos > 0 || desconto > 0) {
            auxS = Utilidades.FormatarMoeda(objNfce.GetVNF());
            auxS = Utilidades.prepend(Utilidades.rightJustified(auxS, numColunaB - "Valor a Pagar R$:".length(), ' ', false), "Valor a Pagar R$:");
            imp.IImpressaoTexto(auxS, 0, 1, 0);
            imp.IAvancaPapel(ImplementacaoTermica.avancoSimples);
        }

        auxS = "FORMA DE PAGAMENTO";
        auxS = Utilidades.leftJustified(auxS, numColunaB - "VALOR PAGO R$".length(), ' ', false);
        auxS += ("VALOR PAGO R$");
        imp.IImpressaoTexto(auxS, 0, 1, 0);
        imp.IAvancaPapel(ImplementacaoTermica.avancoSimples);

        // Selects the code page through con before the payment lines, which are then printed
        // through imp.
        con.Escrever((new String(ESCPOS.CODE_PAGE) +
                (new String(new byte[]{(byte) codPage }))).getBytes());
        for (int i = 0; i < objNfce.GetInfoPag().size(); i++) {
            ImplementacaoOBJXML.infoPag pag = objNfce.GetInfoPag().get(i);
            auxS = Utilidades.FormatarMoeda(Utilidades.numFmt(pag.valorPago));
            auxS = Utilidades.rightJustified(auxS, numColunaB - pag.meioPgto.length(), ' ', false);
            auxS = Utilidades.prepend(auxS, pag.meioPgto);
            imp.IImpressaoTexto(auxS, 0, 1, 0);
            imp.IAvancaPapel(ImplementacaoTermica.avancoSimples);
        }

        // Any non-empty change field, even a zero amount, prints the change line.
        if (!objNfce.GetVTroco().isEmpty()) {
            auxS = Utilidades.FormatarMoeda(objNfce.GetVTroco());
            auxS = Utilidades.prepend(Utilidades.rightJustified(auxS, numColunaB - "Troco R$".length(), ' ', false), "Troco R$");
            imp.IImpressaoTexto(auxS, 0, 1, 0);
        }
        if (opcoes.get(6)) {
            imp.IAvancaPapel(ImplementacaoTermica.avancoSimples);
            imp.IImpressaoTexto(gerarSeparador(false), 0, 0, 0);
            imp.IAvancaPapel(ImplementacaoTermica.avancoSimples);
        } else {
            imp.IAvancaPapel(ImplementacaoTermica.avancoSimples);
        }

        if (opcoes.get(4)) {
            auxS = "EMITIDA EM AMBIENTE DE HOMOLOGAÇÃO\nSEM VALOR FISCAL";
            imp.IImpressaoTexto(auxS, 1, 8, 0);
            imp.IAvancaPapel(ImplementacaoTermica.avancoSimples);
        }

        auxS = "Consulte pela Chave de Acesso em\n";
        imp.IImpressaoTexto(auxS, 1, 8, 0);
        auxS = objNfce.GetChaveConsulta() + "\n";
        imp.IImpressaoTexto(auxS, 1, 1, 0);
        imp.IInicializaImpressora();
        imp.IAvancaPapel(ImplementacaoTermica.avancoSimples);
        // Consumer identification uses the first non-empty of CPF, CNPJ and foreign id, or NÃO
        // IDENTIFICADO when none is present. Printer 25 prints this line at once through imp and
        // clears it, so for that printer the first field of the later split is empty.
        auxS = "CONSUMIDOR";
        if (!objNfce.GetCPFConsumidor().isEmpty()) {
            auxS += " - CPF: " + objNfce.GetCPFConsumidor();
        } else if (!objNfce.GetCNPJConsumidor().isEmpty()) {
            auxS += " - CNPJ: " + objNfce.GetCNPJConsumidor();
        } else if (!objNfce.GetIDEstrConsumidor().isEmpty()) {
            auxS += " Id. Estrangeiro: " + objNfce.GetIDEstrConsumidor();
        } else
            auxS += " NÃO IDENTIFICADO";
        if (idImpressora == 25) {
            imp.IImpressaoTexto(auxS, 1, 1, 0);
            auxS = "";
        }
        // The remaining fields are joined with "|" and split with limit -1, so empty trailing
        // fields such as a missing protocol or receipt date still produce entries. The eight
        // parts, indexed 0 to 7, are consumer, name, address, number, series, emission date,
        // protocol and authorization date. The series is zero-padded to three digits, so "1"
        // becomes "001".
        auxS += "|";
        if (!objNfce.GetNomeDest().isEmpty()) {
            auxS += " - " + objNfce.GetNomeDest();
        }
        auxS += "|";
        if (!objNfce.GetEnderecoDest().isEmpty()) {
            auxS += " - " + objNfce.GetEnderecoDest();
        }
        auxS += "|";
        auxS+="NFC-e No " + objNfce.GetNNF() + "|Série "
                + Utilidades.rightJustified(objNfce.GetSerie(), 3, '0', false);
        auxS+= "|" + objNfce.GetDHEmi();
        auxS += "|" + objNfce.GetNProtocolo();
        auxS += "|" + objNfce.GetDHRecpto();
        //partes: consumidor, nome, endereço, número, série, emissão, protocolo, data de autorização
        String[] data = auxS.split("\\|", -1);

        // From here the block is written in the small font through the text sink, with the code
        // page selected again on con first.
        imp.IDefinePosicao(1);
        con.Escrever(ESCPOS.MINIFONT);
        con.Escrever((new String(ESCPOS.CODE_PAGE) +
                (new String(new byte[]{(byte) codPage}))).getBytes());

        auxS = data[0];
        IImpressaoTexto(auxS);
        // A consumer line shorter than 40 characters is followed by its own newline.
        if (auxS.length() < 40) IImpressaoTexto("\n");

        auxS = data[1];
        if (auxS.length() > 0) {
            IImpressaoTexto(auxS);
        }


        auxS = data[2];
        if (auxS.length() > 0) {
            IImpressaoTexto(auxS);
        }


        auxS = data[3];

        // The layout of number, series and emission date depends on the printer. Id 12 prints
        // number and series on one line, then the date with no space written before it. Id 25
        // prints number, series and formatted date together and skips the separate date print
        // below. Other printers print the number on a new line and the series followed by a
        // newline, then a space and the date.
        if (idImpressora == 12) {
            auxS += " " + data[4];
        } else if (idImpressora == 25) {
            auxS = data[5];
            auxS = data[3] + " " + data[4] + " " + new String(objNfce.FormatarData(auxS));
        } else {
            auxS = "\n" + data[3];
            IImpressaoTexto(auxS);
            auxS = " " + data[4] + "\n";
        }

        IImpressaoTexto(auxS);
        auxS = data[5];
        if (idImpressora != 12) {
            IImpressaoTexto(" ");
        }
        if (idImpressora != 25) {
            IImpressaoTexto(new String(objNfce.FormatarData(auxS)));
        }

        // In contingency, the copy label alternates through controleNFCe and the banner is
        // repeated in place of the protocol. The static flag starts false, so the first
        // contingency print after loading is the consumer copy.
        if (tipoEmissao > 1) {
            if (!controleNFCe) {
                IImpressaoTexto(" Via consumidor\n");
                controleNFCe = true;
            } else {
                IImpressaoTexto(" Via estabelecimento\n");
                controleNFCe = false;
            }
            con.Escrever((new String(ESCPOS.CODE_PAGE) +
                    (new String(new byte[]{(byte) codPage}))).getBytes());
            con.Escrever(ESCPOS.CANC_MINIFONT);
            con.Escrever(ESCPOS.NEGRITO);
            auxS = "EMITIDA EM CONTINGÊNCIA ";
            IImpressaoTexto(auxS);
            con.Escrever(ESCPOS.CANC_NEGRITO);
            imp.IAvancaPapel(ImplementacaoTermica.avancoSimples);
            con.Escrever(ESCPOS.MINIFONT);
            auxS = "Pendente de autorização";
            IImpressaoTexto(auxS);
            con.Escrever(ESCPOS.CANC_MINIFONT);
            imp.IAvancaPapel(ImplementacaoTermica.avancoSimples);
        } else if (idImpressora == 12) {
            auxS = data[6];
            if (auxS.length() > 0) {
                auxS = Utilidades.insert(auxS, 3, " ");
                auxS = Utilidades.insert(auxS, 3 + 8 + 3, " ");
                IImpressaoTexto("\nProtocolo de aut.: " + auxS);
            } else {
                IImpressaoTexto("\nProtocolo de aut.:");
            }
            auxS = data[7];
            if (auxS.length() > 0) {
                IImpressaoTexto("\nData de aut.: " + new String(objNfce.FormatarData(auxS)));
            } else {
                IImpressaoTexto("\nData de aut.:");
            }
        } else {
            auxS = data[6];
            IImpressaoTexto("\nProtocolo de aut.:");
            auxS = Utilidades.insert(auxS, 3, " ");
            auxS = Utilidades.insert(auxS, 3 + 8 + 3, " ");
            if (data[6].length() > 0) {
                IImpressaoTexto(" " + auxS);
            }

            auxS = data[7];
            IImpressaoTexto("\nData de aut.:");
            if (data[7].length() > 0) {
                IImpressaoTexto(" " + new String(objNfce.FormatarData(auxS)));
            }
        }

        // The extra message is printed in bold only when the UF code equals "50" and xMsg is
        // non-empty, with initialize calls before and after it.
        if (objNfce.GetCUF().equals("50") && !objNfce.GetxMsg().isEmpty()) {
            imp.IInicializaImpressora();
            con.Escrever(ESCPOS.NEGRITO);
            imp.IAvancaPapel(ImplementacaoTermica.avancoDuplo);
            IImpressaoTexto(objNfce.GetxMsg());
            imp.IInicializaImpressora();
        }

        imp.IAvancaPapel(ImplementacaoTermica.avancoDuplo);

        // info takes the CSC. The QR content comes from ConstroiInfQRCode with the CSC index and
        // value and is printed at size 5; the M10 variant uses size 4.
        info = csc;
        auxS = objNfce.ConstroiInfQRCode(indexcsc, csc);

        imp.IDefinePosicao(1);
        imp.IImpressaoQRCode(auxS, 5, 1);
        if (idImpressora == 12)
            imp.IAvancaPapel(ImplementacaoTermica.avancoPers);

        imp.IDefinePosicao(0);
        imp.IAvancaPapel(ImplementacaoTermica.avancoSimples);

        imp.IInicializaImpressora();
        imp.IDefinePosicao(1);
        con.Escrever(ESCPOS.MINIFONT);
        // Printer 12 gets the tax label and amount as one string; other printers get them as two
        // separate text calls.
        if (idImpressora == 12) {
            auxS = "Tributos Totais Incidentes(Lei Federal 12.741/2012): R$"
                    + Utilidades.FormatarMoeda(objNfce.GetVTotTrib());

        } else {
            auxS = "Tributos Totais Incidentes(Lei Federal 12.741/2012): R$";
            IImpressaoTexto(auxS);
            auxS = Utilidades.FormatarMoeda(objNfce.GetVTotTrib());
        }

        IImpressaoTexto(auxS);
        imp.IAvancaPapel(ImplementacaoTermica.avancoSimples);
        imp.IInicializaImpressora();

        if (opcoes.get(6)) {
            imp.IImpressaoTexto(gerarSeparador(false), 0, 0, 0);
            imp.IAvancaPapel(ImplementacaoTermica.avancoSimples);
        }
        auxS = objNfce.GetInfCpl();
        if (!auxS.isEmpty()) {
            imp.IImpressaoTexto(auxS, 1, 1, 0);
            imp.IAvancaPapel(ImplementacaoTermica.avancoSimples);
        }
        // A true flag after this print means the consumer copy of a contingency pair was just
        // printed: the first final advance is followed by the cut-mark separator. Otherwise the
        // second final advance is used alone. Outside contingency, the flag keeps whatever value
        // the last contingency print left.
        if (controleNFCe) {
            imp.IAvancaPapel(ImplementacaoTermica.avancoFinalNfce1);
            imp.IImpressaoTexto(gerarSeparador(true), 0, 0, 0);
        } else {
            imp.IAvancaPapel(ImplementacaoTermica.avancoFinalNfce2);
        }
        return 0;
    }

    /**
     * Variant of EnviaDadosNFCeImpressao with the same sections and flag bits. The compact
     * contingency sequence is limited to printer 12, and the body has no printer-25 branches.
     * Amounts are formatted by objNfce.FormatarMoeda instead of Utilidades.FormatarMoeda, the QR
     * code is size 4, and log lines are written on entry and exit. It always returns 0.
     */
    @Override
    public int EnviaDadosNFCeImpressaoM10(ImplementacaoOBJXMLNFCE objNfce, int indexcsc, String csc, int tipoEmissao, int param) {

        Log.i("TESTE M10", "entrei no envia dados 10");

        String auxS;
        BitSet opcoes = Utilidades.intToBits(param);
        auxS = new String(objNfce.PreencheCabecalho(param, false)) + "\n";
        auxS += "Documento Auxiliar da Nota Fiscal de Consumidor Eletrônica";
        if (opcoes.get(3)) {
            imp.IDefinePosicao(1);
            imp.IImprimeImagemMemoria(logo, 1);
            imp.IDefinePosicao(0);
        }

        imp.IImpressaoTexto(auxS, 1, 1, 0);
        if (opcoes.get(6)) {
            imp.IAvancaPapel(ImplementacaoTermica.avancoSimples);
            imp.IImpressaoTexto(gerarSeparador(false), 0, 0, 0);
        } else {
            imp.IAvancaPapel(ImplementacaoTermica.avancoSimples);
        }
        if (tipoEmissao > 1) {

            if (idImpressora == 12) {
                imp.IInicializaImpressora();
                imp.IDefinePosicao(1);
                con.Escrever(ESCPOS.ESPACAMENTO_ENTRE_LINHA);
                con.Escrever((new String(ESCPOS.CODE_PAGE) +
                        (new String(new byte[]{(byte) codPage}))).getBytes());
                con.Escrever(ESCPOS.MODO_INVERSO);
                IImpressaoTexto("   ");
                con.Escrever(ESCPOS.DESABILITA_INVERSO);
                con.Escrever(ESCPOS.NEGRITO);
                auxS = " EMITIDA EM CONTINGÊNCIA ";
                IImpressaoTexto(auxS);
                con.Escrever(ESCPOS.CANC_NEGRITO);
                con.Escrever(ESCPOS.MINIFONT);
                auxS = "     Pendente de autorização     ";
                IImpressaoTexto(auxS);
                con.Escrever(ESCPOS.CANC_MINIFONT);
                con.Escrever(ESCPOS.MODO_INVERSO);
                IImpressaoTexto("     ");
                con.Escrever(ESCPOS.DESABILITA_INVERSO);
            } else {
                imp.IAvancaPapel(ImplementacaoTermica.avancoDuplo);
                imp.IInicializaImpressora();
                imp.IDefinePosicao(1);
                con.Escrever(ESCPOS.ESPACAMENTO_ENTRE_LINHA);
                con.Escrever((new String(ESCPOS.CODE_PAGE) +
                        (new String(new byte[]{(byte) codPage}))).getBytes());
                con.Escrever(ESCPOS.MODO_INVERSO);
                IImpressaoTexto("   ");
                con.Escrever(ESCPOS.DESABILITA_INVERSO);
                con.Escrever(ESCPOS.NEGRITO);
                auxS = " EMITIDA EM CONTINGÊNCIA ";
                IImpressaoTexto(auxS);
                con.Escrever(ESCPOS.CANC_NEGRITO);
                con.Escrever(ESCPOS.MODO_INVERSO);
                IImpressaoTexto("   ");
                con.Escrever(ESCPOS.MINIFONT);
                IImpressaoTexto("     ");
                con.Escrever(ESCPOS.DESABILITA_INVERSO);
                auxS = "     Pendente de autorização     ";
                IImpressaoTexto(auxS);
                con.Escrever(ESCPOS.MODO_INVERSO);
                IImpressaoTexto("     ");
                con.Escrever(ESCPOS.DESABILITA_INVERSO);
                con.Escrever(ESCPOS.CANC_MINIFONT);
            }
        }
        imp.IAvancaPapel(ImplementacaoTermica.avancoSimples);

        /*LEGENDA DOS PRODUTOS*/
        if (!opcoes.get(0)) {
            imp.IImpressaoTexto(new String(PreencheLegendaProduto(param)), 0, 1, 0);
            imp.IAvancaPapel(ImplementacaoTermica.avancoSimples);
            if (opcoes.get(6)) {
                imp.IImpressaoTexto(gerarSeparador(false), 0, 0, 0);
                imp.IAvancaPapel(ImplementacaoTermica.avancoSimples);
            }

            auxS = "";
            for (int i = 0; i < objNfce.GetProdutos().size(); i++) {
                auxS += new String(PreencheLinhaProduto(
                        objNfce.GetProdutos().get(i), param));

            }
            imp.IInicializaImpressora();
            imp.IImpressaoTexto(auxS, 0, 1, 0);
            imp.IAvancaPapel(ImplementacaoTermica.avancoSimples);
        }
        if (opcoes.get(6)) {
            imp.IImpressaoTexto(gerarSeparador(false), 0, 0, 0);
            imp.IAvancaPapel(ImplementacaoTermica.avancoSimples);
        }

        /*TOTAIS*/
        auxS = "Qtde. total de itens";
        int tam = objNfce.GetProdutos().size();
        char qtd[] = Integer.toString(tam).toCharArray();
        auxS = Utilidades.leftJustified(auxS, numColunaB - qtd.length, ' ', false);
        auxS += new String(qtd);
        imp.IImpressaoTexto("\n" + auxS, 0, 1, 0);
        imp.IAvancaPapel(ImplementacaoTermica.avancoSimples);

        /*PAGAMENTOS*/
        double desconto = 0f;
        double acrescimos = 0f;
        double valorProd = 0f;

        try {
            desconto = Double.parseDouble(objNfce.GetVDesc());
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        try {
            acrescimos = Double.parseDouble(objNfce.GetVFrete()) + Double.parseDouble(objNfce.GetVSeg()) + Double.parseDouble(objNfce.GetVOutros());
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        try {
            valorProd = Double.parseDouble(objNfce.GetVProd());
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        // Same alignment as the other variant: 14 is the length of the "Valor Total R$" label
        // prepended afterwards.
        auxS = Utilidades.numFmt(valorProd);
        auxS = objNfce.FormatarMoeda(auxS);
        auxS = Utilidades.rightJustified(auxS, numColunaB - 14, ' ', false);
        auxS = Utilidades.prepend(auxS, "Valor Total R$");
        if (acrescimos > 0 || desconto > 0) {
            imp.IImpressaoTexto(auxS, 0, 1, 0);
        } else {
            imp.IImpressaoTexto(auxS, 0, 1, 0);
        }
        imp.IAvancaPapel(ImplementacaoTermica.avancoSimples);

        if (acrescimos > 0) {
            auxS = Utilidades.numFmt(acrescimos);
            auxS = objNfce.FormatarMoeda(auxS);
            auxS = Utilidades.prepend(Utilidades.rightJustified(auxS, numColunaB - "Acrescimos R$".length(), ' ', false), "Acréscimos R$");
            imp.IImpressaoTexto(auxS, 0, 1, 0);
            imp.IAvancaPapel(ImplementacaoTermica.avancoSimples);
        }

        if (desconto > 0) {
            auxS = Utilidades.numFmt(desconto);
            auxS = objNfce.FormatarMoeda(auxS);
            auxS = Utilidades.prepend(Utilidades.rightJustified(auxS, numColunaB - "Desconto R$".length(), ' ', false), "Desconto R$");
            imp.IImpressaoTexto(auxS, 0, 1, 0);
            imp.IAvancaPapel(ImplementacaoTermica.avancoSimples);
        }

        if (acrescimos > 0 || desconto > 0) {
            auxS = objNfce.FormatarMoeda(objNfce.GetVNF());
            auxS = Utilidades.prepend(Utilidades.rightJustified(auxS, numColunaB - "Valor a Pagar R$:".length(), ' ', false), "Valor a Pagar R$:");
            imp.IImpressaoTexto(auxS, 0, 1, 0);
            imp.IAvancaPapel(ImplementacaoTermica.avancoSimples);
        }

        auxS = "FORMA DE PAGAMENTO";
        auxS = Utilidades.leftJustified(auxS, numColunaB - "VALOR PAGO R$".length(), ' ', false);
        auxS += ("VALOR PAGO R$");
        imp.IImpressaoTexto(auxS, 0, 1, 0);
        imp.IAvancaPapel(ImplementacaoTermica.avancoSimples);

        con.Escrever((new String(ESCPOS.CODE_PAGE) +
                (new String(new byte[]{(byte) codPage}))).getBytes());
        for (int i = 0; i < objNfce.GetInfoPag().size(); i++) {
            ImplementacaoOBJXML.infoPag pag = objNfce.GetInfoPag().get(i);
            auxS = Utilidades.numFmt(pag.valorPago);
            auxS = objNfce.FormatarMoeda(auxS);
            auxS = Utilidades.rightJustified(auxS, numColunaB - pag.meioPgto.length(), ' ', false);
            auxS = Utilidades.prepend(auxS, pag.meioPgto);
            imp.IImpressaoTexto(auxS, 0, 1, 0);
            imp.IAvancaPapel(ImplementacaoTermica.avancoSimples);
        }

        if (!objNfce.GetVTroco().isEmpty()) {
            auxS = objNfce.FormatarMoeda(objNfce.GetVTroco());
            auxS = Utilidades.prepend(Utilidades.rightJustified(auxS, numColunaB - "Troco R$".length(), ' ', false), "Troco R$");
            imp.IImpressaoTexto(auxS, 0, 1, 0);
        }
        if (opcoes.get(6)) {
            imp.IAvancaPapel(ImplementacaoTermica.avancoSimples);
            imp.IImpressaoTexto(gerarSeparador(false), 0, 0, 0);
            imp.IAvancaPapel(ImplementacaoTermica.avancoSimples);
        } else {
            imp.IAvancaPapel(ImplementacaoTermica.avancoSimples);
        }

        if (opcoes.get(4)) {
            auxS = "EMITIDA EM AMBIENTE DE HOMOLOGAÇÃO\nSEM VALOR FISCAL";
            imp.IImpressaoTexto(auxS, 1, 8, 0);
            imp.IAvancaPapel(ImplementacaoTermica.avancoSimples);
        }

        auxS = "Consulte pela Chave de Acesso em\n";
        imp.IImpressaoTexto(auxS, 1, 8, 0);
        auxS = objNfce.GetChaveConsulta() + "\n";
        imp.IImpressaoTexto(auxS, 1, 1, 0);
        imp.IInicializaImpressora();
        imp.IAvancaPapel(ImplementacaoTermica.avancoSimples);
        auxS = "CONSUMIDOR";
        if (!objNfce.GetCPFConsumidor().isEmpty()) {
            auxS += " - CPF: " + objNfce.GetCPFConsumidor();
        } else if (!objNfce.GetCNPJConsumidor().isEmpty()) {
            auxS += " - CNPJ: " + objNfce.GetCNPJConsumidor();
        } else if (!objNfce.GetIDEstrConsumidor().isEmpty()) {
            auxS += " Id. Estrangeiro: " + objNfce.GetIDEstrConsumidor();
        } else
            auxS += " NÃO IDENTIFICADO";

        auxS += "|";
        if (!objNfce.GetNomeDest().isEmpty()) {
            auxS += " - " + objNfce.GetNomeDest();
        }
        auxS += "|";
        if (!objNfce.GetEnderecoDest().isEmpty()) {
            auxS += " - " + objNfce.GetEnderecoDest();
        }
        auxS += "|";
        auxS += "NFC-e No " + objNfce.GetNNF() + "|Série "
                + Utilidades.rightJustified(objNfce.GetSerie(), 3, '0', false);
        auxS += "|" + objNfce.GetDHEmi();
        auxS += "|" + objNfce.GetNProtocolo();
        auxS += "|" + objNfce.GetDHRecpto();
        //partes: consumidor, nome, endereço, número, série, emissão, protocolo, data de autorização
        String[] data = auxS.split("\\|", -1);

        imp.IDefinePosicao(1);
        con.Escrever(ESCPOS.MINIFONT);
        con.Escrever((new String(ESCPOS.CODE_PAGE) +
                (new String(new byte[]{(byte) codPage}))).getBytes());

        auxS = data[0];
        IImpressaoTexto(auxS);


        if (auxS.length() < 40) IImpressaoTexto("\n");

        auxS = data[1];
        if (auxS.length() > 0) {
            IImpressaoTexto(auxS);
        }

        auxS = data[2];
        if (auxS.length() > 0) {
            IImpressaoTexto(auxS);
        }
        auxS = data[3];
        // Only printer 12 gets number and series on one line. Every other printer, including 25,
        // uses the multi-line layout, and the emission date is always printed afterwards.
        if (idImpressora == 12) {
            auxS += " " + data[4];
        } else {
            auxS = "\n" + data[3];
            IImpressaoTexto(auxS);
            auxS = " " + data[4] + "\n";
        }
        IImpressaoTexto(auxS);
        auxS = data[5];
        if (idImpressora != 12) {
            IImpressaoTexto(" ");
        }

        IImpressaoTexto(new String(objNfce.FormatarData(auxS)));


        // Same contingency copy toggle as the other variant, on the same static flag, so the two
        // methods alternate copies between them.
        if (tipoEmissao > 1) {
            if (!controleNFCe) {
                IImpressaoTexto(" Via consumidor\n");
                controleNFCe = true;
            } else {
                IImpressaoTexto(" Via estabelecimento\n");
                controleNFCe = false;
            }
            con.Escrever((new String(ESCPOS.CODE_PAGE) +
                    (new String(new byte[]{(byte) codPage}))).getBytes());
            con.Escrever(ESCPOS.CANC_MINIFONT);
            con.Escrever(ESCPOS.NEGRITO);
            auxS = "EMITIDA EM CONTINGÊNCIA ";
            IImpressaoTexto(auxS);
            con.Escrever(ESCPOS.CANC_NEGRITO);
            imp.IAvancaPapel(ImplementacaoTermica.avancoSimples);
            con.Escrever(ESCPOS.MINIFONT);
            auxS = "Pendente de autorização";
            IImpressaoTexto(auxS);
            con.Escrever(ESCPOS.CANC_MINIFONT);
            imp.IAvancaPapel(ImplementacaoTermica.avancoSimples);
        } else if (idImpressora == 12) {
            auxS = data[6];
            if (auxS.length() > 0) {
                auxS = Utilidades.insert(auxS, 3, " ");
                auxS = Utilidades.insert(auxS, 3 + 8 + 3, " ");
                IImpressaoTexto("\nProtocolo de aut.: " + auxS);
            } else {
                IImpressaoTexto("\nProtocolo de aut.:");
            }
            auxS = data[7];
            if (auxS.length() > 0) {
                IImpressaoTexto("\nData de aut.: " + new String(objNfce.FormatarData(auxS)));
            } else {
                IImpressaoTexto("\nData de aut.:");
            }
        } else {
            auxS = data[6];
            IImpressaoTexto("\nProtocolo de aut.:");
            auxS = Utilidades.insert(auxS, 3, " ");
            auxS = Utilidades.insert(auxS, 3 + 8 + 3, " ");
            if (data[6].length() > 0) {
                IImpressaoTexto(" " + auxS);
            }

            auxS = data[7];
            IImpressaoTexto("\nData de aut.:");
            if (data[7].length() > 0) {
                IImpressaoTexto(" " + new String(objNfce.FormatarData(auxS)));
            }
        }

        if (objNfce.GetCUF().equals("50") && !objNfce.GetxMsg().isEmpty()) {
            imp.IInicializaImpressora();
            con.Escrever(ESCPOS.NEGRITO);
            imp.IAvancaPapel(ImplementacaoTermica.avancoDuplo);
            IImpressaoTexto(objNfce.GetxMsg());
            imp.IInicializaImpressora();
        }


        imp.IAvancaPapel(ImplementacaoTermica.avancoDuplo);
        info = csc;
        auxS = objNfce.ConstroiInfQRCode(indexcsc, csc);

        imp.IDefinePosicao(1);
        imp.IImpressaoQRCode(auxS, 4, 1);
        if (idImpressora == 12)
            imp.IAvancaPapel(ImplementacaoTermica.avancoPers);
        imp.IDefinePosicao(0);
        imp.IAvancaPapel(ImplementacaoTermica.avancoSimples);

        imp.IInicializaImpressora();
        imp.IDefinePosicao(1);
        con.Escrever(ESCPOS.MINIFONT);
        if (idImpressora == 12) {
            auxS = "Tributos Totais Incidentes(Lei Federal 12.741/2012): R$"
                    + objNfce.FormatarMoeda(objNfce.GetVTotTrib());
        } else {
            auxS = "Tributos Totais Incidentes(Lei Federal 12.741/2012): R$";
            IImpressaoTexto(auxS);
            auxS = objNfce.FormatarMoeda(objNfce.GetVTotTrib());
        }

        IImpressaoTexto(auxS);
        imp.IAvancaPapel(ImplementacaoTermica.avancoSimples);
        imp.IInicializaImpressora();

        if (opcoes.get(6)) {
            imp.IImpressaoTexto(gerarSeparador(false), 0, 0, 0);
            imp.IAvancaPapel(ImplementacaoTermica.avancoSimples);
        }
        auxS = objNfce.GetInfCpl();
        if (!auxS.isEmpty()) {
            imp.IImpressaoTexto(auxS, 1, 1, 0);
            imp.IAvancaPapel(ImplementacaoTermica.avancoSimples);
        }
        if (controleNFCe) {
            imp.IAvancaPapel(ImplementacaoTermica.avancoFinalNfce1);
            imp.IImpressaoTexto(gerarSeparador(true), 0, 0, 0);
        } else {
            imp.IAvancaPapel(ImplementacaoTermica.avancoFinalNfce2);
        }
        Log.i("TESTE M10", "aqauii");
        return 0;
    }

    @Override
    public String GetNumeroSerie() {
        // The four getters differ only in the selector constant passed to GetDeviceInfo.
        return GetDeviceInfo(NUMERO_SERIE);
    }

    @Override
    public String GetClasseDispositivo() {
        return GetDeviceInfo(CLASSE_DISPOSITIVO);
    }

    @Override
    public String GetModeloDispositivo() {
        return GetDeviceInfo(MODELO_DISPOSITIVO);
    }

    @Override
    public String GetVersaoFirmware() {
        return GetDeviceInfo(VERSAO_FIRMWARE);
    }

    /**
     * Reads device details on every call. For one brand reported by SystemPropManager, serial and
     * model come from SystemPropManager; otherwise they come from android.os.Build. Firmware is
     * always Build.DISPLAY, and AndroidDevices derives the class from the model. One model string
     * is swapped for a display name before it is returned. Ids outside 1 to 4 return the string
     * "-402".
     */
    @Override
    public String GetDeviceInfo(int id) {
        boolean isImin = SystemPropManager.getBrand().equals("iMin");
        String serial = (isImin) ? SystemPropManager.getSn() : Build.SERIAL;
        String model = (isImin) ? SystemPropManager.getModel() : Build.MODEL;
        String classe = AndroidDevices.getClasse(model);
        String firmware = Build.DISPLAY;
        switch (id) {
            case NUMERO_SERIE:
                return serial;
            case CLASSE_DISPOSITIVO:
                return classe;
            case MODELO_DISPOSITIVO:
                if (model.equals("MS1-11")) model = "Swift 1";
                return model;
            case VERSAO_FIRMWARE:
                return firmware;
            default:
                return Integer.toString(-402);
        }
    }

    /**
     * Maps nivelCorrecao values 48, 49, 50 and 51 to error correction L, M, Q and H; any other
     * value keeps L. Width and height are the same pixel size, taken from Utilidades.tam2px for
     * the size and data. Returns null when encoding throws.
     */
    protected Bitmap GetQRCodeBitmap(String dados, int tamanho, int nivelCorrecao) {
        ErrorCorrectionLevel errCorLvl = ErrorCorrectionLevel.L;
        switch (nivelCorrecao) {
            case 48:
                errCorLvl = ErrorCorrectionLevel.L;
                break;
            case 49:
                errCorLvl = ErrorCorrectionLevel.M;
                break;
            case 50:
                errCorLvl = ErrorCorrectionLevel.Q;
                break;
            case 51:
                errCorLvl = ErrorCorrectionLevel.H;
                break;
        }
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.ERROR_CORRECTION, errCorLvl);
        Bitmap QRCODE;
        try {
            int px = Utilidades.tam2px(tamanho, dados);
            QRCODE = createBarcode(dados, BarcodeFormat.QR_CODE, px, px, hints);
        } catch (WriterException e) {
            e.printStackTrace();
            return null;
        }
        return QRCODE;
    }

    /**
     * A zero column or row count becomes 2, and a negative width or height returns null. The
     * dimensions hint sets minimum columns to numCols with a maximum of 30, and minimum rows to
     * numRows with a maximum of 90. errCorLvl arrives as a digit character, and subtracting '0'
     * turns '5' into 5. Compact mode is on only when options is 1.
     */
    protected Bitmap GetPDF417Bitmap(int numCols, int numRows, int width, int height, int errCorLvl,
                                     int options, String dados) {
        if (numCols == 0) numCols = 2;
        if (numRows == 0) numRows = 2;
        if (width < 0) return null;
        if (height < 0) return null;
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.PDF417_DIMENSIONS, new Dimensions(numCols, 30, numRows, 90));
        hints.put(EncodeHintType.ERROR_CORRECTION, errCorLvl - '0');
        hints.put(EncodeHintType.PDF417_COMPACT, options == 1);
        Bitmap PDF417;
        try {
            PDF417 = createBarcode(dados, BarcodeFormat.PDF_417, width, height, hints);
        } catch (WriterException e) {
            e.printStackTrace();
            return null;
        }
        return PDF417;
    }

    /**
     * Maps tipo 0 to 8 to UPC-A, UPC-E, EAN-13, EAN-8, Code 39, ITF, Codabar, Code 93 and Code
     * 128; other values keep UPC-A. The code is encoded 1000 pixels wide, then scaled to
     * round(largura × 0.8 × 83.46457) pixels by altura. For example, largura 2 gives 133.54, so
     * 134 pixels.
     */
    protected Bitmap GetBarCodeBitmap(int tipo, String dados, int altura, int largura) {
        BarcodeFormat TYPE = BarcodeFormat.UPC_A;
        switch (tipo) {
            case 0:
                TYPE = BarcodeFormat.UPC_A;
                break;
            case 1:
                TYPE = BarcodeFormat.UPC_E;
                break;
            case 2:
                TYPE = BarcodeFormat.EAN_13;
                break;
            case 3:
                TYPE = BarcodeFormat.EAN_8;
                break;
            case 4:
                TYPE = BarcodeFormat.CODE_39;
                break;
            case 5:
                TYPE = BarcodeFormat.ITF;
                break;
            case 6:
                TYPE = BarcodeFormat.CODABAR;
                break;
            case 7:
                TYPE = BarcodeFormat.CODE_93;
                break;
            case 8:
                TYPE = BarcodeFormat.CODE_128;
                break;
        }
        // CODE 128 chega com o prefixo de subconjunto ("{A", "{B", "{C")
        String s = (tipo == 8) ? dados.substring(2) : dados;
        Bitmap BARCODE;
        try {
            BARCODE = createBarcode(s, TYPE, 1000, altura, new EnumMap<>(EncodeHintType.class));
        } catch (WriterException e) {
            e.printStackTrace();
            return null;
        }
        // createBarcode returns null when ZXing rejects the data, and that null is passed on here
        // instead of being scaled.
        if (BARCODE == null) return null;
        int larg = Math.round(largura * 0.8f * 83.46457F);
        long dtr = System.currentTimeMillis();
        Bitmap BARCODE_RESIZED = Bitmap.createScaledBitmap(BARCODE, larg, altura, true);
        long dtr1 = System.currentTimeMillis() - dtr;
        System.out.println("Tempo para redimensionar bitmap: " + dtr1 + " ms");
        return BARCODE_RESIZED;
    }

    /**
     * Always strips the two-character subset prefix. Unlike GetBarCodeBitmap, the final width
     * comes from Utilidades.larg2px for the width and the stripped data, not from a fixed factor.
     */
    protected Bitmap GetCode128Bitmap(String dados, int altura, int largura) {
        String s = dados.substring(2);
        Bitmap CODE128;
        try {
            CODE128 = createBarcode(s, BarcodeFormat.CODE_128, 1000, altura, new EnumMap<>(EncodeHintType.class));
        } catch (WriterException e) {
            e.printStackTrace();
            return null;
        }
        if (CODE128 == null) return null;
        int larg = Utilidades.larg2px(largura, s);
        long dtr = System.currentTimeMillis();
        Bitmap CODE128_RESIZED = Bitmap.createScaledBitmap(CODE128, larg, altura, true);
        long dtr1 = System.currentTimeMillis() - dtr;
        System.out.println("Tempo para redimensionar bitmap: " + dtr1 + " ms");
        return CODE128_RESIZED;
    }

    /**
     * Encodes data into a ZXing matrix, turns it into black and white pixels, crops to the
     * bounding box of the dark pixels, and returns an ARGB bitmap. A non-null hints map is changed
     * in place: UTF-8 charset and zero margin are added. An IllegalArgumentException from the
     * encoder yields null, while a WriterException propagates to the caller, which returns null.
     */
    private Bitmap createBarcode(String dados, BarcodeFormat tipo, int width, int height, Map<EncodeHintType, Object> hints) throws WriterException {
        if (hints != null) {
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(EncodeHintType.MARGIN, 0);
        }
        long dte = System.currentTimeMillis();
        BitMatrix matrix;
        try {
            matrix = new MultiFormatWriter().encode(dados, tipo, width, height, hints);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
        long dte1 = System.currentTimeMillis() - dte;
        int width1 = matrix.getWidth();
        int height1 = matrix.getHeight();
        long dtm = System.currentTimeMillis();
        // Pixels are stored row-major as [y][x], so the later copies read whole rows.
        int[][] mPixels = new int[height1][width1];
        for (int y = 0; y < height1; y++) {
            for (int x = 0; x < width1; x++) {
                mPixels[y][x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        long dtm1 = System.currentTimeMillis() - dtm;

        // limites da área impressa, para remover as margens
        int minX = Integer.MAX_VALUE, maxX = 0, minY = Integer.MAX_VALUE, maxY = 0;
        long dtp = System.currentTimeMillis();
        for (int y = 0; y < height1; y++) {
            for (int x = 0; x < width1; x++) {
                if (mPixels[y][x] != Color.WHITE) {
                    if (x < minX) minX = x;
                    if (x > maxX) maxX = x;
                    if (y < minY) minY = y;
                    if (y > maxY) maxY = y;
                }
            }
        }
        long dtp1 = System.currentTimeMillis() - dtp;

        int width2 = (maxX - minX + 1);
        int height2 = (maxY - minY + 1);
        long dtr = System.currentTimeMillis();
        int[][] mTrimmedPixels = new int[height2][width2];
        int i = 0;
        // Copies rows minY to maxY, each starting at column minX for width2 pixels, into the
        // cropped array. The i guard stops at height2 rows.
        for (int y = minY; y < maxY + 1; y++, i++) {
            if (i >= height2) break;
            System.arraycopy(mPixels[y], minX, mTrimmedPixels[i], 0, width2);
        }
        long dtr1 = System.currentTimeMillis() - dtr;
        long dtv = System.currentTimeMillis();
        // Flattens the cropped rows into one array with offset y × width2, which is the layout
        // setPixels expects when the stride is width2.
        int[] vPixels = new int[width2 * height2];
        for (int y = 0; y < height2; y++) {
            int offset = y * width2;
            System.arraycopy(mTrimmedPixels[y], 0, vPixels, offset, width2);
        }
        long dtv1 = System.currentTimeMillis() - dtv;


        long dtb = System.currentTimeMillis();
        Bitmap bitmap = Bitmap.createBitmap(width2, height2, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(vPixels, 0, width2, 0, 0, width2, height2);
        dtb = System.currentTimeMillis() - dtb;

        // Per-stage and total timings are printed to standard output on every call.
        System.out.println("Tempo para codificar dados: " + dte1 + " ms");
        System.out.println("Tempo para gerar matriz: " + dtm1 + " ms");
        System.out.println("Tempo para varrer matriz: " + dtp1 + " ms");
        System.out.println("Tempo para remover margens: " + dtr1 + " ms");
        System.out.println("Tempo para gerar vetor: " + dtv1 + " ms");
        System.out.println("Tempo para gerar bitmap: " + dtb + " ms");
        System.out.println("Tempo total (createBarcode): " + (dte1 + dtm1 + dtp1 + dtr1 + dtv1 + dtb) + " ms");
        return bitmap;
    }

    /**
     * For printer 12, strips one leading and one trailing newline, so "\nData de aut.:" is sent as
     * "Data de aut.:". The NFC-e layouts for that printer depend on this trimming. The text is
     * then passed to the sink installed through setImpTexto.
     */
    private int IImpressaoTexto(String dados) {
        if (idImpressora == 12) {
            if (dados.startsWith("\n")) dados = dados.substring(1);
            if (dados.endsWith("\n")) dados = dados.substring(0, dados.length() - 1);
        }
        return this.getImpTexto().IImpressaoTexto(dados);
    }

    /**
     * Builds the two-line item legend. Bit 8 adds the N column. Bit 2 is tested before bit 1, so
     * when both are set the wide code column from bit 1 is used. Without bits 1, 2 and 8, printer
     * 25 indents the quantity row by 19 spaces instead of 13, matching the six extra spaces
     * PreencheLinhaProduto adds for that printer.
     */
    private char[] PreencheLegendaProduto(int param) {
        String legenda;
        BitSet opcoes = Utilidades.intToBits(param);
        if (opcoes.get(8)) {
            if (opcoes.get(1)) {
                legenda = "N   Código        Descrição        \n" +
                        "             Qtde  UN   Vl Unit   Vl Total";
            } else {
                legenda = "N   Código  Descrição              \n" +
                        "             Qtde  UN   Vl Unit   Vl Total";
            }
        } else if (opcoes.get(2)) {
            if (opcoes.get(1)) {
                legenda = "Código        Descrição            \n" +
                        "             Qtde  UN   Vl Unit   Vl Total";
            } else {
                legenda = "Código  Descrição                  \n" +
                        "             Qtde  UN   Vl Unit   Vl Total";
            }
        } else if (opcoes.get(1)) {
            if (opcoes.get(2)) {
                legenda = "Código  Descrição                  \n" +
                        "             Qtde  UN   Vl Unit   Vl Total";
            } else {
                legenda = "Código        Descrição            \n" +
                        "             Qtde  UN   Vl Unit   Vl Total";
            }
        } else if (idImpressora == 25) {
            legenda = "Código  Descrição                  \n" +
                    "                   Qtde  UN   Vl Unit   Vl Total";
        } else {
            legenda = "Código  Descrição                  \n" +
                    "             Qtde  UN   Vl Unit   Vl Total";
        }
        return legenda.toCharArray();
    }

    /*COD_PROD - DESCRICAO
    QTDE UNIDADE MEDIDA X VALOR UNITARIO VALOR TOTAL*/
    public char[] PreencheLinhaProduto(ImplementacaoOBJXMLPRODUTO xmlProd, int param) {
        // Formats one product as text ending in a newline, choosing the layout by product type.
        // SAT items ignore the flags. NFC-e items follow bits 1, 2 and 8 so their columns line up
        // with PreencheLegendaProduto for the same flags. Any other product type yields an empty
        // array.
        String aux;
        String result = "";
        if (xmlProd instanceof ImplementacaoOBJPRODUTOXMLSAT) {
            ImplementacaoOBJPRODUTOXMLSAT prod = (ImplementacaoOBJPRODUTOXMLSAT) xmlProd;
            //#nItem codProd desc\n qtde uMedida X vlUni vlBruto
            result = prod.GetNItem() + " " + prod.GetCodProduto() + " " + prod.GetDescricao() + "\n";
            aux = prod.GetQTD() + " " + prod.GetUnidadeMed() + " X " + prod.GetValorUnit() + " "
                    + Utilidades.FormatarMoeda(prod.GetValorBrutoProduto());
            result = result + Utilidades.rightJustified(aux, numColunaB, ' ', false);
            return (result + "\n").toCharArray();
        } else if (xmlProd instanceof ImplementacaoOBJPRODUTOXMLNFCE) {
            ImplementacaoOBJPRODUTOXMLNFCE prod = (ImplementacaoOBJPRODUTOXMLNFCE) xmlProd;
            double vl = 0f;
            BitSet opcoes = Utilidades.intToBits(param);

            // Code column: with bit 8, a 3-wide item number, then a 14-wide code (the EAN unless
            // it is "SEM GTIN", otherwise the product code) when bit 1 is set, or an 8-wide
            // product code. With bit 1 alone, a 13-wide code chosen the same way. Otherwise, a
            // 7-wide product code.
            if (opcoes.get(8)) {
                if (opcoes.get(1)) {
                    aux = Utilidades.leftJustified(prod.GetNItem(), 3, ' ', true);
                    if (!prod.GetEAN13().equals("SEM GTIN"))
                        result = aux + " " + Utilidades.leftJustified(prod.GetEAN13(), 14, ' ', true);
                    else
                        result = aux + " " + Utilidades.leftJustified(prod.GetCodProduto(), 14, ' ', true);
                } else {
                    aux = Utilidades.leftJustified(prod.GetNItem(), 3, ' ', true);
                    result = aux + " " + Utilidades.leftJustified(prod.GetCodProduto(), 8, ' ', true);
                }
            } else if (opcoes.get(1)) {
                if (!prod.GetEAN13().equals("SEM GTIN")) {
                    aux = Utilidades.leftJustified(prod.GetEAN13(), 13, ' ', true);
                } else {
                    aux = Utilidades.leftJustified(prod.GetCodProduto(), 13, ' ', true);
                }
                result = aux + " ";
            } else {
                aux = Utilidades.leftJustified(prod.GetCodProduto(), 7, ' ', true);
                result = aux + " ";
            }

            // The description layout sets the quantity width. Bit 2 prints the full description,
            // then a newline and a 12-space indent, with a 5-wide quantity. Bit 8 without bit 2
            // justifies the description to 23 or 29 characters, with bit 1 or without it, on the
            // same line, with a 7-wide quantity. Otherwise the description is justified to 27 or
            // 33, then a newline and a 13-space indent.
            int col_qtd = 5, col_unid = 3, col_val = 9, col_vlb = 10;
            if (opcoes.get(8)) {
                if (opcoes.get(1)) {
                    if (opcoes.get(2)) {
                        aux = prod.GetDescricao();
                        aux += "\n            ";
                        col_qtd = 5;
                        result = result + aux + " ";
                    } else {
                        aux = Utilidades.leftJustified(prod.GetDescricao(), 23, ' ', true);
                        col_qtd = 7;
                        result = result + aux + " ";
                    }
                } else {
                    if (opcoes.get(2)) {
                        aux = prod.GetDescricao();
                        aux += "\n            ";
                        col_qtd = 5;
                        result = result + aux + " ";
                    } else {
                        aux = Utilidades.leftJustified(prod.GetDescricao(), 29, ' ', true);
                        col_qtd = 7;
                        result = result + aux + " ";
                    }
                }
            } else {
                if (opcoes.get(2)) {
                    aux = prod.GetDescricao();
                    aux += "\n            ";
                    col_qtd = 5;
                    result = result + aux + " ";
                } else {
                    if (opcoes.get(1)) {
                        aux = Utilidades.leftJustified(prod.GetDescricao(), 27, ' ', true);
                    } else {
                        aux = Utilidades.leftJustified(prod.GetDescricao(), 33, ' ', true);
                    }
                    result = result + aux + " ";
                    result += "\n             ";
                    col_qtd = 5;
                }
            }

            // A 7-wide quantity is preceded by 11 spaces. Otherwise printer 25 gets 6 extra
            // spaces, matching its 19-space legend indent.
            if (col_qtd == 7) {
                result = result + "           ";
            } else if (idImpressora == 25) {
                result = result + "      ";
            }

            // The quantity's decimal point becomes a comma. A unit price that fails to parse
            // leaves vl at 0, so it prints as a zero amount instead of stopping the receipt.
            aux = prod.GetQTD().replace(".", ",");
            aux = Utilidades.rightJustified(aux, col_qtd, ' ', true); //quantidade
            result = result + aux + " ";
            aux = prod.GetUnidadeMed();
            result = result + Utilidades.leftJustified(aux, col_unid, ' ', true);  //unidade
            try {
                vl = Double.parseDouble(prod.GetValorUnit());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            aux = Utilidades.numFmt(vl); //preco unitario
            aux = Utilidades.rightJustified(Utilidades.FormatarMoeda(aux), col_val, ' ', true);
            result = result + aux + " ";
            aux = Utilidades.rightJustified(Utilidades.FormatarMoeda(
                    prod.GetValorBrutoProduto()), col_vlb, ' ', true);  //valor final do item
            result = result + aux + "\n";
            return result.toCharArray();
        }
        // Reached only for product types that match neither branch; result is still empty here.
        return result.toCharArray();
    }

    /**
     * Null gives an empty string. Dots become commas, then thousand separators are inserted by
     * length. For "1234567.89": "1234567,89" has length 10, so a dot is inserted at index 4. The
     * string now has length 11, so a dot is inserted at index 1, giving "1.234.567,89". Values of
     * at most 6 characters, such as "123,45", are returned unchanged.
     */
    private String FormatarMoeda(String moeda) {
        if (moeda == null) return "";

        int pos = 0;
        String valor = moeda;
        valor = valor.replace('.', ',');
        if (valor.length() > 6) {
            pos = valor.length() - 6;
            valor = Utilidades.insert(valor, pos, ".");
        }

        if (valor.length() > 10) {
            pos = valor.length() - 10;
            valor = Utilidades.insert(valor, pos, ".");
        }
        return valor;
    }

    /**
     * Builds a line of dashes. It is 31 characters by default, with a newline added when the
     * shared info reports roll type 1. On an M11 connection it is 48 characters. With contingencia
     * true, a line with a cut mark of the same width is used instead.
     */
    private String gerarSeparador(boolean contingencia) {
        String sep;
        if (getInfo() != null) {
            if (getInfo().getTipoBobinaAtual() == 1) {
                sep = "-------------------------------" + "\n";
            } else {
                sep = "-------------------------------";
            }
        } else {
            sep = "-------------------------------";
        }
        String sepCont = "--8<---------------------------";
        if (Conexao.getTipo() == Conexao.CONEXAO_M11) {
            sep = "------------------------------------------------";
            sepCont = "--8<--------------------------------------------";
        }
        StringBuilder sb;
        // Printers 15, 17 and 18 always get a trailing newline as well, so with roll type 1 they
        // end with two newlines.
        int idsDeviceBobinaEstreita[] = {15, 17, 18};
        ArrayList<Integer> lineBreakDevices = new ArrayList<>((Arrays.asList(Arrays.stream(idsDeviceBobinaEstreita).boxed().toArray(Integer[]::new))));
        sb = new StringBuilder(contingencia ? sepCont : sep);
        if ((lineBreakDevices.contains(idImpressora))) sb.append('\n');
        return sb.toString();
    }

    /**
     * Single-method type that lets a subclass supply the text sender, often as a lambda, used by
     * the private IImpressaoTexto helper for raw-mode text.
     */
    @FunctionalInterface
    protected interface IIImpressaoTexto {
        int IImpressaoTexto(String dados);
    }
}
