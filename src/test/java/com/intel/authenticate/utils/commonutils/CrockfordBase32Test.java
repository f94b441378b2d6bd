/*
 * Checks CrockfordBase32.decode: it packs five bits per symbol into bytes, drops leftover bits
 * short of a byte, and accepts either case, aliases and separators.
 */
package com.intel.authenticate.utils.commonutils;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

public class CrockfordBase32Test {
    private static final byte[] HELLO = "Hello".getBytes(StandardCharsets.US_ASCII);

    @Test
    public void packsFiveBitsASymbolAndDropsTheBitsLeftOver() {
        // 01001 00001 10010 10110 11000 11011 00011 01111 = 48 65 6C 6C 6F
        assertArrayEquals(HELLO, CrockfordBase32.decode("91JPRV3F"));
        // ZZ gives ten one-bits, so eight make 0xff and two are dropped. A lone Z gives five bits,
        // too few for a byte, so the result is empty.
        assertArrayEquals(new byte[]{(byte) 0xff}, CrockfordBase32.decode("ZZ"));
        assertArrayEquals(new byte[0], CrockfordBase32.decode("Z"));
        assertArrayEquals(HELLO, CrockfordBase32.decode("91JPRV3F0"));
    }

    @Test
    public void readsAliasesAnyCaseAndSkipsWhatIsNotASymbol() {
        assertArrayEquals(HELLO, CrockfordBase32.decode("9i-jPrv3f"));
        assertArrayEquals(HELLO, CrockfordBase32.decode("9L JPRUV3F"));
        assertArrayEquals(new byte[]{0}, CrockfordBase32.decode("Oo"));
    }
}
