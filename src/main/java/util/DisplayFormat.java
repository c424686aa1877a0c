/*
 * Rounds half up through BigDecimal, so 2.345 at two places gives 2.35, and supplies the two-place
 * default.
 */
package util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class DisplayFormat {

    /**
     * Amounts are kept to this many decimal places.
     */
    private static final int DEFAULT_DECIMAL_POINT = 2;

    public static double getRoundedDecimal(double value, int decimalPoints) {
        return BigDecimal.valueOf(value).setScale(decimalPoints, RoundingMode.HALF_UP).doubleValue();
    }

    public static int getDefaultDecimalPoint() {
        return DEFAULT_DECIMAL_POINT;
    }
}
