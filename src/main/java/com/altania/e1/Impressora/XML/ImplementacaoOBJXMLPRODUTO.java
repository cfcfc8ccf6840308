/*
 * Wraps one item element of a fiscal document. Each getter reads a path under prod from the held
 * element through the static ImplementacaoOBJXML.texto helper, except the item number. Subclasses
 * pass the element in.
 */
package com.altania.e1.Impressora.XML;

import org.w3c.dom.Element;

/**
 * Um item (grupo det) de um documento fiscal. Quantidade e valores saem como estão no XML, com
 * ponto decimal.
 */
public abstract class ImplementacaoOBJXMLPRODUTO {
    /**
     * Every getter reads from this element, so it must be the det node itself and not its prod
     * child.
     */
    protected final Element det;

    protected ImplementacaoOBJXMLPRODUTO(Element det) {
        this.det = det;
    }

    /**
     * The item number is an attribute of det, not a child element.
     */
    public String GetNItem() {
        return det.getAttribute("nItem");
    }

    public String GetCodProduto() {
        return ImplementacaoOBJXML.texto(det, "prod/cProd");
    }

    public String GetDescricao() {
        return ImplementacaoOBJXML.texto(det, "prod/xProd");
    }

    public String GetQTD() {
        return ImplementacaoOBJXML.texto(det, "prod/qCom");
    }

    public String GetUnidadeMed() {
        return ImplementacaoOBJXML.texto(det, "prod/uCom");
    }

    public String GetValorUnit() {
        return ImplementacaoOBJXML.texto(det, "prod/vUnCom");
    }

    public String GetValorBrutoProduto() {
        return ImplementacaoOBJXML.texto(det, "prod/vProd");
    }
}
