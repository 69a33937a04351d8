/*
 * Turns a material and its dimension values into a canonical key string and, when asked, finds or
 * creates the matching cad_keycol record. Both getCalcKey overloads normalise each value with
 * toKeyValue, join the parts and trim trailing zero parts. The DynamicObject overload first builds
 * the dimension map from a material cost info row. getOrSaveKeycolId saves a new record only when
 * the query finds none for the key.
 */
package kd.macc.cad.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.Keycol;

/**
 * 计算键（keycol）：由物料及其维度拼成的规范字符串，每个不同的键在 cad_keycol 中存一条档案。
 * <p>
 * 拼法：依次取 material、matvers、auxproperty、project、tracknumber、configuredcode、lot、wbs，
 * 再接上调用方给的其他维度字段；每个值取 id（基础资料取主键），空值或 0 记为 "0"，用 "_" 连接，
 * 末尾的 "_0" 去掉。如只有物料 101 得 "101"，物料 101 带辅助属性 5 得 "101_0_5"。
 */
public class CalcKeyHelper {

    private static final List<String> DIMENSIONS = Arrays.asList("material", "matvers", "auxproperty", "project",
            "tracknumber", "configuredcode", "lot", "wbs");

    /**
     * @param dims         维度值，键为上面的维度名，缺少或为空的维度按空处理
     * @param extra        额外参与计算键的字段名（按给定顺序接在标准维度后面）
     * @param saveIfAbsent true 时在 cad_keycol 中查找或新建档案，返回的 id 有效；false 时只拼字符串
     */
    public static Keycol getCalcKey(Map<String, Object> dims, List<String> extra, boolean saveIfAbsent) {
        // Extra fields that are already standard dimensions are skipped, so each dimension keeps
        // its standard position and appears only once.
        List<String> names = new ArrayList<>(DIMENSIONS);
        for (String field : extra) {
            if (!names.contains(field)) {
                names.add(field);
            }
        }
        List<String> parts = new ArrayList<>(names.size());
        for (String name : names) {
            String value = toKeyValue(dims.get(name));
            // An empty value becomes "0" so every position keeps its slot and later values do not
            // shift.
            parts.add(value.isEmpty() ? "0" : value);
        }
        int size = parts.size();
        // Only trailing "0" parts are dropped, and at least one part always stays. For example,
        // material 101 with only lot L1 gives 101_0_0_0_0_0_L1, and all-empty dimensions give "0".
        while (size > 1 && "0".equals(parts.get(size - 1))) {
            size--;
        }
        String keycol = String.join("_", parts.subList(0, size));
        if (!saveIfAbsent) {
            return new Keycol(null, keycol);
        }
        return new Keycol(getOrSaveKeycolId(keycol, dims), keycol);
    }

    /**
     * 按物料成本信息（cad_matcostinfo）上的维度字段计算键。
     */
    public static Keycol getCalcKey(DynamicObject obj, boolean saveIfAbsent) {
        Map<String, Object> dims = new HashMap<>(16);
        dims.put("material", obj.getLong("material"));
        dims.put("matvers", obj.getLong("matversion"));
        dims.put("auxproperty", obj.getLong("auxpty"));
        dims.put("project", obj.getLong("project"));
        dims.put("tracknumber", obj.getLong("tracknumber"));
        dims.put("configuredcode", obj.getLong("configuredcode"));
        dims.put("lot", obj.getString("lot"));
        dims.put("wbs", obj.getLong("wbs"));
        // The row's matversion and auxpty fields feed the matvers and auxproperty dimensions, and
        // lot is read as text. No extra fields are used.
        return getCalcKey(dims, new ArrayList<>(), saveIfAbsent);
    }

    /**
     * Static synchronized, so within this JVM lookups and saves run one at a time and two threads
     * cannot both miss the query and save the same key.
     */
    private static synchronized Long getOrSaveKeycolId(String keycol, Map<String, Object> dims) {
        DynamicObject exist = QueryServiceHelper.queryOne("cad_keycol", "id",
                new QFilter[]{new QFilter("keycol", "=", keycol)});
        if (exist != null) {
            return exist.getLong("id");
        }
        long id = DBServiceHelper.genGlobalLongId();
        DynamicObject keycolObj = BusinessDataServiceHelper.newDynamicObject("cad_keycol");
        keycolObj.set("id", id);
        keycolObj.set("keycol", keycol);
        // Only the eight standard dimensions become columns of the record; extra fields shape the
        // key text only. Empty dimensions stay unset, lot is stored as text and the others as
        // Long.
        for (String name : DIMENSIONS) {
            String value = toKeyValue(dims.get(name));
            if (!value.isEmpty()) {
                keycolObj.set(name, "lot".equals(name) ? value : Long.valueOf(value));
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{keycolObj});
        return id;
    }

    /**
     * 维度值的键文本：基础资料取主键，数值 0 及空白为空串。
     */
    private static String toKeyValue(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null) {
            return "";
        }
        if (value instanceof Number) {
            // Numbers go through BigDecimal, so 5, 5L and 5.00 all give "5", 100 gives "100", and
            // a zero of any numeric type gives the empty string.
            BigDecimal number = new BigDecimal(value.toString());
            return number.signum() == 0 ? "" : number.stripTrailingZeros().toPlainString();
        }
        String text = value.toString().trim();
        return "0".equals(text) ? "" : text;
    }
}
