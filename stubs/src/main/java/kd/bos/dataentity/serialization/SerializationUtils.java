// Stand-in for the host platform: JSON text of beans, maps and records (a record as its plain values) and back.
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializeFilter;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.serializer.ValueFilter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Records;

public class SerializationUtils {

    private static final ValueFilter RECORDS = (owner, name, value) ->
            value instanceof DynamicObject ? Records.toMap((DynamicObject) value) : value;

    public static String toJsonString(Object obj) {
        return JSON.toJSONString(plain(obj), new SerializeFilter[]{RECORDS}, SerializerFeature.WriteDateUseDateFormat,
                SerializerFeature.DisableCircularReferenceDetect);
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return Records.toMap((DynamicObject) v);
        }
        if (v instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object x : (Collection<?>) v) {
                list.add(plain(x));
            }
            return list;
        }
        if (v instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) v).forEach((k, x) -> map.put(k, plain(x)));
            return map;
        }
        return v;
    }

    public static <T> T fromJsonString(String json, Class<T> cls) {
        return JSON.parseObject(json, cls);
    }
}
