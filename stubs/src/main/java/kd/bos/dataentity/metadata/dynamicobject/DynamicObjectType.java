// Stand-in for the host platform: the runtime type of a record, an entry row or a query row.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {

    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    /** The flat type of a query row: one RAW column per selected text. */
    public static DynamicObjectType flat(String name, Iterable<String> columns) {
        DynamicObjectType type = new DynamicObjectType(name);
        for (String column : columns) {
            type.addProperty(new DynamicProperty(column, DynamicProperty.Kind.RAW, null, null));
        }
        return type;
    }

    @Override
    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public IDataEntityProperty getProperty(String name) {
        return properties.get(name);
    }

    public void addProperty(DynamicProperty property) {
        if (!properties.containsKey(property.getName())) {
            property.setParent(this);
            properties.add(property);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
