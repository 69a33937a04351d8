/*
 * Turns composite cost-driver formulas into postfix token lists and evaluates them over per-driver
 * value datasets to produce allocation rows. getCompleteFormula first expands any composite driver
 * ids in a formula into their own parenthesised formulas. analyticFormula then converts the
 * expanded text into postfix order, and doCalculateOnCostCenter or doCalculateOnCostObject read
 * its numeric tokens as driver ids. For each id they load value rows, either from a helper query
 * for the ids listed in the switches or from user-defined driver records, union them and run an
 * AlgoX job that groups rows by cost center or beneficiary cost center for a calculate function.
 * The postfix list and every other setting reach that function through one parameter map, which
 * the cost-object path fills step by step before startCostObjectCalculate reads it.
 */
package kd.macc.cad.algox.utils;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algo.util.Tuple2;
import kd.bos.algox.AlgoX;
import kd.bos.algox.CommitTimeoutException;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.algox.RunningTimeoutException;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.algox.function.CostCenterCalculateFunction;
import kd.macc.cad.algox.function.CostObjectCalculateFunction;
import kd.macc.cad.algox.function.JoinSide2MainCostObjectMapFunction;
import kd.macc.cad.algox.mfgfee.helper.MfgfeeAllocHelper;
import kd.macc.cad.common.constants.CostDriverIdConstant;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.CadUtils;
import kd.macc.cad.algox.utils.DataSetUtils;

/**
 * <p>
 * <b>FormulaUtil 复合动因计算公式解析</b>
 * </p>
 * 
 */
public class FormulaUtil {
	private static final Log logger = LogFactory.getLog(FormulaUtil.class);
	/**
	 * Every character in this string ends the operand being read in analyticFormula; all other
	 * characters, letters and dots included, become part of an operand token. Callers also test
	 * postfix tokens against it with indexOf to skip operators.
	 */
	private static final String OPERATOR = "+-*/()";
	private static final String[] PRIORITY = { "+-", "*/", "()" };
	/**
	 * Values of a driver's allocclass field, compared in getDiyCostDriverOnCostObject and
	 * buildMaterialGroupDs to choose how that driver's values are loaded.
	 */
	private static final String COSTCENTER = "COSTCENTER";
	private static final String COSTOBJECT = "COSTOBJECT";
	private static final String COSTOBJECTJOIN = "COSTOBJECTJOIN";
	private static final String MATERIAL = "MATERIAL";
	private static final String MATERIALGROUP = "MATERIALGROUP";
	private static final String ENTITY_CAD_COSTDRIVER = "cad_costdriver";
	private static final String ENTITY_DIYCOSTDRIVER = "sca_diycostdriver";
	/**
	 * 运算符优先级比较
	 */
	private static Comparator<String> comp = (first, second) -> {
		// Maps each operator to the index of the PRIORITY group containing it and returns the
		// difference, so a positive result means the first operator binds tighter; compare("*",
		// "+") gives 1 - 0 = 1. A string found in no group keeps level 0.
		int fIndex = 0, sIndex = 0;

		for (int i = 0; i < PRIORITY.length; i++) {
			if (PRIORITY[i].indexOf(first) >= 0) {
				fIndex = i;
			}
			if (PRIORITY[i].indexOf(second) >= 0) {
				sIndex = i;
			}
		}
		return fIndex - sIndex;
	};

	/**
	 * 公式解析，将其处理为后缀表达式
	 * 
	 * @param formula 动因公式
	 * @return 后缀表达式，公式非法时返回null
	 */
	public static List<String> analyticFormula(String formula) {
		// An empty formula yields null, the same value returned for unbalanced parentheses, so
		// callers cannot tell the two cases apart.
		if (StringUtils.isEmpty(formula)) {
			return null;
		}
		// Stripping all whitespace first makes "11 + 12" and "11+12" tokenize identically and
		// keeps blanks out of operand tokens.
		formula = formula.replaceAll("\\s*", "");
		List<String> suffixList = new ArrayList<>(10);
		Stack<String> opStack = new Stack<String>();
		// buf gathers the characters of the operand currently being read; it is flushed to the
		// output whenever an operator arrives and once more at the end.
		StringBuilder buf = new StringBuilder();
		// last holds the most recently popped or peeked operator and is what the right-parenthesis
		// check inspects.
		String last = null;
		for (char c : formula.toCharArray()) {
			if (OPERATOR.indexOf(c) >= 0) {
				// Because of the length check, two adjacent operators, or an operator at the
				// start, add no empty operand token.
				if (buf.length() > 0) {
					suffixList.add(buf.toString());
					buf.delete(0, buf.length());
				}
				// A left parenthesis is pushed without any precedence test and acts as a floor
				// that the popping loops below never pass.
				if (c == '(') {
					opStack.push(String.valueOf(c));
					continue;
				}
				if (c == ')') {
					// Resetting last to an empty string makes the check after the loop fail when
					// the stack is already empty, so a stray right parenthesis is reported.
					last = "";
					// Operators move to the output until the matching left parenthesis is reached;
					// that parenthesis is dropped and never enters the output.
					while (opStack.size() > 0) {
						last = opStack.pop();
						if (last.equals("(")) {
							break;
						}
						suffixList.add(last);
					}
					// Reaching this point without last being "(" means the stack ran out before a
					// left parenthesis was found, as in "11+12)".
					if (!"(".equals(last)) {
						// 左右括号不匹配
						logger.error("illegal express. exp is :{}", formula);
						return null;
					}
					continue;
				}
				if (opStack.size() > 0) {
					String currentOp = String.valueOf(c);
					last = opStack.peek();
					// The new operator goes straight onto the stack when the top is a left
					// parenthesis or when it binds tighter than the top; for "1+2*3" the '*' is
					// pushed above '+', giving 1 2 3 * + after the final drain.
					if (last.equals("(") || comp.compare(currentOp, last) > 0) {
						opStack.push(currentOp);// 加在栈空间中
						continue;
					} else {
						// 栈顶操作符优先级不低于当前操作符时依次弹出，再压入当前操作符
						while (opStack.size() > 0 && !"(".equals(opStack.peek())
								&& comp.compare(currentOp, opStack.peek()) <= 0) {
							// Equal precedence also pops, which makes operators left-associative:
							// for "8-3-2" the second '-' pops the first, giving 8 3 - 2 - rather
							// than 8 3 2 - -.
							suffixList.add(opStack.pop());
						}
						opStack.push(currentOp);
						continue;
					}
				} else {
					// With an empty stack there is nothing to compare against, so the operator is
					// pushed as is.
					opStack.push(String.valueOf(c));
					continue;
				}
			}
			// Any non-operator character, digit or not, extends the current operand; the operand
			// text is not validated here.
			buf.append(c);
		}
		// Flushes the last operand, which no operator follows.
		if (buf.length() > 0) {
			suffixList.add(buf.toString());
		}
		// Draining appends the remaining operators in pop order; a left parenthesis still on the
		// stack was never closed, as in "(11+12", and the whole result is discarded.
		while (opStack.size() > 0) {
			last = opStack.pop();
			if ("()".indexOf(last) >= 0) {
				logger.error("illegal express. exp is :{}", formula);
				return null;
			}
			suffixList.add(last);
		}
		// For "(1+2)*3" the returned list is [1, 2, +, 3, *].
		return suffixList;
	}

	/**
	 * 成本中心下根据公式计算
	 */
	public static DataSet doCalculateOnCostCenter(List<String> postfixExp, Long orgId, Long costAccountId,
			Long periodId, String appId, boolean enableMulFactory, boolean planData, Long planschemeId,
			Tuple2<Boolean, String> groupCostaccountType) {

		// Every all-digit token is read as a cost driver id; other operands are not queried but
		// remain in postfixExp, which the calculate function receives unchanged.
		List<Long> costDriverIds = new ArrayList<>();
		for (String exp : postfixExp) {
			if (OPERATOR.indexOf(exp) >= 0) {
				// 运算符
				continue;
			}
			if (isInteger(exp)) {
				costDriverIds.add(Long.valueOf(exp));
			}
		}
		// The user-defined driver values arrive at bill level from getDiyDsOnCostCenter and are
		// summed below.
		DataSet diyCostDriverDs = getDiyDsOnCostCenter(costDriverIds, orgId, costAccountId, periodId, appId, planData,
				planschemeId, groupCostaccountType);
		// Summing per driver, org, manufacturing org, cost center and beneficiary cost center
		// collapses rows from different bills and drops the bill columns.
		diyCostDriverDs = diyCostDriverDs.executeSql(
				"select costdriver,org,manuorg,costcenter,benefcostcenter,sum(value) value group by costdriver,org,manuorg,costcenter,benefcostcenter");
		// Emptiness is tested on a copy, leaving the dataset itself for the joins and the job
		// input below. With no user-defined values the method returns null without loading the
		// standard values.
		if (diyCostDriverDs == null || diyCostDriverDs.copy().isEmpty()) {
			return null;
		}
		MfgfeeAllocHelper mfgfeeAllocHelper = new MfgfeeAllocHelper();
		// Standard values for the same driver ids come from the allocation helper and are summed
		// on the same five-column key.
		DataSet notDiyDs = mfgfeeAllocHelper.getStdValueNotDiyByIds(costDriverIds, orgId, periodId, appId, costAccountId,
				planData, planschemeId, groupCostaccountType);
		notDiyDs = notDiyDs.executeSql(
				"select costdriver,org,manuorg,costcenter,benefcostcenter,sum(value) value group by costdriver,org,manuorg,costcenter,benefcostcenter");

		DataSet totalDs;
		if (notDiyDs != null && !notDiyDs.copy().isEmpty()) {
			// Dropping costcenter from the standard side means its rows can only obtain a cost
			// center through the join with the user-defined rows; the filter below then removes
			// rows that matched nothing and so have none.
			notDiyDs = notDiyDs.select("costdriver,org,manuorg,benefcostcenter,value");
			totalDs = getTotalDsOnCostCenter(diyCostDriverDs, notDiyDs, enableMulFactory);
			totalDs = totalDs.filter("costcenter is not null and costcenter != 0");
		} else {
			// Without standard values the summed user-defined rows are used directly, with their
			// cost center already present.
			totalDs = diyCostDriverDs;
		}
		// The AlgoX session runs the grouped calculation; totalDs enters it through a
		// DataSetInput.
		JobSession session = AlgoX.createSession("FormulaUtil.doCalculateOnCostCenter");
		Input processingAllocInput = new DataSetInput(totalDs);
		DataSetX dataSetX = session.fromInput(processingAllocInput);

		Map<String, Object> paramMap = new HashMap<>();
		paramMap.put("exp", postfixExp);
		paramMap.put("enableMulFactory", enableMulFactory);
		// DataSet rowMeta
		CostCenterCalculateFunction function = new CostCenterCalculateFunction(totalDs.getRowMeta(), paramMap);
		// Grouping by costcenter hands each reduceGroup call every driver value row of one cost
		// center, so the postfix expression is evaluated once per cost center.
		DataSetX mainDataSet = dataSetX.groupBy(new String[] { "costcenter" }).reduceGroup(function);

		// The output takes the row meta of totalDs, so the function has to emit rows of that same
		// layout.
		DataSetOutput dataSetOutput = new DataSetOutput(totalDs.getRowMeta());
		String resultId = dataSetOutput.getId();

		mainDataSet.output(dataSetOutput);

		try {
			// Commit blocks for up to 60 minutes; a commit or running timeout is rethrown to the
			// caller unchanged.
			session.commit(60, TimeUnit.MINUTES);
		} catch (CommitTimeoutException | RunningTimeoutException e) {
			throw e;
		}

		// The result is read back by the output id captured before the job ran.
		return session.readDataSet(resultId);

	}

