// Stand-in for the host platform: the column types of row sets, compared by name.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.function.Function;

import kd.bos.host.Conv;

public class DataType {

    public static final DataType UnknownType = new DataType("unknown", v -> v);
    public static final DataType BigDecimalType = new DataType("bigdecimal", Conv::toDecimal);
    public static final DataType LongType = new DataType("long", Conv::toLong);
    public static final DataType IntegerType = new DataType("integer", Conv::toInt);
    public static final DataType DoubleType = new DataType("double", v -> v == null ? null : Conv.toDecimal(v).doubleValue());
    public static final DataType BooleanType = new DataType("boolean", Conv::toBool);
    public static final DataType StringType = new DataType("string", Conv::toText);
    public static final DataType DateType = new DataType("date", Conv::toDate);

    private final String name;
    private final Function<Object, Object> convert;

    private DataType(String name, Function<Object, Object> convert) {
        this.name = name;
        this.convert = convert;
    }

    public String getName() {
        return name;
    }

    /** The value as this type holds it (what an output of this type writes). */
    public Object convert(Object value) {
        return convert.apply(value);
    }

    /** The type of a value; UnknownType for null. */
    public static DataType of(Object v) {
        if (v instanceof BigDecimal) {
            return BigDecimalType;
        }
        if (v instanceof Long) {
            return LongType;
        }
        if (v instanceof Integer) {
            return IntegerType;
        }
        if (v instanceof Double || v instanceof Float) {
            return DoubleType;
        }
        if (v instanceof Boolean) {
            return BooleanType;
        }
        if (v instanceof String) {
            return StringType;
        }
        return v instanceof Date ? DateType : UnknownType;
    }

    @Override
    public String toString() {
        return name;
    }
}
