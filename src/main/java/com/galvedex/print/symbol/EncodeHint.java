package com.galvedex.print.symbol;

/**
 * Forma do símbolo Data Matrix: livre, quadrado ou retangular.
 */
public enum EncodeHint {
    FORCE_NONE,
    FORCE_SQUARE,
    FORCE_RECTANGLE
}