	/**
	 * Combines user-defined and standard rows by left-joining each side to the other and taking
	 * the distinct union of both results, which keeps rows present on either side; rows match on
	 * beneficiary cost center, plus manufacturing org when multi-factory is on.
	 */
	private static DataSet getTotalDsOnCostCenter(DataSet diyCostDriverDs, DataSet notDiyDs, boolean enableMulFactory) {
		DataSet totalDs;
		if (enableMulFactory) {
			// 需判断工厂一致，并且成本中心一致
			DataSet leftDs = diyCostDriverDs.leftJoin(notDiyDs).on("manuorg", "manuorg")
					.on("benefcostcenter", "benefcostcenter")
					.select(new String[] { "costdriver", "org", "manuorg", "costcenter", "benefcostcenter", "value" })
					.finish();

			DataSet rightDs = notDiyDs.leftJoin(diyCostDriverDs).on("manuorg", "manuorg")
					.on("benefcostcenter", "benefcostcenter")
					.select(new String[] { "costdriver", "org", "manuorg", "costcenter", "benefcostcenter", "value" })
					.finish();

			totalDs = leftDs.union(rightDs).distinct();
		} else {
			// 只需判断成本中心一致
			DataSet leftDs = diyCostDriverDs.leftJoin(notDiyDs).on("benefcostcenter", "benefcostcenter")
					.select(new String[] { "costdriver", "org", "costcenter", "benefcostcenter", "value" }).finish();

			DataSet rightDs = notDiyDs.leftJoin(diyCostDriverDs).on("benefcostcenter", "benefcostcenter")
					.select(new String[] { "costdriver", "org", "costcenter", "benefcostcenter", "value" }).finish();

			// Without multi-factory the join ignores manufacturing org, and manuorg is then fixed
			// to 0 so the columns match the multi-factory layout.
			totalDs = leftDs.union(rightDs).distinct();
			totalDs = totalDs.select(
					new String[] { "costdriver", "org", "0 as manuorg", "costcenter", "benefcostcenter", "value" });
		}
		// Rows that became identical after the joins are summed on the five-column key.
		totalDs = totalDs.executeSql(
				"select costdriver,org,manuorg,costcenter,benefcostcenter,sum(value) value group by costdriver,org,manuorg,costcenter,benefcostcenter");
		return totalDs;
	}

	public static DataSet getDiyDsOnCostCenter(List<Long> costDriverId, Long orgId, Long costAccountId, Long periodId,
			String appId, boolean planData, Long planschemeId, Tuple2<Boolean, String> groupCostaccountType) {
		QFilter baseFilter = new QFilter("billstatus", "=", "C");
		baseFilter.and("appnum", "=", appId);
		MfgfeeAllocHelper mfgfeeAllocHelper = new MfgfeeAllocHelper();
		// The id list becomes a set, so a driver named twice in a formula is requested once.
		DataSet diyCostDriverDs = mfgfeeAllocHelper.getStdValueDiy(orgId, costAccountId, periodId, appId,
				new HashSet<>(costDriverId), planData, planschemeId, groupCostaccountType);
		// Sums values per bill while keeping bill id, number and bill type, then fixes the column
		// order with value placed before billtypenum.
		diyCostDriverDs = diyCostDriverDs.executeSql(
				"select costdriver,id,billno,org,manuorg,costcenter,benefcostcenter,billtypenum,sum(value) value group by costdriver,id,billno,org,manuorg,costcenter,benefcostcenter,billtypenum");
		return diyCostDriverDs.select(
				"costdriver,id,billno,org,manuorg,costcenter,benefcostcenter,value,billtypenum");
	}

	/**
	 * 获取成本动因在核算对象上的动因标准值
	 * 
	 * @param costdriverId 成本动因id
	 * @param orgId        组织（核算组织）
	 * @param costAccountId 成本核算体系
	 * @param periodId     期间
	 * @param appId        appId
	 * @param enableMulFactory   启用多工厂
	 */
	public static DataSet getCostdriverStdValOnCostObject(Long costdriverId, Long orgId, Long costAccountId,
			Long periodId, String appId, boolean enableMulFactory) {
		// Same as the full overload with containJoin false.
		return getCostdriverStdValOnCostObject(costdriverId, orgId, costAccountId, periodId,
				appId, enableMulFactory, false);
	}

