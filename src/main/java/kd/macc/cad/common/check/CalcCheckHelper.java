/*
 * Builds the list of check actions for one legality check. getCheckItems queries the check scheme
 * entries for a calculation type, optionally narrowed by app and item ids, and turns a blank level
 * into the blocking level. createActions then creates each item's check class by reflection and
 * initialises it with the shared context, the item id, the level and the batch count. The two
 * public entry points differ only in batchCount, which is 0 for a single run.
 */
package kd.macc.cad.common.check;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.utils.CadEmptyUtils;

/**
 * 按检查方案（cad_checktask）取检查项，并按检查项（cad_checkitem）登记的检查类创建检查动作
 */
public class CalcCheckHelper {

    private static final Log logger = LogFactory.getLog(CalcCheckHelper.class);

    /**
     * 检查方案中某计算类型、应用的检查项；checkItemIds 为空时取全部。
     * 每行：checkitemid、level（空按强阻断 2）、checkclass、name
     */
    public static DynamicObjectCollection getCheckItems(String calType, List<Long> checkItemIds, String appNum) {
        QFilter filter = new QFilter("caltype", "=", calType);
        // A blank appNum adds no app condition, so the items of every app for the calculation type
        // are returned.
        if (!CadEmptyUtils.isEmpty(appNum)) {
            filter.and("app", "=", appNum);
        }
        if (!CadEmptyUtils.isEmpty(checkItemIds)) {
            filter.and("entryentity.checkitem", "in", checkItemIds);
        }
        DynamicObjectCollection items = QueryServiceHelper.query("cad_checktask",
                "entryentity.checkitem checkitemid,entryentity.level level,entryentity.checkitem.checkclass checkclass,"
                        + "entryentity.checkitem.name name",
                new QFilter[]{filter});
        // The level is set on the returned rows themselves, so createActions and any other caller
        // see LEVEL_FAIL instead of a blank value.
        for (DynamicObject item : items) {
            if (CadEmptyUtils.isEmpty(item.getString("level"))) {
                item.set("level", AbstractSingleCalcCheckAction.LEVEL_FAIL);
            }
        }
        return items;
    }

    public static List<AbstractCalcCheckAction> getCheckActionList(CalcCheckContext context, List<Long> checkItemIds,
                                                                   String calType, String appNum) {
        return createActions(context, checkItemIds, calType, appNum, 0);
    }

    /**
     * 分批检查：batchCount 为批数，各批的检查结果追加到同一检查结果
     */
    public static List<AbstractCalcCheckAction> getBatchCheckActionList(CalcCheckContext context, List<Long> checkItemIds,
                                                                        String calType, int batchCount, String appNum) {
        return createActions(context, checkItemIds, calType, appNum, batchCount);
    }

    private static List<AbstractCalcCheckAction> createActions(CalcCheckContext context, List<Long> checkItemIds,
                                                               String calType, String appNum, int batchCount) {
        List<AbstractCalcCheckAction> actions = new ArrayList<>(10);
        // Actions are added in the order the query returns the items.
        for (DynamicObject item : getCheckItems(calType, checkItemIds, appNum)) {
            String className = item.getString("checkclass");
            // 没有检查类的检查项（如卷算中登记的检查）不创建动作
            if (CadEmptyUtils.isEmpty(className)) {
                continue;
            }
            AbstractCalcCheckAction action;
            try {
                // The class name is trimmed before loading. The class must have a no-argument
                // constructor reachable from here and must extend AbstractCalcCheckAction;
                // otherwise the failure is logged and turned into a business exception naming the
                // item, and no list is returned at all.
                action = (AbstractCalcCheckAction) Class.forName(className.trim()).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | ClassCastException e) {
                logger.error("检查项的检查类无法创建：" + className, e);
                throw new KDBizException(String.format(ResManager.loadKDString("检查项“%1$s”的检查类“%2$s”无效。",
                        "CalcCheckHelper_0", "macc-cad-algox"), item.getString("name"), className));
            }
            // Every action gets the same context object, so counters and parameters are shared
            // between them.
            action.init(context, item.getLong("checkitemid"), item.getString("level"), batchCount);
            actions.add(action);
        }
        return actions;
    }
}
