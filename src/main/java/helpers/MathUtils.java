package helpers;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class MathUtils {

    /** The value rounded half up to the given number of decimal places. */
    public static double round(double value, int places) {
        return BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).doubleValue();
    }
}
