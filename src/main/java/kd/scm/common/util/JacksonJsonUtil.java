package kd.scm.common.util;

import java.io.IOException;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON 解析工具（Jackson）
 */
public class JacksonJsonUtil {

    /**
     * 整数按 Long 读取（主键为 long）
     */
    private static final ObjectMapper MAPPER = new ObjectMapper().enable(DeserializationFeature.USE_LONG_FOR_INTS);

    private JacksonJsonUtil() {
    }

    /**
     * 解析 JSON 文本
     *
     * @param json JSON 文本
     * @param cls  目标类型，如 Map.class
     * @return 解析结果
     * @throws IOException 文本为空或不是合法的 JSON
     */
    public static <T> T fromJSON(String json, Class<T> cls) throws IOException {
        // Null text is reported as IOException, so callers catch one checked type for both missing
        // and malformed input.
        if (json == null) {
            throw new IOException("JSON text is null");
        }
        // With USE_LONG_FOR_INTS, integers inside untyped targets such as Map come back as Long
        // even when small: 5 reads as 5L, not as Integer.
        return MAPPER.readValue(json, cls);
    }

    /**
     * 解析 JSON 文本，同 {@link #fromJSON(String, Class)}
     */
    public static <T> T fromJson(String json, Class<T> cls) throws IOException {
        return fromJSON(json, cls);
    }
}
