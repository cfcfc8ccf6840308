package com.altania.e1.Impressora.Utilidades;

/**
 * Utilitários estáticos do SDK: texto, números, log, USB e XML.
 */
public class Utilidades {

    // ---- texto, números, log, USB (impressora) ----

    // ---- XML (ImplementacaoFactoryXMLSAT) ----

    // ---- bitmaps e log de pagamento (Core/Utils, Pagamento/Utils) ----
}
