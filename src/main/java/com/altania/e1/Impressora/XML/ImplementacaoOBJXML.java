package com.altania.e1.Impressora.XML;

import com.altania.e1.Impressora.Utilidades.Utilidades;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Base dos objetos montados a partir do XML de um documento fiscal (CF-e SAT, cancelamento e
 * NFC-e). Guarda o documento e o grupo de informações (infCFe ou infNFe) e lê os dados do
 * emitente, comuns aos três. Os getters nunca devolvem null: um elemento ausente dá "".
 */
public abstract class ImplementacaoOBJXML {

    /**
     * Um pagamento do documento: o nome do meio de pagamento, pronto para imprimir, e o valor pago.
     */
    public static class infoPag {
        public String meioPgto;
        public double valorPago;
    }

    private final byte[] xml;
    protected Document doc;
    /**
     * Grupo de informações do documento (infCFe ou infNFe).
     */
    protected Element inf;

    protected ImplementacaoOBJXML(byte[] xml) {
        this.xml = xml;
    }

    /**
     * Lê o XML sem namespaces e localiza o grupo tagInf. Retorna false se o XML for inválido ou o
     * grupo não existir.
     */
    protected boolean construir(String tagInf) {
        try {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml));
            inf = (Element) doc.getElementsByTagName(tagInf).item(0);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return inf != null;
    }

    /**
     * Primeiro filho direto de base com o nome dado, ou null.
     */
    static Element filho(Element base, String nome) {
        for (Node n = base == null ? null : base.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(nome)) return (Element) n;
        }
        return null;
    }

    /**
     * Texto do elemento no caminho (por exemplo "emit/enderEmit/xLgr") a partir de base, ou "".
     */
    static String texto(Element base, String caminho) {
        for (String nome : caminho.split("/")) base = filho(base, nome);
        return base == null ? "" : base.getTextContent().trim();
    }

    /**
     * Junta com ", " os textos não vazios dos filhos de grupo.
     */
    static String juntar(Element grupo, String... tags) {
        StringBuilder sb = new StringBuilder();
        for (String tag : tags) {
            String s = texto(grupo, tag);
            if (s.isEmpty()) continue;
            if (sb.length() > 0) sb.append(", ");
            sb.append(s);
        }
        return sb.toString();
    }

    /**
     * Valor de um atributo de inf sem o prefixo dado (por exemplo o Id "CFe3519..." sem "CFe").
     */
    String chave(String atributo, String prefixo) {
        String s = inf.getAttribute(atributo);
        return s.startsWith(prefixo) ? s.substring(prefixo.length()) : s;
    }

    /**
     * CNPJ ou, se não houver, CPF do destinatário, só dígitos; "" se não houver nenhum.
     */
    String docDest() {
        String cnpj = texto(inf, "dest/CNPJ");
        return cnpj.isEmpty() ? texto(inf, "dest/CPF") : cnpj;
    }

    /**
     * CPF (11 dígitos) ou CNPJ (14 dígitos) com a máscara de exibição; outros valores ficam como
     * estão.
     */
    static String mascaraDoc(String doc) {
        if (doc.length() == 11) return doc.replaceFirst("(\\d{3})(\\d{3})(\\d{3})(\\d{2})", "$1.$2.$3-$4");
        if (doc.length() == 14) return doc.replaceFirst("(\\d{2})(\\d{3})(\\d{3})(\\d{4})(\\d{2})", "$1.$2.$3/$4-$5");
        return doc;
    }

    /**
     * Monta um infoPag com o nome do meio de pagamento (cMP do SAT ou tPag da NFC-e) e o valor.
     */
    static infoPag pagamento(String codigo, String valor) {
        infoPag pag = new infoPag();
        switch (codigo) {
            case "01": pag.meioPgto = "Dinheiro"; break;
            case "02": pag.meioPgto = "Cheque"; break;
            case "03": pag.meioPgto = "Cartão de Crédito"; break;
            case "04": pag.meioPgto = "Cartão de Débito"; break;
            case "05": pag.meioPgto = "Crédito Loja"; break;
            case "10": pag.meioPgto = "Vale Alimentação"; break;
            case "11": pag.meioPgto = "Vale Refeição"; break;
            case "12": pag.meioPgto = "Vale Presente"; break;
            case "13": pag.meioPgto = "Vale Combustível"; break;
            case "15": pag.meioPgto = "Boleto Bancário"; break;
            case "16": pag.meioPgto = "Depósito Bancário"; break;
            case "17": pag.meioPgto = "PIX"; break;
            case "18": pag.meioPgto = "Transferência/Carteira Digital"; break;
            case "19": pag.meioPgto = "Programa de Fidelidade"; break;
            case "90": pag.meioPgto = "Sem pagamento"; break;
            default: pag.meioPgto = "Outros"; break;
        }
        try {
            pag.valorPago = Double.parseDouble(valor);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return pag;
    }

    public String GetNomeFantasia() {
        return texto(inf, "emit/xFant");
    }

    public String GetRazaoSocial() {
        return texto(inf, "emit/xNome");
    }

    public String GetEndereco() {
        return juntar(filho(filho(inf, "emit"), "enderEmit"), "xLgr", "nro", "xCpl", "xBairro", "xMun", "UF", "CEP");
    }

    public String GetCNPJ() {
        return mascaraDoc(texto(inf, "emit/CNPJ"));
    }

    public String GetIE() {
        return texto(inf, "emit/IE");
    }

    public String GetIM() {
        return texto(inf, "emit/IM");
    }

    /**
     * Formata um valor "digitos.dd" no padrão brasileiro, como Utilidades.FormatarMoeda.
     */
    public String FormatarMoeda(String valor) {
        return Utilidades.FormatarMoeda(valor);
    }

    /**
     * Converte "yyyyMMddHHmmss" em "dd/MM/yyyy - HH:mm:ss". Uma entrada de outro tamanho dá "".
     */
    public char[] FormatarDataSAT(String dataHora) {
        if (dataHora == null || dataHora.length() != 14) return new char[0];
        return (dataHora.substring(6, 8) + "/" + dataHora.substring(4, 6) + "/" + dataHora.substring(0, 4)
                + " - " + dataHora.substring(8, 10) + ":" + dataHora.substring(10, 12) + ":"
                + dataHora.substring(12, 14)).toCharArray();
    }
}
