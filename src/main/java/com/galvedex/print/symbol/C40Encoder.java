package com.galvedex.print.symbol;

/**
 * Modo C40: três valores (0..39) em dois codewords; maiúsculas, dígitos e espaço valem um valor, os
 * demais caracteres usam Shift 1/2/3 (e Upper Shift acima de 127). TextEncoder e X12Encoder trocam
 * só a tabela de valores.
 */
class C40Encoder implements EncoderState {

    @Override
    public int getEncodingMode() {
        return SymbolEncoder.MODE_C40;
    }

    /**
     * Compacta o máximo possível em C40 desde a posição atual (o latch é escrito aqui) e volta
     * para ASCII no fim.
     */
    void encodeMaximal(EncoderContext context) {
        StringBuilder buffer = new StringBuilder();
        int lastCharSize = 0;
        int backtrackStartPosition = context.pos;
        int backtrackBufferLength = 0;
        while (context.hasMoreCharacters()) {
            char c = context.getCurrentChar();
            context.pos++;
            lastCharSize = encodeChar(c, buffer);
            if (buffer.length() % 3 == 0) {
                backtrackStartPosition = context.pos;
                backtrackBufferLength = buffer.length();
            }
        }
        if (backtrackBufferLength != buffer.length()) {
            int unwritten = (buffer.length() / 3) * 2;
            int curCodewordCount = context.getCodewordCount() + unwritten + 1; // +1 do latch
            context.updateSymbolInfo(curCodewordCount);
            int available = context.getSymbolInfo().getDataCapacity() - curCodewordCount;
            int rest = buffer.length() % 3;
            if ((rest == 2 && available != 2) || (rest == 1 && (lastCharSize > 3 || available != 1))) {
                buffer.setLength(backtrackBufferLength);
                context.pos = backtrackStartPosition;
            }
        }
        if (buffer.length() > 0) {
            context.writeCodeword(SymbolEncoder.CODEWORD_LATCH_C40);
        }
        handleEOD(context, buffer);
    }

    @Override
    public void encode(EncoderContext context) {
        StringBuilder buffer = new StringBuilder();
        while (context.hasMoreCharacters()) {
            char c = context.getCurrentChar();
            context.pos++;
            int lastCharSize = encodeChar(c, buffer);
            int unwritten = (buffer.length() / 3) * 2;
            int curCodewordCount = context.getCodewordCount() + unwritten;
            context.updateSymbolInfo(curCodewordCount);
            int available = context.getSymbolInfo().getDataCapacity() - curCodewordCount;
            if (!context.hasMoreCharacters()) {
                // Evita um único valor C40 no último trio
                StringBuilder removed = new StringBuilder();
                if ((buffer.length() % 3) == 2 && available != 2) {
                    lastCharSize = backtrackOneCharacter(context, buffer, removed, lastCharSize);
                }
                while ((buffer.length() % 3) == 1 && (lastCharSize > 3 || available != 1)) {
                    lastCharSize = backtrackOneCharacter(context, buffer, removed, lastCharSize);
                }
                break;
            }
            if ((buffer.length() % 3) == 0) {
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

    private int backtrackOneCharacter(EncoderContext context, StringBuilder buffer, StringBuilder removed, int lastCharSize) {
        int count = buffer.length();
        buffer.delete(count - lastCharSize, count);
        context.pos--;
        lastCharSize = encodeChar(context.getCurrentChar(), removed);
        context.resetSymbolInfo(); // o símbolo pode diminuir
        return lastCharSize;
    }

    static void writeNextTriplet(EncoderContext context, StringBuilder buffer) {
        int v = (1600 * buffer.charAt(0)) + (40 * buffer.charAt(1)) + buffer.charAt(2) + 1;
        context.writeCodeword((char) (v / 256));
        context.writeCodeword((char) (v % 256));
        buffer.delete(0, 3);
    }

    /** Escreve os trios restantes, o unlatch quando cabe, e volta para ASCII. */
    void handleEOD(EncoderContext context, StringBuilder buffer) {
        int unwritten = (buffer.length() / 3) * 2;
        int rest = buffer.length() % 3;
        int curCodewordCount = context.getCodewordCount() + unwritten;
        context.updateSymbolInfo(curCodewordCount);
        int available = context.getSymbolInfo().getDataCapacity() - curCodewordCount;

        if (rest == 2) {
            buffer.append('\0'); // Shift 1 completa o trio
            while (buffer.length() >= 3) {
                writeNextTriplet(context, buffer);
            }
            if (context.hasMoreCharacters()) {
                context.writeCodeword(UNLATCH);
            }
        } else if (available == 1 && rest == 1) {
            while (buffer.length() >= 3) {
                writeNextTriplet(context, buffer);
            }
            if (context.hasMoreCharacters()) {
                context.writeCodeword(UNLATCH);
            }
            // o último caractere vai em ASCII
            context.pos--;
        } else if (rest == 0) {
            while (buffer.length() >= 3) {
                writeNextTriplet(context, buffer);
            }
            if (available > 0 || context.hasMoreCharacters()) {
                context.writeCodeword(UNLATCH);
            }
        } else {
            throw new IllegalStateException("Caso inesperado no fim do modo C40");
        }
        context.signalEncoderChange(SymbolEncoder.MODE_ASCII);
    }

    /** Primeira letra do conjunto básico: as maiúsculas no C40. */
    char primeiraLetraBasica() {
        return 'A';
    }

    /**
     * Acrescenta os valores do caractere: um no conjunto básico, dois com Shift 1 (controle),
     * Shift 2 (pontuação) ou Shift 3 (as demais letras, '`' e '{'..DEL), mais dois com Upper Shift
     * acima de 127.
     * @return quantos valores foram acrescentados
     */
    int encodeChar(char c, StringBuilder sb) {
        char letra = primeiraLetraBasica();
        if (c == ' ') {
            sb.append('\3');
        } else if (c >= '0' && c <= '9') {
            sb.append((char) (c - 48 + 4));
        } else if (c >= letra && c <= letra + 25) {
            sb.append((char) (c - letra + 14));
        } else if (c < ' ') {
            sb.append('\0').append(c);
            return 2;
        } else if (c <= '/') {
            sb.append('\1').append((char) (c - 33));
            return 2;
        } else if (c <= '@') {
            sb.append('\1').append((char) (c - 58 + 15));
            return 2;
        } else if (c >= '[' && c <= '_') {
            sb.append('\1').append((char) (c - 91 + 22));
            return 2;
        } else if (c <= 127) {
            sb.append('\2').append((char) (c <= 'Z' ? c - 64 : c - 96));
            return 2;
        } else {
            sb.append("\1\u001e"); // Shift 2, Upper Shift
            return 2 + encodeChar((char) (c - 128), sb);
        }
        return 1;
    }
}
