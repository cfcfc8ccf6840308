package com.altania.e1.Impressora.XML;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.util.ArrayList;
import java.util.List;

/**
 * CF-e SAT de venda (CFe/infCFe), lido para o extrato. Valores, data e chave saem crus, como o
 * QR Code os pede; só os documentos de exibição levam máscara.
 */
public class ImplementacaoOBJXMLSAT extends ImplementacaoOBJXML {
    private final List<ImplementacaoOBJPRODUTOXMLSAT> produtos = new ArrayList<>();
    private final List<infoPag> pagamentos = new ArrayList<>();

    public ImplementacaoOBJXMLSAT(byte[] xml) {
        super(xml);
    }

    /**
     * Lê o XML e monta a lista de itens e a de pagamentos. Retorna false se o XML não for um CF-e.
     */
    public boolean ConstruirObj() {
        if (!construir("infCFe")) return false;
        for (Node n = inf.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeName().equals("det")) produtos.add(new ImplementacaoOBJPRODUTOXMLSAT((Element) n));
        }
        Element pgto = filho(inf, "pgto");
        for (Node n = pgto == null ? null : pgto.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeName().equals("MP")) {
                pagamentos.add(pagamento(texto((Element) n, "cMP"), texto((Element) n, "vMP")));
            }
        }
        return true;
    }

    public String GetNumDoc() {
        return texto(inf, "ide/nCFe");
    }

    public String GetDocDest() {
        return mascaraDoc(docDest());
    }

    public String GetDocDestRaw() {
        return docDest();
    }

    public String GetNomeDest() {
        return texto(inf, "dest/xNome");
    }

    public List<ImplementacaoOBJPRODUTOXMLSAT> GetProdutos() {
        return produtos;
    }

    public String GetValorCfe() {
        return texto(inf, "total/vCFe");
    }

    public List<infoPag> GetPagamentos() {
        return pagamentos;
    }

    public String GetVTroco() {
        return texto(inf, "pgto/vTroco");
    }

    /**
     * Observações do fisco, uma por linha no formato "xCampo: xTexto".
     */
    public String GetXTexto() {
        StringBuilder sb = new StringBuilder();
        Element infAdic = filho(inf, "infAdic");
        for (Node n = infAdic == null ? null : infAdic.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!n.getNodeName().equals("obsFisco")) continue;
            if (sb.length() > 0) sb.append('\n');
            sb.append(((Element) n).getAttribute("xCampo")).append(": ").append(texto((Element) n, "xTexto"));
        }
        return sb.toString();
    }

    public String GetEndDest() {
        return juntar(filho(inf, "entrega"), "xLgr", "nro", "xCpl", "xBairro", "xMun", "UF");
    }

    public String GetInfCpl() {
        return texto(inf, "infAdic/infCpl");
    }

    public String GetVCFeLei12741() {
        return texto(inf, "total/vCFeLei12741");
    }

    public String GetNumSerieSAT() {
        return texto(inf, "ide/nserieSAT");
    }

    /**
     * Data e hora de emissão como "yyyyMMddHHmmss".
     */
    public String GetDtHrEmissao() {
        return texto(inf, "ide/dEmi") + texto(inf, "ide/hEmi");
    }

    /**
     * Chave de acesso de 44 dígitos (o Id sem o prefixo "CFe").
     */
    public String GetCodigoBarras() {
        return chave("Id", "CFe");
    }

    public String GetCodQRCode() {
        return texto(inf, "ide/assinaturaQRCODE");
    }
}
