package com.altania.e1.Impressora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.nio.charset.Charset;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Recibos fiscais pela Termica (extrato SAT, cancelamento SAT, DANFE NFC-e) e os cupons TEF e
 * EHTML, numa impressora TCP simulada em loopback. A impressora genérica alinha em 64 colunas.
 */
@RunWith(RobolectricTestRunner.class)
public class TermicaFiscalTest {

    private static final String CHAVE = "35240112345678000190590000123450001234567890";
    private static final String CHAVE_CANC = "35240112345678000190590000123460001234567891";
    private static final String CHAVE_NFCE = "35240112345678000190650010000004561000004561";
    private static final String ASS = new String(new char[343]).replace('\0', 'A') + "=";
    private static final String EMIT = "<emit><CNPJ>12345678000190</CNPJ><xNome>Mercado Exemplo Ltda</xNome>"
            + "<xFant>Mercado Exemplo</xFant><enderEmit><xLgr>Rua A</xLgr><nro>10</nro><xBairro>Centro</xBairro>"
            + "<xMun>Sao Paulo</xMun><UF>SP</UF></enderEmit><IE>111111111111</IE></emit>";
    private static final String SAT = "<CFe><infCFe Id=\"CFe" + CHAVE + "\"><ide><nCFe>000123</nCFe>"
            + "<dEmi>20240115</dEmi><hEmi>143000</hEmi><nserieSAT>900001234</nserieSAT>"
            + "<assinaturaQRCODE>" + ASS + "</assinaturaQRCODE></ide>" + EMIT
            + "<dest><CPF>12345678909</CPF></dest><det nItem=\"1\"><prod><cProd>001</cProd><xProd>Arroz</xProd>"
            + "<uCom>UN</uCom><qCom>2.0000</qCom><vUnCom>617.25</vUnCom><vProd>1234.50</vProd></prod></det>"
            + "<total><vCFe>1234.50</vCFe><vCFeLei12741>100.00</vCFeLei12741></total>"
            + "<pgto><MP><cMP>01</cMP><vMP>1300.00</vMP></MP><vTroco>65.50</vTroco></pgto>"
            + "<infAdic><infCpl>Volte sempre</infCpl></infAdic></infCFe></CFe>";
    private static final String CANC = "<CFeCanc><infCFe Id=\"CFe" + CHAVE_CANC + "\" chCanc=\"CFe" + CHAVE + "\">"
            + "<dEmi>20240115</dEmi><hEmi>143000</hEmi><ide><nCFe>000124</nCFe><dEmi>20240115</dEmi>"
            + "<hEmi>150000</hEmi><nserieSAT>900001234</nserieSAT><assinaturaQRCODE>QRCANC</assinaturaQRCODE>"
            + "</ide>" + EMIT + "<dest><CPF>12345678909</CPF></dest><total><vCFe>1234.50</vCFe></total>"
            + "</infCFe></CFeCanc>";
    private static final String NFCE = "<nfeProc xmlns=\"http://www.portalfiscal.inf.br/nfe\"><NFe>"
            + "<infNFe Id=\"NFe" + CHAVE_NFCE + "\"><ide><cUF>35</cUF><serie>1</serie><nNF>456</nNF>"
            + "<dhEmi>2024-01-15T14:30:00-03:00</dhEmi><tpEmis>1</tpEmis><tpAmb>2</tpAmb></ide>" + EMIT
            + "<dest><CPF>12345678909</CPF></dest><det nItem=\"1\"><prod><cProd>001</cProd><cEAN>SEM GTIN</cEAN>"
            + "<xProd>Arroz</xProd><uCom>UN</uCom><qCom>2.0000</qCom><vUnCom>10.00</vUnCom><vProd>20.00</vProd>"
            + "</prod></det><total><ICMSTot><vProd>20.00</vProd><vDesc>2.00</vDesc><vNF>18.00</vNF>"
            + "<vTotTrib>3.21</vTotTrib></ICMSTot></total><pag><detPag><tPag>03</tPag><vPag>20.00</vPag>"
            + "</detPag><vTroco>2.00</vTroco></pag></infNFe><infNFeSupl><qrCode>https://nfce.exemplo/qrcode?p="
            + CHAVE_NFCE + "|2|2|1|ABC</qrCode><urlChave>https://nfce.exemplo/consulta</urlChave></infNFeSupl>"
            + "</NFe><protNFe><infProt><nProt>135240000001234</nProt><dhRecbto>2024-01-15T14:31:00-03:00"
            + "</dhRecbto></infProt></protNFe></nfeProc>";

