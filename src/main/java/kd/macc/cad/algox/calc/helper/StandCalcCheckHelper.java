/*
 * Runs the legality checks that come before a standard cost calculation. Each check entry point
 * loads the configured check items and flags the by-product standard cost checker if one is
 * selected. It then builds a CalcCheckContext from the StandCostCalcParam and executes the check
 * actions for the chosen calculation type. Finally it writes counts, failed products and a log
 * timestamp back onto the same parameter object. The remaining helpers walk configured-BOM parent
 * links recursively to collect top-level material keys and path text, and parse wizard
 * material-scope strings into a material set.
 */
package kd.macc.cad.algox.calc.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.calc.checker.CheckerConstant;
import kd.macc.cad.algox.calc.pojo.ConfigBomInfo;
import kd.macc.cad.algox.input.StandCostCalcParam;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.common.check.AbstractCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckHelper;

/**
 * Stateless static helper; every method works only through its arguments and the service helpers
 * it calls.
 */
public class StandCalcCheckHelper {

    private static final Log logger = LogFactory.getLog(StandCalcCheckHelper.class);

    /**
     * Single-pass check for tracking-number or regular calculation. It mutates standCostCalcParam
     * (checker flag, success and failed products, the params timestamp) and finishes by setting
     * the check task's progress to 100 with a status code that depends on the counts.
     */
    public static void doCheck(StandCostCalcParam standCostCalcParam) {

        // Base task type; tracking-number calculation appends "_sale" to pick a different action
        // set, while the context below keeps the base type.
        String calType = "cad_stdcalcnew";
        DynamicObjectCollection checkItems =
            CalcCheckHelper.getCheckItems(calType, new ArrayList<>(standCostCalcParam.getCheckItemIdSet()),
                standCostCalcParam.getAppNum());
        // Stops at the first item matching either by-product cost checker id, so the flag is set
        // once at most and is never cleared here.
        for (DynamicObject checkItem : checkItems) {
            if (CheckerConstant.ACA_BYPRODUCTSSTDCOSTINVALI_ITME.equals(checkItem.getLong("checkitemid"))
                || CheckerConstant.SCA_BYPRODUCTSSTDCOSTINVALI_ITME.equals(checkItem.getLong("checkitemid"))) {
                standCostCalcParam.setExecutByProductsStdCostChecker(true);
                break;
            }
        }
        CalcCheckContext calcCheckContext = new CalcCheckContext();
        calcCheckContext.setCheckResultId(standCostCalcParam.getCheckTaskId());
        calcCheckContext.setTaskId(standCostCalcParam.getTaskId());
        calcCheckContext.setTaskType(calType);
        // A fresh global id is generated on every call, so repeated checks on the same task get
        // distinct ids.
        calcCheckContext.setGlobalId(DBServiceHelper.genGlobalLongId());
        // Maps checkType 2 to check mode 1 and any other value, including 1 or 0, to mode 2.
        calcCheckContext.setCheckMode(standCostCalcParam.getCheckType() == 2 ? 1 : 2);
        calcCheckContext.setCostTypeId(standCostCalcParam.getCostTypeId());
        calcCheckContext.setAppNum(standCostCalcParam.getAppNum());
        calcCheckContext.getParams().put("calcDate", standCostCalcParam.getCalcDate());
        calcCheckContext.getParams().put("standCostCalcParam", standCostCalcParam);
        List<AbstractCalcCheckAction> checkActionList = new ArrayList<>(10);
        // The action set is chosen by isTrackCalc. The batch variant chooses by isOnlyConfigCalc
        // instead.
        if (standCostCalcParam.isTrackCalc()) {// 跟踪号计算 校验动作
            List<AbstractCalcCheckAction> saleCheckActionList =
                CalcCheckHelper.getCheckActionList(calcCheckContext, new ArrayList<>(standCostCalcParam.getCheckItemIdSet()),
                    calType + "_sale", standCostCalcParam.getAppNum());
            checkActionList.addAll(saleCheckActionList);
        } else {// 常规计算 校验动作
            List<AbstractCalcCheckAction> comCheckActionList =
                CalcCheckHelper.getCheckActionList(calcCheckContext, new ArrayList<>(standCostCalcParam.getCheckItemIdSet()),
                    calType, standCostCalcParam.getAppNum());
            checkActionList.addAll(comCheckActionList);
        }
        // 执行校验动作
        for (AbstractCalcCheckAction action : checkActionList) {
            action.execute();
        }
        // Both counts default to 0 when no actions were loaded, which leads to the final "neither"
        // progress branch.
        Long failCount = 0L;
        Long remindCount = 0L;
        // Counts and failed product keys are read only from the first action's context. An empty
        // action list leaves the success products untouched.
        if (!CadEmptyUtils.isEmpty(checkActionList)) {
            failCount = checkActionList.get(0).getContext().getFailCount();
            remindCount = checkActionList.get(0).getContext().getRemindCount();
            // Failed keys are removed from the success set first, and the same collection is then
            // stored as the failed materials, so a product key ends up in only one of the two.
            standCostCalcParam.getCheckSuccessProducts().removeAll(checkActionList.get(0).getContext().getFailProductKeycols());
            standCostCalcParam.setCheckFailMaterials(checkActionList.get(0).getContext().getFailProductKeycols());
        }
        // Written unconditionally, before the failure and remind counts are consulted.
        standCostCalcParam.getBizLogger().writeInfo(
            ResManager.loadKDString("合法性检查", "StandCalcCheckHelper_0", "macc-cad-algox", new Object[0]),
            ResManager.loadKDString("检查成功", "StandCalcCheckHelper_1", "macc-cad-algox", new Object[0]));
        //设置最新计算日志时间戳
        Long latestTimeStamp = getLatestTimeStamp(standCostCalcParam.getTaskId());
        // Records the newest task execution log timestamp present at this point, or 0 when the
        // task has no log rows.
        standCostCalcParam.getParams().put("checkLogTimeStamp", latestTimeStamp);
        // Failures take precedence over reminders. For example, failCount 3 with remindCount 5
        // gives status 2, failCount 0 with remindCount 5 gives 5, and both 0 gives 3.
        if (failCount > 0) {
            TaskServiceHelper.updateProgress(standCostCalcParam.getCostTypeId(),
                Long.valueOf(standCostCalcParam.getCheckTaskId()), 100, 2);
        } else if (remindCount > 0) {
            TaskServiceHelper.updateProgress(standCostCalcParam.getCostTypeId(),
                Long.valueOf(standCostCalcParam.getCheckTaskId()), 100, 5);
        } else {
            TaskServiceHelper.updateProgress(standCostCalcParam.getCostTypeId(),
                Long.valueOf(standCostCalcParam.getCheckTaskId()), 100, 3);
        }
    }

