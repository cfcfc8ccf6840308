package com.galvedex.print.symbol;

/**
 * Modo de compactação ECC200 (ASCII, C40, Text, X12, EDIFACT, Base256).
 */
interface EncoderState {
    // Codewords da norma ISO/IEC 16022 (os nomes em SymbolEncoder não seguem os valores)
    char LATCH_BASE256 = 231;
    char UPPER_SHIFT = 235;
    char LATCH_X12 = 238;
    char LATCH_TEXT = 239;
    char LATCH_EDIFACT = 240;
    char UNLATCH = 254;

    /** @return o número do modo (SymbolEncoder.MODE_*) */
    int getEncodingMode();

    /** Compacta caracteres a partir de context.pos; sinaliza a troca de modo no contexto. */
    void encode(EncoderContext context);
}
