package com.altania.e1.Impressora.XML;

import com.altania.e1.Impressora.Utilidades.Utilidades;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/**
 * NFC-e 4.00 ([nfeProc/]NFe/infNFe, com infNFeSupl e protNFe/infProt quando houver), lida para o
 * DANFE NFC-e. Valores saem crus, com ponto decimal; os totais que o DANFE soma valem "0.00"
 * quando ausentes.
 */
public class ImplementacaoOBJXMLNFCE extends ImplementacaoOBJXML {
    private final List<ImplementacaoOBJPRODUTOXMLNFCE> produtos = new ArrayList<>();
    private final List<infoPag> pagamentos = new ArrayList<>();
    private Element supl;
    private Element prot;

    public ImplementacaoOBJXMLNFCE(byte[] xml) {
        super(xml);
    }

    /**
     * Lê o XML e monta a lista de itens e a de pagamentos. Retorna false se o XML não for uma NF-e.
     */
    public boolean ConstroiObj() {
        if (!construir("infNFe")) return false;
        supl = (Element) doc.getElementsByTagName("infNFeSupl").item(0);
        prot = (Element) doc.getElementsByTagName("infProt").item(0);
        for (Node n = inf.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeName().equals("det")) produtos.add(new ImplementacaoOBJPRODUTOXMLNFCE((Element) n));
        }
        Element pag = filho(inf, "pag");
        for (Node n = pag == null ? null : pag.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeName().equals("detPag")) {
                pagamentos.add(pagamento(texto((Element) n, "tPag"), texto((Element) n, "vPag")));
            }
        }
        return true;
    }

    /**
     * Cabeçalho do DANFE: razão social, CNPJ e IE, e o endereço do emitente.
     */
    public char[] PreencheCabecalho(int param, boolean b) {
        return (GetRazaoSocial() + "\nCNPJ: " + GetCNPJ() + " IE: " + GetIE() + "\n" + GetEndereco()).toCharArray();
    }

    public List<ImplementacaoOBJPRODUTOXMLNFCE> GetProdutos() {
        return produtos;
    }

    private String total(String tag) {
        String s = texto(inf, "total/ICMSTot/" + tag);
        return s.isEmpty() ? "0.00" : s;
    }

    public String GetVDesc() {
        return total("vDesc");
    }

    public String GetVFrete() {
        return total("vFrete");
    }

    public String GetVSeg() {
        return total("vSeg");
    }

    public String GetVOutros() {
        return total("vOutro");
    }

    public String GetVProd() {
        return total("vProd");
    }

    public String GetVNF() {
        return texto(inf, "total/ICMSTot/vNF");
    }

    public String GetVTotTrib() {
        return texto(inf, "total/ICMSTot/vTotTrib");
    }

    public List<infoPag> GetInfoPag() {
        return pagamentos;
    }

    public String GetVTroco() {
        return texto(inf, "pag/vTroco");
    }

    /**
     * Endereço de consulta e, na linha seguinte, a chave de acesso em grupos de 4 dígitos.
     */
    public String GetChaveConsulta() {
        return texto(supl, "urlChave") + "\n" + chave("Id", "NFe").replaceAll("(.{4})(?!$)", "$1 ");
    }

    public String GetCPFConsumidor() {
        return mascaraDoc(texto(inf, "dest/CPF"));
    }

    public String GetCNPJConsumidor() {
        return mascaraDoc(texto(inf, "dest/CNPJ"));
    }

    public String GetIDEstrConsumidor() {
        return texto(inf, "dest/idEstrangeiro");
    }

    public String GetNomeDest() {
        return texto(inf, "dest/xNome");
    }

    public String GetEnderecoDest() {
        return juntar(filho(filho(inf, "dest"), "enderDest"), "xLgr", "nro", "xCpl", "xBairro", "xMun", "UF");
    }

    public String GetNNF() {
        return texto(inf, "ide/nNF");
    }

    public String GetSerie() {
        return texto(inf, "ide/serie");
    }

    public String GetDHEmi() {
        return texto(inf, "ide/dhEmi");
    }

    public String GetCUF() {
        return texto(inf, "ide/cUF");
    }

    /**
     * Tipo de emissão: "1" normal, "9" contingência off-line.
     */
    public String GetTpEmis() {
        return texto(inf, "ide/tpEmis");
    }

    public String GetNProtocolo() {
        return texto(prot, "nProt");
    }

    public String GetDHRecpto() {
        return texto(prot, "dhRecbto");
    }

    public String GetxMsg() {
        return texto(prot, "xMsg");
    }

    public String GetInfCpl() {
        return texto(inf, "infAdic/infCpl");
    }

    /**
     * Converte uma data e hora ISO ("2024-01-15T14:30:00-03:00") em "dd/MM/yyyy HH:mm:ss". Uma
     * entrada curta demais dá "".
     */
    public char[] FormatarData(String dataHora) {
        if (dataHora == null || dataHora.length() < 19) return new char[0];
        return (dataHora.substring(8, 10) + "/" + dataHora.substring(5, 7) + "/" + dataHora.substring(0, 4)
                + " " + dataHora.substring(11, 19)).toCharArray();
    }

    /**
     * Conteúdo do QR Code: o qrCode de infNFeSupl ou, se o XML não o traz, os parâmetros da versão
     * 2 (chave|2|tpAmb|[dia|vNF|DigestValue em hexadecimal|]idToken|hash), com o hash SHA-1 feito
     * com o CSC. Os campos entre colchetes entram só na emissão em contingência off-line.
     */
    public String ConstroiInfQRCode(int indexcsc, String csc) {
        String qrCode = texto(supl, "qrCode");
        if (!qrCode.isEmpty()) return qrCode;
        String parametros = chave("Id", "NFe") + "|2|" + texto(inf, "ide/tpAmb") + "|";
        if (GetTpEmis().equals("9")) {
            Node digest = doc.getElementsByTagName("DigestValue").item(0);
            parametros += Utilidades.mid(GetDHEmi(), 8, 2) + "|" + GetVNF() + "|"
                    + hex((digest == null ? "" : digest.getTextContent().trim()).getBytes(StandardCharsets.UTF_8)) + "|";
        }
        parametros += indexcsc;
        try {
            byte[] hash = MessageDigest.getInstance("SHA-1").digest((parametros + csc).getBytes(StandardCharsets.UTF_8));
            return parametros + "|" + hex(hash);
        } catch (Exception e) {
            e.printStackTrace();
            return parametros;
        }
    }

    private static String hex(byte[] dados) {
        StringBuilder sb = new StringBuilder();
        for (byte b : dados) sb.append(String.format("%02X", b));
        return sb.toString();
    }
}
