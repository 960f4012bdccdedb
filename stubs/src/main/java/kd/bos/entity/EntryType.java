// Stand-in for the host platform: metadata of an entry (detail table) of a bill.
package kd.bos.entity;

public class EntryType extends EntityType {

    public EntryType(String name) {
        super(name);
    }
}
