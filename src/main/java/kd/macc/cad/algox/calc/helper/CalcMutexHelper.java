/*
 * Guards cost-calculation operations with locks taken through MutexHelper. Each lock is keyed by
 * the entity number and operation key that typeMap holds for a type, plus a cost account or cost
 * type id. The check-and-require methods first ask MutexHelper.enableReentrant about a range of
 * types for each id and stop at the first refusal, returning a localized message from getErrTips
 * filled with the name from getName. Only when every check passes do they call requireXMutex for
 * the requested type. A failed set-based acquisition releases the whole set again, and
 * checkMutexAndLock adds per-organization keys derived from a string hash; callers release with
 * releaseXMutex using the same type and key.
 */
package kd.macc.cad.algox.calc.helper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.operate.MutexHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 成本计算锁Helper:不同的命令需要占用不同的锁
 */
public class CalcMutexHelper {

    private static final Log logger = LogFactory.getLog(CalcMutexHelper.class);
    public static final String ENTITY_SCA_WIPCALWIZARDS = "sca_wipcalwizards";
    public static final String ENTITY_SCA_FINISHCALWIZARDS = "sca_finishcalwizards";
    public static final String ENTITY_CAD_STDCALCNEW = "cad_stdcalcnew";
    public static final String ENTITY_CAD_COSTUPDATEESTABLISHED = "cad_costupdateestablished";
    public static final String ENTITY_CAD_PURPRICES = "cad_purprices";
    public static final String ENTITY_CAD_RESOURCERATE = "cad_resourcerate";
    public static final String ENTITY_CAD_ROUTERSETTING="cad_routersetting";
    public static final String ENTITY_CAD_BOMSETTING="cad_bomsetting";
    public static final String ENTITY_SCA_DIFFCALWIZARDS ="sca_differencecalcwizards";
    public static final String ENTITY_SCA_FACTCOSTREDUCT="sca_factcostreduction";

    public static final String ENTITY_SCA_MATALLOC="sca_matalloc";
    public static final String ENTITY_MFGFEEALLOC="sca_mfgfeealloc";
    /**
     * Each value is a two-element list: index 0 is the entity number and index 1 the operation key
     * passed to MutexHelper. Every lookup calls typeMap.get(type).get(0) with no null check, so
     * type must be one of the keys put in the static block.
     */
    private static final Map<String, List<String>> typeMap = new HashMap<>();

    // 定义类型常量
    public static final String PDEND = "pdend";
    public static final String FINISH = "finish";
    public static final String STDCALC = "stdcalc";
    public static final String UPDATE = "update";
    public static final String PRICING = "pricing";
    public static final String PRICING_RES = "pricing_res";
    public static final String REFRESH_ROUTE = "refreshroute";
    public static final String REFRESH_BOM = "refreshbom";
    public static final String DIFFCALC = "diffcalc";
    public static final String REDUCTCALC = "reductcalc";

    public static final String MATDIST = "matdist";

    public static final String MANDIST = "mandist";

    static {
        // HashMap gives no fixed iteration order, so the loops over keySet below check types in an
        // unspecified order, which decides whose message is returned when more than one type
        // refuses. PRICING and PRICING_RES share an operation key but differ in entity, so their
        // locks are separate.
        typeMap.put(PDEND, Arrays.asList(ENTITY_SCA_WIPCALWIZARDS, "calculate"));
        typeMap.put(FINISH, Arrays.asList(ENTITY_SCA_FINISHCALWIZARDS, "calc"));
        typeMap.put(STDCALC, Arrays.asList(ENTITY_CAD_STDCALCNEW, "calculate"));
        typeMap.put(UPDATE, Arrays.asList(ENTITY_CAD_COSTUPDATEESTABLISHED, "liveupdate"));
        typeMap.put(PRICING, Arrays.asList(ENTITY_CAD_PURPRICES, "purpricing"));
        typeMap.put(PRICING_RES, Arrays.asList(ENTITY_CAD_RESOURCERATE, "purpricing"));
        typeMap.put(DIFFCALC,Arrays.asList(ENTITY_SCA_DIFFCALWIZARDS, "diffcalc"));
        typeMap.put(REDUCTCALC,Arrays.asList(ENTITY_SCA_FACTCOSTREDUCT,"reductcalc"));
        typeMap.put(MATDIST,Arrays.asList(ENTITY_SCA_MATALLOC,"matdist"));
        typeMap.put(MANDIST,Arrays.asList(ENTITY_MFGFEEALLOC,"mandist"));
    }

