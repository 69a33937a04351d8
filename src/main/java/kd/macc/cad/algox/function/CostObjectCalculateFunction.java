/*
 * Evaluates a postfix formula of cost drivers for one group of rows and emits allocation values
 * per cost object, cost center or process. reduce walks the tokens with two stacks that move
 * together: one holds operand DataSets and the other holds one-entry maps with each operand's type
 * tag. Operand tokens are resolved by querying standard cost, custom driver bills or process data,
 * or by filtering the group's own rows. Operator tokens pop two operands and dispatch on the
 * operator and both tags to a join helper. Most helpers also append lines to an allocation
 * calculation report, and the last result is collected as rowMeta rows.
 */
package kd.macc.cad.algox.function;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Pattern;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.algox.mfgfee.helper.MfgfeeAllocHelper;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.algox.utils.DatSetXUtils;
import kd.macc.cad.algox.utils.FormulaUtil;
import kd.macc.cad.common.constants.CostDriverIdConstant;
import kd.macc.cad.common.utils.CadUtils;
import kd.macc.cad.algox.utils.DataSetUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Acts as a group reduce step. All formula evaluation happens inside reduce, and the private
 * helpers below only combine two operand DataSets, or one DataSet and a literal. Helpers that
 * write report lines load, extend and save the report themselves each time they run.
 */
public class CostObjectCalculateFunction extends GroupReduceFunction {

	private static final long serialVersionUID = 1L;
	/**
	 * A token counts as an operator when indexOf finds it in this string. Every other token is
	 * resolved as an operand.
	 */
	private static final String OPERATOR = "+-*/()";
	/**
	 * Type tags stored as keys on the type stack. DIGITAL marks a literal number, and the
	 * literal's value travels as the map value. COSTOBJECTJOIN is only read by buildResultType,
	 * which folds it into COSTOBJECT.
	 */
	private static final String COSTCENTER = "COSTCENTER";
	private static final String COSTOBJECT = "COSTOBJECT";
	private static final String COSTOBJECTJOIN = "COSTOBJECTJOIN";
	private static final String MATERIAL = "MATERIAL";
	private static final String MATERIALGROUP = "MATERIALGROUP";
	private static final String OPRNO = "OPRNO";
	private static final String OPROWD = "OPROWD";
	private static final String DIGITAL = "DIGITAL";
	/**
	 * Entity holding custom driver bills; the material, material group and operation-only driver
	 * queries all read it.
	 */
	private static final String ENTITY_DIYCOSTDRIVER = "sca_diycostdriver";

	/**
	 * Product of the renamed first operand and the second operand's value. A null product, such as
	 * one from a side with no value, becomes 0 instead of null.
	 */
	private static final String FIRST_MUL_VALUE = "(case when (firstvalue * value) != null then (firstvalue * value) else 0 end) as value";
	/**
	 * Quotient firstvalue / value, guarded so that a zero divisor or a null quotient gives 0
	 * rather than an error. For example, 5 / 0 yields 0 and 6 / 3 yields 2.
	 */
	private static final String FIRST_DIV_VALUE = "(case when value != 0 and (firstvalue / value) != null then (firstvalue / value) else 0 end) as value";
	/**
	 * Reciprocal of value, used to turn a division into a multiplication by the inverse. Value 4
	 * becomes 0.25 and value 0 becomes 0, so dividing by a zero driver gives 0 later on.
	 */
	private static final String DIV_VALUE = "(case when value != 0 and (1.0/value) != null then (1.0/value) else 0 end) as value";

	/**
	 * Layout of the incoming grouped rows and of every row reduce collects. Output field positions
	 * are looked up in it by name, so it must contain org, costcenter, costobject, material and
	 * value, and also the process fields when process results are emitted.
	 */
	public RowMeta rowMeta;

	/**
	 * Inputs for the formula run, read only in reduce and in the report writers. Values are
	 * unboxed on read, so orgId, costAccountId, periodId and enableMulFactory must be present. The
	 * report writers also need isDisableAllocCalcReport, plus allocCalcReportId when that flag is
	 * true.
	 */
	public Map<String, Object> paramMap;

	/**
	 * Decides whether cost object times material group spreads the group value by each cost
	 * object's share of its group total. It starts true, and reduce overwrites it whenever
	 * paramMap holds a Boolean under a material group token. The last value read therefore stays
	 * in effect for later tokens and later calls on this instance.
	 */
	private boolean isMatGroupCal = true;

	/**
	 * Stores the row layout and parameter map as given. Nothing is read from the map until reduce
	 * runs.
	 */
	public CostObjectCalculateFunction(RowMeta rowMeta, Map<String, Object> param) {
		this.rowMeta = rowMeta;
		this.paramMap = param;

	}

	/**
	 * Returns the inherited sourceRowMeta, not the rowMeta passed to the constructor.
	 */
	public RowMeta getResultRowMeta() {
		return sourceRowMeta;
	}

