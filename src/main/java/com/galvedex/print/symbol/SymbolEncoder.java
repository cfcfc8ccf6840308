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
    public static final int MODE_ASCII = 0;
    public static final int MODE_C40 = 1;
    public static final int MODE_TEXT = 2;
    public static final int MODE_X12 = 3;
    public static final int MODE_EDIFACT = 4;
    public static final int MODE_BASE256 = 5;

    public SymbolEncoder() {
    }

    public static char padCharAt(int position) {
        int pad = 129 + ((149 * position) % 253 + 1);
        return (char)(pad <= 254 ? pad : pad - 254);
    }

    public static int chooseEncodingMode(CharSequence msg, int startpos, int currentMode) {
        if(startpos >= msg.length()) {
            return currentMode;
        } else {
            float[] charCounts;
            if(currentMode == 0) {
                charCounts = new float[]{0.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.25F};
            } else {
                charCounts = new float[]{1.0F, 2.0F, 2.0F, 2.0F, 2.0F, 2.25F};
                charCounts[currentMode] = 0.0F;
            }

            byte[] charsProcessed = new byte[6];
            int[] intCharCounts = new int[6];

            for(int i = 0; startpos + i != msg.length(); ) {
                char mins = msg.charAt(startpos + i);
                ++i;
                if(isDigit(mins)) {
                    charCounts[0] += 0.5F;
                } else if(isExtendedLatin(mins)) {
                    charCounts[0] = (float)Math.ceil((double)charCounts[0]) + 2.0F;
                } else {
                    charCounts[0] = (float)Math.ceil((double)charCounts[0]) + 1.0F;
                }

                if(isC40Char(mins)) {
                    charCounts[1] += 0.6666667F;
                } else if(isExtendedLatin(mins)) {
                    charCounts[1] += 2.6666667F;
                } else {
                    charCounts[1] += 1.3333334F;
                }

                if(isTextBasic(mins)) {
                    charCounts[2] += 0.6666667F;
                } else if(isExtendedLatin(mins)) {
                    charCounts[2] += 2.6666667F;
                } else {
                    charCounts[2] += 1.3333334F;
                }

                if(isX12Char(mins)) {
                    charCounts[3] += 0.6666667F;
                } else if(isExtendedLatin(mins)) {
                    charCounts[3] += 4.3333335F;
                } else {
                    charCounts[3] += 3.3333333F;
                }

                if(isPrintableAscii(mins)) {
                    charCounts[4] += 0.75F;
                } else if(isExtendedLatin(mins)) {
                    charCounts[4] += 4.25F;
                } else {
                    charCounts[4] += 3.25F;
                }

                if(isReserved(mins)) {
                    charCounts[5] += 4.0F;
                } else {
                    charCounts[5] += 1.0F;
                }

                if(i >= 4) {
                    Arrays.fill(charsProcessed, (byte)0);
                    Arrays.fill(intCharCounts, 0);
                    computeCosts(charCounts, intCharCounts, 2147483647, charsProcessed);
                    if(intCharCounts[0] < minOfFive(intCharCounts[5], intCharCounts[1], intCharCounts[2], intCharCounts[3], intCharCounts[4])) {
                        return 0;
                    }

                    if(intCharCounts[5] < intCharCounts[0] || intCharCounts[5] + 1 < minOfFour(intCharCounts[1], intCharCounts[2], intCharCounts[3], intCharCounts[4])) {
                        return 5;
                    }

                    if(intCharCounts[4] + 1 < minOfFive(intCharCounts[5], intCharCounts[1], intCharCounts[2], intCharCounts[3], intCharCounts[0])) {
                        return 4;
                    }

                    if(intCharCounts[2] + 1 < minOfFive(intCharCounts[5], intCharCounts[1], intCharCounts[4], intCharCounts[3], intCharCounts[0])) {
                        return 2;
                    }

                    if(intCharCounts[3] + 1 < minOfFive(intCharCounts[5], intCharCounts[1], intCharCounts[4], intCharCounts[2], intCharCounts[0])) {
                        return 3;
                    }

                    if(intCharCounts[1] + 1 < minOfFour(intCharCounts[0], intCharCounts[5], intCharCounts[4], intCharCounts[2])) {
                        if(intCharCounts[1] < intCharCounts[3]) {
                            return 1;
                        }

                        if(intCharCounts[1] == intCharCounts[3]) {
                            int p = startpos + i + 1;

                            while(p < msg.length()) {
                                char tc = msg.charAt(p);
                                if(isX12Separator(tc)) {
                                    return 3;
                                }

                                if(!isX12Char(tc)) {
                                    break;
                                }

                                ++p;
                            }

                            return 1;
                        }
                    }
                }
            }

            Arrays.fill(charsProcessed, (byte)0);
            Arrays.fill(intCharCounts, 0);
            int minCost = computeCosts(charCounts, intCharCounts, 2147483647, charsProcessed);
            int minCount = sumBytes(charsProcessed);
            if(intCharCounts[0] == minCost) {
                return 0;
            } else if(minCount != 1) {
                return 1;
            } else if(charsProcessed[5] > 0) {
                return 5;
            } else if(charsProcessed[4] > 0) {
                return 4;
            } else if(charsProcessed[2] > 0) {
                return 2;
            } else {
                return charsProcessed[3] > 0?3:1;
            }
        }
    }

    public static boolean isX12Char(char c) {
        return isX12Separator(c) || c == 32 || c >= 48 && c <= 57 || c >= 65 && c <= 90;
    }

    public static String encodeHighLevel(String data) {
        return encodeHighLevel(data, EncodeHint.FORCE_NONE, (Dimension)null, (Dimension)null, false);
    }

    public static String encodeHighLevel(String data, EncodeHint shape, Dimension minSize, Dimension maxSize) {
        return encodeHighLevel(data, shape, minSize, maxSize, false);
    }

    public static String encodeHighLevel(String data, EncodeHint shape, Dimension minSize, Dimension maxSize, boolean fnc1) {
        C40Encoder c40Encoder = new C40Encoder();
        EncoderState[] encoders = new EncoderState[]{new AsciiEncoder(), c40Encoder, new TextEncoder(), new X12Encoder(), new EdifactEncoder(), new Base256Encoder()};
        int encodingMode = 0;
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

        if(fnc1) {
            c40Encoder.encodeMaximal(context);
            encodingMode = context.getNewEncoding();
            context.resetEncoderSignal();
        }

        while(context.hasMoreCharacters()) {
            encoders[encodingMode].encode(context);
            if(context.getNewEncoding() >= 0) {
                encodingMode = context.getNewEncoding();
                context.resetEncoderSignal();
            }
        }

        int codewordCount = context.getCodewordCount();
        context.updateSymbolInfo();
        int dimension = context.getSymbolInfo().getDataCapacity();
        if(codewordCount < dimension && encodingMode != 0 && encodingMode != 5 && encodingMode != 4) {
            context.writeCodeword(CODEWORD_FNC1);
        }

        StringBuilder codewords = context.getCodewords();
        if(codewords.length() < dimension) {
            codewords.append(CODEWORD_PAD);
        }

        while(codewords.length() < dimension) {
            codewords.append(padCharAt(codewords.length() + 1));
        }

        return context.getCodewords().toString();
    }

    public static int encodeFixedRun(CharSequence msg, int startpos, int mode) {
        int newMode = chooseEncodingMode(msg, startpos, mode);
        int endpos;
        int p;
        if(mode == 3 && newMode == 3) {
            endpos = Math.min(startpos + 3, msg.length());

            for(p = startpos; p < endpos; ++p) {
                if(!isX12Char(msg.charAt(p))) {
                    return 0;
                }
            }
        } else if(mode == 4 && newMode == 4) {
            endpos = Math.min(startpos + 4, msg.length());

            for(p = startpos; p < endpos; ++p) {
                if(!isPrintableAscii(msg.charAt(p))) {
                    return 0;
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

    public static int computeCosts(float[] charCounts, int[] intCharCounts, int min, byte[] charsProcessed) {
        for(int i = 0; i < 6; ++i) {
            intCharCounts[i] = (int)Math.ceil((double)charCounts[i]);
            int current = intCharCounts[i];
            if(min > current) {
                min = current;
                Arrays.fill(charsProcessed, (byte)0);
            }

            if(min == current) {
                ++charsProcessed[i];
            }
        }

        return min;
    }

    public static int sumBytes(byte[] array) {
        int sum = 0;

        for(int i = 0; i < 6; ++i) {
            sum = (int)((long)sum + (long)array[i]);
        }

        return sum;
    }

    public static int countLeadingDigits(CharSequence msg, int startpos) {
        int len = msg.length();

        int idx;
        for(idx = startpos; idx < len && isDigit(msg.charAt(idx)); ++idx) {
            ;
        }

        return idx - startpos;
    }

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
