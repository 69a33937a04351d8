/*
 * Writes debug messages for one allocation report at info level, one log line per call, with
 * nothing kept in memory.
 */
package kd.macc.cad.algox.mfgfee.helper;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 收集一次分配（分配报告 reportId）的调试信息，按标题逐行写入日志。
 */
public class DebugInfoMsgHandler {

    private static final Log logger = LogFactory.getLog(DebugInfoMsgHandler.class);

    private final Long reportId;

    public DebugInfoMsgHandler(Long reportId) {
        this.reportId = reportId;
    }

    public void addMsg(String title, String msg) {
        // For example, reportId 5, title "t" and msg "m" log as "分配报告5-t：m".
        logger.info(String.format("分配报告%s-%s：%s", reportId, title, msg));
    }
}