	/**
	 * Materialises the group's rows, then evaluates the postfix tokens in order. Operand tokens
	 * are checked in this order: material drivers (standard cost or custom bills), material group
	 * drivers, process drivers, operation-only drivers, and finally cost drivers or numeric
	 * literals. Operators pop the second operand and then the first, so "A B /" computes A / B.
	 * Only the result of the last operator evaluated is emitted, and a formula with no operator
	 * emits nothing.
	 */
	@Override
	public void reduce(Iterable<RowX> rows, Collector collector) {
		// Turns the grouped rows into a DataSet so that the fallback operand branch can filter a
		// copy of it by costdriver for each token.
		DataSet ds = DatSetXUtils.getDsFromAlgoxRows(rows, null, rowMeta);
		// The expression arrives already in postfix order. For example, (A + B) * 2 arrives as A,
		// B, +, 2, *.
		List<String> postfixExp = (List) paramMap.get("exp");
		List<String> materialGroup = (List) paramMap.get("materialGroup");
		List<Long> materials = (List) paramMap.get("material");
		Set<Long> costTypeIds = (Set) paramMap.get("costTypeIds");

		// Optional id sets default to empty sets, so the contains checks below never see null.
		// simulCostTypeId defaults to 0 when absent.
		Set<Long> oprNoCostDriverIds = paramMap.get("oprNoCostDriverIds") == null ? new HashSet<>(): (Set) paramMap.get("oprNoCostDriverIds");
		Set<Long> otherOprCostDriverIds = paramMap.get("otherOprCostDriverIds") == null ? new HashSet<>() : (Set)  paramMap.get("otherOprCostDriverIds");
		long simulCostTypeId = paramMap.get("simulCostTypeId") == null ? 0L : (Long) paramMap.get("simulCostTypeId");
		long orgId = (Long) paramMap.get("orgId");
		long costAccountId = (Long) paramMap.get("costAccountId");
		long periodId = (Long) paramMap.get("periodId");
		String appId = (String) paramMap.get("appId");

		// Maps each manufacturing org to its cost type. It is only read when the standard cost
		// driver is resolved with enableMulFactory set.
		Map<Long, Long> hsCostTypeByOrg = (Map<Long, Long>) paramMap.get("hsCostTypeByOrg");

		boolean enableMulFactory = (Boolean) paramMap.get("enableMulFactory");
		// Driver ids in this set are tagged COSTOBJECT directly, without reading the driver's
		// allocclass.
		Set<Long> costObjectIdSet = (Set) paramMap.get("costObjectId");

		// opDsTemp holds the operand currently being resolved. opDsTempFir and opDsTempSec hold
		// the two operands popped for an operator.
		DataSet opDsTemp, opDsTempFir, opDsTempSec;
		// Each operand pushes one DataSet and one tag map, so both stacks stay the same height.
		// Popping an empty stack throws EmptyStackException when an operator lacks two operands.
		Stack<DataSet> opDsStack = new Stack();
		Stack<Map<String, Double>> opTypeAndNumberStack = new Stack();

		// Declared outside the loop, so after the loop it holds the result of the last operator
		// evaluated.
		DataSet opResult = null;

		for (String number : postfixExp) {
			// The right operand is on top of the stack. For "X 2 *", the first pops yield 2 as the
			// second operand and the next pops yield X as the first.
			if (OPERATOR.indexOf(number) >= 0) {
				String firstType = "";
				String secondType = "";
				// 操作数
				opDsTempSec = opDsStack.pop();
				Map<String, Double> temp = opTypeAndNumberStack.pop();
				double secondValue = 0;

				// Each tag map has at most one entry, so this loop reads its single type and, for
				// DIGITAL, the literal value. An empty map leaves secondType blank.
				for (Map.Entry<String, Double> entr : temp.entrySet()) {
					secondType = entr.getKey();
					secondValue = entr.getValue();
				}
				opDsTempFir = opDsStack.pop();
				Map<String, Double> tempFir = opTypeAndNumberStack.pop();
				double firstvalue = 0;
				// The first operand's value column is renamed to firstvalue so that join helpers
				// can name both operands' values separately. Each case keeps the column list its
				// helpers expect. DIGITAL and blank types keep their DataSet unchanged.
				for (Map.Entry<String, Double> entr : tempFir.entrySet()) {
					firstType = entr.getKey();
					firstvalue = entr.getValue();
					// 将第一个操作数的value重命名为firstvalue
					switch (firstType) {
					case COSTCENTER:
						opDsTempFir = opDsTempFir.executeSql(
								"select id,billno,org,manuorg,costcenter,benefcostcenter,value as firstvalue,billtypenum");
						break;
					case COSTOBJECT:
						opDsTempFir = opDsTempFir.executeSql(
								"select id,billno,org,manuorg,costcenter,costobject,materialgroup,material,materialauxpty,configuredcode,tracknumber,value as firstvalue,billtypenum");
						break;
					case MATERIAL:
						opDsTempFir = opDsTempFir.executeSql(
								"select id,billno,org,manuorg,costcenter,material,materialauxpty,configuredcode,tracknumber,value as firstvalue,billtypenum");
						break;
					case MATERIALGROUP:
						opDsTempFir = opDsTempFir.executeSql(
								"select id,billno,org,costcenter,materialgroup,value as firstvalue,billtypenum");
						break;
					case OPRNO:
						opDsTempFir = opDsTempFir.executeSql(
								"select org,costobject,material,processentryid,oproperation,workstation,oprdescription,pccostcenter,value as firstvalue");
						break;
					case OPROWD:
						opDsTempFir = opDsTempFir.executeSql(
								"select oproperation,workstation,oprdescription,value as firstvalue");
						break;
					default:
						break;
					}
				}

				// Stays an empty map when no branch below matches the operator and type pair.
				Map<String, Double> opResultTypeMap = new HashMap<String, Double>(16);
				// 根据操作符计算处理结果
				switch (number) {
				// 计算后面两个操作数
				case "+":
					// Same-type addition pairs rows on the key columns of that type and keeps rows
					// from either side. MATERIALGROUP and DIGITAL have no same-type case, so two
					// operands of either type add nothing here.
					if (isSameType(firstType, secondType)) {
						switch (firstType) {
						// 成本中心和成本中心
						case COSTCENTER:
							opResult = doAddOnCostCenter(opDsTempFir, opDsTempSec, enableMulFactory);
							opResultTypeMap = buildResultType(COSTCENTER);
							break;
						case COSTOBJECT:
							opResult = doAddOnCostObject(opDsTempFir, opDsTempSec, enableMulFactory);
							opResultTypeMap = buildResultType(COSTOBJECT);
							break;
						case MATERIAL:
							opResult = doAddOnMaterial(opDsTempFir, opDsTempSec, enableMulFactory);
							opResultTypeMap = buildResultType(MATERIAL);
							break;
						case OPRNO:
							opResult = doAddOnOprNo(opDsTempFir, opDsTempSec);
							opResultTypeMap = buildResultType(OPRNO);
							break;
						case OPROWD:
							opResult = doAddOnOprOwd(opDsTempFir, opDsTempSec);
							opResultTypeMap = buildResultType(OPROWD);
							break;
						default:
							break;
						}
					}
					break;
				case "-":
					// For cost centers, cost objects and materials, subtraction keeps every row of
					// the first operand. A first row with no matching second row keeps its own
					// value.
					if (isSameType(firstType, secondType)) {
						switch (firstType) {
						// 成本中心和成本中心
						case COSTCENTER:
							opResult = doSubtractOnCostCenter(opDsTempFir, opDsTempSec, enableMulFactory);
							opResultTypeMap = buildResultType(COSTCENTER);
							break;
						case COSTOBJECT:
							opResult = doSubtractOnCostObject(opDsTempFir, opDsTempSec, enableMulFactory);
							opResultTypeMap = buildResultType(COSTOBJECT);
							break;
						case MATERIAL:
							opResult = doSubtractOnMaterial(opDsTempFir, opDsTempSec, enableMulFactory);
							opResultTypeMap = buildResultType(MATERIAL);
							break;
						case OPRNO:
							opResult = doSubtractOnOprNo(opDsTempFir, opDsTempSec);
							opResultTypeMap = buildResultType(OPRNO);
							break;
						case OPROWD:
							opResult = doSubtractOnOprOwd(opDsTempFir, opDsTempSec);
							opResultTypeMap = buildResultType(OPROWD);
							break;
						default:
							break;
						}
					}
					break;
				case "*":
					// Multiplication also accepts mixed types. The argument order and the reverse
					// flag passed to each helper decide which DataSet carries firstvalue and which
					// carries value. The tag pushed is the one chosen in each branch; for example,
					// cost center times cost object pushes COSTOBJECT, and any product with OPRNO
					// pushes OPRNO.
					if (isSameType(firstType, secondType)) {
						switch (firstType) {
						// 成本中心和成本中心
						case COSTCENTER:
							opResult = doMultiplyOnCostCenter(opDsTempFir, opDsTempSec, enableMulFactory);
							opResultTypeMap = buildResultType(COSTCENTER);
							break;
						case COSTOBJECT:
							opResult = doMultiplyOnCostObject(opDsTempFir, opDsTempSec, enableMulFactory);
							opResultTypeMap = buildResultType(COSTOBJECT);
							break;
						case MATERIAL:
							opResult = doMultiplyOnMaterial(opDsTempFir, opDsTempSec, enableMulFactory);
							opResultTypeMap = buildResultType(MATERIAL);
							break;
						case OPRNO:
							opResult = doMultiplyOnOprNo(opDsTempFir, opDsTempSec);
							opResultTypeMap = buildResultType(OPRNO);
							break;
						case OPROWD:
							opResult = doMultiplyOnOprOwd(opDsTempFir, opDsTempSec);
							opResultTypeMap = buildResultType(OPROWD);
							break;
						default:
							break;
						}
					} else {
						switch (firstType) {
						case COSTCENTER:
							if (COSTOBJECT.equals(secondType)) {
								// Cost center is first here, so the operands are passed
								// second-first with reverse set. The helper then renames columns
								// until the cost object side holds firstvalue and the cost center
								// side holds value.
								opResult = doMulOnCostObjectToCenter(opDsTempSec, opDsTempFir, true, enableMulFactory);
								opResultTypeMap = buildResultType(COSTOBJECT);
							}
							if (DIGITAL.equals(secondType)) {
								// The literal is second, so the cost center DataSet is the renamed
								// first operand and is scaled through firstvalue. For example,
								// firstvalue 40 times 0.5 gives 20.
								opResult = doMultiplyOnDigToCostCenter(opDsTempFir, secondValue, true);
								opResultTypeMap = buildResultType(COSTCENTER);
							}
							break;
						case COSTOBJECT:
							if (COSTCENTER.equals(secondType)) {
								opResult = doMulOnCostObjectToCenter(opDsTempFir, opDsTempSec, false, enableMulFactory);
								opResultTypeMap = buildResultType(COSTOBJECT);
							}
							if (MATERIAL.equals(secondType)) {
								opResult = doMulOnCostObjectToMaterial(opDsTempFir, opDsTempSec, enableMulFactory,
										false);
								opResultTypeMap = buildResultType(COSTOBJECT);
							}
							if (MATERIALGROUP.equals(secondType)) {
								opResult = doMulOnCostObjectToMaterialGroup(opDsTempFir, opDsTempSec, false);
								opResultTypeMap = buildResultType(COSTOBJECT);
							}
							if (DIGITAL.equals(secondType)) {
								opResult = doMultiplyOnDigToCostObject(opDsTempFir, secondValue, true);
								opResultTypeMap = buildResultType(COSTOBJECT);
							}
							if (OPRNO.equals(secondType)) {
								// Process data is passed as the first argument so that its process
								// columns survive. The cost object side supplies org, costobject,
								// material and the product.
								opResult = doMultiplyOnOprNoToCostObject(opDsTempSec, opDsTempFir);
								opResultTypeMap = buildResultType(OPRNO);
							}
							break;
						case MATERIAL:
							if (COSTOBJECT.equals(secondType)) {
								opResult = doMulOnCostObjectToMaterial(opDsTempSec, opDsTempFir, enableMulFactory,
										true);
								opResultTypeMap = buildResultType(COSTOBJECT);
							}
							if (DIGITAL.equals(secondType)) {
								opResult = doMulOnDigToMaterial(opDsTempFir, secondValue, true);
								opResultTypeMap = buildResultType(MATERIAL);
							}
							if (OPRNO.equals(secondType)) {
								opResult = doMultiplyOnOprNoToMaterial(opDsTempSec, opDsTempFir);
								opResultTypeMap = buildResultType(OPRNO);
							}
							break;
						case MATERIALGROUP:
							if (COSTOBJECT.equals(secondType)) {
								opResult = doMulOnCostObjectToMaterialGroup(opDsTempSec, opDsTempFir, true);
								opResultTypeMap = buildResultType(COSTOBJECT);
							}
							break;
						case DIGITAL:
							if (COSTCENTER.equals(secondType)) {
								// The literal is first, so the DataSet is the unrenamed second
								// operand. The helper scales its value column by firstvalue, which
								// holds the literal read from the first tag.
								opResult = doMultiplyOnDigToCostCenter(opDsTempSec, firstvalue, false);
								opResultTypeMap = buildResultType(COSTCENTER);
							}
							if (COSTOBJECT.equals(secondType)) {
								opResult = doMultiplyOnDigToCostObject(opDsTempSec, firstvalue, false);
								opResultTypeMap = buildResultType(COSTOBJECT);
							}
							if (MATERIAL.equals(secondType)) {
								opResult = doMulOnDigToMaterial(opDsTempSec, firstvalue, false);
								opResultTypeMap = buildResultType(MATERIAL);
							}
							if (OPRNO.equals(secondType)) {
								opResult = doMulOnDigToOprNo(opDsTempSec, firstvalue, false);
								opResultTypeMap = buildResultType(OPRNO);
							}
							if (OPROWD.equals(secondType)) {
								opResult = doMulOnDigToOprowd(opDsTempSec, firstvalue, false);
								opResultTypeMap = buildResultType(OPROWD);
							}
							break;
						case OPRNO:
							if (OPROWD.equals(secondType)) {
								// Operation data is matched to process rows by description,
								// operation or workstation, and the result keeps the process
								// layout.
								opResult = doMultiplyOnOprNoToOprOwd(opDsTempFir, opDsTempSec);
								opResultTypeMap = buildResultType(OPRNO);
							}
							if (COSTOBJECT.equals(secondType)) {
								opResult = doMultiplyOnOprNoToCostObject(opDsTempFir, opDsTempSec);
								opResultTypeMap = buildResultType(OPRNO);
							}
							if (MATERIAL.equals(secondType)) {
								opResult = doMultiplyOnOprNoToMaterial(opDsTempFir, opDsTempSec);
								opResultTypeMap = buildResultType(OPRNO);
							}
							if (DIGITAL.equals(secondType)) {
								opResult = doMulOnDigToOprNo(opDsTempFir, secondValue, true);
								opResultTypeMap = buildResultType(OPRNO);
							}
							break;
						case OPROWD:
							if (OPRNO.equals(secondType)) {
								opResult = doMultiplyOnOprNoToOprOwd(opDsTempSec, opDsTempFir);
								opResultTypeMap = buildResultType(OPRNO);
							}
							if (DIGITAL.equals(secondType)) {
								opResult = doMulOnDigToOprowd(opDsTempFir, secondValue, true);
								opResultTypeMap = buildResultType(OPROWD);
							}
							break;
						default:
							break;
						}
					}
					break;
				case "/":
					// Same-type division pairs matching rows. For cost objects, it divides per
					// cost object totals instead of dividing row by row.
					if (isSameType(firstType, secondType)) {
						switch (firstType) {
						case COSTCENTER:
							opResult = doDivideOnCostCenter(opDsTempFir, opDsTempSec, enableMulFactory);
							opResultTypeMap = buildResultType(COSTCENTER);
							break;
						case COSTOBJECT:
							opResult = doDivisideOnCostObject(opDsTempFir, opDsTempSec, enableMulFactory);
							opResultTypeMap = buildResultType(COSTOBJECT);
							break;
						case MATERIAL:
							opResult = doDivisideOnMaterial(opDsTempFir, opDsTempSec, enableMulFactory);
							opResultTypeMap = buildResultType(MATERIAL);
							break;
						case OPRNO:
							opResult = doDivisideOnOprNo(opDsTempFir, opDsTempSec);
							opResultTypeMap = buildResultType(OPRNO);
							break;
						case OPROWD:
							opResult = doDivisideOnOprOwd(opDsTempFir, opDsTempSec);
							opResultTypeMap = buildResultType(OPROWD);
							break;
						default:
							break;
						}
					} else {
						// Most mixed divisions invert the divisor side through DIV_VALUE and reuse
						// the multiplication helpers, so a zero divisor gives 0 instead of an
						// error.
						switch (firstType) {
						case COSTCENTER:
							if (COSTOBJECT.equals(secondType)) {
								// Cost center divided by cost object: the cost object values are
								// inverted and the product is tagged COSTOBJECT.
								opResult = doDivOnCostCenterToObject(opDsTempFir, opDsTempSec, enableMulFactory);
								opResultTypeMap = buildResultType(COSTOBJECT);
							}
							if (DIGITAL.equals(secondType)) {
								// A literal divisor scales the renamed first operand. A literal 0
								// sets every value to 0.
								opResult = doDivideOnDigToCostCenter(opDsTempFir, secondValue);
								opResultTypeMap = buildResultType(COSTCENTER);
							}
							break;
						case COSTOBJECT:
							if (COSTCENTER.equals(secondType)) {
								opResult = doDivOnCostObjectToCenter(opDsTempFir, opDsTempSec, enableMulFactory);
								opResultTypeMap = buildResultType(COSTOBJECT);
							}
							if (MATERIAL.equals(secondType)) {
								opResult = doDivOnCostObjectToMaterial(opDsTempFir, opDsTempSec, false,
										enableMulFactory);
								opResultTypeMap = buildResultType(COSTOBJECT);
							}
							if (DIGITAL.equals(secondType)) {
								opResult = doDivideOnDigToCostObject(opDsTempFir, secondValue);
								opResultTypeMap = buildResultType(COSTOBJECT);
							}
							if (MATERIALGROUP.equals(secondType)) {
								opResult = doDivOnCostObjectToMaterialGroup(opDsTempFir, opDsTempSec, false);
								opResultTypeMap = buildResultType(COSTOBJECT);
							}
							if (OPRNO.equals(secondType)) {
								// Cost object divided by process data: the process side holds the
								// divisor, and the result keeps the process layout under OPRNO.
								opResult = doDivOnOprNoToCostObject(opDsTempFir, opDsTempSec, false);
								opResultTypeMap = buildResultType(OPRNO);
							}
							break;
						case MATERIAL:
							if (COSTOBJECT.equals(secondType)) {
								opResult = doDivOnCostObjectToMaterial(opDsTempSec, opDsTempFir, true, enableMulFactory);
								opResultTypeMap = buildResultType(COSTOBJECT);
							}
							if (DIGITAL.equals(secondType)) {
								opResult = doDivideOnDigToMaterial(opDsTempFir, secondValue);
								opResultTypeMap = buildResultType(MATERIAL);
							}
							if (OPRNO.equals(secondType)) {
								opResult = doDivOnOprNoToMaterial(opDsTempSec, opDsTempFir, true);
								opResultTypeMap = buildResultType(OPRNO);
							}
							break;
						case MATERIALGROUP:
							if (COSTOBJECT.equals(secondType)) {
								opResult = doDivOnCostObjectToMaterialGroup(opDsTempSec, opDsTempFir, true);
								opResultTypeMap = buildResultType(COSTOBJECT);
							}
							break;
						case OPRNO:
							if (MATERIAL.equals(secondType)) {
								opResult = doDivOnOprNoToMaterial(opDsTempFir, opDsTempSec, false);
								opResultTypeMap = buildResultType(OPRNO);
							}
							if (COSTOBJECT.equals(secondType)) {
								// Process data divided by cost object: the arguments are swapped
								// and the reverse flag is set, so that the cost object side is the
								// one inverted.
								opResult = doDivOnOprNoToCostObject(opDsTempSec, opDsTempFir, true);
								opResultTypeMap = buildResultType(OPRNO);
							}
							if (OPROWD.equals(secondType)) {
								opResult = doDivOnOprNoToOprOwd(opDsTempFir, opDsTempSec);
								opResultTypeMap = buildResultType(OPRNO);
							}
							break;
						default:
							break;
						}
					}
					break;
				default:
					break;
				}
				// A non-null result is pushed together with its tag from buildResultType, so it
				// can be an operand of a later operator.
				if (opResult != null) {
					opDsStack.push(opResult);
					opTypeAndNumberStack.add(opResultTypeMap);
				}
			} else {
				Map<String, Double> typeMap = new HashMap<String, Double>(16);
				// Material driver tokens are digit-only tokens whose long value appears in the
				// material id list. Each of the three branches below produces rows in the material
				// operand layout.
				if (this.isInteger(number) && materials.contains(Long.valueOf(number))) {
					// aca的标准成本另外取
					if (String.valueOf(CostDriverIdConstant.STANDARD_COST_SCA).equals(number)) {
						// 标准成本先换成本类别
						QFilter costTypeFilter = new QFilter("costtype", "in", costTypeIds);
						QFilter dateFilter = FormulaUtil.getEffectDateFilter(periodId);

						opDsTemp = QueryServiceHelper.queryDataSet("getmatcostinfo", "cad_matcostinfo",
								"id,costtype,"
										+ "material,configuredcode,tracknumber,auxpty as materialauxpty,entryentity.standardcost value",
								new QFilter[] { costTypeFilter, dateFilter }, null);

						// With multiple factories, each cost type is mapped back to its
						// manufacturing org. The inner join drops cost info whose cost type has no
						// org in hsCostTypeByOrg, and a cost type listed for two orgs yields its
						// rows once per org.
						if (enableMulFactory) {
							// 反查生产组织
							List<Object[]> lists = Lists.newArrayList();
							hsCostTypeByOrg.forEach((x, y) -> {
								lists.add(new Object[] { x, y });
							});

							DataSet manuCostTypeDs = Algo.create("CostObjectCalculateFunction.CreateMat")
									.createDataSet(lists.iterator(), new RowMeta(new Field[] {
											new Field("manuorg", DataType.LongType), new Field("costtype", DataType.LongType) }));

							opDsTemp = opDsTemp.join(manuCostTypeDs, JoinType.INNER).on("costtype", "costtype")
									.select(new String[] { "id", "material", "configuredcode", "tracknumber",
											"materialauxpty", "value" }, new String[] { "manuorg" })
									.finish();
						} else {
							// Single factory: every row gets manuorg 0 so that the select below
							// finds the column.
							opDsTemp = opDsTemp.addField("0L", "manuorg");
						}

						// Reshapes the rows to the material operand layout: the driver id as
						// costdriver, the run's org, cost center 0, an empty bill number and the
						// cost info entity as billtypenum.
						opDsTemp = opDsTemp.select(CostDriverIdConstant.STANDARD_COST_SCA + " as costdriver,id,'' as billno," +
								orgId + " as org,manuorg,0L as costcenter,material,materialauxpty,configuredcode,tracknumber,value,'cad_matcostinfo' as billtypenum");
					} else if (String.valueOf(CostDriverIdConstant.STANDARD_COST_ACA).equals(number)) {
						// 标准成本先换成本类别
						QFilter costTypeFilter = new QFilter("costtype", "in", simulCostTypeId);
						QFilter dateFilter = FormulaUtil.getEffectDateFilter(periodId);

						opDsTemp = QueryServiceHelper.queryDataSet("getmatcostinfo", "cad_matcostinfo",
								"id,material,configuredcode,tracknumber,auxpty as materialauxpty,entryentity.standardcost value",
								new QFilter[] { costTypeFilter, dateFilter }, null);

						opDsTemp = opDsTemp.select(CostDriverIdConstant.STANDARD_COST_ACA + " as costdriver,id,'' as billno," +
								orgId +" as org,0L as manuorg,0L as costcenter,material,materialauxpty,configuredcode,tracknumber,value,'cad_matcostinfo' as billtypenum");
					} else {
					// 物料的取值
					String algoKey = "kd.macc.cad.algox.function.CostObjectCalculateFunction#reduce";
					// Custom driver bills are filtered by org, app, driver, cost account and
					// effective date. Rows with effectperiod 0 are excluded.
					List<QFilter> filters = new ArrayList<>(10);
					QFilter orgFilter = new QFilter("org", "=", orgId);
					filters.add(orgFilter);
					filters.add(new QFilter("appnum", "=", appId));
					filters.add(new QFilter("costdriver.id", "=", Long.parseLong(number)));
					filters.add(new QFilter("effectperiod", "!=", 0L));
					filters.add(new QFilter("costaccount", "=", costAccountId));
					filters.add(FormulaUtil.getEffectDateFilter(Long.valueOf(periodId)));

					String selectFields;
					// aca不取配置号和跟踪号
					if ("aca".equals(appId)) {
						selectFields = "costdriver,id,billno,org,manuorg,costcenter,costcentergroup,entryentity.matnum as material,"
								+ "entryentity.matauxpty as materialauxpty,0L as configuredcode,0L as tracknumber,entryentity.entryqty as value";
					} else {
						selectFields = "costdriver,id,billno,org,manuorg,costcenter,costcentergroup,entryentity.matnum as material,"
								+ "entryentity.matauxpty as materialauxpty,entryentity.configuredcode as configuredcode,entryentity.tracknumber as tracknumber,entryentity.entryqty as value";
					}
					// 将分摊规则表先筛选成本中心，然后再取成本中心组
					DataSet allDiyCostDriverDs = QueryServiceHelper.queryDataSet(algoKey, ENTITY_DIYCOSTDRIVER, selectFields,
							filters.toArray(new QFilter[0]), null);
					// Bills fall into three parts: rows naming a cost center, rows naming neither
					// a cost center nor a group, and rows naming only a cost center group. Rows in
					// the last part are expanded to the group's member cost centers.
					DataSet centerDiyCostDriverDs = allDiyCostDriverDs.filter("costcenter != 0");

					// 成本中心和成本中心组都为0
					DataSet noCenterDs = allDiyCostDriverDs.filter("costcenter == 0 and costcentergroup == 0");
					DataSet groupDiyCostDriverDs = allDiyCostDriverDs.filter("costcenter == 0 and costcentergroup != 0").removeFields("costcenter");
					DataSet costCenterGroupDs = MfgfeeAllocHelper.getCostCenterGroupDs(orgId, periodId);

					// Cost centers named directly on any bill row are removed from the group
					// membership first. For example, with a direct row for C1 and a group holding
					// C1 and C2, the group row expands to C2 only.
					Set<Long> costCenterIds = new HashSet<>(16);
					centerDiyCostDriverDs.copy().forEach(s -> costCenterIds.add(s.getLong("costcenter")));

					if (!CadEmptyUtils.isEmpty(costCenterIds)) {
						costCenterGroupDs = costCenterGroupDs.filter("costcenter not in " + CadUtils.setToSql(costCenterIds));
					}
					// Inner join on group id. A group row whose group has no remaining member
					// after that filter is dropped.
					groupDiyCostDriverDs = groupDiyCostDriverDs
							.join(costCenterGroupDs, JoinType.INNER)
							.on("costcentergroup", "id")
							.select(groupDiyCostDriverDs.getRowMeta().getFieldNames(),
									new String[] { "costcenter" })
							.finish();
					// Merges the three parts, then sums entry quantities per bill, cost center and
					// material dimension, so repeated entry lines collapse into one value.
					// billtypenum records the source entity for the report.
					opDsTemp = DataSetUtils.union(centerDiyCostDriverDs, groupDiyCostDriverDs);
					opDsTemp = opDsTemp.union(noCenterDs);
					opDsTemp=opDsTemp.executeSql("select costdriver,id,billno,org,manuorg,costcenter,material,materialauxpty,configuredcode,tracknumber,sum(value) value "
							+ "group by costdriver,id,billno,org,manuorg,costcenter,material,materialauxpty,configuredcode,tracknumber").addField("'sca_diycostdriver'",
									"billtypenum");
					}

					// All three material sources above share the MATERIAL tag.
					typeMap = buildResultType(MATERIAL);
				} else if ((this.isInteger(number) && materialGroup.contains(number))) {
					List<QFilter> filters = new ArrayList<>();
					filters.add(new QFilter("org", "=", orgId));
					filters.add(new QFilter("appnum", "=", appId));
					filters.add(new QFilter("costdriver.id", "=", Long.parseLong(number)));
					filters.add(new QFilter("effectperiod", "!=", 0L));
					filters.add(new QFilter("costaccount", "=", costAccountId));
					filters.add(FormulaUtil.getEffectDateFilter(Long.valueOf(periodId)));
					opDsTemp = QueryServiceHelper.queryDataSet("CostObjectCalculateFunction#getMatGroup",
							ENTITY_DIYCOSTDRIVER,
							"costdriver,id,billno,org,manuorg,costcenter,entryentity.materialgroup as materialgroup,entryentity.entryqty as value",
							filters.toArray(new QFilter[0]), null);
					// Entry quantities are summed per bill, cost center and material group.
					// billtypenum is added for report lines.
					opDsTemp = opDsTemp.executeSql(
							"select costdriver,org,id,billno,org,manuorg,costcenter,materialgroup,sum(value) value "
									+ "group by costdriver,org,id,billno,org,manuorg,costcenter,materialgroup")
							.addField("'sca_diycostdriver'", "billtypenum");
					// 获取是否计算物料组对应物料比率的参数
					if (paramMap.get(number) != null) {
						// The flag stays in the field, so it also governs every later cost object
						// times material group operation.
						isMatGroupCal = (Boolean) paramMap.get(number);
					}
					typeMap = buildResultType(MATERIALGROUP);
				} else if (this.isInteger(number) && oprNoCostDriverIds.contains(Long.parseLong(number))) {
					// 按工序取成本对象的标准数据
					MfgfeeAllocHelper mfgfeeAllocHelper = new MfgfeeAllocHelper();
					// Process drivers read standard data per cost object and process from the
					// helper, for this driver id only.
					opDsTemp = mfgfeeAllocHelper.getProCostObjectStdData(orgId, costAccountId, periodId, appId,
								Collections.singleton(Long.parseLong(number)), null);
					typeMap = buildResultType(OPRNO);
				} else if (this.isInteger(number) && otherOprCostDriverIds.contains(Long.parseLong(number))) {
					// 只分摊到工序的费用要素
					String algoKey = "kd.macc.cad.algox.function.CostObjectCalculateFunction#reduce";
					// Operation-only drivers read only quantities per operation, workstation and
					// operation description. Unlike the material driver query, this one does not
					// exclude effectperiod 0.
					List<QFilter> filters = new ArrayList<>(10);
					QFilter orgFilter = new QFilter("org", "=", orgId);
					filters.add(orgFilter);
					filters.add(new QFilter("appnum", "=", appId));
					filters.add(new QFilter("costdriver.id", "=", Long.parseLong(number)));
					filters.add(new QFilter("costaccount", "=", costAccountId));
					filters.add(FormulaUtil.getEffectDateFilter(Long.valueOf(periodId)));

					String selectFields = "costdriver,entryentity.oproperation as oproperation,entryentity.workstation as workstation,"
							+ "entryentity.oprdescription as oprdescription,entryentity.entryqty as value";

					opDsTemp = QueryServiceHelper.queryDataSet(algoKey, ENTITY_DIYCOSTDRIVER,
							selectFields, filters.toArray(new QFilter[0]), null);
					typeMap = buildResultType(OPROWD);
				} else {
					// Fallback: the group's own rows are filtered by costdriver for this token.
					// For a literal, the DataSet is pushed but only its tag value is used.
					opDsTemp = ds.copy();
					opDsTemp = opDsTemp.filter("costdriver = " + number);
					boolean isExist = false;
					if (this.isInteger(number)) {
						// A digit-only token counts as a cost driver only when a cad_costdriver
						// record with that id exists.
						isExist = QueryServiceHelper.exists("cad_costdriver", Long.parseLong(number));
					}
					if (isExist) {
						// Ids in costObjectIdSet are tagged COSTOBJECT. Other drivers take their
						// tag from allocclass, and an unrecognised class gives an empty tag.
						if (!CadEmptyUtils.isEmpty(costObjectIdSet) && costObjectIdSet.contains(Long.parseLong(number))) {
							typeMap = buildResultType(COSTOBJECT);
						} else {
							QFilter qFilter = new QFilter("id", "=", Long.parseLong(number));
							DynamicObject costDriverObject = QueryServiceHelper.queryOne("cad_costdriver",
									"allocclass", qFilter.toArray());
							if (costDriverObject != null) {
								String allocClass = costDriverObject.getString("allocclass");
								typeMap = buildResultType(allocClass);
							}
						}
					} else {
						// Tokens that are not drivers but look numeric become DIGITAL literals
						// carrying their parsed value. Any other token gets an empty tag.
						if (isNumeric(number)) {
							typeMap.put(DIGITAL, Double.parseDouble(number));
						}
					}
				}

				// 将该动因对应的分摊结果表压入分摊结果栈
				opTypeAndNumberStack.push(typeMap);
				opDsStack.push(opDsTemp);
			}
		}

		if (opResult != null) {
			// A processentryid column marks a process result. In that case process columns are
			// copied instead of costcenter.
			Field proField = opResult.getRowMeta().getField("processentryid", false);
			Iterator<Row> iterator = opResult.iterator();
			while (iterator.hasNext()) {
				Row row = iterator.next();
				// Only the fields set below are filled in the output row.
				RowX targetRow = new RowX(rowMeta.getFieldCount());
				targetRow.set(rowMeta.getFieldIndex("org"), row.get("org"));
				// manuorg is written only with multiple factories, and it falls back to 0 when the
				// result has no manuorg column.
				if (enableMulFactory) {
					Field manuOrgField = opResult.getRowMeta().getField("manuorg", false);
					targetRow.set(rowMeta.getFieldIndex("manuorg"),
							manuOrgField == null ? 0L : row.get("manuorg"));
				}
				if (proField != null) {
					targetRow.set(rowMeta.getFieldIndex("processentryid"), row.get("processentryid"));
					targetRow.set(rowMeta.getFieldIndex("oproperation"), row.get("oproperation"));
					targetRow.set(rowMeta.getFieldIndex("workstation"), row.get("workstation"));
					targetRow.set(rowMeta.getFieldIndex("oprdescription"), row.get("oprdescription"));
					targetRow.set(rowMeta.getFieldIndex("pccostcenter"), row.get("pccostcenter"));
				} else {
					targetRow.set(rowMeta.getFieldIndex("costcenter"), row.get("costcenter"));
				}

				targetRow.set(rowMeta.getFieldIndex("costobject"), row.get("costobject"));
				targetRow.set(rowMeta.getFieldIndex("material"), row.get("material"));
				// A null value is emitted as zero, so the collected value is never null.
				targetRow.set(rowMeta.getFieldIndex("value"),
						row.getBigDecimal("value") == null ? BigDecimal.ZERO : row.getBigDecimal("value"));

				collector.collect(targetRow);
			}
		}
	}

