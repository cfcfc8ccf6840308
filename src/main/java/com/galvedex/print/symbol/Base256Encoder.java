package com.galvedex.print.symbol;

/**
 * Modo Base256: bytes crus com campo de tamanho, cada codeword embaralhado pela sua posição
 * (algoritmo 255-state).
 */
final class Base256Encoder implements EncoderState {

    @Override
    public int getEncodingMode() {
        return SymbolEncoder.MODE_BASE256;
    }

    @Override
    public void encode(EncoderContext context) {
        StringBuilder buffer = new StringBuilder();
        buffer.append('\0'); // campo de tamanho
        while (context.hasMoreCharacters()) {
            buffer.append(context.getCurrentChar());
            context.pos++;
            int newMode = SymbolEncoder.encodeFixedRun(context.getMessage(), context.pos, getEncodingMode());
            if (newMode != getEncodingMode()) {
                // O modo ASCII escreve o latch do novo modo
                context.signalEncoderChange(SymbolEncoder.MODE_ASCII);
                break;
            }
        }
        int dataCount = buffer.length() - 1;
        int currentSize = context.getCodewordCount() + dataCount + 1;
        context.updateSymbolInfo(currentSize);
        boolean mustPad = (context.getSymbolInfo().getDataCapacity() - currentSize) > 0;
        // Tamanho 0 = os dados vão até o fim do símbolo
        if (context.hasMoreCharacters() || mustPad) {
            if (dataCount <= 249) {
                buffer.setCharAt(0, (char) dataCount);
            } else if (dataCount <= 1555) {
                buffer.setCharAt(0, (char) ((dataCount / 250) + 249));
                buffer.insert(1, (char) (dataCount % 250));
            } else {
                throw new IllegalStateException("Tamanho da mensagem fora dos limites: " + dataCount);
            }
        }
        for (int i = 0; i < buffer.length(); i++) {
            int value = buffer.charAt(i) + ((149 * (context.getCodewordCount() + 1)) % 255) + 1;
            context.writeCodeword((char) (value <= 255 ? value : value - 256));
        }
    }
}
