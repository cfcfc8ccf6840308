package com.galvedex.print.symbol;

/**
 * Modo X12 (ANSI X12): CR, '*', '>', espaço, dígitos e maiúsculas, três valores em dois codewords,
 * sem shifts.
 */
final class X12Encoder extends C40Encoder {

    @Override
    public int getEncodingMode() {
        return SymbolEncoder.MODE_X12;
    }

    @Override
    public void encode(EncoderContext context) {
        StringBuilder buffer = new StringBuilder();
        while (context.hasMoreCharacters()) {
            char c = context.getCurrentChar();
            context.pos++;
            encodeChar(c, buffer);
            if ((buffer.length() % 3) == 0) {
                writeNextTriplet(context, buffer);
                int newMode = SymbolEncoder.encodeFixedRun(context.getMessage(), context.pos, getEncodingMode());
                if (newMode != getEncodingMode()) {
                    // O modo ASCII escreve o latch do novo modo
                    context.signalEncoderChange(SymbolEncoder.MODE_ASCII);
                    break;
                }
            }
        }
        handleEOD(context, buffer);
    }

    @Override
    int encodeChar(char c, StringBuilder sb) {
        switch (c) {
            case '\r':
                sb.append('\0');
                break;
            case '*':
                sb.append('\1');
                break;
            case '>':
                sb.append('\2');
                break;
            default:
                if (!SymbolEncoder.isC40Char(c)) {
                    SymbolEncoder.throwUnsupportedChar(c);
                }
                // espaço, dígitos e maiúsculas têm os valores do C40
                super.encodeChar(c, sb);
                break;
        }
        return 1;
    }

    /** Os caracteres que não fecham um trio voltam para o modo ASCII. */
    @Override
    void handleEOD(EncoderContext context, StringBuilder buffer) {
        context.updateSymbolInfo();
        int available = context.getSymbolInfo().getDataCapacity() - context.getCodewordCount();
        context.pos -= buffer.length();
        if (context.getRemainingCharacters() > 1 || available > 1 || context.getRemainingCharacters() != available) {
            context.writeCodeword(UNLATCH);
        }
        if (context.getNewEncoding() < 0) {
            context.signalEncoderChange(SymbolEncoder.MODE_ASCII);
        }
    }
}