	/**
	 * Returns one driver's standard values at cost-object level. The id is matched as a decimal
	 * string against the ids listed for the given app, each routed to its own helper query, and
	 * any other id is treated as user-defined. An app other than "sca" or "aca" leaves the result
	 * null.
	 */
	public static DataSet getCostdriverStdValOnCostObject(Long costdriverId, Long orgId, Long costAccountId,
			Long periodId, String appId, boolean enableMulFactory, boolean containJoin) {

		// The group cost account settings only feed orgDiyFilter, which is used by the "aca"
		// equivalent query.
		Tuple2<Boolean, String> groupCostaccountType = GroupCostHelper.getGroupCostaccountType(costAccountId);
		QFilter orgDiyFilter = GroupCostHelper.getGroupOrgCostaccountQFilter(orgId, costAccountId,
				ENTITY_DIYCOSTDRIVER, groupCostaccountType.t1, groupCostaccountType.t2);
		String number = String.valueOf(costdriverId);
		MfgfeeAllocHelper mfgfeeAllocHelper = new MfgfeeAllocHelper();
		DataSet diyCostDriverDs = null;
		// The cases commented 核算组织 filter by accountorg and the business-date range of the period;
		// the finish input, in-process stock and hour cases filter by org and booking date.
		QFilter orgFilter = new QFilter("org", "=", orgId);
		QFilter accountFilter = new QFilter("accountorg", "=", orgId);
		QFilter dateFilter = getDatefilter(periodId);
		QFilter baseFilter = new QFilter("billstatus", "=", "C");
		baseFilter.and("appnum", "=", appId);
		QFilter bookDateFilter = mfgfeeAllocHelper.getBookDateFilter(periodId);
		// isSys stays true for every listed id and turns false in the default branch, whose result
		// already has the final column layout.
		boolean isSys = true;
		DataSet totalDriverDs = null;
		// materials is filled only when the user-defined driver has the MATERIAL alloc class.
		List<Long> materials = new ArrayList<>();
		if ("sca".equals(appId)) {
			switch (number) {
				case "844089614712364032":
					// 成本中心
					diyCostDriverDs = mfgfeeAllocHelper.getFinishInputOnCostObject(orgFilter, bookDateFilter, baseFilter, appId, containJoin);
					break;
				case "1620330732428060672":
					// 成本中心
					diyCostDriverDs = mfgfeeAllocHelper.getIsreworkFinishInputOnCostObject(orgFilter, bookDateFilter,
							baseFilter, appId, containJoin);
					break;
				case "844089614712364033":
					// 成本中心
					diyCostDriverDs = mfgfeeAllocHelper.getOutFinishInputOnCostObject(orgFilter, bookDateFilter, baseFilter,
							appId, containJoin);
					break;
				case "844089929922698240":
					// 核算组织
					diyCostDriverDs = mfgfeeAllocHelper.getPlannedOutputOnCostObject(accountFilter, dateFilter, baseFilter,
							appId);
					break;
				case "1919774047680688128":
					// 成本中心
					diyCostDriverDs = mfgfeeAllocHelper.getMftStockOnCostObject(orgFilter, bookDateFilter, baseFilter,
							appId);
					break;
				case "844090213742861312":
					// 核算组织
					diyCostDriverDs = mfgfeeAllocHelper.getOnProductOnCostObject(accountFilter, dateFilter, baseFilter,
							appId);
					break;
				case "1028144987130497024":
					// 成本中心
					DataSet humanAndMachineHour = mfgfeeAllocHelper.getAllHourOnCostObject(orgFilter, bookDateFilter,
							baseFilter);
					// Each hour case first loads all hour rows with the same filters, and the
					// following helper call keeps the kind of hour that case asks for.
					diyCostDriverDs = mfgfeeAllocHelper.getMachineHourOnCostObject(humanAndMachineHour, appId);
					break;
				case "1028146107680647168":
					// 成本中心
					DataSet humanAndMachineHour2 = mfgfeeAllocHelper.getAllHourOnCostObject(orgFilter, bookDateFilter,
							baseFilter);
					diyCostDriverDs = mfgfeeAllocHelper.getHumanHourOnCostObject(humanAndMachineHour2, appId);
					break;
				case "1028146107680647169":
					// 成本中心
					DataSet humanAndMachineHour3 = mfgfeeAllocHelper.getAllHourOnCostObject(orgFilter, bookDateFilter,
							baseFilter);
					diyCostDriverDs = mfgfeeAllocHelper.getOutHumanHourOnCostObject(humanAndMachineHour3, appId);
					break;
				case "1028146107680647170":
					// 成本中心
					DataSet humanAndMachineHour4 = mfgfeeAllocHelper.getAllHourOnCostObject(orgFilter, bookDateFilter,
							baseFilter);
					diyCostDriverDs = mfgfeeAllocHelper.getActualHourOnCostObject(humanAndMachineHour4, appId);
					break;
				case "1028146107680647171":
					// 成本中心
					DataSet humanAndMachineHour5 = mfgfeeAllocHelper.getAllHourOnCostObject(orgFilter, bookDateFilter,
							baseFilter);
					diyCostDriverDs = mfgfeeAllocHelper.getOutActualHourOnCostObject(humanAndMachineHour5, appId);
					break;
				default:
					isSys = false;
					// User-defined drivers get plan data off and plan scheme 0 here; starting from
					// a null accumulator, the call returns null for a driver not approved in this
					// app or whose alloc class is neither cost center nor cost object.
					diyCostDriverDs = getDiyCostDriverOnCostObject(Long.valueOf(number), orgId, costAccountId, periodId,
							appId, totalDriverDs, materials, enableMulFactory, false, Long.valueOf(0L));
			}

		} else if ("aca".equals(appId)) {
			switch (number) {
				case "844089614712364043":
					// 成本中心
					diyCostDriverDs = mfgfeeAllocHelper.getFinishInputOnCostObject(orgFilter, bookDateFilter, baseFilter, appId, containJoin);
					break;
				case "844089614712364044":
					// 成本中心
					diyCostDriverDs = mfgfeeAllocHelper.getOutFinishInputOnCostObject(orgFilter, bookDateFilter, baseFilter,
							appId, containJoin);
					break;
				case "844089929922698251":
					// 核算组织
					diyCostDriverDs = mfgfeeAllocHelper.getPlannedOutputOnCostObject(accountFilter, dateFilter, baseFilter,
							appId);
					break;
				case "1919779931978696704":
					// 成本中心
					diyCostDriverDs = mfgfeeAllocHelper.getMftStockOnCostObject(orgFilter, bookDateFilter, baseFilter,
							appId);
					break;
				case "844090213742861323":
					// 核算组织
					diyCostDriverDs = mfgfeeAllocHelper.getOnProductOnCostObject(accountFilter, dateFilter, baseFilter,
							appId);
					break;
				case "844090490004888577":
					// 成本中心
					DataSet humanAndMachineHour = mfgfeeAllocHelper.getAllHourOnCostObject(orgFilter, bookDateFilter,
							baseFilter);
					diyCostDriverDs = mfgfeeAllocHelper.getMachineHourOnCostObject(humanAndMachineHour, appId);
					break;

				case "844090490004888578":
					// 成本中心
					DataSet humanAndMachineHour2 = mfgfeeAllocHelper.getAllHourOnCostObject(orgFilter, bookDateFilter,
							baseFilter);
					diyCostDriverDs = mfgfeeAllocHelper.getHumanHourOnCostObject(humanAndMachineHour2, appId);
					break;
				case "844090490004888579":
					// 成本中心
					DataSet humanAndMachineHour3 = mfgfeeAllocHelper.getAllHourOnCostObject(orgFilter, bookDateFilter,
							baseFilter);
					diyCostDriverDs = mfgfeeAllocHelper.getOutHumanHourOnCostObject(humanAndMachineHour3, appId);
					break;
				case "844090490004888580":
					// 成本中心
					DataSet humanAndMachineHour4 = mfgfeeAllocHelper.getAllHourOnCostObject(orgFilter, bookDateFilter,
							baseFilter);
					diyCostDriverDs = mfgfeeAllocHelper.getActualHourOnCostObject(humanAndMachineHour4, appId);
					break;
				case "844090490004888581":
					// 成本中心
					DataSet humanAndMachineHour5 = mfgfeeAllocHelper.getAllHourOnCostObject(orgFilter, bookDateFilter,
							baseFilter);
					diyCostDriverDs = mfgfeeAllocHelper.getOutActualHourOnCostObject(humanAndMachineHour5, appId);
					break;
				case "844090490004888582":
					// 成本中心
					diyCostDriverDs = mfgfeeAllocHelper.getIsreworkFinishInputOnCostObject(orgFilter, bookDateFilter,
							baseFilter, appId, containJoin);
					break;
				case "844090490004888583":
					// 成本中心
					diyCostDriverDs = mfgfeeAllocHelper.getAssistFinishInputOnCostObject(orgFilter, bookDateFilter, baseFilter,
							appId, containJoin);
					break;
				case "844090490004888584":
					// 成本中心
					diyCostDriverDs = mfgfeeAllocHelper.getOutAssistFinishInputOnCostObject(orgFilter, bookDateFilter,
							baseFilter, appId, containJoin);
					break;
				case "844090490004888585":
					// 成本中心
					diyCostDriverDs = mfgfeeAllocHelper.getReWorkAssistFinishInputOnCostObject(orgFilter, bookDateFilter,
							baseFilter, appId);
					break;
				case "844090490004888586":
					// 成本中心
					diyCostDriverDs = mfgfeeAllocHelper.getEndInProduceQtyOnCostObject(orgId, costAccountId, periodId);
					break;
				case "844090490004888587":
					// 成本中心
					diyCostDriverDs = mfgfeeAllocHelper.getEquivalentOnCostObject(orgDiyFilter, periodId);
					break;
				default:
					isSys = false;
					diyCostDriverDs = getDiyCostDriverOnCostObject(Long.valueOf(number), orgId, costAccountId, periodId,
							appId, totalDriverDs, materials, enableMulFactory, false, Long.valueOf(0L));
					break;
			}
		}
		// Helper results are reshaped into the common eleven-column layout, copying costcenter
		// into benefcostcenter; user-defined results skip this because
		// getDiyCostDriverOnCostObject already returns that layout.
		if (null != diyCostDriverDs && isSys) {
			diyCostDriverDs = diyCostDriverDs.executeSql(
					"select costdriver,id,billno,org,manuorg,costcenter,costcenter as benefcostcenter,costobject,material,value,billtypenum");
		}
		return diyCostDriverDs;
	}

	/**
	 * 根据过账计算对象的表达式
	 */
	public static DataSet doCalculateOnCostObject(Long complexDriverId, List<String> postfixExp, Long orgId,
			Long costAccountId, Long periodId, String appId, boolean enableMulFactory, boolean planData,
			Long planschemeId, Tuple2<Boolean, String> groupCostaccountType) {
		// Same as the full overload with containJoin false.
		return doCalculateOnCostObject(complexDriverId, postfixExp, orgId, costAccountId, periodId, appId, enableMulFactory,
				planData, planschemeId, groupCostaccountType, false);
	}

