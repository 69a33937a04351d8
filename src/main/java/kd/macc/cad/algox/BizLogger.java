/*
 * Records timed progress entries for a calculation task. Each entry is stored through
 * TaskServiceHelper.addTaskDetail under the current cost type and task id, and is also echoed to
 * the class logger. The write methods share methodStartTime, so each entry's duration runs from
 * the previous entry, or from construction, up to now.
 */
package kd.macc.cad.algox;

import java.io.Serializable;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.algox.calc.helper.TaskServiceHelper;

public class BizLogger implements Serializable {
	private static final Log logger = LogFactory.getLog(BizLogger.class);
	/**
	 * Construction time; finish and getTotalTime measure from here rather than from
	 * methodStartTime.
	 */
	private long startTime = System.currentTimeMillis();
	private long methodStartTime = System.currentTimeMillis();
	private long taskId = 0;
	private Long costTypeId = 0l;

	public Long getCostTypeId() {
		return costTypeId;
	}

	public void setCostTypeId(Long costTypeId) {
		this.costTypeId = costTypeId;
	}

	public long getTaskId() {
		return taskId;
	}

	public void setTaskId(long taskId) {
		this.taskId = taskId;
	}

	public void writeDebug(String catalog, String desc) {
		write(9, catalog, desc);
	}


	public void writeInfo(String catalog, String desc) {
		write(3, catalog, desc);
	}

	public void writeInfoNew(String catalog, String desc, long startTime,long endTime) {
		writeNew(3, catalog, desc,startTime,endTime);
	}

	/**
	 * A KDBizException keeps its own message; any other exception is replaced by a fixed localized
	 * message, so its details are not stored.
	 */
	public void writeError(String catalog, Exception exp) {
		StringBuilder sb = new StringBuilder();
		if (exp instanceof KDBizException) {
			write(2, catalog,exp.getMessage());
			return;
		} else {
			sb.append(ResManager.loadKDString("卷算发生异常，请联系技术人员分析。", "BizLogger_1", "macc-cad-algox", new Object[0]));
		}
		write(2, catalog,sb.toString());
	}

	private void writeNew(int errorType,String catalog,String desc,long startTime,long endTime){
		long duration = endTime-startTime;
		write2db(errorType, startTime, duration, catalog, desc);
	}


	/**
	 * methodStartTime moves to now before the duration is taken, so the next entry starts here: a
	 * previous write at 1000 ms and this one at 1500 ms store an entry stamped 1000 with a
	 * duration of about 500.
	 */
	private void write(int errorType, String catalog,String desc) {
		long startTime = methodStartTime ;
		methodStartTime = System.currentTimeMillis();
		long duration = System.currentTimeMillis() - startTime;
		write2db(errorType,startTime,duration,catalog, desc);
	}

	private void write2db(int errorType,long startTime,long duration ,String catalog,String desc){
		// debug entries (9) are only logged, not stored
		if(errorType != 9){
			try {
				TaskServiceHelper.addTaskDetail(this.getCostTypeId(), this.getTaskId(), new Date(startTime), duration, errorType, catalog, desc);
			} catch (Exception exp) {
				logger.error("写入日志错误", exp);
			}
		}
		if (errorType == 2) {
			logger.error(String.format("%s耗时%sms:%s", catalog, duration, desc));
		} else {
			logger.info(String.format("%s耗时%sms:%s", catalog, duration, desc));
		}
	}

	/**
	 * Unlike write2db, a failure in addTaskDetail is not caught here and reaches the caller; the
	 * entry is logged at error level whatever its content.
	 */
	public void finish(String catalog, String desc) {
		long duration = getTotalTime();
		TaskServiceHelper.addTaskDetail(this.getCostTypeId(), this.getTaskId(), new Date(this.startTime),duration , 3, catalog, desc);
		logger.error(String.format("%s耗时%sms:%s", catalog, duration, desc));
	}

	public long getTotalTime() {
		return System.currentTimeMillis() - startTime;
	}
}