    /**
     * 获取单据锁
     */
    private static synchronized String requireXMutex(String type, Set<Long> ids) {
        // Acquires the lock for every id in turn and returns null when all succeed, including for
        // an empty set. On the first refusal it resolves that id's name, logs it and stops; the
        // name becomes the return value that callers format into getErrTips.
        String failName = null;
        boolean allLock = true;
        for (Long id : ids) {
            allLock = MutexHelper.require(typeMap.get(type).get(0), id,
                    typeMap.get(type).get(1), true, new StringBuilder());
            if (!allLock) {
                failName = getName(id);
                logger.error(String.format("%s，%s，%s 加锁不成功", typeMap.get(type).get(0),
                        typeMap.get(type).get(1), failName));
                break;
            }
        }

        // Rolls back by releasing every id in the set, not only those acquired before the failure.
        // If id 2 is refused after id 1 was taken, release is still attempted on each id in
        // iteration order, and releaseXMutex stops at its first failed release.
        if (!allLock) {
            releaseXMutex(type, ids);
        }
        return failName;
    }

    /**
     * 想要释放单据锁
     */
    public static synchronized boolean releaseXMutex(String type, Set<Long> ids) {
        // Returns true when every release succeeds or the set is empty. The loop stops at the
        // first id whose release fails, leaves any later ids untouched and returns false.
        boolean allUnLock = true;
        for (Long id : ids) {
            allUnLock = MutexHelper.release(typeMap.get(type).get(0),
                            typeMap.get(type).get(1),id.toString());
            if (!allUnLock) {
                logger.error(String.format("%s，%s，%s 释放锁不成功", typeMap.get(type).get(0),
                        typeMap.get(type).get(1), getName(id)));
                break;
            }
        }

        return allUnLock;
    }

    /**
     * costAccts 成本核算体系是否已加上独占锁，如果加上独占锁，则不能执行当前操作
     *
     * @param type        验证类型
     * @param costTypeIds 核算体系
     * @return 成功返回空，失败返回提示信息
     */
    public static String checkXMutex(String type, Set<Long> costTypeIds) {
        String checkErr = null;
        // Only the six calculation and pricing types are checked here, each against its own lock.
        // DIFFCALC, REDUCTCALC, MATDIST, MANDIST or an unknown type fall to default and yield
        // null, meaning no conflict; nothing is acquired.
        switch (type) {
            case PDEND:
                checkErr = enableReentrant(PDEND, costTypeIds);
                break;
            case FINISH:
                checkErr = enableReentrant(FINISH, costTypeIds);
                break;
            case STDCALC:
                checkErr = enableReentrant(STDCALC, costTypeIds);
                break;
            case UPDATE:
                checkErr = enableReentrant(UPDATE, costTypeIds);
                break;
            case PRICING:
                checkErr = enableReentrant(PRICING, costTypeIds);
                break;
            case PRICING_RES:
                checkErr = enableReentrant(PRICING_RES, costTypeIds);
                break;
            default:
                break;
        }
        if (StringUtils.isNotEmpty(checkErr)) {
            return checkErr;
        }
        return null;
    }

    /**
     * costAccts 成本核算体系是否已加上独占锁，如果加上独占锁，则不能执行当前操作
     *
     * @param type        验证类型
     * @param costTypeIds 核算体系
     * @return 成功返回空，失败返回提示信息
     */
    public static String checkAndRequireXMutex(String type, Set<Long> costTypeIds) {
        String checkErr = null;
        // Walks every type in typeMap, but only the six listed cases do work. For the other four
        // keys checkErr keeps its previous value, which is null at that point because a non-empty
        // value would already have returned.
        for (String typeKey : typeMap.keySet()) {
            switch (typeKey) {
                case PDEND:
                    checkErr = enableReentrant(PDEND, costTypeIds);
                    break;
                case FINISH:
                    checkErr = enableReentrant(FINISH, costTypeIds);
                    break;
                case STDCALC:
                    checkErr = enableReentrant(STDCALC, costTypeIds);
                    break;
                case UPDATE:
                    checkErr = enableReentrant(UPDATE, costTypeIds);
                    break;
                case PRICING:
                    checkErr = enableReentrant(PRICING, costTypeIds);
                    break;
                case PRICING_RES:
                    checkErr = enableReentrant(PRICING_RES, costTypeIds);
                    break;
                default:
                    break;
            }
            if (StringUtils.isNotEmpty(checkErr)) {
                return checkErr;
            }
        }

        // Reached only when no type refused. On failure requireXMutex has already released the set
        // and returns the refused id's name, which is put into the requested type's message.
        String requireErr = requireXMutex(type, costTypeIds);
        if (StringUtils.isNotEmpty(requireErr)) {
            return String.format(getErrTips(type), requireErr);
        }
        return null;
    }