	/**
	 * Loads value rows for every driver id in the postfix list, builds material-group mappings and
	 * the parameter map, prepares the allocation calculation report and passes everything to
	 * startCostObjectCalculate. Returns null when no value rows and no process-class drivers are
	 * found.
	 */
	public static DataSet doCalculateOnCostObject(Long complexDriverId, List<String> postfixExp, Long orgId,
			Long costAccountId, Long periodId, String appId, boolean enableMulFactory, boolean planData,
			Long planschemeId, Tuple2<Boolean, String> groupCostaccountType, boolean containJoin) {
		// totalDriverDs gathers the rows of every operand; system results are unioned after each
		// switch, user-defined ones inside getDiyCostDriverOnCostObject.
		DataSet totalDriverDs = null;
		// materials receives the ids of user-defined drivers with the MATERIAL alloc class; those
		// add no rows here and reach the function only as this list.
		List<Long> materials = new ArrayList<>();
		/**
		 * 成本中心
		 */
		QFilter orgFilter = GroupCostHelper.getGroupOrgCostaccountQFilter(orgId, costAccountId,
				"cad_factnedoutputbill", groupCostaccountType.t1, groupCostaccountType.t2);
		// resourceOrgFilter is built against the resource use entity and is used only by the hour
		// and equivalent cases; orgFilter, built against the finished output entity, serves the
		// other cost-center cases.
		QFilter resourceOrgFilter = GroupCostHelper.getGroupOrgCostaccountQFilter(orgId, costAccountId,
				"sca_resourceuse", groupCostaccountType.t1, groupCostaccountType.t2);
		/**
		 * 核算组织
		 */
		QFilter accountFilter = GroupCostHelper.getGroupOrgCostaccountQFilter(orgId, costAccountId,
				"cad_plannedoutputbill", groupCostaccountType.t1, groupCostaccountType.t2);
		QFilter dateFilter = getDatefilter(periodId);
		QFilter baseFilter = new QFilter("billstatus", "=", "C");
		baseFilter.and("appnum", "=", appId);
		/** 自定义成本动因 */
		DataSet diyCostDriverDs = null;
		MfgfeeAllocHelper mfgfeeAllocHelper = new MfgfeeAllocHelper();
		QFilter bookDateFilter = mfgfeeAllocHelper.getBookDateFilter(periodId);
		// 对象成本分配自定义
		DataSet classifiedMaterialDataSet = null;
		Set<Long> allDiyCostDriverIds = new HashSet<>(16); // 存储表达式中所有自定义成本动因
		// materialGroups collects, as strings, the ids of user-defined drivers with the
		// MATERIALGROUP alloc class.
		List<String> materialGroups = new ArrayList<>();
		// paramMap is shared state: it gets qfilters and the simulated cost type here, an
		// ismatgroupcal flag per material-group driver in buildMaterialGroupDs, the remaining keys
		// below, and cost type data in startCostObjectCalculate.
		Map<String, Object> paramMap = new HashMap<>(16);
		// 对象复合动因参数：
		List<QFilter> filters = new ArrayList<>(10);
		// This filter list is read again for the join-product lookup, and
		// getMainCostObjectByJoinSide appends two more filters to this same list.
		filters.add(orgFilter);
		filters.add(bookDateFilter);
		filters.add(baseFilter);
		paramMap.put("qfilters", filters);
		// 公式中含标准成本动因时才查询复合动因的成本类型
		if (postfixExp.contains(String.valueOf(CostDriverIdConstant.STANDARD_COST_ACA))) {
			// The cost type of the composite driver is read from cache only when the formula names
			// the standard-cost driver; a missing driver maps to 0.
			DynamicObject costDriver = BusinessDataServiceHelper.loadSingleFromCache(complexDriverId,
					ENTITY_CAD_COSTDRIVER, "costtype");
			paramMap.put("simulCostTypeId", (costDriver == null) ? 0L : costDriver.getLong("costtype.id"));
		}
		// 获取自定义成本动因
		for (String number : postfixExp) {
			// 运算符
			if (OPERATOR.indexOf(number) >= 0 || !isInteger(number)) {
				// Non-numeric operands are not loaded but stay in the expression passed to the
				// function.
				continue;
			}
			boolean isSys = true;
			// Each case pairs two ids and calls the same helper regardless of appId. An id named
			// twice in the formula is loaded and unioned twice, and the distinct step in
			// startCostObjectCalculate then drops the identical rows.
			switch (number) {
				// 完工产出单(成本中心)
				case "844089614712364032":
				case "844089614712364043":
					// 完工产出
					diyCostDriverDs = mfgfeeAllocHelper.getFinishInputOnCostObject(orgFilter, bookDateFilter, baseFilter, appId, containJoin);
					break;
				// 联副产品完工产出（A）
				case "2249495155810073600":
				case "2249492240567345152":
					// The join-side driver ids pass "A" or "B" to the same helper;
					// startCostObjectCalculate later checks these four ids again to find join-side
					// cost objects.
					diyCostDriverDs = mfgfeeAllocHelper.getJoinSideFinishInputOnCostObject(orgFilter, bookDateFilter,
							baseFilter, appId, "A");
					break;
				// 联副产品完工产出（B）
				case "2249495530143195136":
				case "2249492609573822464":
					diyCostDriverDs = mfgfeeAllocHelper.getJoinSideFinishInputOnCostObject(orgFilter, bookDateFilter,
							baseFilter, appId, "B");
					break;
				// 返工完工产出(成本中心)
				case "1620330732428060672":
				case "844090490004888582":
					diyCostDriverDs = mfgfeeAllocHelper.getIsreworkFinishInputOnCostObject(orgFilter, bookDateFilter,
							baseFilter, appId, containJoin);
					break;
				// 委外完工产出(成本中心)
				case "844089614712364033":
				case "844089614712364044":
					diyCostDriverDs = mfgfeeAllocHelper.getOutFinishInputOnCostObject(orgFilter, bookDateFilter,
							baseFilter, appId, containJoin);
					break;
				// 计划产出量(核算组织)
				case "844089929922698240":
				case "844089929922698251":
					diyCostDriverDs = mfgfeeAllocHelper.getPlannedOutputOnCostObject(accountFilter, dateFilter, baseFilter,
							appId);
					break;
				// 产品在制(成本中心)
				case "1919774047680688128":
				case "1919779931978696704":
					diyCostDriverDs = mfgfeeAllocHelper.getMftStockOnCostObject(orgFilter, bookDateFilter, baseFilter, appId);
					break;
				// 产品在制(核算组织)
				case "844090213742861312":
				case "844090213742861323":
					diyCostDriverDs = mfgfeeAllocHelper.getOnProductOnCostObject(accountFilter, dateFilter, baseFilter, appId);
					break;
				// 设备工时(成本中心)
				case "1028144987130497024":
				case "844090490004888577":
					// 设备工时
					DataSet humanAndMachineHour = mfgfeeAllocHelper.getAllHourOnCostObject(resourceOrgFilter, bookDateFilter,
							baseFilter);
					// Unlike getCostdriverStdValOnCostObject, which passes a plain org filter, the
					// hour cases here use resourceOrgFilter built through GroupCostHelper.
					diyCostDriverDs = mfgfeeAllocHelper.getMachineHourOnCostObject(humanAndMachineHour, appId);
					break;
				// 人工工时(成本中心)
				case "1028146107680647168":
				case "844090490004888578":
					// 人工工时
					DataSet humanAndMachineHour2 = mfgfeeAllocHelper.getAllHourOnCostObject(resourceOrgFilter, bookDateFilter,
							baseFilter);
					diyCostDriverDs = mfgfeeAllocHelper.getHumanHourOnCostObject(humanAndMachineHour2, appId);
					break;
				// 委外人工工时(成本中心)
				case "1028146107680647169":
				case "844090490004888579":
					// 委外人工工时
					DataSet humanAndMachineHour3 = mfgfeeAllocHelper.getAllHourOnCostObject(resourceOrgFilter, bookDateFilter,
							baseFilter);
					diyCostDriverDs = mfgfeeAllocHelper.getOutHumanHourOnCostObject(humanAndMachineHour3, appId);
					break;
				// 实际人工工时(成本中心)
				case "1028146107680647170":
				case "844090490004888580":
					// 实际人工工时
					DataSet humanAndMachineHour4 = mfgfeeAllocHelper.getAllHourOnCostObject(resourceOrgFilter, bookDateFilter,
							baseFilter);
					diyCostDriverDs = mfgfeeAllocHelper.getActualHourOnCostObject(humanAndMachineHour4, appId);
					break;
				// 实际委外人工工时(成本中心)
				case "1028146107680647171":
				case "844090490004888581":
					// 实际委外人工工时
					DataSet humanAndMachineHour5 = mfgfeeAllocHelper.getAllHourOnCostObject(resourceOrgFilter, bookDateFilter,
							baseFilter);
					diyCostDriverDs = mfgfeeAllocHelper.getOutActualHourOnCostObject(humanAndMachineHour5, appId);
					break;
				// 辅产品（标准）
				case "844090490004888583":
					// 辅产品（标准）
					diyCostDriverDs = mfgfeeAllocHelper.getAssistFinishInputOnCostObject(orgFilter, bookDateFilter, baseFilter, appId, containJoin);
					break;
				// 委外辅产品（标准）
				case "844090490004888584":
					// 委外辅产品（标准）
					diyCostDriverDs = mfgfeeAllocHelper.getOutAssistFinishInputOnCostObject(orgFilter, bookDateFilter, baseFilter, appId, containJoin);
					break;
				// 返工辅产品（标准）
				case "844090490004888585":
					// 返工辅产品（标准）
					diyCostDriverDs = mfgfeeAllocHelper.getReWorkAssistFinishInputOnCostObject(orgFilter, bookDateFilter,
							baseFilter, appId, containJoin);
					break;
				case "844090490004888586":
					// 期末在产品数量
					diyCostDriverDs = mfgfeeAllocHelper.getEndInProduceQtyOnCostObject(orgId, costAccountId, periodId);
					break;
				case "844090490004888587":
					// 约当量
					diyCostDriverDs = mfgfeeAllocHelper.getEquivalentOnCostObject(resourceOrgFilter, periodId);
					break;
				default:
					// A user-defined driver is recorded for the alloc-class lookup below, may add
					// material group mappings and flags, and has its rows unioned into
					// totalDriverDs by the call, which returns the accumulator unchanged for the
					// MATERIAL class.
					allDiyCostDriverIds.add(Long.valueOf(number));
					isSys = false;
					classifiedMaterialDataSet = buildMaterialGroupDs(Long.valueOf(number), orgId, costAccountId, periodId,
							appId, classifiedMaterialDataSet, materialGroups, paramMap);
					totalDriverDs = getDiyCostDriverOnCostObject(Long.valueOf(number), orgId, costAccountId, periodId, appId,
							totalDriverDs, materials, enableMulFactory, planData, planschemeId, containJoin);
			}
			// System results get the common eleven-column layout before the union. A leftover
			// diyCostDriverDs from an earlier token is never unioned again, because isSys is false
			// for a user-defined token.
			if (null != diyCostDriverDs && isSys) {
				diyCostDriverDs = diyCostDriverDs.executeSql(
						"select costdriver,id,billno,org,manuorg,costcenter,costcenter as benefcostcenter,costobject,material,value,billtypenum");
				totalDriverDs = union(totalDriverDs, diyCostDriverDs);
			}
		}

		// Only user-defined drivers are checked for the PROCESS alloc class.
		QFilter costDriverFilter = new QFilter("id", "in", allDiyCostDriverIds);
		DataSet costDriverInfoDs = QueryServiceHelper.queryDataSet("getcadcostdriverinfo", ENTITY_CAD_COSTDRIVER,
				"id,allocclass,processsettings", costDriverFilter.toArray(), null);
		Set<Long> oprNoCostDriverIds = new HashSet<>(8);
		Set<Long> otherOprCostDriverIds = new HashSet<>(8);
		// PROCESS-class drivers are split by their process setting, OPRNO into one set and any
		// other setting into the other; drivers of other classes go into neither.
		costDriverInfoDs.forEach(s -> {
			if ("PROCESS".equals(s.getString("allocclass"))) {
				if ("OPRNO".equals(s.getString("processsettings"))) {
					oprNoCostDriverIds.add(s.getLong("id"));
				} else {
					otherOprCostDriverIds.add(s.getLong("id"));
				}
			}
		});
		// With no value rows the method returns null unless a process-class driver is present;
		// then a single placeholder row of zeros and empty strings in the eleven-column layout
		// gives the job one group to run.
		if (totalDriverDs == null || totalDriverDs.isEmpty()) {
			if (CadEmptyUtils.isEmpty(oprNoCostDriverIds) && CadEmptyUtils.isEmpty(otherOprCostDriverIds)) {
				return null;
			}

			List<Object[]> dataTable = new ArrayList<>();
			dataTable.add(new Object[] { 0L, 0L, "", 0L, 0L, 0L, 0L, 0L, 0L, BigDecimal.ZERO, "" });
			List<Field> fields = new ArrayList<>(10);
			fields.add(new Field("costdriver", DataType.LongType));
			fields.add(new Field("id", DataType.LongType));
			fields.add(new Field("billno", DataType.StringType));
			fields.add(new Field("org", DataType.LongType));
			fields.add(new Field("manuorg", DataType.LongType));
			fields.add(new Field("costcenter", DataType.LongType));
			fields.add(new Field("benefcostcenter", DataType.LongType));
			fields.add(new Field("costobject", DataType.LongType));
			fields.add(new Field("material", DataType.LongType));
			fields.add(new Field("value", DataType.BigDecimalType));
			fields.add(new Field("billtypenum", DataType.StringType));
			totalDriverDs = Algo.create("createOprNoDs").createDataSet(dataTable.iterator(),
					new RowMeta(fields.toArray(new Field[0])));
		}
		// startCostObjectCalculate unboxes orgId, costAccountId and enableMulFactory from this
		// map, so they must be present as non-null Long and Boolean values.
		paramMap.put("exp", postfixExp);
		paramMap.put("materialGroup", materialGroups);
		paramMap.put("material", materials);
		paramMap.put("oprNoCostDriverIds", oprNoCostDriverIds);
		paramMap.put("otherOprCostDriverIds", otherOprCostDriverIds);
		paramMap.put("orgId", orgId);
		paramMap.put("costAccountId", costAccountId);
		paramMap.put("periodId", periodId);
		paramMap.put("appId", appId);
		paramMap.put("enableMulFactory", enableMulFactory);
		// The calculation report is keyed by org, account, period, composite driver, app and the
		// iscalcdata flag.
		QFilter reportQFilter = new QFilter("org", "=", orgId);
		reportQFilter.and("costaccount", "=", costAccountId);
		reportQFilter.and("period", "=", periodId);
		reportQFilter.and("costdriver", "=", complexDriverId);
		reportQFilter.and("iscalcdata", "=", true);
		reportQFilter.and("appnum", "=", appId);
		DynamicObject allocCalcReportDy = BusinessDataServiceHelper.loadSingleFromCache("cad_alloccalcreport",
				reportQFilter.toArray());
		long allocCalcReportId;
		// A new report gets its id from the helper plus the key fields; an existing one keeps its
		// id and has its entry rows cleared in memory.
		if (allocCalcReportDy == null) {
			allocCalcReportDy = BusinessDataServiceHelper.newDynamicObject("cad_alloccalcreport");
			allocCalcReportId = MfgfeeAllocHelper.getId();
			allocCalcReportDy.set("id", allocCalcReportId);
			allocCalcReportDy.set("org", orgId);
			allocCalcReportDy.set("costaccount", costAccountId);
			allocCalcReportDy.set("period", periodId);
			allocCalcReportDy.set("costdriver", complexDriverId);
			allocCalcReportDy.set("iscalcdata", true);
			allocCalcReportDy.set("appnum", appId);
		} else {
			allocCalcReportId = allocCalcReportDy.getLong("id");
			DynamicObjectCollection entryEntity = allocCalcReportDy.getDynamicObjectCollection("entryentity");
			entryEntity.clear();
		}
		// 分摊计算报告是否禁用 0 - 不禁用
		if (CadBgParamUtils.getCadParamForInt("disableAllocCalcReport", 0) == 1) {
			// Saving happens only when the disableAllocCalcReport parameter reads 1; an unset
			// parameter reads 0.
			SaveServiceHelper.save(new DynamicObject[] { allocCalcReportDy });
		}
		// The function receives the helper's own disable check for this app and the report id,
		// whether or not the report was saved here.
		paramMap.put("isDisableAllocCalcReport", mfgfeeAllocHelper.isDisableAllocCalcReport(appId));
		paramMap.put("allocCalcReportId", allocCalcReportId);
		// 判断产品类型包含物料 且需要录入辅助属性
		boolean isConSiAux = false;
		if (!CadEmptyUtils.isEmpty(materials)) {
			QFilter qFilter = new QFilter("org", "=", orgId);
			qFilter.and(new QFilter("costaccount", "=", costAccountId));
			qFilter.and(new QFilter("appnum", "=", appId));
			qFilter.and(new QFilter("costdriver", "in", materials));
			qFilter.and(new QFilter("entryentity.matauxpty", "!=", 0L));
			isConSiAux = QueryServiceHelper.exists(ENTITY_DIYCOSTDRIVER, qFilter.toArray());
		}
		// classifiedMaterialDataSet stays null when no material-group driver produced mappings.
		return startCostObjectCalculate(paramMap, totalDriverDs, classifiedMaterialDataSet, isConSiAux);
	}