	/**
	 * 判断是否是整型数字
	 *
	 * @param str
	 * @return
	 */
	private boolean isInteger(String str) {
		// Digits only. The blank check comes first because [0-9]* also matches an empty string.
		// "12" passes; "-3" and "1.5" fail.
		if (StringUtils.isBlank(str)) {
			return false;
		}
		Pattern pattern = Pattern.compile("[0-9]*");
		return pattern.matcher(str).matches();
	}

	/**
	 * 判断是否为数字，可包含负号和小数
	 * 
	 * @param str
	 * @return
	 */
	private boolean isNumeric(String str) {
		// Accepts an optional minus sign, a run of digits and an optional decimal part. "3",
		// "-2.5" and "10." pass; "abc" fails.
		if (StringUtils.isBlank(str)) {
			return false;
		}
		Pattern pattern = Pattern.compile("-?[0-9]+.?[0-9]*");
		return pattern.matcher(str).matches();
	}

	/**
	 * 判断两个字符串的类型是否相同 并且都不为空
	 *
	 * @param firstType , secondType
	 * @return
	 */
	private boolean isSameType(String firstType, String secondType) {
		// Blank types never count as equal, so an operand with an empty tag always sends its
		// operator to the mixed-type branch.
		if (!StringUtils.isAnyBlank(firstType, secondType)) {
			return StringUtils.equals(firstType, secondType);
		}
		return false;
	}

	/**
	 * 根据当前运算的两类成本对象进行赋值
	 * 
	 * @param type
	 * @return
	 */
	private Map<String, Double> buildResultType(String type) {
		// Builds a one-entry map with value 0.0 for the given type. DIGITAL and unknown types
		// return an empty map, and COSTOBJECTJOIN yields COSTOBJECT.
		Map<String, Double> resultType = new HashMap<>();
		switch (type) {
		case COSTCENTER:
			resultType.put(COSTCENTER, 0.0);
			break;
		case COSTOBJECT:
		case COSTOBJECTJOIN:
			resultType.put(COSTOBJECT, 0.0);
			break;
		case MATERIALGROUP:
			resultType.put(MATERIALGROUP, 0.0);
			break;
		case MATERIAL:
			resultType.put(MATERIAL, 0.0);
			break;
		case OPRNO:
			resultType.put(OPRNO, 0.0);
			break;
		case OPROWD:
			resultType.put(OPROWD, 0.0);
			break;
		default:
			break;
		}
		return resultType;
	}

	/**
	 * 保存物料组的计算报告
	 *
	 * @param opResult
	 * @param exp      运算符
	 */
	private void saveMaterialGroupFormulaCalcReport(DataSet opResult, String exp) {
		// Lines are written only when isDisableAllocCalcReport is true. Otherwise the method
		// returns before loading the report.
		boolean isDisableAllocCalcReport = (Boolean) paramMap.get("isDisableAllocCalcReport");
		// 不需要生成分析表
		if (!isDisableAllocCalcReport) {
			return;
		}
		// Loads the report by allocCalcReportId and appends lines after the existing ones, with
		// seq continuing from the current line count.
		long allocCalcReportId = (Long) paramMap.get("allocCalcReportId");
		DynamicObject reportEntity = BusinessDataServiceHelper.loadSingleFromCache(allocCalcReportId, "cad_alloccalcreport");
		DynamicObjectCollection entryEntity = reportEntity.getDynamicObjectCollection("entryentity");
		int seq = entryEntity.size();

		// Iterates a copy, leaving opResult itself for the caller's final select.
		Iterator<Row> rowIt = opResult.copy().iterator();
		DynamicObject entity;
		while (rowIt.hasNext()) {
			Row row = rowIt.next();
			Long firstId = row.getLong("firid");
			Long secondId = row.getLong("secid");
			// An id of 0 or null means that side had no row. An id of -1 marks a row from an
			// earlier operation: it gets no bill line but still gets an intersection line.
			boolean isFirstData = firstId != null && firstId != 0;
			boolean isSecondData = secondId != null && secondId != 0;
			boolean isInterSectData = isFirstData && isSecondData;
			// 左集合
			if (isFirstData && firstId != -1) {
				entity = entryEntity.addNew();
				entity.set("costobject", row.getLong("costobject"));
				entity.set("benefcostcenter", row.getLong("costcenter"));
				entity.set("bizbillid", firstId);
				entity.set("billnumber", row.getString("firbillno"));
				entity.set("allocvalue", row.getBigDecimal("firvalue"));
				entity.set("billtypenum", row.getString("firbilltypenum"));
				// The left line shows the share calculation. For example, origfirstvalue 30 /
				// totalvalue 120 = 0.25, which is firvalue.
				entity.set("calcresult",
						String.format("%s / %s = %s", dealScale(row.getBigDecimal("origfirstvalue")),
								dealScale(row.getBigDecimal("totalvalue")), dealScale(row.getBigDecimal("firvalue"))));
				entity.set("seq", seq++);
			}
			// 右集合
			if (isSecondData && secondId != -1) {
				entity = entryEntity.addNew();
				entity.set("costobject", row.getLong("costobject"));
				entity.set("benefcostcenter", row.getLong("costcenter"));
				entity.set("bizbillid", secondId);
				entity.set("billnumber", row.getString("secbillno"));
				entity.set("allocvalue", row.getBigDecimal("secvalue"));
				entity.set("billtypenum", row.getString("secbilltypenum"));
				entity.set("seq", seq++);
			}

			// 交集
			if (isInterSectData) {
				// One line per matched pair records the product. For example, 0.25 * 400 = 100.
				entity = entryEntity.addNew();
				entity.set("costobject", row.getLong("costobject"));
				entity.set("benefcostcenter", row.getLong("costcenter"));
				entity.set("allocvalue", row.getBigDecimal("value"));
				entity.set("calcresult", String.format("%s %s %s = %s",
						dealScale(row.getBigDecimal("firvalue")), exp, dealScale(row.getBigDecimal("secvalue")),
						dealScale(row.getBigDecimal("value"))));
				entity.set("seq", seq++);
			}
		}
		// Saves the report once, after all lines for this result are added.
		SaveServiceHelper.save(new DynamicObject[]{reportEntity});

	}