    /**
     * 判断loadkey(功能界面，含有业务对象标识)是核算体系的的锁是否共享锁
     */
    public static synchronized String enableReentrant(String type, Set<Long> costTypeIds) {
        String tips;
        // Stops at the first id for which MutexHelper.enableReentrant returns false and names that
        // id in the type's message. The ids are Long values, so the toString and parseLong round
        // trip yields the same number.
        for (Object costTypeId : costTypeIds) {
            if (!MutexHelper.enableReentrant(typeMap.get(type).get(0),
                    costTypeId, typeMap.get(type).get(1))) {
                tips = getErrTips(type);
                return String.format(tips, getName(Long.parseLong(costTypeId.toString())));
            }
        }
       return null;
    }


    private static String getName(Long id) {
        // Looks the id up first as a cost type and, when that gives nothing, as a
        // cal_bd_costaccount record read from the cache. This lets the same helper name both cost
        // types and cost accounts; the result is the localized value of the name field.
        DynamicObject dy = CostTypeHelper.getCostType(id,"name");
        if(dy==null)
        {
            QFilter filter=new QFilter("id","=",id);
            dy = BusinessDataServiceHelper.loadSingleFromCache("cal_bd_costaccount",
                    "name", new QFilter[]{filter});
        }

        return dy.getLocaleString("name").getLocaleValue();
    }

    /**
     * 获取错误提示信息
     */
    public static String getErrTips(String type) {
        // Every message has one %s placeholder that callers fill with a name. PRICING and
        // PRICING_RES share a message, and DIFFCALC, REDUCTCALC, MATDIST, MANDIST and unknown
        // types fall through to the generic cost-calculation text.
        switch (type) {
            case PDEND:
                return ResManager.loadKDString("“%s”正在进行期末在产品计算，请稍后执行。",
                        "CalcMutexHelper_1", "macc-cad-algox");
            case FINISH:
                return ResManager.loadKDString("“%s”正在进行完产品计算，请稍后执行。",
                        "CalcMutexHelper_2", "macc-cad-algox");
            case STDCALC:
                return ResManager.loadKDString("“%s”正在进行标准卷算计算，请稍后执行。",
                        "CalcMutexHelper_3", "macc-cad-algox");
            case UPDATE:
                return ResManager.loadKDString("“%s”正在进行成本更新，请稍后执行。",
                        "CalcMutexHelper_4", "macc-cad-algox");
            case PRICING:
            case PRICING_RES:
                return ResManager.loadKDString("“%s”正在采购取价，请稍后执行。",
                        "CalcMutexHelper_5", "macc-cad-algox");
            default:
                break;
        }
        return ResManager.loadKDString("“%s”正在进行成本计算，请稍后执行。",
                "CalcMutexHelper_6", "macc-cad-algox");
    }

    /**
     * 加锁，先判断所有类型的锁是否可重入，可以则对当前类型加锁
     */
    public static String checkAndRequireXMutexAll(String type, Set<Long> costAcctIds) {
        String checkErr = null;

        // Unlike checkAndRequireXMutex(String, Set), all ten types are checked here, each through
        // enableReentrantAll, which also tests a hashed key for each id.
        for (String typeKey : typeMap.keySet()) {
            switch (typeKey) {
                case PDEND:
                    checkErr = enableReentrantAll(PDEND, costAcctIds);
                    break;
                case FINISH:
                    checkErr = enableReentrantAll(FINISH, costAcctIds);
                    break;
                case STDCALC:
                    checkErr = enableReentrantAll(STDCALC, costAcctIds);
                    break;
                case UPDATE:
                    checkErr = enableReentrantAll(UPDATE, costAcctIds);
                    break;
                case PRICING:
                    checkErr = enableReentrantAll(PRICING, costAcctIds);
                    break;
                case PRICING_RES:
                    checkErr = enableReentrantAll(PRICING_RES, costAcctIds);
                    break;
                case DIFFCALC:
                    checkErr=enableReentrantAll(DIFFCALC,costAcctIds);
                    break;
                case REDUCTCALC:
                    checkErr = enableReentrantAll(REDUCTCALC, costAcctIds);
                    break;
                case MATDIST:
                    checkErr = enableReentrantAll(MATDIST, costAcctIds);
                    break;
                case MANDIST:
                    checkErr = enableReentrantAll(MANDIST, costAcctIds);
                    break;
                default:
                    break;
            }
            if (StringUtils.isNotEmpty(checkErr)) {
                return checkErr;
            }
        }

        String requireErr = requireXMutex(type, costAcctIds);
        if (StringUtils.isNotEmpty(requireErr)) {
            return String.format(getErrTips(type), requireErr);
        }
        return null;
    }

