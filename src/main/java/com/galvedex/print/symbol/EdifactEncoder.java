package com.galvedex.print.symbol;

/**
 * Modo EDIFACT: caracteres de 32 a 94 em 6 bits, quatro em três codewords; o valor 31 é o unlatch.
 */
final class EdifactEncoder implements EncoderState {

    @Override
    public int getEncodingMode() {
        return SymbolEncoder.MODE_EDIFACT;
    }

    @Override
    public void encode(EncoderContext context) {
        StringBuilder buffer = new StringBuilder();
        while (context.hasMoreCharacters()) {
            char c = context.getCurrentChar();
            if (!SymbolEncoder.isPrintableAscii(c)) {
                SymbolEncoder.throwUnsupportedChar(c);
            }
            buffer.append((char) (c & 0x3F));
            context.pos++;
            if (buffer.length() >= 4) {
                context.writeCodewords(encodeToCodewords(buffer));
                buffer.delete(0, 4);
                int newMode = SymbolEncoder.encodeFixedRun(context.getMessage(), context.pos, getEncodingMode());
                if (newMode != getEncodingMode()) {
                    // O modo ASCII escreve o latch do novo modo
                    context.signalEncoderChange(SymbolEncoder.MODE_ASCII);
                    break;
                }
            }
        }
        buffer.append((char) 31); // unlatch
        handleEOD(context, buffer);
    }

    /**
     * Fecha o modo: o unlatch é omitido quando o resto cabe em ASCII até o fim do símbolo, e até
     * dois caracteres finais voltam para ASCII quando não sobra espaço para o último grupo.
     */
    private static void handleEOD(EncoderContext context, StringBuilder buffer) {
        try {
            int count = buffer.length();
            if (count == 1) {
                // só o unlatch
                context.updateSymbolInfo();
                int available = context.getSymbolInfo().getDataCapacity() - context.getCodewordCount();
                int remaining = context.getRemainingCharacters();
                if (remaining > available) {
                    context.updateSymbolInfo(context.getCodewordCount() + 1);
                    available = context.getSymbolInfo().getDataCapacity() - context.getCodewordCount();
                }
                if (remaining <= available && available <= 2) {
                    return; // sem unlatch
                }
            }
            int restChars = count - 1;
            String encoded = encodeToCodewords(buffer);
            boolean restInAscii = !context.hasMoreCharacters() && restChars <= 2;
            if (restChars <= 2) {
                context.updateSymbolInfo(context.getCodewordCount() + restChars);
                int available = context.getSymbolInfo().getDataCapacity() - context.getCodewordCount();
                if (available >= 3) {
                    restInAscii = false;
                    context.updateSymbolInfo(context.getCodewordCount() + encoded.length());
                }
            }
            if (restInAscii) {
                context.resetSymbolInfo();
                context.pos -= restChars;
            } else {
                context.writeCodewords(encoded);
            }
        } finally {
            context.signalEncoderChange(SymbolEncoder.MODE_ASCII);
        }
    }

    /** Junta até quatro valores de 6 bits; escreve só os codewords que eles ocupam. */
    private static String encodeToCodewords(CharSequence sb) {
        int len = sb.length();
        int v = 0;
        for (int i = 0; i < 4; i++) {
            v = (v << 6) + (i < len ? sb.charAt(i) : 0);
        }
        char[] cws = {(char) ((v >> 16) & 255), (char) ((v >> 8) & 255), (char) (v & 255)};
        return new String(cws, 0, Math.min(len, 3));
    }
}
