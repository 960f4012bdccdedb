// Stand-in for the host platform: a base-data field (a reference), with the entity it refers to.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {

    public BasedataProp(String name, String baseEntityId, String caption) {
        super(name, Kind.REF, baseEntityId, caption);
    }

    /** The number of the base-data entity the field refers to. */
    public String getBaseEntityId() {
        return getRefEntity();
    }
}