    /**
     * 判断是否可加共享锁
     */
    public static synchronized String enableReentrantAll(String type, Set<Long> costAcctIds) {
        String tips;
        for (Long costAcctId : costAcctIds) {
            // Each id is tested twice: first as the Long id, then as the int hash of its decimal
            // string. For id 12 that second key is "12".hashCode() = 31*49+50 = 1569. A refusal on
            // either check names the id.
            if (!MutexHelper.enableReentrant(typeMap.get(type).get(0),
                    costAcctId, typeMap.get(type).get(1))) {
                tips = getErrTips(type);
                return String.format(tips, getName(Long.parseLong(costAcctId.toString())));
            } else {
                //判断当前锁的类型是加共享锁还是独占锁
                if (!MutexHelper.enableReentrant(typeMap.get(type).get(0),
                        String.valueOf(costAcctId).hashCode(), typeMap.get(type).get(1))) {
                    tips = getErrTips(type);
                    return String.format(tips, getName(Long.parseLong(costAcctId.toString())));
                }
            }
        }
        return null;
    }

    /**
     * 校验锁并执行加锁方案
     * 1、校验当前锁的可用性
     * 2、是否启用多核算组织分组，启用的话将会依次进行成本体系 组织分组的锁校验
     */
    public static String checkMutexAndLock(String type, boolean enableMulFactory, Long acctId, Set<Long> orgSet) {

        // releaseFlag records that the account-level lock was taken, cancelFlag that an
        // organization key was refused, and cancelOrgSet the organizations whose keys were taken
        // before that refusal. The finally block uses all three.
        boolean releaseFlag = true;
        boolean cancelFlag = false;
        Set<Long> cancelOrgSet = new HashSet<>(8);
        // acctId is a Long, so this resolves to the Object overload: it checks the eight
        // non-pricing types and then takes the lock for type on acctId itself.
        String lockErr = checkAndRequireXMutex(type, acctId);
        try {
            if (StringUtils.isNotEmpty(lockErr)) {
                releaseFlag = false;
                return lockErr;
            }
            // With multiple factory grouping enabled, a separate lock is taken for each account
            // and organization pair. Without it, the account lock taken above stays held on
            // return.
            if(enableMulFactory) {
                Iterator<Long> ite = orgSet.iterator();
                String lockStr = "";
                while(ite.hasNext()){
                    Long orgId = ite.next();

                    //成本体系 + 组织拼接后以hashCode方式加锁
                    lockStr = String.valueOf(acctId) + String.valueOf(orgId);
                    // The key is the int hash of the two ids written one after the other with no
                    // separator, boxed to Integer. For acctId 10 and orgId 7 the string is "107",
                    // giving 49*961+48*31+55 = 48632. Each pair key is checked against the eight
                    // non-pricing types before it is locked.
                    lockErr = checkAndRequireXMutex(type, lockStr.hashCode());
                    if (StringUtils.isNotEmpty(lockErr)) {
                        cancelFlag = true;
                        return lockErr;
                    }
                    // An organization is recorded only after its pair lock is held, so the cleanup
                    // below releases exactly the pairs locked before a refusal.
                    cancelOrgSet.add(orgId);
                }
            }
            return null;
        }finally {
            // In multi-factory mode the account lock is only a gate. It is released whether all
            // pairs succeeded or one was refused, so on success only the pair locks remain held.
            // When the first acquisition failed, releaseFlag is false and nothing is released.
            if(enableMulFactory && releaseFlag){
                releaseXMutex(type, acctId);
            }
            // On a refused pair, unwinds the pair locks already taken by recomputing each key the
            // same way. The refused pair itself was never locked and is not released.
            if(cancelFlag && cancelOrgSet.size() >0){
                Iterator<Long> iterator = cancelOrgSet.iterator();
                while (iterator.hasNext()){
                    Long orgId = iterator.next();
                    releaseXMutex(type, (String.valueOf(acctId) + String.valueOf(orgId)).hashCode());
                }
            }
        }
    }



