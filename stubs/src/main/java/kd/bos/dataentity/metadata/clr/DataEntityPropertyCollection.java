// Stand-in for the host platform: the ordered field list of an entity type, also keyed by name.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {

    private static final long serialVersionUID = 1L;

    /** True for a field's name, and for "x_id" when x is a reference (the platform keeps its id as a property too). */
    public boolean containsKey(String name) {
        if (get(name) != null) {
            return true;
        }
        IDataEntityProperty ref = name.endsWith("_id") ? get(name.substring(0, name.length() - 3)) : null;
        return ref instanceof DynamicProperty && ((DynamicProperty) ref).getKind() == DynamicProperty.Kind.REF;
    }

    public IDataEntityProperty get(String name) {
        for (IDataEntityProperty p : this) {
            if (p.getName().equals(name)) {
                return p;
            }
        }
        return null;
    }
}