	/**
	 * Handles one user-defined driver: only an approved MATERIALGROUP driver in this app adds
	 * anything, and any other driver returns the accumulator unchanged and records nothing.
	 */
	private static DataSet buildMaterialGroupDs(Long costDriverId, Long orgId, Long costAccountId, Long periodId,
			String appId, DataSet classifiedMaterialDataSet, List<String> materialGroups, Map<String, Object> paramMap) {
		QFilter qFilter = new QFilter("status", "=", "C");
		qFilter.and("appnum", "=", appId).and("id", "=", costDriverId);
		DynamicObject costDriver = QueryServiceHelper.queryOne(ENTITY_CAD_COSTDRIVER, "id,allocclass,ismatgroupcal",
				qFilter.toArray());
		if (costDriver == null) {
			return classifiedMaterialDataSet;
		}
		String allocClass = costDriver.getString("allocclass");
		if (!MATERIALGROUP.equals(allocClass)) {
			return classifiedMaterialDataSet;
		}
		// Records must belong to the org, app, driver and account, have a non-zero effect period
		// and be in effect on the period end date.
		QFilter filters = new QFilter("org", "=", orgId);
		filters.and(new QFilter("appnum", "=", appId));
		filters.and(new QFilter("costdriver.id", "=", costDriverId));
		// 仅作用于线上结转期间的单据
		filters.and(new QFilter("effectperiod", "!=", 0L));
		filters.and(new QFilter("costaccount", "=", costAccountId));
		filters.and(getEffectDateFilter(periodId));
		// 原料物料分类根据costdriver，org查询
		DynamicObject[] diyCostDriverDys = BusinessDataServiceHelper.load(ENTITY_DIYCOSTDRIVER,
				"costdriver,org,materialgroupstd,entryentity,entryentity.materialgroup", filters.toArray());
		// Each record's groups are expanded into material-to-group rows, and rows from several
		// records are merged with a distinct union.
		for (DynamicObject diyCostDriverDy : diyCostDriverDys) {
			DynamicObject materialGroupStandard = diyCostDriverDy.getDynamicObject("materialgroupstd");
			DynamicObjectCollection entryEntity = diyCostDriverDy.getDynamicObjectCollection("entryentity");
			Set<DynamicObject> materialGroupSet = new HashSet<>(16);
			entryEntity.forEach(s -> materialGroupSet.add(s.getDynamicObject("materialgroup")));
			DataSet materialDataSet = getClassifiedMaterialDataSet(materialGroupSet, materialGroupStandard);
			if (classifiedMaterialDataSet == null) {
				classifiedMaterialDataSet = materialDataSet;
			} else {
				classifiedMaterialDataSet = classifiedMaterialDataSet.union(materialDataSet).distinct();
			}
		}
		// The driver is registered even when no record was loaded, so it appears in the
		// materialGroup list without mappings.
		materialGroups.add(String.valueOf(costDriverId));
		// 原材料分类动因是否根据物料分组计算
		paramMap.put(String.valueOf(costDriverId), costDriver.getBoolean("ismatgroupcal"));
		return classifiedMaterialDataSet;
	}

	/**
	 * 获取汇总金额标志 获取参数中的"是否汇总分摊金额"
	 */
	private static Boolean isSumAllocValue() {
		// An unset parameter defaults to "1", so summing is on unless the parameter holds another
		// value.
		String sumAllocValue = CadBgParamUtils.getCadBgParamForString("isSumAllocValue", "1");
		return "1".equals(sumAllocValue);
	}

