package com.galvedex.print.symbol;

import com.galvedex.print.common.Dimension;
import com.google.zxing.datamatrix.encoder.SymbolInfo;
import com.google.zxing.datamatrix.encoder.SymbolShapeHint;

/**
 * Estado da compactação: a mensagem (um byte ISO-8859-1 por caractere), a posição atual, os
 * codewords já escritos, o modo sinalizado e o menor símbolo ECC200 em que eles cabem.
 */
final class EncoderContext {
    private final String msg;
    private final StringBuilder codewords;
    private EncodeHint shape = EncodeHint.FORCE_NONE;
    private Dimension minSize;
    private Dimension maxSize;
    private SymbolInfo symbolInfo;
    private int newEncoding = -1;
    private int skipAtEnd;
    int pos;

    EncoderContext(String msg) {
        for (int i = 0; i < msg.length(); i++) {
            if (msg.charAt(i) > 255) {
                throw new IllegalArgumentException("Mensagem contém caracteres fora da codificação ISO-8859-1");
            }
        }
        this.msg = msg;
        this.codewords = new StringBuilder(msg.length());
    }

    void setSymbolShape(EncodeHint shape) {
        this.shape = shape;
    }

    void setSizeConstraints(Dimension minSize, Dimension maxSize) {
        this.minSize = minSize;
        this.maxSize = maxSize;
    }

    String getMessage() {
        return msg;
    }

    void setSkipAtEnd(int count) {
        this.skipAtEnd = count;
    }

    char getCurrentChar() {
        return msg.charAt(pos);
    }

    /** @return o próprio buffer de codewords (não uma cópia) */
    StringBuilder getCodewords() {
        return codewords;
    }

    void writeCodewords(String cws) {
        codewords.append(cws);
    }

    void writeCodeword(char cw) {
        codewords.append(cw);
    }

    int getCodewordCount() {
        return codewords.length();
    }

    /** @return o modo sinalizado, ou negativo se nenhum */
    int getNewEncoding() {
        return newEncoding;
    }

    void signalEncoderChange(int encoding) {
        this.newEncoding = encoding;
    }

    void resetEncoderSignal() {
        this.newEncoding = -1;
    }

    boolean hasMoreCharacters() {
        return pos < getTotalMessageCharCount();
    }

    private int getTotalMessageCharCount() {
        return msg.length() - skipAtEnd;
    }

    int getRemainingCharacters() {
        return getTotalMessageCharCount() - pos;
    }

    SymbolInfo getSymbolInfo() {
        return symbolInfo;
    }

    void updateSymbolInfo() {
        updateSymbolInfo(getCodewordCount());
    }

    /**
     * Escolhe o menor símbolo com capacidade para len codewords, se o atual não couber.
     * @throws IllegalArgumentException se nenhum símbolo permitido comporta len
     */
    void updateSymbolInfo(int len) {
        if (symbolInfo == null || len > symbolInfo.getDataCapacity()) {
            symbolInfo = SymbolInfo.lookup(len, SymbolShapeHint.valueOf(shape.name()), toZxing(minSize), toZxing(maxSize), true);
        }
    }

    void resetSymbolInfo() {
        symbolInfo = null;
    }

    private static com.google.zxing.Dimension toZxing(Dimension d) {
        return d == null ? null : new com.google.zxing.Dimension(d.getWidth(), d.getHeight());
    }
}