    /**
     * Returns the largest "timestamp" among cad_taskexecutelog rows for the task, by sorting
     * descending and taking the first row, or 0 when there are none.
     */
    private static Long getLatestTimeStamp(Long taskId) {

        QFilter filter = new QFilter("task", "=", taskId);
        DynamicObjectCollection dynamicObjects =
            QueryServiceHelper.query("cad_taskexecutelog", "timestamp", new QFilter[] {filter}, "timestamp desc");
        if (CadEmptyUtils.isEmpty(dynamicObjects)) {
            return 0L;
        }
        return dynamicObjects.get(0).getLong("timestamp");
    }

    /**
     * Batch variant. The caller must pass failRemindCount with at least two non-null entries,
     * since += unboxes them. Index 0 accumulates failures and index 1 reminders across calls.
     * Unlike doCheck, this method does not touch success products, the timestamp or task progress,
     * so the caller must finish those steps.
     */
    public static void doBatchCheck(StandCostCalcParam standCostCalcParam, int batchSize, Long[] failRemindCount) {

        String calType = "cad_stdcalcnew";
        DynamicObjectCollection checkItems =
            CalcCheckHelper.getCheckItems(calType, new ArrayList<>(standCostCalcParam.getCheckItemIdSet()),
                standCostCalcParam.getAppNum());
        for (DynamicObject checkItem : checkItems) {
            if (CheckerConstant.ACA_BYPRODUCTSSTDCOSTINVALI_ITME.equals(checkItem.getLong("checkitemid"))
                || CheckerConstant.SCA_BYPRODUCTSSTDCOSTINVALI_ITME.equals(checkItem.getLong("checkitemid"))) {
                standCostCalcParam.setExecutByProductsStdCostChecker(true);
                break;
            }
        }
        CalcCheckContext calcCheckContext = new CalcCheckContext();
        calcCheckContext.setCheckResultId(standCostCalcParam.getCheckTaskId());
        calcCheckContext.setTaskId(standCostCalcParam.getTaskId());
        calcCheckContext.setTaskType(calType);
        calcCheckContext.setGlobalId(DBServiceHelper.genGlobalLongId());
        calcCheckContext.setCheckMode(standCostCalcParam.getCheckType() == 2 ? 1 : 2);
        calcCheckContext.setCostTypeId(standCostCalcParam.getCostTypeId());
        calcCheckContext.setAppNum(standCostCalcParam.getAppNum());
        calcCheckContext.getParams().put("calcDate", standCostCalcParam.getCalcDate());
        calcCheckContext.getParams().put("standCostCalcParam", standCostCalcParam);
        List<AbstractCalcCheckAction> checkActionList = new ArrayList<>(10);
        // Configuration-only calculation uses the "_sale" batch actions, and everything else uses
        // the base type. batchSize is passed through to the action factory.
        if (standCostCalcParam.isOnlyConfigCalc()) {// 配置计算 校验动作
            List<AbstractCalcCheckAction> saleCheckActionList = CalcCheckHelper.getBatchCheckActionList(calcCheckContext,
                new ArrayList<>(standCostCalcParam.getCheckItemIdSet()), calType + "_sale",
                batchSize, standCostCalcParam.getAppNum());
            checkActionList.addAll(saleCheckActionList);
        } else {// 常规计算 校验动作
            List<AbstractCalcCheckAction> comCheckActionList = CalcCheckHelper.getBatchCheckActionList(calcCheckContext,
                new ArrayList<>(standCostCalcParam.getCheckItemIdSet()), calType, batchSize, standCostCalcParam.getAppNum());
            checkActionList.addAll(comCheckActionList);
        }
        for (AbstractCalcCheckAction action : checkActionList) {
            action.execute();
        }
        if (!CadEmptyUtils.isEmpty(checkActionList)) {
            // Adds to rather than replaces the running totals. For example, {2, 1} plus a batch
            // with 3 failures and 0 reminders becomes {5, 1}.
            failRemindCount[0] += checkActionList.get(0).getContext().getFailCount();
            failRemindCount[1] += checkActionList.get(0).getContext().getRemindCount();
        }
        standCostCalcParam.getBizLogger().writeInfo(
            ResManager.loadKDString("合法性检查", "StandCalcCheckHelper_0", "macc-cad-algox", new Object[0]),
            ResManager.loadKDString("检查成功", "StandCalcCheckHelper_1", "macc-cad-algox", new Object[0]));
    }