	/**
	 *
	 * @param opResult 保存计算结果
	 * @param exp      运算符
	 */
	private void saveDivFormulaCalcReport(DataSet opResult, String exp) {
		// Same switch and report loading as the other writers. Rows are expected grouped by cost
		// object, because the summary lines depend on it.
		boolean isDisableAllocCalcReport = (Boolean) paramMap.get("isDisableAllocCalcReport");
		// 不需要生成分析表
		if (!isDisableAllocCalcReport) {
			return;
		}
		long allocCalcReportId = (Long) paramMap.get("allocCalcReportId");
		DynamicObject reportEntity = BusinessDataServiceHelper.loadSingleFromCache(allocCalcReportId, "cad_alloccalcreport");
		DynamicObjectCollection entryEntity = reportEntity.getDynamicObjectCollection("entryentity");
		int seq = entryEntity.size();

		// Keys of the form costobject@billId stop a bill being listed twice for one cost object.
		// The join repeats each bill once for every row it pairs with on the other side.
		Set<String> hasAddEntryKey = new HashSet<>(256);
		StringBuilder sb = new StringBuilder();

		Iterator<Row> rowIt = opResult.copy().iterator();
		DynamicObject entity;

		// Per cost object sums of first and second bill values are kept in these maps and written
		// as one quotient line when the cost object changes.
		long preCostObject = 0L;
		Map<Long, BigDecimal> firstValueMap = new HashMap<>(16);
		Map<Long, BigDecimal> secondValueMap = new HashMap<>(16);
		// 最后一个成本对象的汇总分录使用最后记录的成本中心id
		long costCenterId = 0L;
		BigDecimal firstValue, secondValue, allocValue;
		while (rowIt.hasNext()) {
			Row row = rowIt.next();
			Long firstId = row.getLong("firid");
			Long secondId = row.getLong("secid");
			boolean isFirstData = firstId != null && firstId != 0;
			boolean isSecondData = secondId != null && secondId != 0;
			long costObjectId = row.getLong("costobject");
			// The first row sets the current cost object.
			if (preCostObject == 0L) {
				preCostObject = costObjectId;
			}
			// 遍历到每个costobject的最后时，需要做除的计算
			if (preCostObject != costObjectId
					&& !CadEmptyUtils.isEmpty(firstValueMap) && !CadEmptyUtils.isEmpty(secondValueMap)) {
				// Each map holds at most one key, so its first entry is the finished cost object's
				// total.
				long finalCostObjectId = firstValueMap.keySet().iterator().next();
				firstValue = firstValueMap.values().iterator().next();
				secondValue = secondValueMap.values().iterator().next();
				allocValue = secondValue != null && secondValue.compareTo(BigDecimal.ZERO) != 0 ? firstValue.divide(secondValue, RoundingMode.HALF_UP) : BigDecimal.ZERO;
				entity = entryEntity.addNew();
				entity.set("costobject", finalCostObjectId);
				entity.set("benefcostcenter", row.getLong("costcenter"));
				entity.set("allocvalue", allocValue);
				entity.set("calcresult", String.format("%s %s %s = %s", dealScale(firstValue), exp,
						dealScale(secondValue), dealScale(allocValue)));
				entity.set("seq", seq++);
				// 还原
				firstValueMap.clear();
				secondValueMap.clear();
				preCostObject = costObjectId;
			}

			// 需要缓存每个成本对象各自的总计
			// 左集合
			if (isFirstData && firstId != -1) {
				// A bill adds to the running sum only the first time it is listed, and only while
				// its cost object equals preCostObject.
				sb.append(row.getLong("costobject")).append("@").append(firstId);
				if (!hasAddEntryKey.contains(sb.toString())) {
					entity = entryEntity.addNew();
					entity.set("costobject", row.getLong("costobject"));
					entity.set("benefcostcenter", row.getLong("costcenter"));
					entity.set("bizbillid", firstId);
					entity.set("billnumber", row.getString("firbillno"));
					entity.set("allocvalue", row.getBigDecimal("firvalue"));
					entity.set("billtypenum", row.getString("firbilltypenum"));
					entity.set("seq", seq++);
					hasAddEntryKey.add(sb.toString());
					if (preCostObject == costObjectId) {
						if (firstValueMap.get(costObjectId) != null) {
							firstValueMap.put(costObjectId, firstValueMap.get(costObjectId).add(row.getBigDecimal("firvalue")));
						} else {
							firstValueMap.put(costObjectId, row.getBigDecimal("firvalue"));
						}
					}
				}
				// 还原
				sb.setLength(0);
			}
			// 右集合
			if (isSecondData && secondId != -1) {
				sb.append(row.getLong("costobject")).append("@").append(secondId);
				if (!hasAddEntryKey.contains(sb.toString())) {
					// Remembers the cost center of the last right-side bill written; the final
					// quotient line uses it.
					costCenterId = row.getLong("costcenter");
					entity = entryEntity.addNew();
					entity.set("costobject", row.getLong("costobject"));
					entity.set("benefcostcenter", row.getLong("costcenter"));
					entity.set("bizbillid", secondId);
					entity.set("billnumber", row.getString("secbillno"));
					entity.set("allocvalue", row.getBigDecimal("secvalue"));
					entity.set("billtypenum", row.getString("secbilltypenum"));
					entity.set("seq", seq++);
					hasAddEntryKey.add(sb.toString());

					if (preCostObject == costObjectId) {
						if (secondValueMap.get(costObjectId) != null) {
							secondValueMap.put(costObjectId, secondValueMap.get(costObjectId).add(row.getBigDecimal("secvalue")));
						} else {
							secondValueMap.put(costObjectId, row.getBigDecimal("secvalue"));
						}
					}
				}
				// 还原
				sb.setLength(0);
			}
		}
		// 最后一个成本对象的除
		if (!CadEmptyUtils.isEmpty(firstValueMap) && !CadEmptyUtils.isEmpty(secondValueMap)) {
			long lastCostObjectId = firstValueMap.keySet().iterator().next();
			firstValue = firstValueMap.values().iterator().next();
			secondValue = secondValueMap.values().iterator().next();
			allocValue = secondValue != null && secondValue.compareTo(BigDecimal.ZERO) != 0 ? firstValue.divide(secondValue, RoundingMode.HALF_UP) : BigDecimal.ZERO;
			entity = entryEntity.addNew();
			entity.set("costobject", lastCostObjectId);
			entity.set("benefcostcenter", costCenterId);
			entity.set("allocvalue", allocValue);
			entity.set("calcresult", String.format("%s %s %s = %s", dealScale(firstValue), exp,
					dealScale(secondValue), dealScale(allocValue)));
			entity.set("seq", seq++);
		}
		SaveServiceHelper.save(new DynamicObject[]{reportEntity});

	}

	/**
	 * 保存计算结果
	 *
	 * @param opResult
	 * @param exp
	 * @param isNumeric true表示与数字运算，直接按结果分录赋值；false表示按左右集合及交集赋值
	 */
	private void saveFormulaCalcReport(DataSet opResult, String exp, boolean isNumeric) {
		// Same switch and report loading as the other writers.
		boolean isDisableAllocCalcReport = (Boolean) paramMap.get("isDisableAllocCalcReport");
		// 不需要生成分析表
		if (!isDisableAllocCalcReport) {
			return;
		}
		long allocCalcReportId = (Long) paramMap.get("allocCalcReportId");
		DynamicObject reportEntity = BusinessDataServiceHelper.loadSingleFromCache(allocCalcReportId, "cad_alloccalcreport");
		DynamicObjectCollection entryEntity = reportEntity.getDynamicObjectCollection("entryentity");
		int seq = entryEntity.size();

		Iterator<Row> rowIt = opResult.copy().iterator();
		DynamicObject entity;
		Long costobjectId;
		// Results without a costobject column, such as cost center results, record cost object 0.
		int cbIndex = opResult.getRowMeta().getFieldIndex("costobject", false);
		while (rowIt.hasNext()) {
			Row row = rowIt.next();
			costobjectId = cbIndex >= 0 ? row.getLong("costobject") : 0L;
			// For operations with a literal, each result row becomes one bill line built from its
			// own id, billno, value and billtypenum.
			if (isNumeric) {
				entity = entryEntity.addNew();
				entity.set("costobject", costobjectId);
				entity.set("benefcostcenter", row.getLong("costcenter"));
				entity.set("bizbillid", row.getLong("id"));
				entity.set("billnumber", row.getString("billno"));
				entity.set("allocvalue", row.getBigDecimal("value"));
				entity.set("billtypenum", row.getString("billtypenum"));
				entity.set("seq", seq++);
				continue;
			}
			// Otherwise each row yields up to three lines: the left bill, the right bill and, when
			// both sides are present, the combined calculation.
			Long firstId = row.getLong("firid");
			Long secondId = row.getLong("secid");
			boolean isFirstData = firstId != null && firstId != 0;
			boolean isSecondData = secondId != null && secondId != 0;
			boolean isInterSectData = isFirstData && isSecondData;
			// 左集合
			if (isFirstData && firstId != -1) {
				entity = entryEntity.addNew();
				entity.set("costobject", costobjectId);
				entity.set("benefcostcenter", row.getLong("costcenter"));
				entity.set("bizbillid", firstId);
				entity.set("billnumber", row.getString("firbillno"));
				entity.set("allocvalue", row.getBigDecimal("firvalue"));
				entity.set("billtypenum", row.getString("firbilltypenum"));
				entity.set("seq", seq++);
			}
			// 右集合
			if (isSecondData && secondId != -1) {
				entity = entryEntity.addNew();
				entity.set("costobject", costobjectId);
				entity.set("benefcostcenter", row.getLong("costcenter"));
				entity.set("bizbillid", secondId);
				entity.set("billnumber", row.getString("secbillno"));
				entity.set("allocvalue", row.getBigDecimal("secvalue"));
				entity.set("billtypenum", row.getString("secbilltypenum"));
				entity.set("seq", seq++);
			}

			// 交集
			if (isInterSectData) {
				entity = entryEntity.addNew();
				entity.set("costobject", costobjectId);
				entity.set("benefcostcenter", row.getLong("costcenter"));
				entity.set("allocvalue", row.getBigDecimal("value"));
				entity.set("calcresult", String.format("%s %s %s = %s",
						dealScale(row.getBigDecimal("firvalue")), exp, dealScale(row.getBigDecimal("secvalue")),
						dealScale(row.getBigDecimal("value"))));
				entity.set("seq", seq++);
			}
		}
		SaveServiceHelper.save(new DynamicObject[]{reportEntity});
	}

	/**
	 * 处理精度
	 *
	 * @return
	 */
	private String dealScale(BigDecimal value) {
		// Null and zero print as "0". Other values are rounded half-up to 10 decimals, so 0.25
		// prints as 0.2500000000.
		if (value == null || BigDecimal.ZERO.compareTo(value) == 0) {
			return "0";
		}
		value = value.setScale(10, RoundingMode.HALF_UP);
		return String.valueOf(value);
	}

	/**
	 * 处理物料除以数字：dataset上的值全部除以该数字即可，不保存报告
	 *
	 * @param opDs
	 * @param opValue
	 * @return
	 */
	private DataSet doDivideOnDigToMaterial(DataSet opDs, double opValue) {
		// The DataSet is the renamed first operand, so firstvalue is divided, e.g. 90 / 3 = 30. A
		// literal 0 gives 0 for every row.
		DataSet opResult;
		if (opValue != 0) {
			opResult = opDs.executeSql(
					"select id,billno,org, manuorg,costcenter,material,materialauxpty,configuredcode,tracknumber,firstvalue / "
							+ opValue + " as value,billtypenum");
		} else {
			opResult = opDs.executeSql(
					"select id,billno,org, manuorg,costcenter,material,materialauxpty,configuredcode,tracknumber,0 as value,billtypenum");
		}

		return opResult;
	}

	/**
	 * Same as the material case for cost object rows. It also writes one report line per result
	 * row with operator "/".
	 */
	private DataSet doDivideOnDigToCostObject(DataSet opDs, double opValue) {
		DataSet opResult;
		if (opValue != 0) {
			opResult = opDs.executeSql(
					"select id,billno,org, manuorg, costcenter, costobject,materialgroup,material,materialauxpty,configuredcode,tracknumber,firstvalue / "
							+ opValue + " as value,billtypenum");
		} else {
			opResult = opDs.executeSql(
					"select id,billno,org, manuorg, costcenter, costobject,materialgroup,material,materialauxpty,configuredcode,tracknumber,0 as value,billtypenum");
		}

		saveFormulaCalcReport(opResult, "/", true);
		return opResult;
	}

	/**
	 * Cost center rows divided by a literal, giving 0 when the literal is 0. No report lines are
	 * written.
	 */
	private DataSet doDivideOnDigToCostCenter(DataSet opDs, double opValue) {
		DataSet opResult;
		if (opValue != 0) {
			opResult = opDs.executeSql(
					"select id,billno,org, manuorg, costcenter, benefcostcenter,firstvalue / " + opValue
							+ " as value,billtypenum");
		} else {
			opResult = opDs.executeSql(
					"select id,billno,org, manuorg, costcenter, benefcostcenter,0 as value,billtypenum");
		}

		return opResult;
	}

	/**
	 * isReverse true means the literal came second, so the DataSet is the renamed first operand
	 * and firstvalue is scaled; false scales value. The literal is spliced into the SQL as its
	 * double text, e.g. "2.0 * value".
	 */
	private DataSet doMultiplyOnDigToCostCenter(DataSet opDs, double opValue, boolean isReverse) {

		String sql;
		if (isReverse) {
			sql = "select id,billno,org, manuorg, costcenter, benefcostcenter," + opValue + " * firstvalue as value,billtypenum";
		} else {
			sql = "select id,billno,org, manuorg, costcenter, benefcostcenter," + opValue + " * value as value,billtypenum";
		}
		DataSet opResult = opDs.executeSql(sql);
		return opResult;
	}