    private static final String CONTINGENCIA = NFCE.replaceFirst("<infNFeSupl>.*</infNFeSupl>", "<Signature><SignedInfo>"
            + "<Reference><DigestValue>abc=</DigestValue></Reference></SignedInfo></Signature>").replace("<tpEmis>1", "<tpEmis>9");

    private ImpressoraTCP impressora;

    @Before
    public void abrir() throws Exception {
        impressora = new ImpressoraTCP();
        Termica.setContext(RuntimeEnvironment.getApplication());
        assertEquals(0, Termica.AbreConexaoImpressora(3, "", "127.0.0.1", impressora.getPorta()));
    }

    @After
    public void fechar() throws Exception {
        Termica.FechaConexaoImpressora();
        impressora.close();
    }

    /** Fecha a conexão e devolve o que a impressora recebeu, como texto. */
    private String recebido() throws Exception {
        Termica.FechaConexaoImpressora();
        return new String(impressora.recebidos(), Charset.forName("IBM850"));
    }

    @Test
    public void imprimeExtratoSAT() throws Exception {
        assertEquals(0, Termica.ImprimeXMLSAT(SAT, 0));
        String s = recebido();
        for (String trecho : new String[]{"Mercado Exemplo\nMercado Exemplo Ltda\nRua A, 10, Centro, Sao Paulo, SP",
                "Extrato No. 000123", "CPF/CNPJ do Consumidor: 123.456.789-09", "1 001 Arroz\n",
                "2.0000 UN X 617.25 1.234,50", "Valor aproximado dos tributos deste cupom", "15/01/2024 - 14:30:00",
                "3524 0112 3456 7800 0190 5900\n"}) {
            assertTrue(trecho, s.contains(trecho));
        }
        // o valor formatado termina na margem direita
        assertLinha(s, "TOTAL R\\$ +1\\.234,50", 64);
        assertLinha(s, "Dinheiro +1\\.300,00", 64);
        assertLinha(s, "Troco R\\$ +65,50", 64);
        assertTrue(ImpressoraTCP.codigosLidos(impressora.recebidos()).contains(
                CHAVE + "|20240115143000|1234.50|12345678909|" + ASS));
    }

    @Test
    public void imprimeCancelamentoSAT() throws Exception {
        assertEquals(-91, Termica.ImprimeXMLCancelamentoSAT(CANC, "curta", 0));
        assertEquals(-9999, Termica.ImprimeXMLCancelamentoSAT(NFCE, ASS, 0));
        assertEquals(0, Termica.ImprimeXMLCancelamentoSAT(CANC, ASS, 0));
        String s = recebido();
        assertTrue(s.contains("Extrato No. 000124"));
        assertTrue(s.contains("SAT No. 900001234\n15/01/2024 - 14:30:00"));
        assertTrue(s.contains("SAT No. 900001234\n15/01/2024 - 15:00:00"));
        List<String> qr = ImpressoraTCP.codigosLidos(impressora.recebidos());
        assertTrue(qr.contains(CHAVE + "|20240115143000|1234.50|12345678909|" + ASS));
        assertTrue(qr.contains(CHAVE_CANC + "|20240115150000|1234.50|12345678909|QRCANC"));
    }

