/*
 * Blocks a standard cost calculation that saves records when existing records for a material
 * combination have already reached the allowed count. It does nothing without the parameter, when
 * records are not saved, or when old records are auto-replaced. Records of the cost type are
 * counted per material, auxiliary property, configured code, track number, project, lot and
 * keycol. Each group at or above the limit becomes a detail line and can mark its top-level
 * products as failed. The check fails if any line was added.
 */
package kd.macc.cad.algox.calc.checker;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.calc.helper.BomRuleSettingStdCalcHelper;
import kd.macc.cad.algox.calc.helper.StandCalcCheckHelper;
import kd.macc.cad.algox.calc.pojo.ConfigBomInfo;
import kd.macc.cad.algox.input.StandCostCalcParam;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;

/**
 * 标准成本计算执行
 * 标准成本计算记录档案
 */
public class StdCalcRecordCaseChecker extends AbstractSingleCalcCheckAction {
    @Override
    public void doCheck() {
        CalcCheckContext context = getContext();
        if (context.getParams().get("standCostCalcParam") == null)
            return;
        StandCostCalcParam standCostCalcParam = (StandCostCalcParam) getContext().getParams()
                .get("standCostCalcParam");
        if (!standCostCalcParam.isSaveRecord()) {
            return;
        }
        //如果是自动替换旧档案方案则跳过档案数量检查
        if (standCostCalcParam.isAutoReplaceRecord()) {
            return;
        }
        // The same keycol-to-parent mapping as the route checker; its keys also serve as the
        // keycol filter at 332.
        Map<String, Set<Long>> configBomKeycolPidsMap = new HashMap<>(16);
        Map<Long, ConfigBomInfo> idConfigBomMap = new HashMap<>(16);
        //构建配置BOM keycol与上级id的映射
        for (ConfigBomInfo configBomInfo : standCostCalcParam.getConfigBomInfoList()) {
            Set<Long> pids = configBomKeycolPidsMap.computeIfAbsent(configBomInfo.getKeycol(), p -> new HashSet<>());
            if (configBomInfo.getPid() != 0)
                pids.add(configBomInfo.getPid());
            if (configBomInfo.getPid() == 0)
                idConfigBomMap.put(configBomInfo.getId(), configBomInfo);
        }
        QFilter filter = new QFilter("costtype", "=", standCostCalcParam.getCostTypeId());
        // With an empty configured list, only the cost type filters, so every record of that cost
        // type is counted.
        if (!CadEmptyUtils.isEmpty(configBomKeycolPidsMap)) {
            filter.and(new QFilter("keycol", "in", configBomKeycolPidsMap.keySet()));
        }
        DataSet recordDataSet = QueryServiceHelper.queryDataSet("StdCalcRecordCaseChecker.doCheck", "cad_stdcalcrecord",
                "name,material,material.number materialnumber,material.name materialname,auxpty,configuredcode.number configuredcode," +
                        "tracknumber.number tracknumber,project.number project,lot,keycol", new QFilter[]{filter}, null);
        // After grouping, the name column holds the record count of each group. For example, three
        // records with the same material, keycol and auxiliary property and empty other fields
        // form one group with name 3.
        DataSet dataSet = recordDataSet.groupBy(new String[]{"material", "materialnumber", "materialname", "auxpty",
                "configuredcode", "tracknumber", "project", "lot", "keycol"})
                .count("name").finish();
        Set<Long> auxptyIds = new HashSet<>(16);
        // The copy is iterated to collect auxiliary ids, leaving dataSet itself unread for the
        // loop at 352.
        DataSet cpDataSet = dataSet.copy();
        while (cpDataSet.hasNext()) {
            Row row = cpDataSet.next();
            Long auxpty = row.getLong("auxpty");
            auxptyIds.add(auxpty);
        }
        Map<Long, String> auxptyMap = new HashMap<>(16);
        Map<String, String> typeNameMap = new HashMap<>(16);
        Map<Long, String> auxpValueMap = new HashMap<>(16);
        BomRuleSettingStdCalcHelper.getMatAuxptyInfo(auxptyIds, auxptyMap, typeNameMap, auxpValueMap);
        String error;
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            Integer recordCount = row.getInteger("name");
            // The comparison is inclusive: with a limit of 3, a group holding exactly 3 records is
            // already reported.
            if (recordCount >= standCostCalcParam.getRecordCount()) {
                CalcCheckDetailResultInfo detailinfo = new CalcCheckDetailResultInfo();
                String errorInfo = getErrorInfo(row, auxptyMap, typeNameMap, auxpValueMap);
                error = String.format(ResManager.loadKDString("%1$s已存在%2$s套档案，请删除后进行计算。", "StdCalcRecordCaseChecker_2", "macc-cad-algox", new Object[0]),
                        errorInfo, standCostCalcParam.getRecordCount());
                String keycol = row.getString("keycol");
                detailinfo.setCheckDetailResult(error);
                getSingleCheckContext().getCheckDetailResult().add(detailinfo);
                if (standCostCalcParam.isCalcCurLevel() && "2".equals(getSingleCheckContext().getCheckLevel())){
                    StringBuilder path = new StringBuilder();
                    StringBuilder tempPath = new StringBuilder(keycol);
                    StandCalcCheckHelper.getCalcTopLevelMat(keycol,configBomKeycolPidsMap,idConfigBomMap,getContext().getFailProductKeycols(),path,tempPath);
                }
            }
        }
        if (CadEmptyUtils.isEmpty(getSingleCheckContext().getCheckDetailResult()))
            return;
        //查看详情
        String result = ResManager.loadKDString("查看详情", "StdCalcRecordCaseChecker_1", "macc-cad-algox", new Object[0]);
        getSingleCheckContext().setCheckResult(result);
        getSingleCheckContext().setPass(false);
    }

    /**
     * Builds the quoted material text: number and name first, then optional segments in a fixed
     * order (auxiliary property, configured code, track number, project, lot), then a closing
     * quote. Number M1, name N1 and lot L1 give 物料“编码：M1；名称：N1；批号：L1”.
     */
    private String getErrorInfo(Row record, Map<Long, String> auxptyMap, Map<String, String> typeNameMap, Map<Long, String> auxpValueMap) {
        record.getLong("material");
        String number = record.getString("materialnumber");
        String name = record.getString("materialname");
        Long auxproperty = record.getLong("auxpty");
        String projectnum = record.getString("project");
        String tracknumbernum = record.getString("tracknumber");
        String configuredcodenum = record.getString("configuredcode");
        String lot = record.getString("lot");
        String error = String.format(ResManager.loadKDString("物料“编码：%1$s；名称：%2$s", "StdCalcRecordCaseChecker_3",
                "macc-cad-algox", new Object[0]), number, name);
        // Unlike the route checker, a missing auxiliary JSON still appends the auxiliary label
        // with empty text, and the trailing ';' after the last pair is kept.
        if (!CadEmptyUtils.isEmpty(auxproperty)) {
            String auxValueStr = auxptyMap.get(auxproperty);
            JSONObject value = (JSONObject) JSON.parse(auxValueStr);
            StringBuilder auxStr = new StringBuilder();
            if (value != null) {
                for (Map.Entry<String, Object> val : value.entrySet()) {
                    auxStr.append(typeNameMap.get(val.getKey())).append(':');
                    if (String.valueOf(val.getValue()).matches("[0-9]+") && auxpValueMap.containsKey(Long.parseLong(val.getValue().toString()))) {
                        auxStr.append(auxpValueMap.get(Long.parseLong(val.getValue().toString()))).append(';');
                    } else {
                        auxStr.append(val.getValue()).append(';');
                    }
                }
            }
            error += String.format(ResManager.loadKDString("；辅助属性：%s", "StdCalcRecordCaseChecker_4",
                    "macc-cad-algox", new Object[0]), auxStr);
        }
        // Each optional segment is appended only when its value is non-empty, so absent fields
        // leave no label.
        if (!CadEmptyUtils.isEmpty(configuredcodenum)) {
            error += String.format(ResManager.loadKDString("；配置号：%s", "StdCalcRecordCaseChecker_5",
                    "macc-cad-algox", new Object[0]), configuredcodenum);
        }
        if (!CadEmptyUtils.isEmpty(tracknumbernum)) {
            error += String.format(ResManager.loadKDString("；跟踪号：%s", "StdCalcRecordCaseChecker_6",
                    "macc-cad-algox", new Object[0]), tracknumbernum);
        }
        if (!CadEmptyUtils.isEmpty(projectnum)) {
            error += String.format(ResManager.loadKDString("；项目号：%s", "StdCalcRecordCaseChecker_7",
                    "macc-cad-algox", new Object[0]), projectnum);
        }
        if (!CadEmptyUtils.isEmpty(lot)) {
            error += String.format(ResManager.loadKDString("；批号：%s", "StdCalcRecordCaseChecker_8",
                    "macc-cad-algox", new Object[0]), lot);
        }
        error = error + "”";
        return error;
    }
}
