// Stand-in for the host platform: the named option variables passed to an operation.
package kd.bos.dataentity;

import java.util.LinkedHashMap;
import java.util.Map;

public class OperateOption {

    private final Map<String, String> variables = new LinkedHashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public OperateOption copy() {
        OperateOption c = new OperateOption();
        c.variables.putAll(variables);
        return c;
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

    /** The value of a variable, or null (stand-in internal). */
    public String getVariableValue(String name) {
        return variables.get(name);
    }

    /** All variables (stand-in internal, for the operation log). */
    public Map<String, String> getVariables() {
        return new LinkedHashMap<>(variables);
    }
}
