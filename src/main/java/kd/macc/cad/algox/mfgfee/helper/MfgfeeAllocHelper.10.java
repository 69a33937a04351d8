package kd.macc.cad.algox.mfgfee.helper;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.common.helper.GroupCostHelper;

public class MfgfeeAllocHelper {

    /**
     * 获取关联资源的成本动因对应的资源用量/工时数据（计划数据取计划资源用量，否则取资源用量单）
     *
     * @return 字段：costdriver,id,billno,org,manuorg,costcenter,value,billtypenum,unit
     */
    private DataSet getResourceUse(String appId, QFilter orgfilter, QFilter bookDatefilter, QFilter basefilter, List<Long> costDriverId, Long costaccountId, Long periodId, boolean planData, Long planschemeId) {
        List<QFilter> filters = new ArrayList<>();
        String algoKey = "MfgfeeAllocHelper.getResourceUse";
        filters.add(new QFilter("appnum", "=", appId));
        filters.add(new QFilter("islinkresource", "=", true));
        filters.add(new QFilter("iscomplexcd", "=", false));
        // With no driver ids, every linked, non-complex driver of the app is used.
        if (!CadEmptyUtils.isEmpty(costDriverId)) {
            filters.add(new QFilter("id", "in", costDriverId));
        }

        // cad_costdriver成本动因基础信息
        DataSet resourceDriver = QueryServiceHelper.queryDataSet(algoKey, "cad_costdriver", "id,matchpattern,resource.fbasedataid resource,resourcetype,matchreport", filters.toArray(new QFilter[0]), null);

        // 过滤出匹配模式是资源/资源类型的成本动因
        DataSet resource = resourceDriver.filter("matchpattern = 'resource'").select("id,resource,matchreport");
        DataSet resourcetype = resourceDriver.filter("matchpattern = 'resourcetype'").select("id,resource,resourcetype,matchreport");

        // 将资源类型行转为多行
        List<Object[]> datasetlist = new ArrayList<>(10); //创建一个集合对象，用于存放行对象，方便程序相关处理
        RowMeta rowMeta = resourcetype.getRowMeta(); //获取原始的元数据
        Field[] fields = rowMeta.getFields();  // 获取原始的列
        for (Row row : resourcetype) {
            String resourcetype1 = row.getString("resourcetype");
            // Each comma-separated resource type code becomes its own row with the other columns
            // copied, so "A,C" yields two rows, and empty pieces such as in "A,,C" are skipped.
            String[] split = resourcetype1.split(","); // 用逗号分隔资源类型为多行
            for (String str : split) {
                if (!CadEmptyUtils.isEmpty(str)) {
                    Object[] rowData = new Object[fields.length]; //创建一个一维列表，用于存储行中的所有字段
                    for (int i = 0; i < fields.length; i++) {
                        Object val = row.get(i);
                        rowData[i] = val;
                    }
                    rowData[rowMeta.getFieldIndex("resourcetype")] = str;
                    datasetlist.add(rowData);
                }
            }
        }
        // 这里生成数据集对象
        resourcetype = Algo.create("resourcetype").createDataSet(datasetlist.iterator(), rowMeta)
                .select("id,resource," +
                        "case when resourcetype='A' then 'mpdm_equipment' " +
                        "when resourcetype='B' then 'mpdm_toolsresource' " +
                        "when resourcetype='C' then 'mpdm_toolequip' " +
                        "when resourcetype='D' then 'mpdm_mould' " +
                        "when resourcetype='E' then 'mpdm_manuperson' end resourcetype,matchreport");

        // 获取资源表的资源及对应的资源类型，按资源类型匹配出具体资源
        DataSet resoureAndType = QueryServiceHelper.queryDataSet("mm", "mpdm_resources", "id as resourceid,resourcesentryentity.itemclasstype resourcetype", null, null);
        resourcetype = resourcetype.join(resoureAndType, JoinType.INNER).on("resourcetype", "resourcetype").
                select(resourcetype.getRowMeta().getFieldNames(), new String[]{"resourceid"}).finish();
        //动因和资源去重
        resourcetype = resourcetype.groupBy(new String[]{"id", "resourceid", "matchreport"}).finish().select("id,resourceid resource,matchreport");

        // The list is reused, so the driver filters must be cleared before the bill filters are
        // added.
        filters.clear();
        if (planData) {
            filters.add(new QFilter("costaccount", "=", costaccountId));
            filters.add(new QFilter("period", "=", periodId));
            filters.add(new QFilter("planscheme", "=", planschemeId));
            // 计划数据-从cad_planresource获取,按资源单位换算数量
            DataSet resourceData = QueryServiceHelper.queryDataSet(algoKey, "cad_planresource", "org,id as resourceid,billno,manuorg,costcenter,resource,case when resourceunit=10 then qty*60 when resourceunit=8 then qty/60 else qty end value",
                    filters.toArray(new QFilter[0]), null);
            resourceData = resourceData.select("org,resourceid,billno,manuorg,costcenter,resource,value");

            //根据资源关联的资源维护中的资源,获取资源用量/工时
            resource = resource.join(resourceData, JoinType.INNER).on("resource", "resource").select(resource.getRowMeta().getFieldNames(),
                    new String[]{"resourceid", "billno", "org", "manuorg", "costcenter", "value"}).finish();
            //根据资源类型关联的资源维护中的资源,获取资源用量/工时
            resourcetype = resourcetype.join(resourceData, JoinType.INNER).on("resource", "resource").select(resourcetype.getRowMeta().getFieldNames(),
                    new String[]{"resourceid", "billno", "org", "manuorg", "costcenter", "value"}).finish();
            // 合并资源匹配模式、资源类型匹配模式数据
            resource = resource.union(resourcetype).select("id as costdriver,org,resourceid,billno,manuorg,costcenter,value");
            //按动因、组织、生产组织、成本中心、单据聚合数量
            resource = resource.groupBy(new String[]{"costdriver", "org", "manuorg", "costcenter", "resourceid", "billno"}).sum("value").finish();
            // Both branches end in the same columns, with unit always 0, so callers need not know
            // which source was used.
            resource = resource.select("costdriver,resourceid as id,billno,org,manuorg,costcenter,value,'cad_planresource' as billtypenum,0 as unit");
        } else {
            filters.add(orgfilter);
            filters.add(bookDatefilter);
            // 已采集数据-从资源用量表头/分录获取
            DataSet resourceData = QueryServiceHelper.queryDataSet(algoKey, "sca_resourceuse", "org,id as resourceid,billno,manuorg,costcenter,resource,resource.resourcesentryentity.itemclasstype as resourcetype,entryentity.workhour as workhour,entryentity.facthour as facthour,entryentity.factuse as factuse,entryentity.costobject as costobject",
                    filters.toArray(new QFilter[0]), null);
            resourceData = resourceData.select("org,resourceid,billno,manuorg,costcenter,resource,resourcetype,workhour,facthour,factuse,costobject");

            //根据资源关联的资源维护中的资源,获取资源用量/工时
            resource = resource.join(resourceData, JoinType.INNER).on("resource", "resource").select(resource.getRowMeta().getFieldNames(),
                    new String[]{"resourceid", "billno", "workhour", "org", "manuorg", "costcenter", "facthour", "factuse"}).finish();
            //根据资源类型关联的资源维护中的资源,获取资源用量/工时
            resourcetype = resourcetype.join(resourceData, JoinType.INNER).on("resource", "resource").select(resourcetype.getRowMeta().getFieldNames(),
                    new String[]{"resourceid", "billno", "workhour", "org", "manuorg", "costcenter", "facthour", "factuse"}).finish();

            // 合并资源匹配模式、资源类型匹配模式数据
            resource = resource.union(resourcetype).select("id,resourceid,billno,resource,matchreport,org,manuorg,costcenter,workhour as unit," +
                    "case when workhour=10 then facthour*60 when workhour=8 then facthour/60 else facthour end facthour,factuse");
            // Drivers whose matchreport is 'total' take the converted facthour; every other driver
            // takes factuse unconverted.
            resource = resource.select("id as costdriver,org,resourceid,billno,manuorg,costcenter,unit,case when matchreport='total' then facthour else factuse end value");
            //按动因、组织、生产组织、成本中心、单据聚合数量
            resource = resource.groupBy(new String[]{"costdriver", "org", "manuorg", "costcenter", "resourceid", "billno"})
                    .sum("value").finish();
            resource = resource.select("costdriver,resourceid as id,billno,org,manuorg,costcenter,value,'sca_resourceuse' as billtypenum,0 as unit");
        }
        return resource;
    }