    /**
     * Same flow as doCheck, but always uses the "_sale" check items and actions regardless of the
     * tracking or configuration flags.
     */
    public static void doCheckForStruct(StandCostCalcParam standCostCalcParam) {

        String calType = "cad_stdcalcnew_sale";
        DynamicObjectCollection checkItems =
            CalcCheckHelper.getCheckItems(calType, new ArrayList<>(standCostCalcParam.getCheckItemIdSet()),
                standCostCalcParam.getAppNum());
        for (DynamicObject checkItem : checkItems) {
            if (CheckerConstant.ACA_BYPRODUCTSSTDCOSTINVALI_ITME.equals(checkItem.getLong("checkitemid"))
                || CheckerConstant.SCA_BYPRODUCTSSTDCOSTINVALI_ITME.equals(checkItem.getLong("checkitemid"))) {
                standCostCalcParam.setExecutByProductsStdCostChecker(true);
                break;
            }
        }
        CalcCheckContext calcCheckContext = new CalcCheckContext();
        calcCheckContext.setCheckResultId(standCostCalcParam.getCheckTaskId());
        calcCheckContext.setTaskId(standCostCalcParam.getTaskId());
        // The context carries the base task type even though items and actions were loaded under
        // the "_sale" type.
        calcCheckContext.setTaskType("cad_stdcalcnew");
        calcCheckContext.setGlobalId(DBServiceHelper.genGlobalLongId());
        calcCheckContext.setCheckMode(standCostCalcParam.getCheckType() == 2 ? 1 : 2);
        calcCheckContext.setCostTypeId(standCostCalcParam.getCostTypeId());
        calcCheckContext.setAppNum(standCostCalcParam.getAppNum());
        calcCheckContext.getParams().put("calcDate", standCostCalcParam.getCalcDate());
        calcCheckContext.getParams().put("standCostCalcParam", standCostCalcParam);
        List<AbstractCalcCheckAction> checkActionList = CalcCheckHelper.getCheckActionList(calcCheckContext,
            new ArrayList<>(standCostCalcParam.getCheckItemIdSet()), calType, standCostCalcParam.getAppNum());
        for (AbstractCalcCheckAction action : checkActionList) {
            action.execute();
        }
        Long failCount = 0L;
        Long remindCount = 0L;
        if (!CadEmptyUtils.isEmpty(checkActionList)) {
            failCount = checkActionList.get(0).getContext().getFailCount();
            remindCount = checkActionList.get(0).getContext().getRemindCount();
            standCostCalcParam.getCheckSuccessProducts().removeAll(checkActionList.get(0).getContext().getFailProductKeycols());
            standCostCalcParam.setCheckFailMaterials(checkActionList.get(0).getContext().getFailProductKeycols());
        }
        standCostCalcParam.getBizLogger().writeInfo(
            ResManager.loadKDString("合法性检查", "StandCalcCheckHelper_0", "macc-cad-algox", new Object[0]),
            ResManager.loadKDString("检查成功", "StandCalcCheckHelper_1", "macc-cad-algox", new Object[0]));
        //设置最新计算日志时间戳
        Long latestTimeStamp = getLatestTimeStamp(standCostCalcParam.getTaskId());
        standCostCalcParam.getParams().put("checkLogTimeStamp", latestTimeStamp);
        if (failCount > 0) {
            TaskServiceHelper.updateProgress(standCostCalcParam.getCostTypeId(),
                Long.valueOf(standCostCalcParam.getCheckTaskId()), 100, 2);
        } else if (remindCount > 0) {
            TaskServiceHelper.updateProgress(standCostCalcParam.getCostTypeId(),
                Long.valueOf(standCostCalcParam.getCheckTaskId()), 100, 5);
        } else {
            TaskServiceHelper.updateProgress(standCostCalcParam.getCostTypeId(),
                Long.valueOf(standCostCalcParam.getCheckTaskId()), 100, 3);
        }
    }

