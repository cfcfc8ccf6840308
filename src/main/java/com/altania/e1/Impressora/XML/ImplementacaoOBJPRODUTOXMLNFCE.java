package com.altania.e1.Impressora.XML;

import org.w3c.dom.Element;

/**
 * Item de uma NFC-e, que traz também o código de barras (cEAN, "SEM GTIN" quando não há).
 */
public class ImplementacaoOBJPRODUTOXMLNFCE extends ImplementacaoOBJXMLPRODUTO {
    public ImplementacaoOBJPRODUTOXMLNFCE(Element det) {
        super(det);
    }

    public String GetEAN13() {
        return ImplementacaoOBJXML.texto(det, "prod/cEAN");
    }
}