	/**
	 * Same scaling for cost object rows. Each result row is also written to the report as a bill
	 * line.
	 */
	private DataSet doMultiplyOnDigToCostObject(DataSet opDs, double opValue, boolean isReverse) {

		String sql;
		if (isReverse) {
			sql = "select id,billno,org, manuorg, costcenter, costobject,materialgroup,material,materialauxpty,configuredcode,tracknumber,"
					+ opValue + " * firstvalue as value,billtypenum";
		} else {
			sql = "select id,billno,org, manuorg, costcenter, costobject,materialgroup,material,materialauxpty,configuredcode,tracknumber,"
					+ opValue + " * value as value,billtypenum";
		}
		DataSet opResult = opDs.executeSql(sql);
		saveFormulaCalcReport(opResult, "*", true);
		return opResult;
	}

	/**
	 * Same scaling for material rows, without any report lines.
	 */
	private DataSet doMulOnDigToMaterial(DataSet opDs, double opValue, boolean isReverse) {

		String sql;
		if (isReverse) {
			sql = "select id,billno,org, manuorg, costcenter, material,materialauxpty,configuredcode,tracknumber," + opValue
					+ " * firstvalue as value,billtypenum";
		} else {
			sql = "select id,billno,org, manuorg, costcenter, material,materialauxpty,configuredcode,tracknumber," + opValue
					+ " * value as value,billtypenum";
		}
		DataSet opResult = opDs.executeSql(sql);

		return opResult;
	}

	/**
	 * Inner join on cost center and the material dimensions (plus manuorg with multiple
	 * factories), so unmatched rows on either side drop out. Bill columns from both sides feed the
	 * report. The result is then cut to the material layout with id -1 and blank bill fields,
	 * which later reports treat as derived.
	 */
	private DataSet doMultiplyOnMaterial(DataSet firstDs, DataSet secondDs, boolean enableMulFactory) {
		DataSet opResult;
		if (enableMulFactory) {
			opResult = firstDs.join(secondDs, JoinType.INNER).on("manuorg", "manuorg").on("costcenter", "costcenter")
					.on("material", "material").on("materialauxpty", "materialauxpty")
					.on("configuredcode", "configuredcode").on("tracknumber", "tracknumber")
					.select(new String[] { "org", "manuorg", "costcenter", "material", "materialauxpty",
							"configuredcode", "tracknumber", FIRST_MUL_VALUE, "firstvalue as firvalue", "id as firid",
							"billtypenum as firbilltypenum", "billno as firbillno" },
							new String[] { "value as secvalue", "id as secid", "billtypenum as secbilltypenum",
									"billno as secbillno" })
					.finish();
		} else {
			opResult = firstDs.join(secondDs, JoinType.INNER).on("costcenter", "costcenter").on("material", "material")
					.on("materialauxpty", "materialauxpty").on("configuredcode", "configuredcode")
					.on("tracknumber", "tracknumber")
					.select(new String[] { "org", "0L manuorg", "costcenter", "material", "materialauxpty",
							"configuredcode", "tracknumber", FIRST_MUL_VALUE, "firstvalue as firvalue", "id as firid",
							"billtypenum as firbilltypenum", "billno as firbillno" },
							new String[] { "value as secvalue", "id as secid", "billtypenum as secbilltypenum",
									"billno as secbillno" })
					.finish();
		}

		saveFormulaCalcReport(opResult, "*", false);

		opResult = opResult.select(
				"-1L as id,'' billno,org,manuorg,costcenter,material,materialauxpty,configuredcode,tracknumber,value,'' billtypenum");

		return opResult;
	}

	/**
	 * Inner join on cost center and cost object (plus manuorg with multiple factories). Each
	 * pair's value is firstvalue * value, or 0 when the product is null, e.g. 3 * 4 = 12.
	 */
	private DataSet doMultiplyOnCostObject(DataSet firstDs, DataSet secondDs, boolean enableMulFactory) {
		DataSet opResult;
		if (enableMulFactory) {
			opResult = firstDs.join(secondDs, JoinType.INNER).on("manuorg", "manuorg").on("costcenter", "costcenter")
					.on("costObject", "costObject")
					.select(new String[] { "org", "manuorg", "costcenter", "costobject", "materialgroup", "material",
							"materialauxpty", "configuredcode", "tracknumber", "(case when (firstvalue * value) != null then (firstvalue * value) else 0 end) as value",
							"firstvalue as firvalue", "id as firid",
							"billtypenum as firbilltypenum", "billno as firbillno"
							}, new String[] { "value as secvalue", "id as secid",
							"billtypenum as secbilltypenum", "billno as secbillno" })
					.finish();
		} else {
			opResult = firstDs.join(secondDs, JoinType.INNER).on( "costcenter", "costcenter")
					.on("costObject", "costObject")
					.select(new String[] { "org", "0L as manuorg", "costcenter", "costobject",
							"materialgroup", "material", "materialauxpty", "configuredcode", "tracknumber", "(case when (firstvalue * value) != null then (firstvalue * value) else 0 end) as value",
 							"firstvalue as firvalue", "id as firid",
							"billtypenum as firbilltypenum", "billno as firbillno" }, new String[] {
							"value as secvalue", "id as secid", "billtypenum as secbilltypenum", "billno as secbillno" })
					.finish();
		}

		saveFormulaCalcReport(opResult, "*", false);
		opResult = opResult
				.select("-1L as id,'' billno,org,manuorg,costcenter,costobject,materialgroup,material,materialauxpty,configuredcode,tracknumber,value,'' billtypenum");
		return opResult;
	}

	/**
	 * Left join on the material key keeps every first row. A matched row gives firstvalue - value,
	 * e.g. 10 - 4 = 6, and an unmatched row keeps 10.
	 */
	private DataSet doSubtractOnMaterial(DataSet firstDs, DataSet secondDs, boolean enableMulFactory) {
		DataSet opResult;
		if (enableMulFactory) {
			opResult = firstDs.leftJoin(secondDs).on("manuorg", "manuorg").on("costcenter", "costcenter")
					.on("material", "material").on("materialauxpty", "materialauxpty")
					.on("configuredcode", "configuredcode").on("tracknumber", "tracknumber")
					.select(new String[] { "org", "manuorg", "costcenter", "material", "materialauxpty",
							"configuredcode", "tracknumber",
							"(case when (firstvalue - value) != null then (firstvalue - value) else firstvalue end) as value",
							"firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum",
							"billno as firbillno" },
							new String[] { "value as secvalue", "id as secid", "billtypenum as secbilltypenum",
									"billno as secbillno" })
					.finish();
		} else {
			opResult = firstDs.leftJoin(secondDs).on("costcenter", "costcenter").on("material", "material")
					.on("materialauxpty", "materialauxpty").on("configuredcode", "configuredcode")
					.on("tracknumber", "tracknumber")
					.select(new String[] { "org", "0L manuorg", "costcenter", "material", "materialauxpty",
							"configuredcode", "tracknumber",
							"(case when (firstvalue - value) != null then (firstvalue - value) else firstvalue end) as value",
							"firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum",
							"billno as firbillno" },
							new String[] { "value as secvalue", "id as secid", "billtypenum as secbilltypenum",
									"billno as secbillno" })
					.finish();
		}
		saveFormulaCalcReport(opResult, "-", false);
		opResult = opResult.select(
					"-1L as id,'' billno,org,manuorg,costcenter,material,materialauxpty,configuredcode,tracknumber,value,'' billtypenum");
		return opResult;
	}

	/**
	 * Same left-join subtraction keyed on cost center and cost object (plus manuorg with multiple
	 * factories).
	 */
	private DataSet doSubtractOnCostObject(DataSet firstDs, DataSet secondDs, boolean enableMulFactory) {
		DataSet opResult;
		if (enableMulFactory) {
			opResult = firstDs.leftJoin(secondDs).on("manuorg", "manuorg").on("costcenter", "costcenter")
					.on("costObject", "costObject")
					.select(new String[] { "org", "manuorg", "costcenter", "costobject", "materialgroup", "material",
							"materialauxpty", "configuredcode", "tracknumber",
							"(case when (firstvalue - value) != null then (firstvalue - value) else firstvalue end) as value",
							"firstvalue as firvalue", "id as firid",
							"billtypenum as firbilltypenum", "billno as firbillno" },
							new String[] { "value as secvalue", "id as secid", "billtypenum as secbilltypenum",
									"billno as secbillno" })
					.finish();
		} else {
			opResult = firstDs.leftJoin(secondDs).on("costcenter", "costcenter").on("costObject", "costObject")
					.select(new String[] { "org", "0L as manuorg", "costcenter", "costobject", "materialgroup", "material",
							"materialauxpty", "configuredcode", "tracknumber",
							"(case when (firstvalue - value) != null then (firstvalue - value) else firstvalue end) as value",
							"firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum",
							"billno as firbillno" },
							new String[] { "value as secvalue", "id as secid", "billtypenum as secbilltypenum",
									"billno as secbillno" })
					.finish();
		}
		saveFormulaCalcReport(opResult, "-", false);
		opResult = opResult
				.select("-1L as id,'' billno,org,manuorg,costcenter,costobject,materialgroup,material,materialauxpty,configuredcode,tracknumber,value,'' billtypenum");
		return opResult;
	}


	/**
	 * Builds both directions with two left joins on cost object and process entry, then unions
	 * them and removes duplicates. A pair matched in both directions therefore appears once, and
	 * the process columns come from whichever side drives each join.
	 */
	private DataSet doAddOnOprNo(DataSet firstDs, DataSet secondDs) {
		DataSet leftDs = secondDs.leftJoin(firstDs).on("costobject", "costobject").on("processentryid", "processentryid")
				.select(new String[] { "org", "costobject", "material", "processentryid", "oproperation", "workstation", "oprdescription", "pccostcenter", "firstValue + value as value" }).finish();
				
		DataSet rightDs = firstDs.leftJoin(secondDs).on("costobject", "costobject").on("processentryid", "processentryid")
				.select(new String[] {"org", "costobject", "material", "processentryid", "oproperation", "workstation", "oprdescription", "pccostcenter", "firstValue + value as value"}).finish();
		DataSet opResult = leftDs.union(rightDs).distinct();
		return opResult;
	}
	
	/**
	 * Same two-direction addition keyed on operation, workstation and operation description.
	 */
	private DataSet doAddOnOprOwd(DataSet firstDs, DataSet secondDs) {
		DataSet leftDs = secondDs.leftJoin(firstDs).on("oproperation", "oproperation").on("workstation", "workstation").on("oprdescription", "oprdescription")
				.select(new String[] {"oproperation", "workstation", "oprdescription", "firstValue + value as value"}).finish();
		DataSet rightDs = firstDs.leftJoin(secondDs).on("oproperation", "oproperation").on("workstation", "workstation").on("oprdescription", "oprdescription")
				.select(new String[] {"oproperation", "workstation", "oprdescription", "firstValue + value as value"}).finish();
		DataSet opResult = leftDs.union(rightDs).distinct();
		return opResult;
	}

	/**
	 * Left join on cost object and process entry, so every first-operand process row is kept.
	 */
	private DataSet doSubtractOnOprNo(DataSet firstDs, DataSet secondDs) {
		return firstDs.leftJoin(secondDs).on("costobject", "costobject").on("processentryid", "processentryid")
				.select(new String[] { "org", "costobject", "material", "processentryid", "oproperation", "workstation", "oprdescription", "pccostcenter", "firstValue - value as value"  }).finish();
	}

	/**
	 * Left join on operation, workstation and description, so every first-operand row is kept.
	 */
	private DataSet doSubtractOnOprOwd(DataSet firstDs, DataSet secondDs) {
		return firstDs.leftJoin(secondDs).on("oproperation", "oproperation").on("workstation", "workstation").on("oprdescription", "oprdescription")
				.select(new String[] {"oproperation", "workstation", "oprdescription", "firstValue - value as value"}).finish();
	}

	/**
	 * Inner join on cost object and process entry. Rows without a partner are dropped.
	 */
	private DataSet doMultiplyOnOprNo(DataSet firstDs, DataSet secondDs) {
		return firstDs.join(secondDs, JoinType.INNER).on("costobject", "costobject").on("processentryid", "processentryid")
				.select(new String[] {"org", "costobject", "material", "processentryid", "oproperation", "workstation", "oprdescription" , "pccostcenter", FIRST_MUL_VALUE })
				.finish();
	}

	/**
	 * Inner join on the three operation keys, driven from the second operand.
	 */
	private DataSet doMultiplyOnOprOwd(DataSet firstDs, DataSet secondDs) {
		return secondDs.join(firstDs, JoinType.INNER).on("oproperation", "oproperation").on("workstation", "workstation").on("oprdescription", "oprdescription")
				.select(new String[] {"oproperation", "workstation", "oprdescription", FIRST_MUL_VALUE})
				.finish();
	}
 
	/**
	 * Inner join on cost object and process entry. A zero divisor gives 0.
	 */
	private DataSet doDivisideOnOprNo(DataSet firstDs, DataSet secondDs) {
		return firstDs.join(secondDs, JoinType.INNER).on("costobject", "costobject").on("processentryid", "processentryid")
				.select(new String[] { "org", "costobject", "material", "processentryid", "oproperation", "workstation", "oprdescription" , "pccostcenter", FIRST_DIV_VALUE })
				.finish();
	}

	/**
	 * Inner join on the operation keys. A zero divisor gives 0.
	 */
	private DataSet doDivisideOnOprOwd(DataSet firstDs, DataSet secondDs) {
		return secondDs.join(firstDs, JoinType.INNER).on("oproperation", "oproperation").on("workstation", "workstation").on("oprdescription", "oprdescription")
				.select(new String[] {"oproperation", "workstation", "oprdescription", FIRST_DIV_VALUE})
				.finish();
	}