    /**
     * costAccts 成本核算体系是否已加锁，如果当前操作与加锁独占锁不兼容，则不能执行当前操作
     *
     * @param type        验证类型
     * @param costTypeId 核算体系
     * @return 成功返回空，失败返回提示信息
     */
    public static String checkAndRequireXMutex(String type, Object costTypeId) {
        // Defaults to checking the other types before locking.
        return checkAndRequireXMutex(type ,costTypeId, true);
    }


    /**
     * costAccts 成本核算体系是否已加锁，如果当前操作与加锁独占锁不兼容，则不能执行当前操作
     *
     * @param type        验证类型
     * @param costTypeId 核算体系
     * @return 成功返回空，失败返回提示信息
     */
    public static String checkAndRequireXMutex(String type, Object costTypeId ,boolean ischeckOther) {
        String checkErr = null;
        // When ischeckOther is false, the lock is requested without consulting any type. When
        // true, the eight types other than PRICING and PRICING_RES are checked, again in typeMap's
        // iteration order.
        if(ischeckOther) {
            for (String typeKey : typeMap.keySet()) {
                switch (typeKey) {
                    case PDEND:
                        checkErr = enableReentrant(PDEND, costTypeId);
                        break;
                    case FINISH:
                        checkErr = enableReentrant(FINISH, costTypeId);
                        break;
                    case STDCALC:
                        checkErr = enableReentrant(STDCALC, costTypeId);
                        break;
                    case UPDATE:
                        checkErr = enableReentrant(UPDATE, costTypeId);
                        break;
                    case DIFFCALC:
                        checkErr = enableReentrant(DIFFCALC, costTypeId);
                        break;
                    case REDUCTCALC:
                        checkErr = enableReentrant(REDUCTCALC,costTypeId);
                        break;
                    case MATDIST:
                        checkErr = enableReentrant(MATDIST, costTypeId);
                        break;
                    case MANDIST:
                        checkErr = enableReentrant(MANDIST, costTypeId);
                        break;
                    default:
                        break;
                }
                if (StringUtils.isNotEmpty(checkErr)) {
                    return checkErr;
                }
            }
        }
        // Unlike the Set overload, a refusal here returns getErrTips(type) directly rather than a
        // message formatted with a name.
        if(!requireXMutex(type,costTypeId)){
            return getErrTips(type);
        }
        return null;
    }


    /**
     * 判断是加共享锁还是排他锁
     */
    public static synchronized String enableReentrant(String type, Object costTypeId) {
        // A Long key is named through getName. Any other key, such as the Integer pair hash from
        // checkMutexAndLock, is shown as its decimal text, for example 48632 for the key built
        // from "107".
        if (!MutexHelper.enableReentrant(typeMap.get(type).get(0),
                costTypeId, typeMap.get(type).get(1))) {
            return String.format(getErrTips(type), costTypeId instanceof Long
                    ? getName((Long) costTypeId) : String.valueOf(costTypeId));
        }
        return null;
    }

    /**
     * 获取单据锁
     */
    private static synchronized boolean requireXMutex(String type, Object costTypeId) {
        StringBuilder errMsg = new StringBuilder();
        // Returns MutexHelper's result directly; errMsg is not read after the call.
        return MutexHelper.require(typeMap.get(type).get(0), costTypeId,
                typeMap.get(type).get(1), true, errMsg);
    }

    /**
     * 想要释放单据锁
     */
    public static synchronized boolean releaseXMutex(String type, Object costTypeId) {
        // Release takes the key as text, so a Long id and an Integer pair hash both pass through
        // String.valueOf. The key must be built the same way it was when acquired.
        return MutexHelper.release(typeMap.get(type).get(0), typeMap.get(type).get(1),
                String.valueOf(costTypeId));
    }

}
