/*
 * Records each business metric as one info log line in key=value form; the time is printed as date
 * and time of day from the same argument, and the labels use the map's toString.
 */
package kd.macc.cad.common.helper;

import java.util.Date;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 业务指标：每条指标（应用、表单、指标名、时间、标签、耗时）写一行指标日志。
 */
public class MaccBizMetricsServiceHelper {

    private static final Log logger = LogFactory.getLog(MaccBizMetricsServiceHelper.class);

    public static void record(String appNum, String formId, String metric, Date time, Map<String, String> labels,
                              long elapsedMs) {
        logger.info(String.format("bizmetric app=%s form=%s metric=%s time=%tF %<tT labels=%s elapsed=%sms", appNum,
                formId, metric, time, labels, elapsedMs));
    }
}
