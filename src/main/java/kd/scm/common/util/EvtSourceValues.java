/*
 * Collects ids from event parameter objects by following a field path through nested maps and
 * lists. idsAt starts a recursive walk that fans out over every list element and prefers the
 * longest dotted key at each map level. At the path's end, the value found is converted into ids.
 * First-seen order is kept and duplicates are removed.
 */
package kd.scm.common.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * 业务事件参数取值：按字段路径（嵌套对象或带点的键，可经过分录数组）取出其中的id
 */
final class EvtSourceValues {

    private EvtSourceValues() {
    }

    /**
     * 沿路径取出节点下的全部id
     *
     * @param node 事件参数中的对象
     * @param path 字段路径，如 ["supplier","bizpartner"]
     * @return id
     */
    static Set<Long> idsAt(Object node, String[] path) {
        Set<Long> ids = new LinkedHashSet<>();
        walk(node, path, 0, ids);
        return ids;
    }

    private static void walk(Object node, String[] path, int from, Set<Long> ids) {
        // With the path fully consumed, whatever value sits here, list, map or scalar, is turned
        // into ids.
        if (from == path.length) {
            ids.addAll(ids(node));
        } else if (node instanceof Collection) {
            for (Object item : (Collection<?>) node) {
                walk(item, path, from, ids);
            }
        } else if (node instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) node;
            // 先取最长的带点键，如 "supplier.bizpartner"，再逐级取嵌套对象
            for (int to = path.length; to > from; to--) {
                // Example: for the path [supplier, bizpartner], the walk first tries the key
                // "supplier.bizpartner", then "supplier", and continues with the rest of the path.
                String key = String.join(".", Arrays.copyOfRange(path, from, to));
                if (map.containsKey(key)) {
                    walk(map.get(key), path, to, ids);
                    // Only the first matching key is followed, so shorter keys are ignored once a
                    // longer one exists. A node that is neither a map nor a list before the path
                    // ends yields nothing.
                    return;
                }
            }
        }
    }

    /**
     * 值中的id：数值、逗号分隔的数字文本、带 id 的对象或它们的数组
     */
    private static Set<Long> ids(Object value) {
        Set<Long> ids = new LinkedHashSet<>();
        if (value instanceof Number) {
            ids.add(((Number) value).longValue());
        } else if (value instanceof Map) {
            // A map contributes only its id entry, which may itself be a number, text or list.
            ids.addAll(ids(((Map<?, ?>) value).get("id")));
        } else if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) {
                ids.addAll(ids(item));
            }
        } else if (value != null) {
            // Other values are read as comma-separated text. For example, "12,abc,0,7" gives 12
            // and 7, because unparsable parts and zero are skipped.
            for (String part : value.toString().split(",")) {
                long id = CommonUtil.parseLong(part);
                if (id != 0) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }
}
