/*
 * One method an implementation provides, taking the updated record ids and answering with a
 * boolean.
 */
package kd.sdk.macc.cad.extpoint;

import java.util.List;

/**
 * 扩展点 MACC_SCA_UPDATE_MATCOSTINFO：物料成本信息（cad_matcostinfo）更新后调用，参数为本次更新的记录 id。
 */
public interface IDealMatCostInfoAfterUpdate {

    boolean dealMatCostInfoByIds(List<Long> matCostInfoIds);
}