	/**
	 * 开始计算
	 * 
	 * @param paramMap                  计算参数：exp 成本动因公式（后缀表达式）、orgId 组织、costAccountId 成本核算体系、
	 *                                  periodId 会计期间、appId 等
	 * @param allDriverDs               全量数据集
	 * @param classifiedMaterialDataSet 材料物料分类数据集
	 * @param isConSiAux                是否需要按辅助属性计算
	 * @return 计算结果数据集
	 */
	public static DataSet startCostObjectCalculate(Map<String, Object> paramMap, DataSet allDriverDs,
			DataSet classifiedMaterialDataSet, boolean isConSiAux) {
		// These casts unbox map values, so a missing key throws a NullPointerException.
		long orgId = (Long) paramMap.get("orgId");
		long costAccountId = (Long) paramMap.get("costAccountId");
		boolean enableMulFactory = (Boolean) paramMap.get("enableMulFactory");
		// 成本类型Id
		Set<Long> costTypeSet = new HashSet<>(8);
		// The org ids returned by getAllToOrg for orgId serve as manufacturing orgs for the cost
		// type lookups and for the accounting cost type map below.
		List<Long> productOrgs = OrgUnitServiceHelper.getAllToOrg("10", "04", orgId, true);
		// With multi-factory one cost type is looked up per manufacturing org and the set merges
		// repeats; without it a single lookup passes a null manufacturing org.
		if (enableMulFactory) {

			for (Long manuOrgId : productOrgs) {
				Long costTypeId = CostTypeHelper.getCostTypeIdByManuOrgIdFromCal(costAccountId, orgId, manuOrgId);
				costTypeSet.add(costTypeId);
			}

		} else {
			// 没有制造组织
			Long costTypeId = CostTypeHelper.getCostTypeIdByManuOrgIdFromCal(costAccountId, orgId, null);
			costTypeSet.add(costTypeId);
		}
		paramMap.put("costTypeIds", costTypeSet);
		// 查询配置的用于核算的成本类型。
		Map<Long, Long> hsCostTypeByOrg = CostTypeHelper.getHsCostTypeByOrg(orgId, new HashSet<>(productOrgs));
		paramMap.put("hsCostTypeByOrg", hsCostTypeByOrg);

		boolean isSumAllocValue = isSumAllocValue();
		/** 汇总处理 */
		allDriverDs = allDriverDs.distinct();
		// Summing merges rows sharing driver, org, manufacturing org, both cost centers, cost
		// object and material, and loses bill identity: two bills with values 3 and 5 for one key
		// become one row of 8. The added id 1L and empty bill fields keep the column set of the
		// unsummed path.
		if (isSumAllocValue) {
			allDriverDs = allDriverDs
					.groupBy(new String[] { "costdriver", "org", "manuorg", "costcenter", "benefcostcenter", "costobject",
							"material" })
					.sum("value").finish();
			allDriverDs = allDriverDs.addFields(new String[] { "1L", "''", "''" },
					new String[] { "id", "billno", "billtypenum" });
		}
		/** 核算对象操作 */
		DataSet costObjectDriverDs = allDriverDs.copy().filter("costobject != 0L and costobject is not null");
		// 联产品的核算对象,用于联产品分摊主产品时，查找对应主产品。
		Set<Long> joinSideCostObjectIds = new HashSet<>(1024);
		Iterator<Row> iterator = costObjectDriverDs.copy().iterator();
		// These are the four ids that the formula switch sends to the join-side finish input
		// helper.
		Set<Long> joinSideFactCostDriverIds = Sets.newHashSet(Long.valueOf(2249495155810073600L),
				Long.valueOf(2249495530143195136L), Long.valueOf(2249492240567345152L),
				Long.valueOf(2249492609573822464L));

		// Cost objects carrying a row of a join-side driver are collected so their main products
		// can be found.
		while (iterator.hasNext()) {
			Row row = iterator.next();
			if (joinSideFactCostDriverIds.contains(row.getLong("costdriver"))) {
				joinSideCostObjectIds.add(row.getLong("costobject"));
			}
		}
		DataSet joinSide2MainCostObjectDs = null;
		// The main-product mapping is queried only when join-side cost objects exist, using the
		// filter list from the map or an empty list.
		if (joinSideCostObjectIds.size() > 0) {
			// 查询联产品对应的主产品信息

			List<QFilter> qFilters = new ArrayList<>();
			if (paramMap.get("qfilters") != null) {
				qFilters = (List<QFilter>) paramMap.get("qfilters");
			}
			joinSide2MainCostObjectDs = getMainCostObjectByJoinSide(joinSideCostObjectIds, qFilters);
		}
		DataSet costCenterDriverDs = allDriverDs.filter("costobject == 0L or costobject is null");
		// 将物料、物料分类与对应的物料分类动因关联
		if (classifiedMaterialDataSet != null) {
			costObjectDriverDs = costObjectDriverDs.join(classifiedMaterialDataSet, JoinType.INNER)
					.on("material", "material")
					.select(costObjectDriverDs.getRowMeta().getFieldNames(), new String[] { "materialgroup" }).finish();
		} else {
			costObjectDriverDs = costObjectDriverDs.addField("0L", "materialgroup");
		}

		// 查询核算对象的配置号、跟踪号和辅助属性
		Set<Long> costObjectIds = new HashSet<>(16);
		// The distinct cost object ids feed one query for configured code, track number and
		// auxiliary property.
		DataSet costObjectDs = costObjectDriverDs.copy().select("costobject").distinct();
		for (Row row : costObjectDs) {
			costObjectIds.add(row.getLong("costobject"));
		}
		QFilter qFilter = new QFilter("id", "in", costObjectIds);

		DataSet costObjectDataSet = QueryServiceHelper.queryDataSet("FormulaUtil.getCostObjectInfo",
				"cad_costobject", "id,configuredcode,tracknumber,auxpty as materialauxpty",
				qFilter.toArray(), null);
		String appId = (String) paramMap.get("appId");
		boolean isAca = "aca".equals(appId);
		// Four layouts: "aca" always zeroes configured code and track number, and the auxiliary
		// property is taken only when isConSiAux is true. The inner join drops rows whose cost
		// object is not found.
		if (isConSiAux) {
			if (isAca) {
				costObjectDriverDs = costObjectDriverDs.join(costObjectDataSet, JoinType.INNER).on("costobject", "id")
						.select(costObjectDriverDs.getRowMeta().getFieldNames(),
								new String[] { "0L configuredcode", "0L tracknumber", "materialauxpty" })
						.finish();
			} else {
				costObjectDriverDs = costObjectDriverDs.join(costObjectDataSet, JoinType.INNER).on("costobject", "id")
						.select(costObjectDriverDs.getRowMeta().getFieldNames(),
								new String[] { "configuredcode", "tracknumber", "materialauxpty" })
						.finish();
			}

		} else {
			if (isAca) {
				// aca不取配置号和跟踪号
				costObjectDriverDs = costObjectDriverDs.join(costObjectDataSet, JoinType.INNER).on("costobject", "id")
						.select(costObjectDriverDs.getRowMeta().getFieldNames(),
								new String[] { "0L configuredcode", "0L tracknumber", "0L materialauxpty" })
						.finish();
			} else {
				// sca取核算对象的配置号和跟踪号
				costObjectDriverDs = costObjectDriverDs.join(costObjectDataSet, JoinType.INNER).on("costobject", "id")
						.select(costObjectDriverDs.getRowMeta().getFieldNames(),
								new String[] { "configuredcode", "tracknumber", "0L materialauxpty" })
						.finish();
			}

		}

		/** 核算对象分配计算 */
		costCenterDriverDs = costCenterDriverDs.addFields(new String[] { "0L", "0L", "0L", "0L", },
				new String[] { "materialgroup", "configuredcode", "tracknumber", "materialauxpty" });
		JobSession session = AlgoX.createSession("FormulaUtil.doCalculateOnCostObject");
		DataSet totalDriverDs = DataSetUtils.union(costObjectDriverDs, costCenterDriverDs);
		// 增加工序及污染成本相关字段
		totalDriverDs = totalDriverDs.addFields(new String[] { "0L", "0L", "0L", "''", "0L" },
				new String[] { "processentryid", "oproperation", "workstation", "oprdescription", "pccostcenter" });
		Input processingAllocInput = new DataSetInput(totalDriverDs);
		DataSetX dataSetX = session.fromInput(processingAllocInput);
		// dataSet rowMeta
		CostObjectCalculateFunction function = new CostObjectCalculateFunction(totalDriverDs.getRowMeta(), paramMap);
		// 按受益成本中心分组计算
		DataSetX mainDataSet = dataSetX.groupBy(new String[] { "benefcostcenter" }).reduceGroup(function);
		// 处理联产品分摊时，主产品分摊金额
		if (joinSide2MainCostObjectDs != null) {
			// Result rows are left-joined to the join-side mapping so each join-side cost object
			// carries its main cost object and material into the map function; both helper columns
			// are removed afterwards so rows match the output meta.
			DataSetX joinSide2MainCostObjectDx = session.fromInput(new DataSetInput(joinSide2MainCostObjectDs));
			mainDataSet = mainDataSet.leftJoin(joinSide2MainCostObjectDx).on("costobject", "costObjectId")
					.select(mainDataSet.getRowMeta().getFieldNames(), new String[] { "mainCostObjectId", "mainMaterial" });
			JoinSide2MainCostObjectMapFunction joinSide2MainCostObjectMapFunction = new JoinSide2MainCostObjectMapFunction();
			mainDataSet = mainDataSet.map(joinSide2MainCostObjectMapFunction);
			mainDataSet = mainDataSet.removeFields(new String[] { "mainCostObjectId", "mainMaterial" });
		}

		// The output meta is that of totalDriverDs, the five added columns included.
		DataSetOutput dataSetOutput = new DataSetOutput(totalDriverDs.getRowMeta());
		String resultId = dataSetOutput.getId();

		mainDataSet.output(dataSetOutput);

		try {
			// Commit blocks for up to 60 minutes and a timeout reaches the caller unchanged.
			session.commit(60, TimeUnit.MINUTES);
		} catch (CommitTimeoutException | RunningTimeoutException e) {
			throw e;
		}

		return session.readDataSet(resultId);
	}

	/**
	 * 根据联产品查询主产品
	 * 
	 * @param joinSideCostObjectIds 联产品核算对象id
	 * @param qFilters              完工产出单过滤条件
	 * @return 联产品与主产品对应关系数据集
	 */
	private static DataSet getMainCostObjectByJoinSide(Set<Long> joinSideCostObjectIds, List<QFilter> qFilters) {
		// Appends two filters to the list it receives, which is the list stored in the caller's
		// parameter map, so that list grows by two on each call.
		qFilters.add(new QFilter("entryentity.costobject.isoutsource", "=", false));
		qFilters.add(new QFilter("entryentity.costobject.producttype", "=", Character.valueOf('C')));
		logger.info("+++++获取主产品核算对象范围" + qFilters);
		// Cost objects on finished output bills that match the filters, are not outsourced and
		// have product type C become the candidate main products.
		DataSet finishInput = QueryServiceHelper.queryDataSet("getMainCostObjectId",
				"cad_factnedoutputbill", "id,entryentity.costobject costobject",
				qFilters.toArray(new QFilter[] {}), null);
		Set<Long> mainCostObjectIds = new HashSet<>(16);
		for (Iterator<Row> it = finishInput.iterator(); it.hasNext();) {
			Row row = it.next();
			mainCostObjectIds.add(row.getLong("costobject"));
		}
		QFilter qFilter = new QFilter("id", "in", mainCostObjectIds);
		qFilter.and(new QFilter("producttype", "=", "C"));
		// Candidate mains are reloaded with product type C, exposing id twice, as mainCostObjectId
		// and costObjectId, plus the fields used for matching.
		DataSet mainCostObjectDs = QueryServiceHelper.queryDataSet("getMainCostObjectByJoinSide",
				"cad_costobject",
				"id mainCostObjectId,id costObjectId,srcbillnumber,productgroup,producttype,material mainMaterial",
				qFilter.toArray(), null);

		QFilter joinSideFilter = new QFilter("id", "in", joinSideCostObjectIds);
		DataSet relaCostObjectDs = QueryServiceHelper.queryDataSet("Calcresult", "cad_costobject",
				"id costObjectId,srcbillnumber,productgroup,producttype,mainproobj", joinSideFilter.toArray(), null);
		// Join-side cost objects with mainproobj 0 have no recorded main product and are matched
		// to one by product group and source bill number instead.
		DataSet notHasRelaMainDs = relaCostObjectDs.copy().filter("mainproobj=0");
		if (!notHasRelaMainDs.isEmpty()) {
			// If two candidate mains share the product group and source bill number of such a cost
			// object, it gets one row for each.
			notHasRelaMainDs = mainCostObjectDs.join(notHasRelaMainDs).on("productgroup", "productgroup")
					.on("srcbillnumber", "srcbillnumber")
					.select(new String[] { "mainCostObjectId", "mainMaterial" },
							new String[] { "costObjectId", "srcbillnumber", "productgroup", "producttype" })
					.finish();
		} else {
			notHasRelaMainDs = null;
		}

		// Join-side cost objects with a recorded main product are matched through mainproobj; a
		// main outside the candidate set leaves that cost object without a row.
		relaCostObjectDs = mainCostObjectDs.join(relaCostObjectDs).on("mainCostObjectId", "mainproobj")
				.select(new String[] { "mainCostObjectId", "mainMaterial" },
						new String[] { "costObjectId", "srcbillnumber", "productgroup", "producttype" })
				.finish();

		if (notHasRelaMainDs != null) {
			// Both kinds of match share the columns mainCostObjectId, mainMaterial, costObjectId,
			// srcbillnumber, productgroup and producttype, in that order.
			relaCostObjectDs = relaCostObjectDs.union(notHasRelaMainDs);
		}

		return relaCostObjectDs;
	}

