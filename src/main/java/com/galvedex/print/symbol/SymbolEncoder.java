/*
 * Turns a message into a string of codewords, one char per value, by switching among six
 * compaction modes. encodeHighLevel hands one shared EncoderContext to the encoder for the current
 * mode, taken from an array indexed by the MODE_ constants, and switches when an encoder signals a
 * new mode through the context. chooseEncodingMode is the look-ahead that estimates each mode's
 * codeword cost for the rest of the message. The output is then padded to the chosen symbol's data
 * capacity.
 */
package com.galvedex.print.symbol;

import com.galvedex.print.common.Dimension;

import java.util.Arrays;

public final class SymbolEncoder {
    public static final char CODEWORD_PAD = 129;
    public static final char CODEWORD_LATCH_C40 = 230;
    public static final char CODEWORD_LATCH_TEXT = 231;
    public static final char CODEWORD_LATCH_X12 = 235;
    public static final char CODEWORD_LATCH_EDIFACT = 236;
    public static final char CODEWORD_LATCH_BASE256 = 237;
    public static final char CODEWORD_SHIFT_A = 238;
    public static final char CODEWORD_SHIFT_B = 239;
    public static final char CODEWORD_UPPER_SHIFT = 240;
    public static final char CODEWORD_FNC1 = 254;
    public static final char CODEWORD_STRUCTURED_APPEND = 254;
    public static final String PREFIX_EMPTY = "";
    public static final String SUFFIX_EMPTY = "";
    public static final String INFIX_EMPTY = "";
    /**
     * Mode numbers index the cost arrays in chooseEncodingMode and the encoder array in
     * encodeHighLevel, so their order must match both.
     */
    public static final int MODE_ASCII = 0;
    public static final int MODE_C40 = 1;
    public static final int MODE_TEXT = 2;
    public static final int MODE_X12 = 3;
    public static final int MODE_EDIFACT = 4;
    public static final int MODE_BASE256 = 5;

    public SymbolEncoder() {
    }

    /**
     * (149 * position) % 253 + 1 lies in 1..253, so pad starts in 130..382, and values over 254
     * wrap down by 254. Example: position 1 gives 129 + 150 = 279, returned as 25; position 2
     * gives 129 + 46 = 175, returned unchanged.
     */
    public static char padCharAt(int position) {
        int pad = CODEWORD_PAD + ((149 * position) % 253 + 1);
        return (char)(pad <= 254 ? pad : pad - 254);
    }