	/**
	 * Adds material operands by building both directions: the left part is driven by the second
	 * operand and the right part by the first. Each select lists the driving side's bill columns
	 * first, and the other side's bill columns come from the join partner.
	 */
	private DataSet doAddOnMaterial(DataSet firstDs, DataSet secondDs, boolean enableMulFactory) {
		DataSet leftDs, rightDs;
		if (enableMulFactory) {
			leftDs = secondDs.leftJoin(firstDs).on("manuorg", "manuorg").on("costcenter", "costcenter")
					.on("material", "material").on("materialauxpty", "materialauxpty")
					.on("configuredcode", "configuredcode").on("tracknumber", "tracknumber")
					.select(new String[] { "org", "manuorg", "costcenter", "material", "materialauxpty",
							"configuredcode", "tracknumber", "firstvalue + value as value", "value as secvalue",
							"id as secid", "billtypenum as secbilltypenum",
							"billno as secbillno" },
							new String[] { "firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum",
									"billno as firbillno" })
					.finish();
			rightDs = firstDs.leftJoin(secondDs).on("manuorg", "manuorg").on("costcenter", "costcenter")
					.on("material", "material").on("materialauxpty", "materialauxpty")
					.on("configuredcode", "configuredcode").on("tracknumber", "tracknumber")
					.select(new String[] { "org", "manuorg", "costcenter", "material", "materialauxpty",
							"configuredcode", "tracknumber", "firstvalue + value as value", "firstvalue as firvalue",
							"id as firid", "billtypenum as firbilltypenum",
							"billno as firbillno" },
							new String[] { "value as secvalue", "id as secid", "billtypenum as secbilltypenum",
									"billno as secbillno" })
					.finish();
		} else {
			leftDs = secondDs.leftJoin(firstDs).on("costcenter", "costcenter").on("material", "material")
					.on("materialauxpty", "materialauxpty").on("configuredcode", "configuredcode")
					.on("tracknumber", "tracknumber")
					.select(new String[] { "org", "0L manuorg", "costcenter", "material", "materialauxpty",
							"configuredcode", "tracknumber", "firstvalue + value as value", "value as secvalue",
							"id as secid", "billtypenum as secbilltypenum",
							"billno as secbillno" },
							new String[] { "firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum",
									"billno as firbillno" })
					.finish();
			rightDs = firstDs.leftJoin(secondDs).on("costcenter", "costcenter").on("material", "material")
					.on("materialauxpty", "materialauxpty").on("configuredcode", "configuredcode")
					.on("tracknumber", "tracknumber")
					.select(new String[] { "org", "0L manuorg", "costcenter", "material", "materialauxpty",
							"configuredcode", "tracknumber", "firstvalue + value as value", "firstvalue as firvalue",
							"id as firid", "billtypenum as firbilltypenum",
							"billno as firbillno" },
							new String[] { "value as secvalue", "id as secid", "billtypenum as secbilltypenum",
									"billno as secbillno" })
					.finish();
		}
		// Report lines are written from the combined rows before they are trimmed to the material
		// layout.
		DataSet opResult = DataSetUtils.union(leftDs, rightDs).distinct();
		saveFormulaCalcReport(opResult, "+", false);
		opResult = opResult.select(
				"-1L as id,'' billno,org,manuorg,costcenter,material,materialauxpty,configuredcode,tracknumber,value,'' billtypenum");
		return opResult;
	}

	/**
	 * Same two-direction addition for cost objects, keyed on cost center and cost object (plus
	 * manuorg with multiple factories).
	 */
	private DataSet doAddOnCostObject(DataSet firstDs, DataSet secondDs, boolean enableMulFactory) {
		DataSet leftDs, rightDs;
		if (enableMulFactory) {
			leftDs = secondDs.leftJoin(firstDs).on("manuorg", "manuorg").on("costcenter", "costcenter")
					.on("costObject", "costObject")
					.select(new String[] { "org", "manuorg", "costcenter", "costobject", "materialgroup", "material",
							"materialauxpty", "configuredcode", "tracknumber",
							"firstvalue + value as value", "value as secvalue",
							"id as secid", "billtypenum as secbilltypenum",
							"billno as secbillno" },
							new String[] { "firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum",
									"billno as firbillno" })
					.finish();
			rightDs = firstDs.leftJoin(secondDs).on("manuorg", "manuorg").on("costcenter", "costcenter")
					.on("costObject", "costObject")
					.select(new String[] { "org", "manuorg", "costcenter", "costobject", "materialgroup", "material",
							"materialauxpty", "configuredcode", "tracknumber",
							"firstvalue + value as value", "firstvalue as firvalue",
							"id as firid",
							"billtypenum as firbilltypenum", "billno as firbillno" },
							new String[] { "value as secvalue", "id as secid", "billtypenum as secbilltypenum",
									"billno as secbillno" })
					.finish();
		} else {
			leftDs = secondDs.leftJoin(firstDs).on("costcenter", "costcenter").on("costObject", "costObject")
					.select(new String[] { "org", "0L as manuorg", "costcenter", "costobject", "materialgroup", "material",
							"materialauxpty", "configuredcode", "tracknumber", "firstvalue + value as value",
							"value as secvalue", "id as secid",
							"billtypenum as secbilltypenum",
							"billno as secbillno" },
							new String[] { "firstvalue as firvalue",
							"id as firid", "billtypenum as firbilltypenum", "billno as firbillno" })
					.finish();
			rightDs = firstDs.leftJoin(secondDs).on("costcenter", "costcenter").on("costObject", "costObject")
					.select(new String[] { "org", "0L as manuorg", "costcenter", "costobject", "materialgroup", "material",
							"materialauxpty", "configuredcode", "tracknumber",
							"firstvalue + value as value",
							"firstvalue as firvalue", "id as firid",
							"billtypenum as firbilltypenum", "billno as firbillno" },
							new String[] { "value as secvalue", "id as secid", "billtypenum as secbilltypenum",
									"billno as secbillno" })
					.finish();
		}
		DataSet opResult = DataSetUtils.union(leftDs, rightDs).distinct();
		saveFormulaCalcReport(opResult, "+", false);
		opResult = opResult
				.select("-1L as id,'' billno,org,manuorg,costcenter,costobject,materialgroup,material,materialauxpty,configuredcode,tracknumber,value,'' billtypenum");
		return opResult;
	}

	/**
	 * Division by operation data becomes multiplication by its reciprocal. For example, firstvalue
	 * 12 and value 4 give 12 * 0.25 = 3.
	 */
	private DataSet doDivOnOprNoToOprOwd(DataSet firstDs, DataSet secondDs) {
		secondDs = secondDs.executeSql("select oproperation,workstation,oprdescription," + DIV_VALUE);
		return doMultiplyOnOprNoToOprOwd(firstDs, secondDs);
	}

	/**
	 * Operation rows can match process rows by description, operation or workstation. Each key is
	 * joined separately and the three results are unioned, so a process matching on two keys
	 * appears once per key. Blank descriptions and ids of 0 are filtered out first so that they
	 * never match.
	 */
	private DataSet doMultiplyOnOprNoToOprOwd(DataSet firstDs, DataSet secondDs) {
		// oprdescription相同的
		DataSet oprDescriptionDs = secondDs.filter("oprdescription is not null and oprdescription != ''");
		oprDescriptionDs = firstDs.join(oprDescriptionDs, JoinType.INNER)
				.on("oprdescription", "oprdescription").select(
						new String[] { "org", "costobject", "material", "processentryid", "oproperation", "workstation", "oprdescription" , "pccostcenter"},
						new String[] { "(case when (value * firstvalue) != null then (value * firstvalue) else 0 end) as value" }).finish();
		DataSet oprOperationDs = secondDs.filter("oproperation > 0");
		oprOperationDs = firstDs.join(oprOperationDs, JoinType.INNER)
				.on("oproperation", "oproperation").select(
						new String[] { "org", "costobject", "material", "processentryid", "oproperation", "workstation", "oprdescription" ,  "pccostcenter"},
						new String[] {  "(case when (value * firstvalue) != null then (value * firstvalue) else 0 end) as value" }).finish();
		DataSet workstationDs = secondDs.filter("workstation > 0");
		workstationDs = firstDs.join(workstationDs, JoinType.INNER)
				.on("workstation", "workstation").select(
						new String[] { "org", "costobject", "material", "processentryid", "oproperation", "workstation", "oprdescription" ,  "pccostcenter"},
						new String[] { "(case when (value * firstvalue) != null then (value * firstvalue) else 0 end) as value" }).finish();
		DataSet opResult = oprDescriptionDs.union(oprOperationDs).union(workstationDs);
		return opResult;
	}

	/**
	 * Joins on cost object. The first argument supplies the process columns, and the second
	 * supplies org, cost object, material and the product.
	 */
	private DataSet doMultiplyOnOprNoToCostObject(DataSet firstDs, DataSet secondDs) {
		DataSet opResult = firstDs.join(secondDs, JoinType.INNER).on("costobject", "costobject")
				.select(new String[] { "processentryid", "oproperation", "workstation", "oprdescription" , "pccostcenter"},
						new String[] { "org", "costobject", "material", "(case when (value * firstvalue) != null then (value * firstvalue) else 0 end) as value" })
				.finish();
		return opResult;
	}

	/**
	 * The side carrying the unrenamed value column is the divisor and is inverted before
	 * multiplying. With isReverse that is the cost object side; otherwise it is the process side.
	 */
	private DataSet doDivOnOprNoToCostObject(DataSet firstDs, DataSet secondDs, boolean isReverse) {
		if(isReverse) {
			firstDs = firstDs.executeSql("select id,billno,org,manuorg,costcenter,costobject,materialgroup,material,materialauxpty,configuredcode,tracknumber," + DIV_VALUE + ",billtypenum");
		} else {
			secondDs = secondDs.executeSql("select org,costobject,material,processentryid,oproperation,workstation,oprdescription,pccostcenter,"+ DIV_VALUE);
		}
		return doMultiplyOnOprNoToCostObject(secondDs, firstDs);
	}
	
	/**
	 * Joins on material. The first argument supplies the process columns, and the second supplies
	 * material and the product.
	 */
	private DataSet doMultiplyOnOprNoToMaterial(DataSet firstDs, DataSet secondDs) {
		DataSet opResult = firstDs.join(secondDs, JoinType.INNER).on("material", "material")
				.select(new String[] { "org", "costobject", "processentryid", "oproperation", "workstation", "oprdescription",  "pccostcenter" },
						new String[] { "material", "(case when (value * firstvalue) != null then (value * firstvalue) else 0 end) as value" })
				.finish();
		return opResult;
	}

	/**
	 * Inverts the divisor side as in the cost object case: the process side with isReverse, the
	 * material side without it.
	 */
	private DataSet doDivOnOprNoToMaterial(DataSet firstDs, DataSet secondDs, boolean isReverse) {
		if(isReverse) {
			firstDs = firstDs.executeSql("select org,costobject,material,processentryid,oproperation,workstation,oprdescription,pccostcenter,"+ DIV_VALUE);
		} else {
			secondDs = secondDs.executeSql("select id,billno,org,manuorg,costcenter,material,materialauxpty,configuredcode,tracknumber,"+ DIV_VALUE + ",billtypenum");
		}
		return doMultiplyOnOprNoToMaterial(firstDs, secondDs);
	}

	/**
	 * 数字乘以工序，出来的结果还是按工序汇总
	 *
	 * @param opDs
	 * @param opValue
	 * @param isReverse
	 *            <p>
	 *            true表示数字在算式后面
	 *            </p>
	 * @return
	 */
	private DataSet doMulOnDigToOprNo(DataSet opDs, double opValue, boolean isReverse) {
		// isReverse true scales the renamed firstvalue of the first operand; false scales value.
		// For example, 3 with value 5 gives 15.
		String sql;
		if (isReverse) {
			sql = "select org,costobject,material,processentryid,oproperation,workstation,oprdescription,pccostcenter," + opValue + " * firstvalue as value";
		} else {
			sql = "select org,costobject,material,processentryid,oproperation,workstation,oprdescription,pccostcenter," + opValue + " * value as value";
		}
		DataSet opResult = opDs.executeSql(sql);
		return opResult;
	}

	/**
	 * Same scaling for operation rows, kept in the operation layout.
	 */
	private DataSet doMulOnDigToOprowd(DataSet opDs, double opValue, boolean isReverse) {
		String sql;
		// 不保存分析表
		if (isReverse) {
			sql = "select oproperation,workstation,oprdescription," + opValue + " * firstvalue as value";
		} else {
			sql = "select oproperation,workstation,oprdescription," + opValue + " * value as value";
		}
		DataSet opResult = opDs.executeSql(sql);
		return opResult;
	}