    @Test
    public void imprimeDanfeNFCe() throws Exception {
        assertEquals(0, Termica.ImprimeXMLNFCe(NFCE, 1, "CSC123", 0));
        String s = recebido();
        for (String trecho : new String[]{"Mercado Exemplo Ltda\nCNPJ: 12.345.678/0001-90 IE: 111111111111",
                "001     Arroz", "2,000 UN     10,00      20,00", "https://nfce.exemplo/consulta\n3524 0112",
                "CONSUMIDOR - CPF: 123.456.789-09", "NFC-e No 456 Série 001", "15/01/2024 14:30:00",
                "Protocolo de aut.: 135 2400000012 34", "Data de aut.: 15/01/2024 14:31:00", "R$3,21"}) {
            assertTrue(trecho, s.contains(trecho));
        }
        assertLinha(s, "Valor a Pagar R\\$: +18,00", 64);
        assertLinha(s, "Cartão de Crédito +20,00", 64);
        assertLinha(s, "Troco R\\$ +2,00", 64);
        assertTrue(ImpressoraTCP.codigosLidos(impressora.recebidos()).contains(
                "https://nfce.exemplo/qrcode?p=" + CHAVE_NFCE + "|2|2|1|ABC"));
    }

    /** No MiniPDV M10 o DANFE sai no leiaute dele, em 42 colunas, com os tributos formatados. */
    @Test
    public void imprimeDanfeNFCeNoMiniPDVM10() throws Exception {
        fechar();
        impressora = new ImpressoraTCP();
        assertEquals(0, Termica.AbreConexaoImpressora(3, "MiniPDV M10", "127.0.0.1", impressora.getPorta()));
        assertEquals(0, Termica.ImprimeXMLNFCe(NFCE, 1, "CSC123", 0));
        assertEquals(0, Termica.ImprimeXMLNFCe(CONTINGENCIA, 1, "CSC123", 0));
        String s = recebido();
        assertTrue(s.contains("R$3,21"));
        assertLinha(s, "Valor a Pagar R\\$: +18,00", 42);
        assertInversoDesligado(s);
    }

    /**
     * Sem o qrCode no XML, o QR Code é montado com o CSC; em contingência off-line leva o dia, o
     * valor e o DigestValue, e o DANFE sai com a faixa de contingência.
     */
    @Test
    public void montaQRCodeNFCeEmContingencia() throws Exception {
        assertEquals(0, Termica.ImprimeXMLNFCe(CONTINGENCIA, 1, "CSC123", 0));
        String s = recebido();
        assertTrue(s.contains("EMITIDA EM CONTINGÊNCIA"));
        assertInversoDesligado(s);
        assertTrue(ImpressoraTCP.codigosLidos(impressora.recebidos()).contains(CHAVE_NFCE
                + "|2|2|15|18.00|6162633D|1|52B306F57DD84416F7431C2717702A9FF62E831D"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void imprimeCupomTEFeEHTML() throws Exception {
        assertEquals(0, Termica.ImprimeCupomTEF("VIA CLIENTE\nAPROVADO\n"));
        assertEquals(0, Termica.ImprimeEHTML("<b>Obrigado</b><br>Volte sempre"));
        String s = recebido();
        assertTrue(s.contains("VIA CLIENTE\nAPROVADO\n"));
        // o HTML chega desenhado numa imagem da largura da bobina (576 pontos)
        int i = s.indexOf("\u001dv0");
        assertTrue(i >= 0);
        byte[] b = impressora.recebidos();
        assertEquals(576 / 8, b[i + 4] & 0xFF);
        int pretos = 0;
        for (int k = i + 8; k < b.length; k++) pretos += Integer.bitCount(b[k] & 0xFF);
        assertTrue(pretos > 0);
    }

    /** O último bloco inverso da faixa de contingência (GS B 1, cinco espaços) é desligado logo depois. */
    private static void assertInversoDesligado(String s) {
        assertTrue(s.contains("\u001dB\u0001     \u001dB\u0000"));
    }

    /** Acha a linha pelo padrão e confere que ela ocupa exatamente as colunas da impressora. */
    private static void assertLinha(String s, String padrao, int colunas) {
        Matcher m = Pattern.compile(padrao).matcher(s);
        assertTrue(padrao, m.find());
        assertEquals(padrao, colunas, m.group().length());
    }
}
