package com.intel.authenticate.utils.commonutils;

import java.io.ByteArrayOutputStream;

/**
 * Decodes the PIN text the PC shows, written in Crockford's Base32: symbols 0-9 and A-Z without
 * I, L, O and U, case-insensitive, with I and L read as 1 and O as 0. Each symbol gives 5 bits,
 * most significant first; bits left over that do not fill a byte are dropped. Hyphens and any
 * other symbol outside the alphabet are skipped, so a mistyped PIN decodes to a PIN that does not
 * match rather than failing.
 */
public class CrockfordBase32 {

    private static final String ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ";

    private static int symbolValue(char symbol) {
        switch (symbol) {
            case 'I':
            case 'L':
                return 1;
            case 'O':
                return 0;
            default:
                return ALPHABET.indexOf(symbol);
        }
    }

    public static byte[] decode(String text) {
        ByteArrayOutputStream decoded = new ByteArrayOutputStream();
        int bits = 0;
        int bitCount = 0;
        for (char symbol : text.toUpperCase().toCharArray()) {
            int value = symbolValue(symbol);
            if (value < 0) {
                continue;
            }
            bits = (bits << 5) | value;
            bitCount += 5;
            if (bitCount >= 8) {
                bitCount -= 8;
                decoded.write(bits >> bitCount);
                bits &= (1 << bitCount) - 1;
            }
        }
        return decoded.toByteArray();
    }
}