    /**
     * Depth-first walk up the parents of a configured-BOM key. Every key with no parents, and
     * every parent whose own pid is empty, is added to calcLevelMats. At each top reached, the
     * current tempPath plus a full-width separator is appended to path. path and tempPath are
     * shared across the whole recursion.
     */
    public static void getCalcTopLevelMat(String keycol, Map<String, Set<Long>> configBomKeycolPidsMap,
        Map<Long, ConfigBomInfo> idConfigBomInfoMap, Set<String> calcLevelMats, StringBuilder path,
        StringBuilder tempPath) {

        // A null or empty parent map ends the walk without recording anything, not even the
        // starting key.
        if (CadEmptyUtils.isEmpty(configBomKeycolPidsMap)) {
            return;
        }
        Set<Long> pids = configBomKeycolPidsMap.get(keycol);
        // A key absent from the map, or mapped to an empty set, counts as top level.
        if (CadEmptyUtils.isEmpty(pids)) {
            calcLevelMats.add(keycol);
            path.append(tempPath).append('；');
            // Trims tempPath only when it has at least two "->" segments. For example, "A->B"
            // splits into 2 parts and is cut back at its last "->", while a lone "A" is left as
            // is.
            if (!CadEmptyUtils.isEmpty(tempPath.toString()) && tempPath.toString().split("->").length > 1) {
                tempPath.delete(tempPath.toString().lastIndexOf("->"), tempPath.toString().length() - 1);
            }
            return;
        }

        // Parent ids with no ConfigBomInfo are skipped, so dangling ids neither stop the walk nor
        // get recorded.
        for (Long pid : pids) {
            ConfigBomInfo configBomInfo = idConfigBomInfoMap.get(pid);
            if (configBomInfo == null) {
                continue;
            }
            if (CadEmptyUtils.isEmpty(configBomInfo.getPid())) {
                calcLevelMats.add(configBomInfo.getKeycol());
            }
            // A parent whose key equals the current key is not followed, which stops direct
            // self-references from recursing. Longer cycles are not checked here.
            if (!keycol.equals(configBomInfo.getKeycol())) {
                tempPath.append("->").append(configBomInfo.getKeycol());
                getCalcTopLevelMat(configBomInfo.getKeycol(), configBomKeycolPidsMap, idConfigBomInfoMap, calcLevelMats, path,
                    tempPath);
            }
        }
    }

