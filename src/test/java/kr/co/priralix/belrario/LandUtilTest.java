/*
 * Checks lot numbers read from PNU strings and the Korean wording of amounts in 원, 만 and 억.
 */
package kr.co.priralix.belrario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class LandUtilTest {

    @Test
    public void lotNumbersFromPnu() {
        assertEquals("12", LandUtil.toLotNumber("4183025021100120000"));
        assertEquals("13-1", LandUtil.toLotNumber("4183025021100130001"));
        // A PNU two digits short must throw IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> LandUtil.toLotNumber("41830250211001200"));
    }

    @Test
    public void amountsInManAreWrittenInWonManAndEok() {
        // Amounts are given in units of 만 (10,000 won). So 0.5 is 5,000원, 1234.7 drops its
        // fraction, and 123456 splits into 12억 and 3,456만 because 1억 is 10,000만.
        assertEquals("5,000원", LandUtil.formatAreaKorean(0.5f));
        assertEquals("2.5만", LandUtil.formatAreaKorean(2.5f));
        assertEquals("1,234만", LandUtil.formatAreaKorean(1234.7f));
        assertEquals("12억 3,456만", LandUtil.formatAreaKorean(123456f));
        assertEquals("2억", LandUtil.formatAreaKorean(20000f));

        assertEquals("50만", LandUtil.formatPriceKorean(50f));
        // Prices are also in 만: 250 reads as 2.5백 and 1500 as 1.5천, meaning 2.5 백만 and 1.5 천만.
        assertEquals("2.5백", LandUtil.formatPriceKorean(250f));
        assertEquals("1.5천", LandUtil.formatPriceKorean(1500f));
        assertEquals("2.5억", LandUtil.formatPriceKorean(25000f));
    }
}
