package com.galvedex.print.symbol;

/**
 * Modo Text: como o C40, mas com as minúsculas no conjunto básico e as maiúsculas no Shift 3.
 */
final class TextEncoder extends C40Encoder {

    @Override
    public int getEncodingMode() {
        return SymbolEncoder.MODE_TEXT;
    }

    @Override
    char primeiraLetraBasica() {
        return 'a';
    }
}