    /**
     * Overload that walks parents by material id instead of key. Since one material can appear in
     * several configured-BOM entries, the top-level case records every entry with that material.
     */
    public static void getCalcTopLevelMat(Long materialId, Map<Long, Set<Long>> configBomKeycolPidsMap,
        Map<Long, ConfigBomInfo> idConfigBomInfoMap, Set<String> calcLevelMats, StringBuilder path, StringBuilder tempPath) {

        if (CadEmptyUtils.isEmpty(configBomKeycolPidsMap)) {
            return;
        }
        Set<Long> pids = configBomKeycolPidsMap.get(materialId);
        if (CadEmptyUtils.isEmpty(pids)) {
            // Linear scan of all entries for each top-level material, so the cost grows with the
            // size of idConfigBomInfoMap. Each match appends path and may trim tempPath again,
            // once per match.
            for (Map.Entry<Long, ConfigBomInfo> entry : idConfigBomInfoMap.entrySet()) {
                ConfigBomInfo value = entry.getValue();
                if (materialId.equals(value.getMaterial())) {
                    calcLevelMats.add(value.getKeycol());
                    path.append(tempPath).append('；');
                    if (!CadEmptyUtils.isEmpty(tempPath.toString()) && tempPath.toString().split("->").length > 1) {
                        tempPath.delete(tempPath.toString().lastIndexOf("->"), tempPath.toString().length() - 1);
                    }
                }
            }
            return;
        }

        for (Long pid : pids) {
            ConfigBomInfo configBomInfo = idConfigBomInfoMap.get(pid);
            if (configBomInfo == null) {
                continue;
            }
            if (CadEmptyUtils.isEmpty(configBomInfo.getPid())) {
                calcLevelMats.add(configBomInfo.getKeycol());
            }
            // Recursion is skipped when the parent has the same material as the current node, and
            // comparison is by material id rather than key.
            if (!materialId.equals(configBomInfo.getMaterial())) {
                tempPath.append("->").append(configBomInfo.getKeycol());
                getCalcTopLevelMat(configBomInfo.getMaterial(), configBomKeycolPidsMap, idConfigBomInfoMap, calcLevelMats, path,
                    tempPath);
            }
        }
    }

    /**
     *
     * @param matCalcProps // 物料属性 有值的 需要过滤出相应存货类别的 否则都需要处理。
     * @return 指定的物料集合
     */
    public static Set<String> getAppointMat(List<String> wizardMatScopInfos, List<String> matCalcProps) {

        // Returns an empty set when no scope strings are given, whatever matCalcProps holds.
        Set<String> appointMats = new HashSet<>(10);
        if (CadEmptyUtils.isEmpty(wizardMatScopInfos)) {
            return appointMats;
        }
        for (String wizardMatScopInfo : wizardMatScopInfos) {
            // Each scope string is "@"-separated and must have at least nine fields. Otherwise the
            // indexing below throws ArrayIndexOutOfBoundsException.
            String[] split = wizardMatScopInfo.split("@");
            // Field 3 must parse as a long, or NumberFormatException is thrown. Its emptiness
            // decides whether field 7 or field 8 is collected.
            Long trackNumId = Long.parseLong(split[3]);
            // With no property filter, every scope string contributes one material key.
            if (CadEmptyUtils.isEmpty(matCalcProps)) {
                if (CadEmptyUtils.isEmpty(trackNumId)) {
                    appointMats.add(split[7]);
                } else {
                    appointMats.add(split[8]);
                }
            } else {
                // Field 6 must be one of matCalcProps, or the string is skipped. For example, with
                // matCalcProps ["P"], a string whose field 6 is "Q" adds nothing.
                if (matCalcProps.contains(split[6])) {
                    if (CadEmptyUtils.isEmpty(trackNumId)) {
                        appointMats.add(split[7]);
                    } else {
                        appointMats.add(split[8]);
                    }

                }
            }
        }
        return appointMats;
    }

}
