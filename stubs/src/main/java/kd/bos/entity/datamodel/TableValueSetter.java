// Stand-in for the host platform: the cell values of new entry rows (field, value, row index).
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {

    private final List<Map<String, Object>> rows = new ArrayList<>();

    public TableValueSetter(String... fieldKeys) {
    }

    public void set(String key, Object value, int rowIndex) {
        while (rows.size() <= rowIndex) {
            rows.add(new LinkedHashMap<>());
        }
        rows.get(rowIndex).put(key, value);
    }

    /** The rows in order, each field -> value. */
    public List<Map<String, Object>> getRows() {
        return rows;
    }
}
