// Stand-in for the host platform: a saved filter (read from JSON with SerializationUtils), e.g.
// {"filterRow":[{"fieldName":"material.number","compareType":"in","value":["M-1","M-2"]},
//               {"fieldName":"enable","compareType":"=","value":["1"]}]}
// The rows are joined with "and"; compareType is a QCP operator ("=", "!=", ">", ">=", "<", "<=",
// "in", "not in", "like").
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCondition {

    private List<SimpleFilterRow> filterRow = new ArrayList<>();

    public List<SimpleFilterRow> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<SimpleFilterRow> filterRow) {
        this.filterRow = filterRow == null ? new ArrayList<>() : filterRow;
    }

    public static class SimpleFilterRow {
        private String fieldName;
        private String compareType;
        private List<Object> value = new ArrayList<>();

        public String getFieldName() {
            return fieldName;
        }

        public void setFieldName(String fieldName) {
            this.fieldName = fieldName;
        }

        public String getCompareType() {
            return compareType;
        }

        public void setCompareType(String compareType) {
            this.compareType = compareType;
        }

        public List<Object> getValue() {
            return value;
        }

        public void setValue(List<Object> value) {
            this.value = value == null ? new ArrayList<>() : value;
        }
    }
}
