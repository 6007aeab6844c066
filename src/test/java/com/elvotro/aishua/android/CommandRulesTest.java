/*
 * Pins the byte layouts of the card-data and card-number commands, and the phone-model rule,
 * against expected arrays and answers.
 */
package com.elvotro.aishua.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The command layouts and the phone rule that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class CommandRulesTest {

    @Test
    public void cardDataCommandLayoutAndCardNumberTimerByte() {
        byte[] random = {1, 2, 3, 4, 5, 6, 7, 8};
        // With control 0x02 and 8 random bytes, the command is header 00 02 03, timer 7, then
        // length 0x000B = 11. Those 11 bytes are control, random length 8, the 8 random bytes and
        // an extra-data length of 0.
        assertArrayEquals(new byte[] {0x00, 0x02, 0x03, 7, 0x00, 0x0B, 0x02, 8, 1, 2, 3, 4, 5, 6, 7, 8, 0},
                new CommandConstant().RRQUEST_CARDDATA(0x02, random, null, 7));
        assertArrayEquals(new byte[] {0x00, 0x02, 0x03, 7, 0x00, 0x05, 0x00, 0, 2, 0x11, 0x22},
                new CommandConstant().RRQUEST_CARDDATA(0, null, new byte[] {0x11, 0x22}, 7));
        // A timer of 0x107 comes out as 0x07, so only its low byte is kept.
        assertArrayEquals(new byte[] {0x00, 0x03, 0x00, 0x07, 0x00, 0x00}, new CommandConstant().RRQUEST_CARDNO(0x107));
    }

    @Test
    public void phoneTypeMatchesListedPhonesFromTheirMajorVersion() {
        assertTrue(PhoneType.mathes("HTC ONE X", "4.0.4"));
        // Major version 10 passes where 4 does, so versions compare as numbers rather than as
        // text.
        assertTrue(PhoneType.mathes("HTC ONE X", "10"));
        assertFalse(PhoneType.mathes("HTC ONE X", "3.2"));
        assertFalse(PhoneType.mathes("SAMSUNG GT-I9300", "4.0.4"));
    }

    @Test(expected = NumberFormatException.class)
    public void phoneTypeRefusesANonNumericMajorVersion() {
        PhoneType.mathes("HTC ONE X", "Q.1");
    }
}
