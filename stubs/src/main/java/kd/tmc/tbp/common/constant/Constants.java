// Replacement of the treasury base app (kd.tmc.tbp): shared numeric constants.
package kd.tmc.tbp.common.constant;

import java.math.BigDecimal;

/**
 * 常量
 */
public class Constants {

    public static final BigDecimal ZERO = BigDecimal.ZERO;

    public static final BigDecimal ONE_HUNDRED = new BigDecimal("100");

    /** -1，用于取反 */
    public static final BigDecimal _ONE = new BigDecimal("-1");
}
