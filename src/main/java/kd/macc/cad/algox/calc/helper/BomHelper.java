/*
 * Stores a main-product quantity rate in a caller's parameter map under "mainProductPercentMap",
 * keyed by the given column key and merged into any map already stored there.
 */
package kd.macc.cad.algox.calc.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.algox.utils.CadEmptyUtils;

public class BomHelper {
	private static final Log logger = LogFactory.getLog(BomHelper.class);

	public static void setMainProdPercentToParams(Map<String,Object> params, String mainProdKeycol, BigDecimal qtyRate){
		// A blank key or a zero rate leaves params unchanged; a null rate would throw, because
		// compareTo does not accept null.
		if (CadEmptyUtils.isEmpty(mainProdKeycol) || BigDecimal.ZERO.compareTo(qtyRate) == 0)
			return;
		Map<String,BigDecimal> mainProductPercentMap = new HashMap<>(16);
		mainProductPercentMap.put(mainProdKeycol, qtyRate);
		if (params.get("mainProductPercentMap") == null){
			params.put("mainProductPercentMap",mainProductPercentMap);
		}else {
			Map<String,BigDecimal> mainProductPercentMapInfo = (Map<String,BigDecimal>)params.get("mainProductPercentMap");
			// An existing entry under the same key is overwritten by the new rate.
			mainProductPercentMapInfo.putAll(mainProductPercentMap);
			params.put("mainProductPercentMap",mainProductPercentMapInfo);
		}
	}
}