	/**
	 * 物料与物料分类对应关系数据集
	 * 
	 * @param materialGroupSet      物料分类
	 * @param materialGroupStandard 物料分类标准
	 * @return 物料与物料分类对应关系数据集
	 */
	private static DataSet getClassifiedMaterialDataSet(Set<DynamicObject> materialGroupSet,
			DynamicObject materialGroupStandard) {
		// A fixed standard id applies when the record names no material group standard.
		Object pkValue = 730148448254487552L;
		if (materialGroupStandard != null) {
			pkValue = materialGroupStandard.getPkValue();
		}
		DataSet classifiedMaterialDataSet = null;
		// An empty or null group set returns null before any query.
		if (materialGroupSet == null || materialGroupSet.size() <= 0) {
			return classifiedMaterialDataSet;
		}
		Set<Long> groupIds = new HashSet<Long>(10);
		for (DynamicObject materialGroup : materialGroupSet) {
			long materialGroupId = materialGroup.getLong("id");
			groupIds.add(materialGroupId);
		}
		// 先针对该计算对象对该物料的物料所在分组查询出子节点。
		QFilter filter = new QFilter("standard", "=", pkValue);
		QFilter groupFilter = new QFilter("id", "in", groupIds);
		DynamicObjectCollection materialgroup = QueryServiceHelper.query("bd_materialgroup", "id,parent,longnumber",
				groupFilter.toArray());
		filter.and(getGroupFilter(materialgroup, true, "longnumber"));
		DataSet groupDataSet = QueryServiceHelper.queryDataSet("FormulaUtil.getClassifiedMaterialDataSet",
				"bd_materialgroup", "id,longnumber", filter.toArray(), null);
		Set<Long> allGroupIds = new HashSet<>(16);
		List<Tuple2<Long, String>> materialGroupIdAndLongNumberList = new ArrayList<>();
		for (Row row : groupDataSet) {
			allGroupIds.add(row.getLong("id"));
			materialGroupIdAndLongNumberList.add(new Tuple2<>(row.getLong("id"), row.getString("longnumber")));
		}
		// 获取所有子分类。
		Map<Long, List<Long>> groupToSubGroupMap = new HashMap<>(10);
		// For each selected group with long number P, every matched group whose long number starts
		// with P, P itself included, is listed as its subgroup; a selected group numbered "01"
		// maps to itself and to a group numbered "01" followed by the delimiter and "02".
		for (int i = 0; i < materialGroupIdAndLongNumberList.size(); i++) {
			Tuple2<Long, String> groupTuple = materialGroupIdAndLongNumberList.get(i);
			String groupNum = groupTuple.t2;
			if (groupNum == null) {
				continue;
			}
			if (groupIds.contains(groupTuple.t1)) {
				for (int j = 0; j < materialGroupIdAndLongNumberList.size(); j++) {
					Tuple2<Long, String> subgroupTuple = materialGroupIdAndLongNumberList.get(j);
					String subGroupNum = subgroupTuple.t2;
					if (subGroupNum != null && subGroupNum.startsWith(groupNum)) {
						groupToSubGroupMap.computeIfAbsent(groupTuple.t1, t -> new ArrayList<>()).add(subgroupTuple.t1);
					}
				}
			}
		}
		// The mapping becomes a two-column maingroup-to-subgroup dataset for the join below.
		RowMeta mainRowMeta = new RowMeta(
				new Field[] { new Field("maingroup", DataType.LongType), new Field("subgroup", DataType.LongType) });
		DataSetBuilder builder = Algo.create("maingrouptosub").createDataSetBuilder(mainRowMeta);
		for (Map.Entry<Long, List<Long>> entry : groupToSubGroupMap.entrySet()) {
			for (Long subGroupId : entry.getValue()) {
				builder.append(new Object[] { entry.getKey(), subGroupId });
			}
		}
		DataSet mainGroupDataSet = builder.build();

		// Materials of every matched group come from the group detail entity.
		QFilter groupfilter = new QFilter("group", "in", allGroupIds);
		DataSet materialGroupDataSet = QueryServiceHelper.queryDataSet("FormulaUtil.getClassifiedMaterialDataSet",
				"bd_materialgroupdetail", "group as materialgroup,material", groupfilter.toArray(), null);
		// Each material's group is replaced by the selected group above it, or kept when it has no
		// mapping; if both a group and its child are selected, a material in the child yields a
		// row under each.
		materialGroupDataSet = materialGroupDataSet.leftJoin(mainGroupDataSet).on("materialgroup", "subgroup")
				.select(new String[] { "materialgroup", "material" }, new String[] { "maingroup" }).finish();
		classifiedMaterialDataSet = materialGroupDataSet.select(
				"material,case when maingroup is not null then maingroup else materialgroup end as materialgroup");
		return classifiedMaterialDataSet;
	}

	/**
	 * Builds an OR filter matching any group whose long number equals, or starts with the
	 * delimiter-terminated long number of, an entry in the collection; an empty collection gives
	 * the always-true "1=1".
	 */
	public static QFilter getGroupFilter(DynamicObjectCollection materialgroupColl, boolean isFromFilteInfo,
			String fieldName) {
		if (materialgroupColl == null || materialgroupColl.size() <= 0) {
			return QFilter.of("1=1");
		}

		// The delimiter is read from the metadata of the group entity's parent property when that
		// property is a ParentBasedataProp.
		DynamicProperty property = EntityMetadataCache.getDataEntityType("bd_materialgroup").getProperty("parent");
		GroupProp group = (GroupProp) (Object) property;
		String longNumberDLM = "";
		if ((Object) group instanceof ParentBasedataProp) {
			longNumberDLM = ((ParentBasedataProp) (Object) group).getLongNumberDLM();
		}
		// Starting from the never-true "1 != 1" makes the OR chain match only what the loop adds.
		QFilter groupFilter = QFilter.of("1 != 1");
		Set<String> groupNumSet = new HashSet<>(16);
		for (DynamicObject matgroup : materialgroupColl) {

			String longnumber;
			if (isFromFilteInfo) {
				longnumber = matgroup.getString("longnumber");
			} else {
				// When the entries are not filter info, the long number is read through
				// fbasedataid if the entry type has that property, otherwise from the entry
				// itself.
				if (matgroup.getDataEntityType().getProperties().get("fbasedataid") == null) {
					longnumber = matgroup.getString("longnumber");
				} else {
					DynamicObject bd_materialgroup = matgroup.getDynamicObject("fbasedataid");
					longnumber = bd_materialgroup.getString("longnumber");
				}
			}
			groupFilter.or(new QFilter(fieldName, "like", longnumber + longNumberDLM + '%'));
			groupNumSet.add(longnumber);

		}
		if (!groupNumSet.isEmpty()) {
			groupFilter.or(new QFilter(fieldName, "in", groupNumSet));
		}
		return groupFilter;
	}

	/**
	 * Accepts only runs of ASCII digits: "007" passes, while "-1", "1.5" and "12a" do not. There
	 * is no length limit, so a digit run too long for a long passes here and Long.valueOf in the
	 * callers throws NumberFormatException.
	 */
	public static boolean isInteger(String str) {
		if (StringUtils.isBlank(str)) {
			return false;
		}
		Pattern pattern = Pattern.compile("[0-9]*");
		return pattern.matcher(str).matches();
	}

	/**
	 * 关联集合
	 * 
	 * @param dataSet1
	 * @param dataSet2
	 * @return 两者合并结果，任一为null时返回另一个
	 */
	private static DataSet union(DataSet dataSet1, DataSet dataSet2) {
		if (dataSet1 == null && dataSet2 == null) {
			return null;
		} else if (dataSet1 == null) {
			return dataSet2;
		} else if (dataSet2 == null) {
			return dataSet1;
		} else {
			// Unlike the null branches, the plain union keeps duplicate rows.
			DataSet result = dataSet1.union(dataSet2);
			return result;
		}
	}

	private static DataSet getDiyCostDriverOnCostObject(Long costDriverId, Long orgId, Long costAccountId, Long periodId,
			String appId, DataSet totalDriverDs, List<Long> materials, boolean enableMulFactory, boolean planData,
			Long planschemeId) {
		// Same as the full overload with containJoin false.
		return getDiyCostDriverOnCostObject(costDriverId, orgId, costAccountId, periodId, appId, totalDriverDs, materials,
				enableMulFactory, planData, planschemeId, false);
	}