    /**
     * 已采集工时数据的的成本中心
     *
     * @param orgId   当前组织
     * @param periodId  当前期间
     * @param appnum     应用编码
     * @return 已采集工时数据的的成本中心
     */
    public DataSet getHasInputCostenter(Long orgId, Long periodId, String appnum){
        String algokey = "MfgfeeAllocHelper.getHasInputCostenter";
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter datefilter = getBookDateFilter(periodId);
        QFilter basefilter = new QFilter("billstatus", "=", "C");// 单据状态：已审核
        basefilter.and("appnum", "=", appnum);// 应用
        basefilter.and("entryentity.facthour", "!=", 0L);// 工时
        DataSet resourceCollect = QueryServiceHelper.queryDataSet(algokey, "sca_resourceuse",
                "org,manuorg,costcenter", new QFilter[]{orgFilter, datefilter, basefilter}, null);
        // Grouping without an aggregate leaves one row per org, manufacturing org and cost center.
        resourceCollect = resourceCollect.groupBy(new String[]{"org","manuorg","costcenter"}).finish();
        return resourceCollect;
    }

    /**
     * 在产品完工产量的成本中心
     *
     * @param orgId  组织
     * @param periodId  期间
     * @return 在产品完工产量的成本中心
     */
    public DataSet getHasWipCompleteCenter(Long orgId, Long periodId, String appNum){
        String algoKey="MfgfeeAllocHelper.getHasWipCompleteCenter";
        QFilter filter = new QFilter("org","=",orgId);
        QFilter dateFilter = getBookDateFilter(periodId);
        filter.and("billstatus","=","C");
        filter.and("appnum","=",appNum);
        DataSet factDs = QueryServiceHelper.queryDataSet(algoKey,"cad_factnedoutputbill",
                "org,manuorg,costcenter,completeqty",
                new QFilter[]{filter,dateFilter},null);
        factDs = factDs.groupBy(new String[]{"org","manuorg","costcenter"}).sum("completeqty").finish();
        // Filtering after summing drops cost centers whose complete quantities net to zero, not
        // just single zero rows.
        factDs = factDs.filter("completeqty !=0");
        return factDs;
    }

