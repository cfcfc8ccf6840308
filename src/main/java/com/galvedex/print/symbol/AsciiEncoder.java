package com.galvedex.print.symbol;

/**
 * Modo ASCII: pares de dígitos num codeword, demais caracteres como valor + 1 (Upper Shift acima de
 * 127), e a troca para outro modo quando a análise à frente o indica.
 */
final class AsciiEncoder implements EncoderState {

    @Override
    public int getEncodingMode() {
        return SymbolEncoder.MODE_ASCII;
    }

    @Override
    public void encode(EncoderContext context) {
        String msg = context.getMessage();
        if (SymbolEncoder.countLeadingDigits(msg, context.pos) >= 2) {
            int num = (msg.charAt(context.pos) - '0') * 10 + (msg.charAt(context.pos + 1) - '0');
            context.writeCodeword((char) (num + 130));
            context.pos += 2;
            return;
        }
        char c = context.getCurrentChar();
        int newMode = SymbolEncoder.encodeFixedRun(msg, context.pos, getEncodingMode());
        if (newMode != getEncodingMode()) {
            char[] latches = {0, SymbolEncoder.CODEWORD_LATCH_C40, LATCH_TEXT, LATCH_X12, LATCH_EDIFACT, LATCH_BASE256};
            context.writeCodeword(latches[newMode]);
            context.signalEncoderChange(newMode);
        } else if (SymbolEncoder.isExtendedLatin(c)) {
            context.writeCodeword(UPPER_SHIFT);
            context.writeCodeword((char) (c - 128 + 1));
            context.pos++;
        } else {
            context.writeCodeword((char) (c + 1));
            context.pos++;
        }
    }
}
