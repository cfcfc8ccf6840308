/*
 * Builds SAT sale and cancellation XML files through ImplementacaoFactoryXMLSAT and checks the
 * files it leaves in external storage. Each call names its target file, so a sale is assembled
 * across calls: AbreCupomVenda, then items with their taxes, then InformaTotal and Informapgto.
 * FechaCupomVenda then sends the sale and rewrites the file with the returned key. The tests parse
 * the written XML with DOM and compare child names and texts, and they check the negative codes
 * returned for rejected input.
 */
package com.altania.e1.Fiscal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

@RunWith(RobolectricTestRunner.class)
public class ImplementacaoFactoryXMLSATTest {
    private static final String CNPJ = "11222333000181";
    private final InterfaceFactoryXMLSAT sat = new ImplementacaoFactoryXMLSAT();

    /**
     * Reads a written file as UTF-8 from the same directory the tests parse, so whole XML texts
     * can be compared.
     */
    private String le(String arquivo) throws Exception {
        return new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), arquivo).toPath()), StandardCharsets.UTF_8);
    }

    // Filhos diretos de um nó, cada um com o nome do seu primeiro filho elemento: "ide/CNPJ emit/CNPJ ..."
    private static String filhos(Node pai) {
        StringBuilder sb = new StringBuilder();
        // Every child node is listed, text nodes included, so whitespace between tags would show
        // up as #text and break the expected strings.
        for (Node n = pai.getFirstChild(); n != null; n = n.getNextSibling()) {
            sb.append(sb.length() == 0 ? "" : " ").append(n.getNodeName());
            // The name is appended only for an element first child, so a leaf holding text
            // contributes just its own name, as in "CNPJ IE IM".
            if (n.getFirstChild() instanceof Element) sb.append('/').append(n.getFirstChild().getNodeName());
        }
        return sb.toString();
    }

    private int produto(String arquivo, String cProd) {
        // InformaProduto returns the new item's number (1, 2, 3 as products are added) instead of
        // 0, and a negative code on error. Only cProd varies between products.
        return sat.InformaProduto(arquivo, cProd, "7891234567895", "Produto " + cProd, "10063021", "", "5102", "UN", "1.0000", "10.00", "A", "", "");
    }

    private void vendaMinima(String arquivo) {
        // This is the smallest sequence the tests accept: open, one product, one ICMS group, total
        // and one payment. The error test relies on it leaving item 1 as the only item.
        assertEquals(0, sat.AbreCupomVenda(arquivo, "0.08", CNPJ, "assinatura AC", 1, CNPJ, "111111111111", "", "", "N", "", "", ""));
        assertEquals(1, produto(arquivo, "001"));
        assertEquals(0, sat.InformaICMS00(arquivo, 1, 0, "00", "18.00"));
        assertEquals(0, sat.InformaTotal(arquivo, "", "", ""));
        assertEquals(0, sat.Informapgto(arquivo, "01", "10.00", ""));
    }

    @Test
    public void vendaMontadaNaOrdemDoLeiaute() throws Exception {
        String f = "venda.xml";
        // Cashier 7 and a lowercase "n" go in here, and the later assertions expect them written
        // as "007" and "N".
        assertEquals(0, sat.AbreCupomVenda(f, "0.08", CNPJ, "assinatura AC", 7, CNPJ, "111111111111", "123", "3", "n", "", "12345678909", "Cliente"));
        assertEquals(0, sat.InformaEntrega(f, "Rua A", "10", "", "Centro", "Campinas", "SP"));
        assertEquals(1, produto(f, "001"));
        // Item 1 gets its taxes out of layout order and some of them twice. The later PISAliq,
        // COFINSAliq and ICMSSN102 are expected to replace PISQtde, COFINSQtde and ICMS00, while
        // vItem12741 still comes first.
        assertEquals(0, sat.InformaCOFINSQtde(f, 1, "03", "1.0000", "0.0100"));
        assertEquals(0, sat.InformaCOFINSAliq(f, 1, "01", "10.00", "7.60"));
        // The third argument selects the base. A 1 here yields COFINSST starting with qBCProd, and
        // the 0 on PISST below yields vBC.
        assertEquals(0, sat.InformaCOFINSST(f, 1, 1, "1.0000", "0.0100"));
        assertEquals(0, sat.InformaPISQtde(f, 1, "03", "1.0000", "0.0100"));
        assertEquals(0, sat.InformaPISAliq(f, 1, "01", "10.00", "1.65"));
        assertEquals(0, sat.InformaPISST(f, 1, 0, "10.00", "1.65"));
        assertEquals(0, sat.InformaICMS00(f, 1, 0, "00", "18.00"));
        assertEquals(0, sat.InformaICMSSN102(f, 1, 0, "102"));
        assertEquals(0, sat.InformaImposto(f, 1, "1.50"));
        assertEquals(0, sat.InformaObsFiscoDet(f, 1, "campo", "texto"));
        assertEquals(0, sat.InformainfAdProd(f, 1, "info do item"));
        assertEquals(2, produto(f, "002"));
        // Item 2 gets ICMS40 and then ISSQN, and its imposto keeps only ISSQN. Item 3 gets them in
        // the reverse order and keeps only ICMSSN900, so whichever group is given last wins.
        assertEquals(0, sat.InformaICMS40(f, 2, 0, "40"));
        assertEquals(0, sat.InformaISSQN(f, 2, "0.00", "005.00", "3509502", "01.01", "", "01", "1"));
        assertEquals(0, sat.InformaPISSN(f, 2, "49"));
        assertEquals(0, sat.InformaPISNT(f, 2, "04"));
        assertEquals(0, sat.InformaCOFINSSN(f, 2, "49"));
        assertEquals(0, sat.InformaCOFINSNT(f, 2, "04"));
        assertEquals(3, produto(f, "003"));
        assertEquals(0, sat.InformaISSQN(f, 3, "0.00", "5.00", "", "", "", "01", "2"));
        assertEquals(0, sat.InformaICMSSN900(f, 3, 0, "900", "2.00"));
        assertEquals(0, sat.InformaPISOutr(f, 3, 1, "99", "1.0000", "0.0100"));
        assertEquals(0, sat.InformaCOFINSOutr(f, 3, 0, "99", "10.00", "3.00"));
        assertEquals(0, sat.InformaTotal(f, "1.00", "", "3.10"));
        assertEquals(0, sat.Informapgto(f, "01", "20.00", ""));
        // A second payment adds another MP instead of replacing the first one, and its last
        // argument becomes cAdmC.
        assertEquals(0, sat.Informapgto(f, "03", "9.00", "999"));
        assertEquals(0, sat.InformainfAdic(f, "primeira"));
        // The second call replaces the first infCpl, so a single infAdic remains.
        assertEquals(0, sat.InformainfAdic(f, "obrigado"));

        // Taking getFirstChild as infCFe only works because the file has no whitespace before that
        // element.
        Element infCFe = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(Environment.getExternalStorageDirectory(), f)).getDocumentElement().getFirstChild();
        assertEquals("0.08", infCFe.getAttribute("versaoDadosEnt"));
        assertEquals("ide/CNPJ emit/CNPJ dest/CPF entrega/xLgr det/prod det/prod det/prod total/DescAcrEntr pgto/MP infAdic/infCpl", filhos(infCFe));
        assertEquals("CNPJ signAC numeroCaixa", filhos(infCFe.getFirstChild()));
        assertEquals("007", infCFe.getElementsByTagName("numeroCaixa").item(0).getTextContent());
        assertEquals("CNPJ IE IM cRegTribISSQN indRatISSQN", filhos(infCFe.getElementsByTagName("emit").item(0)));
        assertEquals("N", infCFe.getElementsByTagName("indRatISSQN").item(0).getTextContent());
        String[] impostos = {
                "vItem12741 ICMS/ICMSSN102 PIS/PISAliq PISST/vBC COFINS/COFINSAliq COFINSST/qBCProd",
                "ISSQN/vDeducISSQN PIS/PISNT COFINS/COFINSNT",
                "ICMS/ICMSSN900 PIS/PISOutr COFINS/COFINSOutr"};
        for (int i = 0; i < 3; i++) {
            Element det = (Element) infCFe.getElementsByTagName("det").item(i);
            assertEquals(String.valueOf(i + 1), det.getAttribute("nItem"));
            // Removing each "/child" suffix leaves only the det's own children; only item 1 had
            // InformainfAdProd called on it.
            assertEquals(i == 0 ? "prod imposto infAdProd" : "prod imposto", filhos(det).replaceAll("/\\w+", ""));
            assertEquals(impostos[i], filhos(det.getElementsByTagName("imposto").item(0)));
        }
        assertEquals("cProd cEAN xProd NCM CFOP uCom qCom vUnCom indRegra obsFiscoDet/xTextoDet", filhos(infCFe.getElementsByTagName("prod").item(0)));
        assertEquals("campo", ((Element) infCFe.getElementsByTagName("obsFiscoDet").item(0)).getAttribute("xCampoDet"));
        assertEquals("vDescSubtot", filhos(infCFe.getElementsByTagName("DescAcrEntr").item(0)));
        assertEquals("MP/cMP MP/cMP", filhos(infCFe.getElementsByTagName("pgto").item(0)));
        assertEquals("999", infCFe.getElementsByTagName("cAdmC").item(0).getTextContent());
        assertEquals("obrigado", infCFe.getElementsByTagName("infCpl").item(0).getTextContent());
        assertEquals(1, infCFe.getElementsByTagName("infAdic").getLength());
    }

    @Test
    public void fechaVendaEnviaAoSatEGuardaOCFeDevolvido() throws Exception {
        vendaMinima("fecha.xml");
        String enviado = le("fecha.xml");

        // The shorter second argument draws code 06001 in the second pipe-separated field, and the
        // file stays exactly as it was.
        String recusa = sat.FechaCupomVenda("fecha.xml", "123");
        assertEquals("06001", recusa.split("\\|")[1]);
        assertEquals(enviado, le("fecha.xml"));

        String resposta = sat.FechaCupomVenda("fecha.xml", "12345678");
        String[] campos = resposta.split("\\|");
        assertEquals("06000", campos[1]);
        String chave = campos[8];
        // The only change allowed to the file is the new Id attribute, taken from field 8 and
        // inserted as the first attribute of infCFe.
        assertEquals(enviado.replace("<infCFe ", "<infCFe Id=\"" + chave + "\" "), le("fecha.xml"));
    }

    @Test
    public void cancelaComAChaveDe47Caracteres() throws Exception {
        vendaMinima("vendida.xml");
        String chave = sat.FechaCupomVenda("vendida.xml", "12345678").split("\\|")[8];

        // The cancellation refers to the sale by the returned key. The expected XML pads cashier 1
        // to "001" and leaves emit, dest and total empty.
        assertEquals(0, sat.AbreCupomCancelamento("canc.xml", chave, CNPJ, "assinatura AC", 1));
        assertEquals("<CFeCanc><infCFe chCanc=\"" + chave + "\"><ide><CNPJ>" + CNPJ + "</CNPJ><signAC>assinatura AC</signAC>"
                + "<numeroCaixa>001</numeroCaixa></ide><emit/><dest/><total/></infCFe></CFeCanc>", le("canc.xml"));
        String[] campos = sat.FechaCupomCancelamento("canc.xml", "12345678").split("\\|");
        assertEquals("07000", campos[1]);
        assertTrue(le("canc.xml").startsWith("<CFeCanc><infCFe Id=\"" + campos[8] + "\" chCanc=\"" + chave + "\">"));
    }

    @Test
    public void codigosDeErro() {
        // A three-digit CNPJ is refused, so erro.xml is never opened as a sale. The next calls on
        // it then return -396, which FechaCupomVenda gives back as text.
        assertEquals(-392, sat.AbreCupomVenda("erro.xml", "0.08", "123", "assinatura AC", 1, CNPJ, "111111111111", "", "", "N", "", "", ""));
        assertEquals(-396, produto("erro.xml", "001"));
        assertEquals("-396", sat.FechaCupomVenda("erro.xml", "12345678"));
        assertEquals(-401, sat.AbreCupomCancelamento("erro.xml", "CFe123", CNPJ, "assinatura AC", 1));

        vendaMinima("erro.xml");
        assertEquals(-436, sat.InformaProduto("erro.xml", "002", "", "Item", "", "", "51", "UN", "1.0000", "1.00", "A", "", ""));
        // A value without two decimals, "10" instead of "10.00", is refused.
        assertEquals(-512, sat.Informapgto("erro.xml", "01", "10", ""));
        assertEquals(-463, sat.InformaICMS00("erro.xml", 1, 0, "0", "18.00"));
        // Item numbers beyond those already added are refused: 501, and 2 as well, because only
        // item 1 exists.
        assertEquals(-443, sat.InformaICMS00("erro.xml", 501, 0, "00", "18.00"));
        assertEquals(-443, sat.InformaPISNT("erro.xml", 2, "04"));
    }
}