    /**
     * 从制造费用分摊标准中获取执行条件为NO_WORK的成本中心
     * @param orgId 分摊组织
     * @param costAccountId 成本核算范围
     * @param periodId 期间
     */
    public DataSet getChooseNoInputCostenter(Long orgId, Long costAccountId, Long periodId) {
        String algoKey ="kd.macc.cad.algox.mfgfee.helper.MfgfeeAllocHelper.getChooseNoInputCostenter";
        QFilter orgfilter = new QFilter("org", "=", orgId);
        orgfilter.and("allocmold", "=", "C");
        // 状态
        orgfilter.and("billstatus", "=", "C");
        // 成本核算范围
        QFilter costAccountFilter = new QFilter("costaccount","in",Lists.newArrayList(0L,costAccountId));
        // Standards with cost account 0 or none at all apply alongside those for the given cost
        // account.
        costAccountFilter.or(new QFilter("costaccount","is null",null));
        orgfilter.and(costAccountFilter);
        //发出方-直接取成本中心
        QFilter isSenderFilter = new QFilter("issender","=",true);
        DataSet noInputCostenter = QueryServiceHelper.queryDataSet(algoKey, "sca_mfgfeeallocstdnew",
                "org,costaccount,costcentergroup,entryentity.expenseitem as expenseitem,execondition,costcenter",
                new QFilter[]{orgfilter,isSenderFilter}, null);
        //非发出方-按成本中心组取成本中心
        QFilter isNotSenderFilter = new QFilter("issender","=",false);
        DataSet noInputCostenterGroup = QueryServiceHelper.queryDataSet(algoKey, "sca_mfgfeeallocstdnew",
                "org,costaccount,costcentergroup,entryentity.expenseitem as expenseitem,execondition",
                new QFilter[]{orgfilter,isNotSenderFilter}, null);
        //获取接收成本中心组下的成本中心
        DataSet costCenterGroup = MfgfeeAllocHelper.getCostCenterGroupDs(orgId, periodId);
        noInputCostenterGroup = noInputCostenterGroup.leftJoin(costCenterGroup).on("costcentergroup", "id")
                .select(noInputCostenterGroup.getRowMeta().getFieldNames(),new String[]{"costcenter"})
                .finish();
        // The union needs matching column order, and the group side gets costcenter appended last
        // to line up with the sender query. Because of the left join, a group with no cost centers
        // still contributes a row with a null costcenter.
        noInputCostenter = noInputCostenter.union(noInputCostenterGroup);
        //按优先级过滤
        noInputCostenter = filterByPriority(noInputCostenter);
        //保留执行条件为NO_WORK的数据
        noInputCostenter = noInputCostenter.filter("execondition = 'NO_WORK'");
        noInputCostenter = noInputCostenter.select("costcenter");
        return noInputCostenter;
    }