    /**
     * Each mode keeps a running codeword cost, seeded with the cost of leaving currentMode and
     * raised for every char. From the fourth char on, the rounded costs can end the scan early;
     * otherwise the final costs decide. A message already exhausted at startpos keeps currentMode.
     */
    public static int chooseEncodingMode(CharSequence msg, int startpos, int currentMode) {
        if(startpos >= msg.length()) {
            return currentMode;
        } else {
            float[] charCounts;
            // From ASCII, every other mode costs one latch (Base256 1.25); from another mode,
            // ASCII costs 1, the rest 2, and staying in currentMode nothing.
            if(currentMode == MODE_ASCII) {
                charCounts = new float[]{0.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.25F};
            } else {
                charCounts = new float[]{1.0F, 2.0F, 2.0F, 2.0F, 2.0F, 2.25F};
                charCounts[currentMode] = 0.0F;
            }

            byte[] mins = new byte[6];
            int[] intCharCounts = new int[6];

            for(int i = 0; startpos + i != msg.length(); ) {
                char c = msg.charAt(startpos + i);
                ++i;
                // Two digits share one codeword, hence 0.5; any other char first rounds up a
                // pending half, then adds 1, or 2 for chars 128..255.
                if(isDigit(c)) {
                    charCounts[MODE_ASCII] += 0.5F;
                } else if(isExtendedLatin(c)) {
                    charCounts[MODE_ASCII] = (float)Math.ceil(charCounts[MODE_ASCII]) + 2.0F;
                } else {
                    charCounts[MODE_ASCII] = (float)Math.ceil(charCounts[MODE_ASCII]) + 1.0F;
                }

                // Two thirds per char in the mode's basic set, more outside it and most for
                // 128..255; EDIFACT below uses quarters the same way.
                if(isC40Char(c)) {
                    charCounts[MODE_C40] += 0.6666667F;
                } else if(isExtendedLatin(c)) {
                    charCounts[MODE_C40] += 2.6666667F;
                } else {
                    charCounts[MODE_C40] += 1.3333334F;
                }

                if(isTextBasic(c)) {
                    charCounts[MODE_TEXT] += 0.6666667F;
                } else if(isExtendedLatin(c)) {
                    charCounts[MODE_TEXT] += 2.6666667F;
                } else {
                    charCounts[MODE_TEXT] += 1.3333334F;
                }

                if(isX12Char(c)) {
                    charCounts[MODE_X12] += 0.6666667F;
                } else if(isExtendedLatin(c)) {
                    charCounts[MODE_X12] += 4.3333335F;
                } else {
                    charCounts[MODE_X12] += 3.3333333F;
                }

                if(isPrintableAscii(c)) {
                    charCounts[MODE_EDIFACT] += 0.75F;
                } else if(isExtendedLatin(c)) {
                    charCounts[MODE_EDIFACT] += 4.25F;
                } else {
                    charCounts[MODE_EDIFACT] += 3.25F;
                }

                // isReserved is false for every char, so the Base256 cost grows by exactly 1 per
                // char.
                if(isReserved(c)) {
                    charCounts[MODE_BASE256] += 4.0F;
                } else {
                    charCounts[MODE_BASE256] += 1.0F;
                }

                // Checks run in a fixed order: ASCII must be strictly cheapest; Base256 wins below
                // ASCII or when more than one under the four packing modes; EDIFACT, Text, X12 and
                // C40 each need a lead of over one codeword. If none fires, scanning goes on.
                if(i >= 4) {
                    Arrays.fill(mins, (byte)0);
                    Arrays.fill(intCharCounts, 0);
                    computeCosts(charCounts, intCharCounts, Integer.MAX_VALUE, mins);
                    if(intCharCounts[MODE_ASCII] < minOfFive(intCharCounts[MODE_BASE256], intCharCounts[MODE_C40], intCharCounts[MODE_TEXT], intCharCounts[MODE_X12], intCharCounts[MODE_EDIFACT])) {
                        return MODE_ASCII;
                    }

                    if(intCharCounts[MODE_BASE256] < intCharCounts[MODE_ASCII] || intCharCounts[MODE_BASE256] + 1 < minOfFour(intCharCounts[MODE_C40], intCharCounts[MODE_TEXT], intCharCounts[MODE_X12], intCharCounts[MODE_EDIFACT])) {
                        return MODE_BASE256;
                    }

                    if(intCharCounts[MODE_EDIFACT] + 1 < minOfFive(intCharCounts[MODE_BASE256], intCharCounts[MODE_C40], intCharCounts[MODE_TEXT], intCharCounts[MODE_X12], intCharCounts[MODE_ASCII])) {
                        return MODE_EDIFACT;
                    }

                    if(intCharCounts[MODE_TEXT] + 1 < minOfFive(intCharCounts[MODE_BASE256], intCharCounts[MODE_C40], intCharCounts[MODE_EDIFACT], intCharCounts[MODE_X12], intCharCounts[MODE_ASCII])) {
                        return MODE_TEXT;
                    }

                    if(intCharCounts[MODE_X12] + 1 < minOfFive(intCharCounts[MODE_BASE256], intCharCounts[MODE_C40], intCharCounts[MODE_EDIFACT], intCharCounts[MODE_TEXT], intCharCounts[MODE_ASCII])) {
                        return MODE_X12;
                    }

                    if(intCharCounts[MODE_C40] + 1 < minOfFour(intCharCounts[MODE_ASCII], intCharCounts[MODE_BASE256], intCharCounts[MODE_EDIFACT], intCharCounts[MODE_TEXT])) {
                        if(intCharCounts[MODE_C40] < intCharCounts[MODE_X12]) {
                            return MODE_C40;
                        }

                        // On a C40/X12 tie, looks ahead through X12 chars: CR, '*' or '>' before
                        // any non-X12 char picks X12, otherwise C40.
                        if(intCharCounts[MODE_C40] == intCharCounts[MODE_X12]) {
                            int p = startpos + i + 1;

                            while(p < msg.length()) {
                                char tc = msg.charAt(p);
                                if(isX12Separator(tc)) {
                                    return MODE_X12;
                                }

                                if(!isX12Char(tc)) {
                                    break;
                                }

                                ++p;
                            }

                            return MODE_C40;
                        }
                    }
                }
            }

            // ASCII wins any tie for the lowest cost, any other tie goes to C40, else the single
            // cheapest mode. Example from ASCII with "ABCD": rounded costs are ASCII 4, C40 4,
            // Text 7, X12 4, EDIFACT 4, Base256 6; no early check fired, so ASCII at the minimum
            // is returned.
            Arrays.fill(mins, (byte)0);
            Arrays.fill(intCharCounts, 0);
            int minCost = computeCosts(charCounts, intCharCounts, Integer.MAX_VALUE, mins);
            int minCount = sumBytes(mins);
            if(intCharCounts[MODE_ASCII] == minCost) {
                return MODE_ASCII;
            } else if(minCount != 1) {
                return MODE_C40;
            } else if(mins[MODE_BASE256] > 0) {
                return MODE_BASE256;
            } else if(mins[MODE_EDIFACT] > 0) {
                return MODE_EDIFACT;
            } else if(mins[MODE_TEXT] > 0) {
                return MODE_TEXT;
            } else {
                return mins[MODE_X12] > 0?MODE_X12:MODE_C40;
            }
        }
    }

