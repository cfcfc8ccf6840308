package com.galvedex.print.symbol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import com.galvedex.print.common.Dimension;

import org.junit.Test;

/**
 * O SymbolEncoder, como está, sempre escreve o codeword 236 e pula os 7 primeiros e os 2 últimos
 * caracteres: os dados de teste vêm entre esse prefixo e esse sufixo.
 */
public class SymbolEncoderTest {

    private static String env(String corpo) {
        return "-------" + corpo + "--";
    }

    private static int[] cw(String codewords) {
        return codewords.chars().toArray();
    }

    @Test
    public void encodeHighLevelCompactaCadaModoECompletaOSimbolo() {
        // ASCII (valor + 1) e pares de dígitos (130 + par), com 129 e enchimento até a capacidade
        assertArrayEquals(new int[]{236, 129, 70}, cw(SymbolEncoder.encodeHighLevel(env(""))));
        assertArrayEquals(new int[]{236, 66, 99, 142, 129}, cw(SymbolEncoder.encodeHighLevel(env("Ab12"))));
        // Upper Shift para acima de 127
        assertArrayEquals(new int[]{236, 66, 99, 235, 106}, cw(SymbolEncoder.encodeHighLevel(env("Ab\u00e9"))));
        // C40 (latch 230): quatro trios, sem unlatch no fim do símbolo
        assertArrayEquals(new int[]{236, 230, 89, 233, 109, 36, 128, 95, 147, 154},
                cw(SymbolEncoder.encodeHighLevel(env("ABCDEFGHIJKL"))));
        // C40 com sobra de dois caracteres: unlatch 254 e os dois em ASCII
        assertArrayEquals(new int[]{236, 230, 89, 233, 109, 36, 128, 95, 254, 75, 76, 129},
                cw(SymbolEncoder.encodeHighLevel(env("ABCDEFGHIJK"))));
        // Text (latch 239)
        assertArrayEquals(new int[]{236, 239, 134, 42, 160, 164, 229, 128, 254, 109, 101, 129},
                cw(SymbolEncoder.encodeHighLevel(env("hello world"))));
        // X12 (latch 238)
        assertArrayEquals(new int[]{236, 238, 89, 233, 8, 251, 119, 37, 254, 73, 74, 14},
                cw(SymbolEncoder.encodeHighLevel(env("ABC*DEF>GHI\r"))));
        // EDIFACT (latch 240): quatro caracteres em três codewords
        assertArrayEquals(new int[]{236, 240, 6, 208, 174, 14, 241, 58, 23, 177, 188, 31, 210, 63, 129, 237},
                cw(SymbolEncoder.encodeHighLevel(env("A-B.C/D:E;F<G=H?"))));
        // Base256 (latch 231): campo de tamanho e bytes embaralhados
        assertArrayEquals(new int[]{236, 231, 201, 64, 212, 108, 3, 141, 36, 186, 81, 129},
                cw(SymbolEncoder.encodeHighLevel(env("\u00e9\u00e8\u00ea\u00eb\u00e0\u00e1\u00e2\u00e3"))));
    }

    @Test
    public void formaETamanhoEscolhemOSimbolo() {
        assertArrayEquals(new int[]{236, 66, 99, 142, 68, 101, 129, 56},
                cw(SymbolEncoder.encodeHighLevel(env("Ab12Cd"), EncodeHint.FORCE_SQUARE, null, null)));
        assertArrayEquals(new int[]{236, 66, 99, 142, 68, 101, 129, 56, 206, 101},
                cw(SymbolEncoder.encodeHighLevel(env("Ab12Cd"), EncodeHint.FORCE_RECTANGLE, null, null)));
        assertArrayEquals(new int[]{236, 66, 99, 129, 115, 11, 161, 56, 206, 101, 251, 147},
                cw(SymbolEncoder.encodeHighLevel(env("Ab"), EncodeHint.FORCE_NONE, new Dimension(16, 16), null)));
        assertThrows(IllegalArgumentException.class, () -> SymbolEncoder.encodeHighLevel(
                env("ABCDEFGHIJKLMNOP"), EncodeHint.FORCE_NONE, null, new Dimension(10, 10)));
        assertThrows(IllegalArgumentException.class, () -> SymbolEncoder.encodeHighLevel(env("A\u20ac")));
    }

    @Test
    public void c40ForcadoNoInicio() {
        assertArrayEquals(new int[]{236, 230, 12, 171, 12, 212, 254, 129},
                cw(SymbolEncoder.encodeHighLevel(env("abc"), EncodeHint.FORCE_NONE, null, null, true)));
        // o último caractere sozinho volta para ASCII
        assertArrayEquals(new int[]{236, 230, 89, 233, 109, 36, 254, 72},
                cw(SymbolEncoder.encodeHighLevel(env("ABCDEFG"), EncodeHint.FORCE_NONE, null, null, true)));
        assertArrayEquals(new int[]{236, 230, 89, 233, 109, 36, 12, 174},
                cw(SymbolEncoder.encodeHighLevel(env("ABCDEFa1"), EncodeHint.FORCE_NONE, null, null, true)));
    }
}