	/**
	 * 成本对象乘以物料
	 *
	 * @param firstDs
	 * @param secondDs
	 * @param isReverse 表示原表达式是否是物料乘以成本对象，true是物料在前面，false成本对象在前
	 * @param enableMulFactory
	 * @return
	 */
	private DataSet doMulOnCostObjectToMaterial(DataSet firstDs, DataSet secondDs, boolean enableMulFactory,
			boolean isReverse) {
		// After the optional renaming below, the cost object side always holds firstvalue and the
		// material side always holds value, which is what every join in this method relies on.
		String value = FIRST_MUL_VALUE;
		// 先保证右集合都是material
		if (isReverse) {
			firstDs = firstDs
					.select("id,billno,org,manuorg,costcenter,costobject,materialgroup,material,materialauxpty,configuredcode,tracknumber,value as firstvalue,billtypenum");
			secondDs = secondDs
					.select("id,billno,org,manuorg,costcenter,material,materialauxpty,configuredcode,tracknumber,firstvalue as value,billtypenum");
		}
		// The helper's allocation mode chooses the matching strategy. Both strategies fall back to
		// material rows without a cost center, but they differ in which cost object rows fall
		// back.
		boolean isNewAllocType = MfgfeeAllocHelper.isNewAllocType();
		DataSet opResult;
		if (enableMulFactory) {
			if (isNewAllocType) {
				// New mode: if every material row has a cost center, one join suffices. Otherwise
				// rows matched on cost center are kept, and only cost object rows left unmatched
				// are joined to material rows without a cost center, ignoring cost center.
				DataSet notCostCenterDs = secondDs.copy().filter("costcenter is null or costcenter = 0");
				if (notCostCenterDs.isEmpty()) {
					opResult = firstDs.join(secondDs, JoinType.INNER).on("manuorg", "manuorg").on("costcenter", "costcenter")
							.on("material", "material").on("materialauxpty", "materialauxpty")
							.on("configuredcode", "configuredcode").on("tracknumber", "tracknumber")
							.select(new String[] {"org", "manuorg", "costcenter", "costobject", "materialgroup",
									"material", "materialauxpty", "configuredcode", "tracknumber", value,
									"firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum",
									"billno as firbillno"},
									new String[] { "value as secvalue", "id as secid", "billtypenum as secbilltypenum",
											"billno as secbillno" })
							.finish();
				} else {
					// 按成本中心关联上的物料
					DataSet costCenterResult = firstDs.join(secondDs, JoinType.INNER).on("manuorg", "manuorg").on("costcenter", "costcenter")
							.on("material", "material").on("materialauxpty", "materialauxpty")
							.on("configuredcode", "configuredcode").on("tracknumber", "tracknumber")
							.select(new String[] {"org", "manuorg", "costcenter", "costobject", "materialgroup",
									"material", "materialauxpty", "configuredcode", "tracknumber", value, "firstvalue as firvalue", "id as firid",
									"billtypenum as firbilltypenum", "billno as firbillno" },
									new String[] {"value as secvalue", "id as secid", "billtypenum as secbilltypenum",
											"billno as secbillno" })
							.finish();
					// 没关联上的再与无成本中心的物料关联
					firstDs = firstDs.leftJoin(costCenterResult).on("manuorg", "manuorg").on("costcenter", "costcenter")
							.on("material", "material").on("materialauxpty", "materialauxpty")
							.on("configuredcode", "configuredcode").on("tracknumber", "tracknumber")
							.select(firstDs.getRowMeta().getFieldNames(), new String[] {"costcenter as diycostcenter"}).finish();
					// A null or 0 diycostcenter marks a cost object row that found no cost-center
					// match on the material keys.
					DataSet materialDealDs = firstDs.filter("diycostcenter is null or diycostcenter = 0");
					DataSet materialResult = materialDealDs
							.join(notCostCenterDs, JoinType.INNER)
							.on("manuorg", "manuorg").on("material", "material")
							.on("materialauxpty", "materialauxpty").on("configuredcode", "configuredcode")
							.on("tracknumber", "tracknumber")
							.select(new String[] { "org", "manuorg", "costcenter", "costobject", "materialgroup",
									"material", "materialauxpty", "configuredcode", "tracknumber", value, "firstvalue as firvalue", "id as firid",
									"billtypenum as firbilltypenum", "billno as firbillno" },
									new String[] { "value as secvalue", "id as secid", "billtypenum as secbilltypenum",
											"billno as secbillno" })
							.finish();
					opResult = costCenterResult.union(materialResult);
				}
			} else {
				// Old mode: a cost object row falls back only when no material row shares its cost
				// center. A row whose cost center exists in the material data but whose material
				// does not match gets no result. distinct removes the repeats from the one-column
				// join.
				DataSet dealDs = firstDs.leftJoin(secondDs).on("manuorg", "manuorg").on("costcenter", "costcenter")
						.select(firstDs.getRowMeta().getFieldNames(), new String[] { "costcenter as diycostcenter" }).finish().distinct();
				DataSet costCenterDealDs = dealDs.filter("diycostcenter is not null and diycostcenter != 0");
				DataSet materialDealDs = dealDs.filter("diycostcenter is null or diycostcenter = 0");
				DataSet costCenterResult = costCenterDealDs.join(secondDs, JoinType.INNER).on("manuorg", "manuorg").on("costcenter", "costcenter")
						.on("material", "material").on("materialauxpty", "materialauxpty")
						.on("configuredcode", "configuredcode").on("tracknumber", "tracknumber")
						.select(new String[] { "org", "manuorg", "costcenter", "costobject", "materialgroup",
								"material", "materialauxpty", "configuredcode", "tracknumber", value,
								"firstvalue as firvalue", "id as firid",
								"billtypenum as firbilltypenum",
								"billno as firbillno" },
								new String[] { "value as secvalue", "id as secid", "billtypenum as secbilltypenum",
								"billno as secbillno" })
						.finish();
				// 成本中心未匹配的，与无成本中心的物料关联
				DataSet emptyCostCenterDiyDs = secondDs.filter("costcenter is null or costcenter = 0");
				DataSet materialResult = materialDealDs
						.join(emptyCostCenterDiyDs, JoinType.INNER)
						.on("manuorg", "manuorg").on("material", "material").on("materialauxpty", "materialauxpty")
						.on("configuredcode", "configuredcode").on("tracknumber", "tracknumber")
						.select(new String[] { "org", "manuorg", "costcenter", "costobject", "materialgroup",
								"material", "materialauxpty", "configuredcode", "tracknumber", value, "firstvalue as firvalue", "id as firid",
								"billtypenum as firbilltypenum",
								"billno as firbillno" },
								new String[] { "value as secvalue", "id as secid", "billtypenum as secbilltypenum",
										"billno as secbillno" })
						.finish();
				opResult = costCenterResult.union(materialResult);
			}
		} else {
			if (isNewAllocType) {
				DataSet notCostCenterDs = secondDs.copy().filter("costcenter is null or costcenter = 0");
				if (notCostCenterDs.isEmpty()) {
					opResult = firstDs.join(secondDs, JoinType.INNER).on("costcenter", "costcenter").on("material", "material")
							.on("materialauxpty", "materialauxpty").on("configuredcode", "configuredcode")
							.on("tracknumber", "tracknumber")
							.select(new String[] {"org", "0L manuorg", "costcenter", "costobject", "materialgroup",
									"material", "materialauxpty", "configuredcode", "tracknumber", value,
									"firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum",
									"billno as firbillno" },
									new String[] {"value as secvalue", "id as secid", "billtypenum as secbilltypenum",
											"billno as secbillno" })
							.finish();
				} else {
					// 按成本中心关联上的物料
					DataSet costCenterResult = firstDs.join(secondDs, JoinType.INNER).on("costcenter", "costcenter").on("material", "material")
							.on("materialauxpty", "materialauxpty").on("configuredcode", "configuredcode")
							.on("tracknumber", "tracknumber")
							.select(new String[] {"org", "0L manuorg", "costcenter", "costobject", "materialgroup",
									"material", "materialauxpty", "configuredcode", "tracknumber", value,
									"firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum",
									"billno as firbillno" },
									new String[] {"value as secvalue", "id as secid", "billtypenum as secbilltypenum",
											"billno as secbillno" })
							.finish();
					// 没关联上的再与无成本中心的物料关联
					firstDs = firstDs.leftJoin(costCenterResult).on("costcenter", "costcenter").on("material", "material")
							.on("materialauxpty", "materialauxpty").on("configuredcode", "configuredcode").on("tracknumber", "tracknumber")
							.select(firstDs.getRowMeta().getFieldNames(), new String[] {"costcenter as diycostcenter"}).finish();
					DataSet materialDealDs = firstDs.filter("diycostcenter is null or diycostcenter = 0");
					DataSet materialResult = materialDealDs.join(notCostCenterDs, JoinType.INNER)
							.on("material", "material").on("materialauxpty", "materialauxpty")
							.on("configuredcode", "configuredcode").on("tracknumber", "tracknumber")
							.select(new String[] {"org", "0L manuorg", "costcenter", "costobject", "materialgroup",
									"material", "materialauxpty", "configuredcode", "tracknumber", value,
									"firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum",
									"billno as firbillno" },
									new String[] {"value as secvalue", "id as secid", "billtypenum as secbilltypenum",
											"billno as secbillno" })
							.finish();
					opResult = costCenterResult.union(materialResult);
				}
			} else {
				// 有成本中心去匹配，如果没匹配上，则与无成本中心的物料匹配
				DataSet dealDs = firstDs.leftJoin(secondDs).on("costcenter", "costcenter")
						.select(firstDs.getRowMeta().getFieldNames(), new String[] { "costcenter as diycostcenter" }).finish().distinct();

				DataSet costCenterDealDs = dealDs.filter("diycostcenter is not null and diycostcenter != 0");
				DataSet materialDealDs = dealDs.filter("diycostcenter is null or diycostcenter = 0");
				DataSet costCenterResult = costCenterDealDs.join(secondDs, JoinType.INNER).on("costcenter", "costcenter")
						.on("material", "material").on("materialauxpty", "materialauxpty")
						.on("configuredcode", "configuredcode").on("tracknumber", "tracknumber")
						.select(new String[] { "org", "0L manuorg", "costcenter", "costobject",
								"materialgroup", "material", "materialauxpty", "configuredcode", "tracknumber", value,
								"firstvalue as firvalue",
								"id as firid", "billtypenum as firbilltypenum",
								"billno as firbillno" },
								new String[] {  "value as secvalue", "id as secid",
								"billtypenum as secbilltypenum", "billno as secbillno" })
						.finish();

				// 成本中心未匹配的，与无成本中心的物料关联
				DataSet emptyCostCenterDiyDs = secondDs.filter("costcenter is null or costcenter = 0");
				DataSet materialResult = materialDealDs
						.join(emptyCostCenterDiyDs, JoinType.INNER).on("material", "material")
						.on("materialauxpty", "materialauxpty").on("configuredcode", "configuredcode")
						.on("tracknumber", "tracknumber")
						.select(new String[] { "org", "0L manuorg", "costcenter", "costobject",
								"materialgroup", "material", "materialauxpty", "configuredcode", "tracknumber", value,
								"firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum",
								"billno as firbillno" },
								new String[] { "value as secvalue", "id as secid",
										"billtypenum as secbilltypenum", "billno as secbillno" })
						.finish();
				opResult = costCenterResult.union(materialResult);
			}
		}

		// Report lines are written per matched pair, then the result is trimmed to the cost object
		// layout with id -1.
		saveFormulaCalcReport(opResult, "*", false);
		opResult = opResult.select("-1L as id,'' billno,org,manuorg,costcenter,costobject,materialgroup,material,"
				+ "materialauxpty,configuredcode,tracknumber,value,'' billtypenum");
		return opResult;
	}

	/**
	 * With isMatGroupCal set, each cost object's value becomes its share of the total for its org,
	 * cost center and material group, and the group value is spread by that share. For example, 30
	 * + 90 = 120, so the share is 0.25, and a group value of 400 gives 100. Without the flag, the
	 * raw values are multiplied directly.
	 */
	private DataSet doMulOnCostObjectToMaterialGroup(DataSet firstDs, DataSet secondDs, boolean isReverse) {
		if (isReverse) {
			firstDs = firstDs
					.select("id,billno,org,manuorg,costcenter,costobject,materialgroup,material,materialauxpty,configuredcode,tracknumber,value as firstvalue,billtypenum");
			secondDs = secondDs
					.select("id,billno,org,costcenter,materialgroup,firstvalue as value,billtypenum");
		}
		DataSet opResult;
		if (isMatGroupCal) {
			DataSet totalDs = firstDs
					.groupBy(new String[] { "org", "costcenter", "materialgroup" })
					.sum("firstvalue").finish();
			totalDs = totalDs.select("org,costcenter,materialgroup,firstvalue as totalvalue");

			// A group total of 0 gives a share of 0 instead of dividing by zero.
			firstDs = firstDs.join(totalDs, JoinType.INNER).on("org", "org").on("costcenter", "costcenter")
					.on("materialgroup", "materialgroup")
					.select(
							new String[] { "id", "billno", "billtypenum", "org", "manuorg", "costcenter", "costobject",
									"materialgroup", "material", "materialauxpty", "configuredcode", "tracknumber",
									"(case when (totalvalue != 0) and (" + "firstvalue / totalvalue) != null then "
											+ "(firstvalue / totalvalue) else 0 end) as firstvalue",
									"firstvalue origfirstvalue", "totalvalue" })
					.finish();

			// Left join on material group only, so cost objects with no group row keep a row with
			// value 0.
			opResult = firstDs.leftJoin(secondDs).on("materialgroup", "materialgroup")
					.select(new String[] { "org", "manuorg", "costcenter", "costobject", "materialgroup", "material",
							"materialauxpty", "configuredcode", "tracknumber",
							"(case when (value * firstValue) != null then (value * firstValue) else 0 end) as value",
							"origfirstvalue", "totalvalue", "firstvalue as firvalue", "id as firid",
							"billtypenum as firbilltypenum", "billno as firbillno" },
							new String[] { "value as secvalue", "id as secid", "billtypenum as secbilltypenum",
									"billno as secbillno" })
					.finish();
			// The share path uses the material group report, which shows each share's calculation.
			saveMaterialGroupFormulaCalcReport(opResult, "*");
		} else {
			opResult = firstDs.leftJoin(secondDs).on("materialgroup", "materialgroup")
					.select(new String[] { "org", "manuorg", "costcenter", "costobject", "materialgroup", "material",
							"materialauxpty", "configuredcode", "tracknumber",
							"(case when (value * firstValue) != null then (value * firstValue) else 0 end) as value",
							"firstvalue as firvalue", "id as firid",
							"billtypenum as firbilltypenum", "billno as firbillno" },
							new String[] { "value as secvalue", "id as secid", "billtypenum as secbilltypenum",
									"billno as secbillno" })
					.finish();
			saveFormulaCalcReport(opResult, "*", false);
		}
		opResult = opResult
				.select("-1L as id,'' billno,org,manuorg,costcenter,costobject,materialgroup,material,materialauxpty,configuredcode,tracknumber,value,'' billtypenum");
		return opResult;
	}

	/**
	 * Joins cost object rows to cost center rows where the object's cost center equals the
	 * driver's benefiting cost center (and manuorg matches with multiple factories). isReverse
	 * renames columns so the cost object side holds firstvalue.
	 */
	private DataSet doMulOnCostObjectToCenter(DataSet firstDs, DataSet secondDs, boolean isReverse,
			boolean enableMulFactory) {
		String value = FIRST_MUL_VALUE;
		if (isReverse) {
			firstDs = firstDs
					.executeSql("select id,billno,org,manuorg,costcenter,costobject,materialgroup,material,"
							+ "materialauxpty,configuredcode,tracknumber,value as firstvalue,billtypenum");
			secondDs = secondDs
					.executeSql("select id,billno,org,manuorg,costcenter,benefcostcenter,firstvalue as value,billtypenum");
		}

		DataSet opResult;
		if (enableMulFactory) {
			opResult = firstDs.join(secondDs, JoinType.INNER).on("manuorg", "manuorg")
					.on("costcenter", "benefcostcenter")
					.select(new String[] { "org", "manuorg", "costcenter", "costobject", "materialgroup", "material",
							"materialauxpty", "configuredcode", "tracknumber",
							"firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum",
							"billno as firbillno", value},
							new String[] { "value as secvalue", "id as secid", "billtypenum as secbilltypenum",
									"billno as secbillno" })
					.finish();
		} else {
			opResult = firstDs.join(secondDs, JoinType.INNER).on("costcenter", "benefcostcenter")
					.select(new String[]{ "org", "0L as manuorg", "costcenter", "costobject",
							"materialgroup", "material", "materialauxpty", "configuredcode", "tracknumber",
							"firstvalue as firvalue", "id as firid",
							"billtypenum as firbilltypenum", "billno as firbillno", value },
							new String[] { "value as secvalue", "id as secid", "billtypenum as secbilltypenum",
									"billno as secbillno" })
					.finish();
		}

		saveFormulaCalcReport(opResult, "*", false);
		opResult = opResult.select(
				"-1L as id,'' billno,org,manuorg,costcenter,costobject,materialgroup,material,materialauxpty,configuredcode,tracknumber,value,'' billtypenum");
		return opResult;
	}

	/**
	 * Inverts the divisor side, which is the one carrying value, and multiplies. isReverse is
	 * passed on so that the multiply renames columns in the same way.
	 */
	private DataSet doDivOnCostObjectToMaterial(DataSet firstDs, DataSet secondDs, boolean isReverse,
			boolean enableMulFactory) {
		if (isReverse) {
			firstDs = firstDs
					.executeSql("select id,billno,org,manuorg,costcenter,costobject,materialgroup,material,materialauxpty,configuredcode,tracknumber,"+ DIV_VALUE + ",billtypenum");
		} else {
			secondDs = secondDs
					.executeSql("select id,billno,org,manuorg,costcenter,material,materialauxpty,configuredcode,tracknumber,"+ DIV_VALUE + ",billtypenum");
		}
		return doMulOnCostObjectToMaterial(firstDs, secondDs, enableMulFactory, isReverse);
	}
	
	/**
	 * Inverts the divisor side and multiplies with the material group rules. The non-reverse path
	 * keeps only id, billno, org, materialgroup, billtypenum and the reciprocal, which is enough
	 * because the group join uses material group alone.
	 */
	private DataSet doDivOnCostObjectToMaterialGroup(DataSet firstDs, DataSet secondDs, boolean isReverse) {
		if (isReverse) {
			firstDs = firstDs
					.executeSql("select id,billno,org,manuorg,costcenter,costobject,materialgroup,material,materialauxpty,configuredcode,tracknumber,billtypenum,"+DIV_VALUE);
		} else {
			secondDs = secondDs
					.executeSql("select id,billno,org,materialgroup,billtypenum,"+DIV_VALUE);
		}
		return doMulOnCostObjectToMaterialGroup(firstDs, secondDs, isReverse);
	}

