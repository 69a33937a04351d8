/*
 * Static helper for guarded decimal division that returns zero instead of failing on a missing
 * operand or a zero divisor.
 */
package kd.macc.cad.algox.function;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.algox.BizLogger;

public class NumberUtils {

    /**
     * 除法：被除数为空得 0；除数为空或为 0 时记录 zeroDivisorMsg 并得 0（如基本批量为 0 的不处理）；
     * 否则按 scale 位四舍五入。
     */
    public static BigDecimal divide(BigDecimal dividend, BigDecimal divisor, BizLogger log, String zeroDivisorMsg,
                                    int scale) {
        if (dividend == null) {
            return BigDecimal.ZERO;
        }
        if (divisor == null || divisor.signum() == 0) {
            if (log != null) {
                log.writeInfo(ResManager.loadKDString("除数为0", "NumberUtils_0", "macc-cad-algox"), zeroDivisorMsg);
            }
            return BigDecimal.ZERO;
        }
        // Rounds half up at the given scale, e.g. 10 / 3 at scale 2 gives 3.33 and 2 / 3 gives
        // 0.67.
        return dividend.divide(divisor, scale, RoundingMode.HALF_UP);
    }
}