    //从制造费用分摊标准中获取执行条件为NO_COM的成本中心
    public DataSet chooseNoComCostCenterSet(long orgId,
                                            long costAccountId, long periodId) {
        String algoKey ="kd.macc.cad.algox.mfgfee.helper.MfgfeeAllocHelper.getChooseNoInputCostenter";
        QFilter orgfilter = new QFilter("org", "=", orgId);
        orgfilter.and("allocmold", "=", "C");
        // 状态
        orgfilter.and("billstatus", "=", "C");
        // 成本核算范围
        QFilter costAccountFilter = new QFilter("costaccount","in",
                Lists.newArrayList(0L,costAccountId));
        costAccountFilter.or(new QFilter("costaccount","is null",null));
        orgfilter.and(costAccountFilter);
        //发出方-直接取成本中心
        QFilter isSenderFilter = new QFilter("issender","=",true);
        DataSet noInputCostenter = QueryServiceHelper.queryDataSet(algoKey, "sca_mfgfeeallocstdnew",
                "org,costaccount,costcentergroup,entryentity.expenseitem as expenseitem,execondition,costcenter",
                new QFilter[]{orgfilter,isSenderFilter}, null);
        //非发出方-按成本中心组取成本中心
        QFilter isNotSenderFilter = new QFilter("issender","=",false);
        DataSet noInputCostenterGroup = QueryServiceHelper.queryDataSet(algoKey, "sca_mfgfeeallocstdnew",
                "org,costaccount,costcentergroup,entryentity.expenseitem as expenseitem,execondition",
                new QFilter[]{orgfilter,isNotSenderFilter}, null);
        //获取接收成本中心组下的成本中心
        DataSet costCenterGroup = getCostCenterGroupDs(orgId,periodId);
        noInputCostenterGroup = noInputCostenterGroup.leftJoin(costCenterGroup).on("costcentergroup", "id")
                .select(noInputCostenterGroup.getRowMeta().getFieldNames(),new String[]{"costcenter"})
                .finish();
        // The union needs the same column order as the sender query, with the joined costcenter
        // last, and groups without cost centers keep a row with a null costcenter.
        noInputCostenter = noInputCostenter.union(noInputCostenterGroup);
        //按优先级过滤
        noInputCostenter = filterByPriority(noInputCostenter);
        //保留执行条件为NO_COM的数据
        noInputCostenter = noInputCostenter.filter("execondition = 'NO_COM'");
        noInputCostenter = noInputCostenter.select("costcenter");
        return noInputCostenter;
    }



