/*
 * Reads and writes the check results of a check task. getNoPassCheckItem collects the failing
 * items of a task into one line of names, and isExistNoPassCheckItem reduces that line to a flag.
 * createCyclePathCheck records a BOM cycle as a detail row on the cycle check item. It takes the
 * result level from the check scheme through getCheckLevel.
 */
package kd.macc.cad.algox.calc.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.algox.calc.checker.CheckerConstant;
import kd.macc.cad.algox.input.StandCostCalcParam;
import kd.macc.cad.algox.utils.CadEmptyUtils;

/**
 * 合法性检查结果（cad_calccheckresult）的查询与登记。
 * 检查结果 checkresult 存检查级别：2 强阻断（不通过），1 弱提醒。
 */
public class CalcCheckerHelper {

    /** 强阻断：检查不通过 */
    public static final String LEVEL_FAIL = "2";
    private static final String ENTITY_CHECKRESULT = "cad_calccheckresult";

    /**
     * 获取检查任务中不通过的检查项名称，多个以“、”连接；全部通过时返回空串
     *
     * @param checkItemIds 只看这些检查项，null 表示全部
     */
    public static String getNoPassCheckItem(Long costTypeId, Long checkTaskId, List<Long> checkItemIds) {
        // Without a check task there is nothing to look up, so the answer is the empty string, the
        // same as when every item passed.
        if (CadEmptyUtils.isEmpty(checkTaskId)) {
            return "";
        }
        QFilter filter = new QFilter("calctaskrecord", "=", checkTaskId);
        filter.and("checkresult", "=", LEVEL_FAIL);
        if (checkItemIds != null) {
            filter.and("checkitem", "in", checkItemIds);
        }
        // A linked set drops repeated item ids while keeping the order in which the results came
        // back.
        Set<Long> itemIds = new LinkedHashSet<>(16);
        for (DynamicObject result : QueryServiceHelper.query(ENTITY_CHECKRESULT, "checkitem", new QFilter[]{filter})) {
            itemIds.add(result.getLong("checkitem"));
        }
        if (itemIds.isEmpty()) {
            return "";
        }
        Map<Long, String> itemNames = new HashMap<>(16);
        for (DynamicObject item : QueryServiceHelper.query("cad_checkitem", "id,name",
                new QFilter[]{new QFilter("id", "in", itemIds)})) {
            itemNames.put(item.getLong("id"), item.getString("name"));
        }
        List<String> names = new ArrayList<>(itemIds.size());
        for (Long itemId : itemIds) {
            String name = itemNames.get(itemId);
            // An item with no name shows as its id. Example: failing items 5 and 7, where only 5
            // has the name "Loss", give "Loss、7".
            names.add(CadEmptyUtils.isEmpty(name) ? String.valueOf(itemId) : name);
        }
        return String.join("、", names);
    }

    public static boolean isExistNoPassCheckItem(Long costTypeId, Long checkTaskId) {
        // True when at least one check item of the task failed, counting all items.
        return !CadEmptyUtils.isEmpty(getNoPassCheckItem(costTypeId, checkTaskId, null));
    }

    /**
     * 上报BOM嵌套：登记“直接级次码循环”检查项不通过，明细记录嵌套的BOM路径
     *
     * @param bomTreePath 以“@”连接的BOM id路径
     */
    public static void createCyclePathCheck(StandCostCalcParam standCostCalcParam, String bomTreePath) {
        // Nothing is recorded when the run has no check task.
        if (CadEmptyUtils.isEmpty(standCostCalcParam.getCheckTaskId())) {
            return;
        }
        Long checkItemId = "aca".equals(standCostCalcParam.getAppNum()) ? CheckerConstant.ACA_DIRECTRANKCODECYCLE_ITME
                : CheckerConstant.SCA_DIRECTRANKCODECYCLE_ITME;
        QFilter filter = new QFilter("checkitem", "=", checkItemId);
        filter.and("calctaskrecord", "=", standCostCalcParam.getCheckTaskId());
        DynamicObject checkResult = BusinessDataServiceHelper.loadSingle(ENTITY_CHECKRESULT,
                "checkitem,calctaskrecord,checkresult,checkresultdesc,entryentity.seq,entryentity.errordesc,entryentity.suggest",
                new QFilter[]{filter});
        // There is one result row per check item and task: an existing row is reused and gets
        // another detail, otherwise a new row is made.
        if (checkResult == null) {
            checkResult = BusinessDataServiceHelper.newDynamicObject(ENTITY_CHECKRESULT);
            checkResult.set("checkitem", checkItemId);
            checkResult.set("calctaskrecord", standCostCalcParam.getCheckTaskId());
        }
        DynamicObjectCollection details = checkResult.getDynamicObjectCollection("entryentity");
        DynamicObject detail = details.addNew();
        // The sequence is the size after adding, so details number 1, 2, 3 in the order cycles are
        // reported.
        detail.set("seq", details.size());
        // The path is shown with "->" between ids, so "11@22@11" reads as "11->22->11".
        detail.set("errordesc", String.format(ResManager.loadKDString("BOM存在嵌套，嵌套路径：%s。", "CalcCheckerHelper_0",
                "macc-cad-algox"), bomTreePath.replace("@", "->")));
        detail.set("suggest", ResManager.loadKDString("请检查BOM结构，消除BOM嵌套。", "CalcCheckerHelper_1", "macc-cad-algox"));
        checkResult.set("checkresultdesc", ResManager.loadKDString("查看详情", "CalcCheckerHelper_2", "macc-cad-algox"));
        // The level is set again on every report, so the row carries the level the scheme gives at
        // that moment.
        checkResult.set("checkresult", getCheckLevel(checkItemId));
        SaveServiceHelper.save(new DynamicObject[]{checkResult});
    }

    /**
     * 检查项在卷算检查方案中配置的级别，未配置时按强阻断处理
     */
    private static String getCheckLevel(Long checkItemId) {
        QFilter filter = new QFilter("caltype", "=", "cad_stdcalcnew");
        filter.and("entryentity.checkitem", "=", checkItemId);
        // The first check scheme of calculation type cad_stdcalcnew that lists the item supplies
        // the level.
        DynamicObject checkTask = QueryServiceHelper.queryOne("cad_checktask", "entryentity.level level", new QFilter[]{filter});
        String level = checkTask == null ? null : checkTask.getString("level");
        // No scheme, or an empty level, gives "2", the blocking level.
        return CadEmptyUtils.isEmpty(level) ? LEVEL_FAIL : level;
    }
}