    public static boolean isX12Char(char c) {
        return isX12Separator(c) || c == 32 || c >= 48 && c <= 57 || c >= 65 && c <= 90;
    }

    public static String encodeHighLevel(String data) {
        return encodeHighLevel(data, EncodeHint.FORCE_NONE, null, null, false);
    }

    public static String encodeHighLevel(String data, EncodeHint shape, Dimension minSize, Dimension maxSize) {
        return encodeHighLevel(data, shape, minSize, maxSize, false);
    }

    public static String encodeHighLevel(String data, EncodeHint shape, Dimension minSize, Dimension maxSize, boolean fnc1) {
        C40Encoder c40Encoder = new C40Encoder();
        // Array order follows the MODE_ constants, so a mode number picks its encoder.
        EncoderState[] encoders = new EncoderState[]{new AsciiEncoder(), c40Encoder, new TextEncoder(), new X12Encoder(), new EdifactEncoder(), new Base256Encoder()};
        int encodingMode = MODE_ASCII;
        EncoderContext context = new EncoderContext(data);
        context.setSymbolShape(shape);
        context.setSizeConstraints(minSize, maxSize);
        if(data.startsWith("") && data.endsWith("")) {
            context.writeCodeword(CODEWORD_LATCH_EDIFACT);
            context.setSkipAtEnd(2);
            context.pos += 7;
        } else if(data.startsWith("") && data.endsWith("")) {
            context.writeCodeword(CODEWORD_LATCH_BASE256);
            context.setSkipAtEnd(2);
            context.pos += 7;
        }

        // With fnc1, the C40 encoder runs first, and the mode it signals becomes the starting
        // mode.
        if(fnc1) {
            c40Encoder.encodeMaximal(context);
            encodingMode = context.getNewEncoding();
            context.resetEncoderSignal();
        }

        // A non-negative getNewEncoding means the encoder asked to switch; clearing the signal
        // keeps the next round from switching again.
        while(context.hasMoreCharacters()) {
            encoders[encodingMode].encode(context);
            if(context.getNewEncoding() >= 0) {
                encodingMode = context.getNewEncoding();
                context.resetEncoderSignal();
            }
        }

        int codewordCount = context.getCodewordCount();
        context.updateSymbolInfo();
        int capacity = context.getSymbolInfo().getDataCapacity();
        // Codeword 254 is added only if room remains and the data ended in C40, Text or X12.
        if(codewordCount < capacity && encodingMode != MODE_ASCII && encodingMode != MODE_BASE256 && encodingMode != MODE_EDIFACT) {
            context.writeCodeword(CODEWORD_FNC1);
        }

        StringBuilder codewords = context.getCodewords();
        // The first pad is the plain 129, and each later one is scrambled by its 1-based position.
        // Example: 3 codewords and capacity 5 get 129 at position 4 and padCharAt(5) at position
        // 5.
        if(codewords.length() < capacity) {
            codewords.append(CODEWORD_PAD);
        }

        while(codewords.length() < capacity) {
            codewords.append(padCharAt(codewords.length() + 1));
        }

        return context.getCodewords().toString();
    }

