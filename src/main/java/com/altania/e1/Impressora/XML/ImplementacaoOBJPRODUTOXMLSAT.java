package com.altania.e1.Impressora.XML;

import org.w3c.dom.Element;

/**
 * Item de um CF-e SAT.
 */
public class ImplementacaoOBJPRODUTOXMLSAT extends ImplementacaoOBJXMLPRODUTO {
    public ImplementacaoOBJPRODUTOXMLSAT(Element det) {
        super(det);
    }
}