	/**
	 * Cost object divided by cost center: the cost center side is inverted and joined as in
	 * multiplication.
	 */
	private DataSet doDivOnCostObjectToCenter(DataSet firstDs, DataSet secondDs, boolean enableMulFactory) {
		secondDs = secondDs
				.executeSql("select id,billno,org,manuorg,costcenter,benefcostcenter,"+ DIV_VALUE + ",billtypenum");
		return doMulOnCostObjectToCenter(firstDs, secondDs, false, enableMulFactory);
	}

	/**
	 * Cost center divided by cost object: the cost object side is inverted, then passed first with
	 * reverse set. The multiply swaps the column names, so the result is the cost center value
	 * times the inverse of the cost object value.
	 */
	private DataSet doDivOnCostCenterToObject(DataSet firstDs, DataSet secondDs, boolean enableMulFactory) {
		secondDs = secondDs.executeSql(
				"select id,billno,org,manuorg,costcenter,costobject,materialgroup,material,materialauxpty,configuredcode,tracknumber,"+ DIV_VALUE + ",billtypenum");
		return doMulOnCostObjectToCenter(secondDs, firstDs, true, enableMulFactory);
	}

	/**
	 * Inner join on the material key. FIRST_DIV_VALUE turns zero divisors into 0.
	 */
	private DataSet doDivisideOnMaterial(DataSet firstDs, DataSet secondDs, boolean enableMulFactory) {
		DataSet opResult;
		if (enableMulFactory) {
			opResult = firstDs.join(secondDs, JoinType.INNER).on("manuorg", "manuorg").on("costcenter", "costcenter")
					.on("material", "material").on("materialauxpty", "materialauxpty")
					.on("configuredcode", "configuredcode").on("tracknumber", "tracknumber")
					.select(new String[] { "org", "manuorg", "costcenter", "material", "materialauxpty",
							"configuredcode", "tracknumber", FIRST_DIV_VALUE, "firstvalue as firvalue", "id as firid",
							"billtypenum as firbilltypenum", "billno as firbillno" },
							new String[] { "value as secvalue", "id as secid", "billtypenum as secbilltypenum",
									"billno as secbillno" })
					.finish();
		} else {
			opResult = firstDs.join(secondDs, JoinType.INNER).on("costcenter", "costcenter").on("material", "material")
					.on("materialauxpty", "materialauxpty").on("configuredcode", "configuredcode")
					.on("tracknumber", "tracknumber")
					.select(new String[] { "org", "0L manuorg", "costcenter", "material", "materialauxpty",
							"configuredcode", "tracknumber", FIRST_DIV_VALUE, "firstvalue as firvalue", "id as firid",
							"billtypenum as firbilltypenum", "billno as firbillno" },
							new String[] { "value as secvalue", "id as secid", "billtypenum as secbilltypenum",
									"billno as secbillno" })
					.finish();
		}

		saveFormulaCalcReport(opResult, "/", false);
		opResult = opResult.select("-1L as id,'' billno,org,manuorg,costcenter,material,materialauxpty,configuredcode,tracknumber,value,'' billtypenum");
		return opResult;
	}

	/**
	 * Divides totals rather than rows. firstvalue is summed per cost center and cost object, value
	 * per cost center and cost object (plus manuorg with multiple factories), and each joined pair
	 * gets totalfirstvalue / totalvalue. For example, 30 + 20 over 10 + 15 gives 2 on each of the
	 * four pairs, and identical trimmed rows are collapsed by distinct.
	 */
	private DataSet doDivisideOnCostObject(DataSet firstDs, DataSet secondDs, boolean enableMulFactory) {
		String divValue = "(case when totalvalue != 0 and " + "(totalfirstvalue / totalvalue) != null then "
				+ "(totalfirstvalue / totalvalue) else 0 end) as value";
		DataSet opResult;
		if (enableMulFactory) {
			DataSet firstCostObjectGroupDs = firstDs.groupBy(new String[] { "costcenter", "costObject" })
					.sum("firstvalue").finish();
			firstCostObjectGroupDs = firstCostObjectGroupDs
					.select("costcenter,costObject,firstvalue as totalfirstvalue");
			firstDs = firstDs.leftJoin(firstCostObjectGroupDs).on("costcenter", "costcenter")
					.on("costObject", "costObject")
					.select(firstDs.getRowMeta().getFieldNames(), new String[] { "totalfirstvalue" }).finish();

			DataSet costObjectGroupDs = secondDs.groupBy(new String[] { "manuorg", "costcenter", "costObject" }).sum("value")
					.finish();
			costObjectGroupDs = costObjectGroupDs.select("manuorg,costcenter,costObject,value as totalvalue");
			secondDs = secondDs.leftJoin(costObjectGroupDs).on("manuorg", "manuorg").on("costcenter", "costcenter")
					.on("costObject", "costObject")
					.select(secondDs.getRowMeta().getFieldNames(), new String[] { "totalvalue" }).finish();
			opResult = firstDs.join(secondDs, JoinType.INNER).on("costcenter", "costcenter")
					.on("costObject", "costObject")
					.select(new String[] { "org", "manuorg", "costcenter", "costobject", "materialgroup", "material",
							"materialauxpty", "configuredcode", "tracknumber", divValue,
							"firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum",
							"billno as firbillno" },
							new String[] { "value as secvalue", "id as secid", "billtypenum as secbilltypenum",
									"billno as secbillno" })
					.finish();
		} else {
			DataSet firstCostObjectGroupDs = firstDs.groupBy(new String[] { "costcenter", "costObject" })
					.sum("firstvalue").finish();
			firstCostObjectGroupDs = firstCostObjectGroupDs
					.select("costcenter,costObject,firstvalue as totalfirstvalue");
			firstDs = firstDs.leftJoin(firstCostObjectGroupDs).on("costcenter", "costcenter")
					.on("costObject", "costObject")
					.select(firstDs.getRowMeta().getFieldNames(), new String[] { "totalfirstvalue" }).finish();

			DataSet costObjectGroupDs = secondDs.groupBy(new String[] { "costcenter", "costObject" }).sum("value")
					.finish();
			costObjectGroupDs = costObjectGroupDs.select("costcenter,costObject,value as totalvalue");
			secondDs = secondDs.leftJoin(costObjectGroupDs).on("costcenter", "costcenter").on("costObject", "costObject")
					.select(secondDs.getRowMeta().getFieldNames(), new String[] { "totalvalue" }).finish();

			opResult = firstDs.join(secondDs, JoinType.INNER).on("costcenter", "costcenter")
					.on("costObject", "costObject")
					.select(new String[] { "org", "0L as manuorg", "costcenter", "costobject",
							"materialgroup", "material", "materialauxpty", "configuredcode", "tracknumber", divValue,
							"firstvalue as firvalue", "id as firid",
							"billtypenum as firbilltypenum", "billno as firbillno" },
							new String[] { "value as secvalue", "id as secid", "billtypenum as secbilltypenum",
									"billno as secbillno" })
					.finish();
		}
		// The division report writes per-bill lines and one quotient line per cost object.
		saveDivFormulaCalcReport(opResult, "/");
		opResult = opResult
				.select("-1L as id,'' billno,org,manuorg,costcenter,costobject,materialgroup,material,materialauxpty,configuredcode,tracknumber,value,'' billtypenum")
				.distinct();
		return opResult;
	}

	/**
	 * 成本中心相减，中间结果落到动因受益对象
	 *
	 * @param firstDs
	 * @param secondDs
	 * @param enableMulFactory
	 * @return
	 */
	private DataSet doSubtractOnCostCenter(DataSet firstDs, DataSet secondDs, boolean enableMulFactory) {
		// Left join on cost center and benefiting cost center (plus manuorg with multiple
		// factories). A first row without a match keeps firstvalue, e.g. 40 stays 40.
		DataSet opResult;
		if (enableMulFactory) {
			opResult = firstDs.leftJoin(secondDs).on("manuorg", "manuorg").on("costcenter", "costcenter")
					.on("benefcostcenter", "benefcostcenter")
					.select(new String[] { "org", "manuorg", "costcenter", "benefcostcenter",
							"(case when (firstvalue - value) != null then (firstvalue - value) else firstvalue end) as value",
							"firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum",
							"billno as firbillno" },
							new String[] { "value as secvalue", "id as secid", "billtypenum as secbilltypenum",
									"billno as secbillno" })
					.finish();
		} else {
			opResult = firstDs.leftJoin(secondDs).on("costcenter", "costcenter").on("benefcostcenter", "benefcostcenter")
					.select(new String[] { "org", "0L as manuorg", "costcenter", "benefcostcenter",
							"(case when (firstvalue - value) != null then (firstvalue - value) else firstvalue end) as value",
							"firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum",
							"billno as firbillno" },
							new String[] { "value as secvalue", "id as secid", "billtypenum as secbilltypenum",
									"billno as secbillno" })
					.finish();
		}
		saveFormulaCalcReport(opResult, "-", false);
		opResult = opResult.select("-1L as id,'' billno,org,manuorg,costcenter,benefcostcenter,value,'' billtypenum");
		return opResult;
	}

	/**
	 * 成本中心相加，中间结果落到动因受益对象
	 *
	 * @param firstDs
	 * @param secondDs
	 * @param enableMulFactory
	 * @return
	 */
	private DataSet doAddOnCostCenter(DataSet firstDs, DataSet secondDs, boolean enableMulFactory) {
		// Builds both directions with two left joins on cost center and benefiting cost center,
		// then unions them and removes duplicates, so rows from either side survive.
		DataSet leftDs, rightDs;

		if (enableMulFactory) {
			leftDs = secondDs.leftJoin(firstDs).on("manuorg", "manuorg").on("costcenter", "costcenter")
					.on("benefcostcenter", "benefcostcenter")
					.select(new String[] { "org", "manuorg", "costcenter", "benefcostcenter",
							"firstvalue + value  as value", "value as secvalue", "id as secid",
							"billtypenum as secbilltypenum", "billno as secbillno" },
							new String[] { "firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum",
									"billno as firbillno" })
					.finish();
			rightDs = firstDs.leftJoin(secondDs).on("manuorg", "manuorg").on("costcenter", "costcenter")
					.on("benefcostcenter", "benefcostcenter")
					.select(new String[] { "org", "manuorg", "costcenter", "benefcostcenter",
							"firstvalue + value as value", "firstvalue as firvalue", "id as firid",
							"billtypenum as firbilltypenum", "billno as firbillno" },
							new String[] { "value as secvalue", "id as secid", "billtypenum as secbilltypenum",
									"billno as secbillno" })
					.finish();
		} else {
			leftDs = secondDs.leftJoin(firstDs).on("costcenter", "costcenter").on("benefcostcenter", "benefcostcenter")
					.select(new String[] { "org", "0L as manuorg", "costcenter", "benefcostcenter", "firstvalue + value  as value",
							"value as secvalue", "id as secid",
							"billtypenum as secbilltypenum", "billno as secbillno" },
							new String[] { "firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum",
									"billno as firbillno" })
					.finish();
			rightDs = firstDs.leftJoin(secondDs).on("costcenter", "costcenter").on("benefcostcenter", "benefcostcenter")
					.select(new String[] { "org", "0L as manuorg", "costcenter", "benefcostcenter", "firstvalue + value as value",
							"firstvalue as firvalue", "id as firid",
							"billtypenum as firbilltypenum", "billno as firbillno" },
							new String[] { "value as secvalue", "id as secid", "billtypenum as secbilltypenum",
									"billno as secbillno" })
					.finish();
		}
		DataSet opResult = DataSetUtils.union(leftDs, rightDs).distinct();
		saveFormulaCalcReport(opResult, "+", false);
		opResult = opResult.select("-1L as id,'' billno,org,manuorg,costcenter,benefcostcenter,value,'' billtypenum");
		return opResult;
	}

	/**
	 * 成本中心相乘，中间结果落到动因受益对象
	 *
	 * @param firstDs
	 * @param secondDs
	 * @param enableMulFactory
	 * @return
	 */
	private DataSet doMultiplyOnCostCenter(DataSet firstDs, DataSet secondDs, boolean enableMulFactory) {
		// Inner join on cost center and benefiting cost center. A null product becomes 0.
		DataSet opResult;
		if (enableMulFactory) {
			opResult = firstDs.join(secondDs, JoinType.INNER).on("manuorg", "manuorg").on("costcenter", "costcenter")
					.on("benefcostcenter", "benefcostcenter")
					.select(new String[] { "org", "manuorg", "costcenter", "benefcostcenter",
							"(case when (firstvalue * value) != null then (firstvalue * value) else 0 end) as value",
							"firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum",
							"billno as firbillno" },
							new String[] { "value as secvalue", "id as secid", "billtypenum as secbilltypenum",
									"billno as secbillno" })
					.finish();
		} else {
			opResult = firstDs.join(secondDs, JoinType.INNER).on("costcenter", "costcenter")
					.on("benefcostcenter", "benefcostcenter")
					.select(new String[] { "org", "0L as manuorg", "costcenter", "benefcostcenter",
							"(case when (firstvalue * value) != null then (firstvalue * value) else 0 end) as value",
							"firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno" },
							new String[] { "value as secvalue", "id as secid", "billtypenum as secbilltypenum",
									"billno as secbillno" })
					.finish();
		}
		saveFormulaCalcReport(opResult, "*", false);
		opResult = opResult.select("-1L as id,'' billno,org,manuorg,costcenter,benefcostcenter,value,'' billtypenum");
		return opResult;
	}

	/**
	 * 成本中心相除，中间结果落到动因受益对象
	 *
	 * @param firstDs
	 * @param secondDs
	 * @param enableMulFactory
	 * @return
	 */
	private DataSet doDivideOnCostCenter(DataSet firstDs, DataSet secondDs, boolean enableMulFactory) {
		// Inner join on the same keys. A zero divisor or null quotient gives 0.
		DataSet opResult;
		if (enableMulFactory) {
			opResult = firstDs.join(secondDs, JoinType.INNER).on("manuorg", "manuorg").on("costcenter", "costcenter")
					.on("benefcostcenter", "benefcostcenter")
					.select(new String[] { "org", "manuorg", "costcenter", "benefcostcenter",
							"(case when value != 0 and (firstvalue / value) != null then (firstvalue / value) else 0 end) as value",
							"firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno" },
							new String[] { "value as secvalue", "id as secid", "billtypenum as secbilltypenum",
									"billno as secbillno" })
					.finish();
		} else {
			opResult = firstDs.join(secondDs, JoinType.INNER).on("costcenter", "costcenter")
					.on("benefcostcenter", "benefcostcenter")
					.select(new String[] { "org", "0L as manuorg", "costcenter", "benefcostcenter",
							"(case when value != 0 and (firstvalue / value) != null then (firstvalue / value) else 0 end) as value",
							"firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum",
							"billno as firbillno" },
							new String[] { "value as secvalue", "id as secid", "billtypenum as secbilltypenum",
									"billno as secbillno" })
					.finish();
		}
		saveFormulaCalcReport(opResult, "/", false);
		opResult = opResult.select("-1L as id,'' billno,org,manuorg,costcenter,benefcostcenter,value,'' billtypenum");
		return opResult;
	}
}