    /**
     * 判断是否启用多工厂
     */
    public static boolean isEnableMulFactory(Long calOrgId) {
        // A null org or an unset parameter both count as multi-factory being disabled.
        if (calOrgId == null) {
            return false;
        }
        Boolean multiFactoryAccount = (Boolean) SystemParamServiceHelper.getAppParameter("/KIUHEXROK3D",
                "10", calOrgId, 0L, "multifactoryaccount");
        if (multiFactoryAccount == null) {
            return false;
        }
        return multiFactoryAccount;
    }

    /**
     * 集合转字符串
     *
     * @param ids 集合
     * @return (f,s)
     */
    public static String setToSql(Set<Long> ids) {
        // An empty or null set yields "(-1)", so the result is always a non-empty parenthesised
        // list.
        if (CadEmptyUtils.isEmpty(ids)) {
            return "(-1)";
        }
        StringBuilder sql = new StringBuilder();
        sql.append('(');
        for (Long id : ids) {
            sql.append(id).append(',');
        }
        // This drops the trailing comma and is reached only with at least one id, so {3,5} gives
        // "(3,5)" in the set's iteration order.
        sql.deleteCharAt(sql.length() - 1);
        sql.append(')');
        return sql.toString();
    }

    /**
     * 业务日期在期间内的过滤条件
     *
     * @param periodId 期间id
     * @return QFilter 业务日期过滤条件
     */
    private QFilter getDatefilter(Long periodId) {
        QFilter idfilter = new QFilter("id", "=", periodId);
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "begindate,enddate", idfilter.toArray());
        QFilter datefilter = new QFilter("bizdate", ">=", period.getDate("begindate"));
        datefilter.and("bizdate", "<=", period.getDate("enddate"));
        return datefilter;
    }

    private QFilter getEffectDateFilter(Long periodId) {
        Date date = getEndDateByPeriod(periodId);
        QFilter dateFilter = new QFilter("effectdate", "<=", date);
        // The record must be effective on the period end date, with effectdate inclusive and
        // expdate exclusive.
        dateFilter.and("expdate", ">", date);
        return dateFilter;
    }

    private static Date getEndDateByPeriod(Long periodId) {
        QFilter qFilter = new QFilter("id", "=", periodId);
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "id,enddate", qFilter.toArray());
        // An unknown period falls back to the current time.
        if (period == null) {
            return new Date();
        }
        return period.getDate("enddate");
    }

    /**
     * 入账日期在期间内的过滤条件
     *
     * @param periodId 期间id
     * @return QFilter 入账日期过滤条件
     */
    public QFilter getBookDateFilter(Long periodId) {
        QFilter idfilter = new QFilter("id", "=", periodId);
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "begindate,enddate", idfilter.toArray());
        // Both bounds are inclusive, so bills booked on the first or last day of the period match.
        QFilter datefilter = new QFilter("bookdate", ">=", period.getDate("begindate"));
        datefilter.and("bookdate", "<=", period.getDate("enddate"));
        return datefilter;
    }
    
    public static Long getId() {
        return ID.genLongId();
    }

    public DataSet getStdValueNotDiyByIds(List<Long> costDriverId, Long orgId, Long period,
                                           String appId, Long costaccountId, boolean planData, Long planschemeId, Tuple2<Boolean, String> groupCostaccountType) {

        QFilter orgFilter = GroupCostHelper.getGroupOrgCostaccountQFilter(orgId, costaccountId, "sca_resourceuse", (Boolean) groupCostaccountType.t1, (String) groupCostaccountType.t2);
        QFilter bookDateFilter = getBookDateFilter(period);
        QFilter baseFilter = new QFilter("billstatus", "=", "C");// 单据状态：已审核
        baseFilter.and("appnum", "=", appId);

        DataSet resource = this.getResourceUse(appId, orgFilter, bookDateFilter, baseFilter, costDriverId, costaccountId, period, planData, planschemeId);
        // costcenter is copied as the benefiting cost center and unit is dropped from the output.
        resource = resource.select("costdriver,id,billno,org,manuorg,costcenter,costcenter as benefcostcenter,value,billtypenum");
        return resource;
    }
}