	/**
	 * Adds one user-defined driver's rows to totalDriverDs and returns the new accumulator. The
	 * driver must be approved in the given app; otherwise, and for alloc classes not handled
	 * below, the accumulator comes back unchanged.
	 */
	private static DataSet getDiyCostDriverOnCostObject(Long costDriverId, Long orgId, Long costAccountId, Long periodId,
			String appId, DataSet totalDriverDs, List<Long> materials, boolean enableMulFactory, boolean planData,
			Long planschemeId, boolean containJoin) {
		QFilter qFilter = new QFilter("status", "=", "C");
		qFilter.and("appnum", "=", appId).and("id", "=", costDriverId);
		DynamicObject costDriver = QueryServiceHelper.queryOne(ENTITY_CAD_COSTDRIVER, "id,allocclass", qFilter.toArray());
		if (costDriver == null) {
			return totalDriverDs;
		}
		String algoKey = "kd.macc.cad.algox.utils.FormulaUtil#getDiyCostDriverOnCostObject";
		String allocClass = costDriver.getString("allocclass");
		// Cost-center class: user-defined and standard values are unioned, summed per bill and
		// given cost object and material 0, so startCostObjectCalculate treats them as cost-center
		// rows.
		if (COSTCENTER.equals(allocClass)) {
			// The group cost account type is looked up here for this driver's value queries rather
			// than passed in by the caller.
			Tuple2<Boolean, String> groupCostaccountType = GroupCostHelper.getGroupCostaccountType(costAccountId);
			// 记录成本中心的
			List<Long> costDriverIds = new ArrayList<>();
			costDriverIds.add(costDriverId);
			DataSet diyCostDriverDs = getDiyDsOnCostCenter(costDriverIds, orgId, costAccountId, periodId, appId, planData,
					planschemeId, groupCostaccountType);
			MfgfeeAllocHelper mfgfeeAllocHelper = new MfgfeeAllocHelper();
			DataSet notDiyDs = mfgfeeAllocHelper.getStdValueNotDiyByIds(costDriverIds, orgId, periodId, appId,
					costAccountId, planData, planschemeId, groupCostaccountType);
			DataSet totalDs = diyCostDriverDs.union(notDiyDs);
			totalDs = totalDs.executeSql(
					"select costdriver,id,billno,org,manuorg,costcenter,benefcostcenter,billtypenum,sum(value) value group by costdriver,id,billno,org,manuorg,costcenter,benefcostcenter,billtypenum");
			totalDs = totalDs.executeSql(
					"select costdriver,id,billno,org,manuorg,costcenter,benefcostcenter,0 as costobject,0 as material,value,billtypenum");
			totalDriverDs = union(totalDriverDs, totalDs);
		} else if (COSTOBJECT.equals(allocClass) || COSTOBJECTJOIN.equals(allocClass)) {
			// 数据集构造
			List<QFilter> filters = new ArrayList<>(10);
			QFilter orgFilter = new QFilter("org", "=", orgId);
			QFilter baseFilter = new QFilter("billstatus", "=", "C");
			baseFilter.and("appnum", "=", appId);
			filters.add(orgFilter);
			filters.add(new QFilter("appnum", "=", appId));
			filters.add(new QFilter("costdriver.id", "=", costDriverId));
			// 成本动因指定的计算对象不取资源产出数据
			filters.add(new QFilter("costdriver.islinkresource", "=", false));
			// 仅作用于线上结转期间的单据
			filters.add(new QFilter("effectperiod", "!=", 0L));
			filters.add(new QFilter("costaccount", "=", costAccountId));
			filters.add(getEffectDateFilter(periodId));
			// Each entry of a matching record gives one row whose value is the entry quantity, and
			// the bill type column holds the entity name.
			DataSet allDiyCostDriverDs = QueryServiceHelper.queryDataSet(algoKey, "sca_diycostdriver",
					"costdriver,id,billno,org,manuorg,costcenter,costcentergroup,entryentity.costobject as costobject,entryentity.costobject.material as material,"
							+ "entryentity.entryqty value,'sca_diycostdriver' as billtypenum",
					filters.toArray(new QFilter[] {}), null);
			MfgfeeAllocHelper mfgfeeAllocHelper = new MfgfeeAllocHelper();
			// Records split three ways: cost center set; no cost center and no group; no cost
			// center but a cost center group.
			DataSet centerDiyCostDriverDs = allDiyCostDriverDs.filter("costcenter != 0");
			// 成本中心为0的数据集
			DataSet noCenterDs = allDiyCostDriverDs.filter("costcenter == 0 and costcentergroup == 0");

			// 不管是线上还是线下结转取动因值都用自定义动因里面的值和组以及成本中心
			// 根据成本中心组对应的成本中心进行分摊
			DataSet groupDiyCostDriverDs = allDiyCostDriverDs.filter("costcenter == 0 and costcentergroup != 0")
					.removeFields("costcenter");
			DataSet costCenterGroupDs = MfgfeeAllocHelper.getCostCenterGroupDs(orgId, periodId);
			Set<Long> costCenterIds = new HashSet<>(16);
			centerDiyCostDriverDs.copy().forEach(s -> costCenterIds.add(s.getLong("costcenter")));
			if (!CadEmptyUtils.isEmpty(costCenterIds)) {
				// Group records are expanded to every cost center of the group except centers that
				// already have their own record; group G over centers 1, 2 and 3, with a separate
				// record on center 2, expands to centers 1 and 3 only.
				costCenterGroupDs = costCenterGroupDs
						.filter("costcenter not in " + CadUtils.setToSql(costCenterIds));
			}

			groupDiyCostDriverDs = groupDiyCostDriverDs.join(costCenterGroupDs, JoinType.INNER)
					.on("costcentergroup", "id")
					.select(groupDiyCostDriverDs.getRowMeta().getFieldNames(), new String[] { "costcenter" }).finish();
			centerDiyCostDriverDs = DataSetUtils.union(centerDiyCostDriverDs, groupDiyCostDriverDs);
			// Records with neither cost center nor group are kept with costcenter 0.
			centerDiyCostDriverDs = centerDiyCostDriverDs.union(noCenterDs);
			centerDiyCostDriverDs = centerDiyCostDriverDs.removeFields("costcentergroup");

			QFilter bookDateFilter = mfgfeeAllocHelper.getBookDateFilter(periodId);
			Set<Long> costDriverIds = new HashSet<>();
			costDriverIds.add(costDriverId);
			// Resource use rows for this driver are added to the record rows, summed per bill and
			// cost object, and given a benefcostcenter equal to costcenter.
			DataSet costObjectResourceUse = mfgfeeAllocHelper.getCOResourceUse(appId, orgFilter, bookDateFilter,
					baseFilter, costDriverIds, costAccountId, periodId, planData, planschemeId);
			costObjectResourceUse = costObjectResourceUse
					.select("costdriver,id,billno,org,manuorg,costcenter,costobject,material,value,billtypenum");

			// 汇总资源产出数据和分摊视图数据
			DataSet diyCostDriverDs = DataSetUtils.union(costObjectResourceUse, centerDiyCostDriverDs);
			diyCostDriverDs = diyCostDriverDs.executeSql(
					"select costdriver,id,billno,org,manuorg,costcenter,costobject,material,billtypenum,sum(value) value "
							+ "group by costdriver,id,billno,org,manuorg,costcenter,costobject,material,billtypenum");
			diyCostDriverDs = diyCostDriverDs.executeSql(
					"select costdriver,id,billno,org,manuorg,costcenter,costcenter as benefcostcenter,costobject,material,value,billtypenum");
			totalDriverDs = union(totalDriverDs, diyCostDriverDs);

			// 拿到联产品的联副产品
			DataSet joinAndSecOnCostObject = mfgfeeAllocHelper.getJoinAndSecOnCostObject(orgId, orgFilter, bookDateFilter,
					baseFilter, Collections.singleton(costDriverId), costAccountId,
					COSTOBJECTJOIN.equals(allocClass) || containJoin);
			if (joinAndSecOnCostObject != null) {
				joinAndSecOnCostObject = joinAndSecOnCostObject.executeSql(
						"select costdriver,id,billno,org,manuorg,costcenter,costcenter as benefcostcenter,costobject,material,value,billtypenum");
				totalDriverDs = union(totalDriverDs, joinAndSecOnCostObject);
			}
		} else if (MATERIAL.equals(allocClass)) {
			// MATERIAL-class drivers add no rows; only the id is recorded for the function.
			materials.add(costDriverId);
		}

		return totalDriverDs;
	}

	/**
	 * Matches records in effect on the period end date: effectdate on or before it and expdate
	 * after it. A missing period uses the current date.
	 */
	public static QFilter getEffectDateFilter(Long periodId) {
		Date date = getEndDateByPeriod(periodId);
		QFilter dateFilter = new QFilter("effectdate", "<=", date);
		dateFilter.and("expdate", ">", date);
		return dateFilter;
	}

	/**
	 * 根据结算期间查询结束日期
	 *
	 * @param periodId 期间id
	 * @return 期间结束日期，期间不存在时返回当前日期
	 */
	private static Date getEndDateByPeriod(Long periodId) {
		QFilter qFilter = new QFilter("id", "=", periodId);
		DynamicObject period = QueryServiceHelper.queryOne("bd_period", "id,enddate", qFilter.toArray());
		if (period == null) {
			return new Date();
		}
		return period.getDate("enddate");
	}

	/**
	 * Business date between the period begin and end dates, both ends inclusive.
	 */
	private static QFilter getDatefilter(Long periodId) {
		QFilter idfilter = new QFilter("id", "=", periodId);
		DynamicObject period = QueryServiceHelper.queryOne("bd_period", "begindate,enddate", idfilter.toArray());
		QFilter datefilter = new QFilter("bizdate", ">=", period.getDate("begindate"));
		datefilter.and("bizdate", "<=", period.getDate("enddate"));
		return datefilter;
	}

	/**
	 * 获取复合动因完成的公式
	 * 
	 * @param formula       动因公式
	 * @param currentNumber 当前动因编码
	 * @param currentName   当前动因名称
	 * @param costDriverId  当前动因Id
	 * @return 展开后的公式
	 */
	public static String getCompleteFormula(String formula, String currentNumber, String currentName, long costDriverId)
			throws KDBizException {
		// A null or empty formula is returned unchanged.
		if (StringUtils.isNotEmpty(formula)) {
			List<Long> costDriverIds = getCostDriverIds(formula);
			QFilter qFilter = new QFilter("id", "in", costDriverIds);
			// statusFilter matches drivers not approved or disabled; together with the id filter,
			// any such referenced driver rejects the formula.
			QFilter statusFilter = new QFilter("status", "!=", "C");
			statusFilter.or(new QFilter("enable", "=", "0"));
			boolean isExists = QueryServiceHelper.exists(ENTITY_CAD_COSTDRIVER, new QFilter[]{qFilter, statusFilter});
			// 判断动因是否存在非已审核或禁用状态动因,如有提示需要修改
			if (isExists) {
				throw new KDBizException(String.format(
						ResManager.loadKDString("“%1$s/%2$s”公式中存在非已审核或禁用状态的成本动因，请修改。",
								"FormulaUtil_2", "macc-cad-algox", new Object[0]),
						currentNumber, currentName));
			}
			// Only composite drivers among the referenced ids are expanded; the others stay as
			// plain ids.
			qFilter.and(new QFilter("iscomplexcd", "=", true));
			DynamicObjectCollection costDrivers = QueryServiceHelper.query(ENTITY_CAD_COSTDRIVER, "id,formula,name",
					qFilter.toArray());
			for (DynamicObject costDriver : costDrivers) {
				String subFormula = costDriver.getString("formula");
				String id = costDriver.getString("id");
				List<Long> costDriverIdList = getCostDriverIds(subFormula);
				// This check finds the current driver's id inside a direct sub-formula; deeper
				// levels are checked when the recursion reaches them.
				if (costDriverIdList.contains(costDriverId)) {
					throw new KDBizException(String.format(
							ResManager.loadKDString("“%1$s/%2$s”公式中存在嵌套，请修改。", "FormulaUtil_3",
									"macc-cad-algox", new Object[0]),
							currentNumber, currentName));
				}
				if (StringUtils.isNotBlank(subFormula)) {
					// Wrapping keeps precedence: with composite 12 defined as "13+14", "11*12"
					// becomes "11*(13+14)", not "11*13+14".
					subFormula = "(" + subFormula + ")";
				}

				// The id text is substituted with replaceAll, then the whole formula is expanded
				// again so composites inside the inserted text are resolved too.
				formula = formula.replaceAll(id, subFormula);
				formula = getCompleteFormula(formula, currentNumber, currentName, costDriverId);
			}
		}
		return formula;
	}

	/**
	 * 获取复合动因中所有的成本动因
	 * @param formula 动因公式
	 * @return 公式中的成本动因id
	 */
	private static List<Long> getCostDriverIds(String formula) {
		// Splitting on every non-digit turns each digit run into an id, so "(11+12)*13" gives [11,
		// 12, 13]; the empty piece before a leading parenthesis is skipped, numeric constants
		// count as ids and repeats are kept.
		String formulaString = formula.replaceAll("\\s*", "");
		List<Long> costDriverIds = new ArrayList<>();
		if (StringUtils.isNotEmpty(formulaString)) {
			String[] formulaArr = formulaString.split("\\D");
			if (formulaArr != null) {
				for (String id : formulaArr) {
					if (StringUtils.isNotBlank(id)) {
						costDriverIds.add(Long.valueOf(id));
					}
				}
			}
		}
		return costDriverIds;
	}

}