    /**
     * When X12 or EDIFACT is both current and chosen, the next 3 or 4 chars (fewer at the message
     * end) must all fit that mode's set; otherwise ASCII is returned.
     */
    public static int encodeFixedRun(CharSequence msg, int startpos, int mode) {
        int newMode = chooseEncodingMode(msg, startpos, mode);
        int endpos;
        int p;
        if(mode == MODE_X12 && newMode == MODE_X12) {
            endpos = Math.min(startpos + 3, msg.length());

            for(p = startpos; p < endpos; ++p) {
                if(!isX12Char(msg.charAt(p))) {
                    return MODE_ASCII;
                }
            }
        } else if(mode == MODE_EDIFACT && newMode == MODE_EDIFACT) {
            endpos = Math.min(startpos + 4, msg.length());

            for(p = startpos; p < endpos; ++p) {
                if(!isPrintableAscii(msg.charAt(p))) {
                    return MODE_ASCII;
                }
            }
        }

        return newMode;
    }

    public static int minOfFive(int a, int b, int c, int d, int e) {
        return Math.min(minOfFour(a, b, c, d), e);
    }

    public static int minOfFour(int a, int b, int c, int d) {
        return Math.min(a, Math.min(b, Math.min(c, d)));
    }

    /**
     * Returns the smallest rounded-up cost. mins ends with 1 at each mode tied for it, because
     * each new lower value clears earlier marks. With min passed as Integer.MAX_VALUE, the first
     * entry always starts the tracking.
     */
    public static int computeCosts(float[] charCounts, int[] intCharCounts, int min, byte[] mins) {
        for(int i = 0; i < 6; ++i) {
            intCharCounts[i] = (int)Math.ceil(charCounts[i]);
            int current = intCharCounts[i];
            if(min > current) {
                min = current;
                Arrays.fill(mins, (byte)0);
            }

            if(min == current) {
                ++mins[i];
            }
        }

        return min;
    }

    public static int sumBytes(byte[] array) {
        int sum = 0;

        for(int i = 0; i < 6; ++i) {
            sum = sum + array[i];
        }

        return sum;
    }

    /**
     * For example, 2 for "12a" from 0, and 0 when startpos is at or past the end.
     */
    public static int countLeadingDigits(CharSequence msg, int startpos) {
        int len = msg.length();

        int idx;
        for(idx = startpos; idx < len && isDigit(msg.charAt(idx)); ++idx) {
            ;
        }

        return idx - startpos;
    }

    /**
     * Always throws; the message carries the char and its hex code padded to four digits, e.g.
     * 0xE9 as "00e9".
     */
    public static void throwUnsupportedChar(char c) {
        String value = Integer.toHexString(c);
        value = "0000".substring(0, 4 - value.length()) + value;
        throw new IllegalArgumentException(SUFFIX_EMPTY + c + SUFFIX_EMPTY + value + SUFFIX_EMPTY);
    }

    public static boolean isDigit(char c) {
        return c >= 48 && c <= 57;
    }

    public static boolean isExtendedLatin(char c) {
        return c >= 128 && c <= 255;
    }

    public static boolean isC40Char(char c) {
        return c == 32 || c >= 48 && c <= 57 || c >= 65 && c <= 90;
    }

    public static boolean isPrintableAscii(char c) {
        return c >= 32 && c <= 94;
    }

    public static boolean isTextBasic(char c) {
        return c == 32 || c >= 48 && c <= 57 || c >= 97 && c <= 122;
    }

    public static boolean isReserved(char c) {
        return false;
    }

    public static boolean isX12Separator(char c) {
        return c == 13 || c == 42 || c == 62;
    }
}
