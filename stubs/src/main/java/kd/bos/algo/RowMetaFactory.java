// Stand-in for the host platform: makes row metas from column names and types.
package kd.bos.algo;

public final class RowMetaFactory {

    private RowMetaFactory() {
    }

    public static RowMeta createRowMeta(String[] names, DataType[] types) {
        Field[] fields = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            fields[i] = new Field(names[i], types[i]);
        }
        return new Meta(fields);
    }

    private static final class Meta implements RowMeta {

        private final Field[] fields;

        Meta(Field[] fields) {
            this.fields = fields;
        }

        @Override
        public int getFieldCount() {
            return fields.length;
        }

        @Override
        public int getFieldIndex(String name) {
            for (int i = 0; i < fields.length; i++) {
                if (fields[i].getName().equals(name)) {
                    return i;
                }
            }
            throw new IllegalArgumentException("no field " + name + " among " + String.join(",", getFieldNames()));
        }

        @Override
        public String[] getFieldNames() {
            String[] names = new String[fields.length];
            for (int i = 0; i < fields.length; i++) {
                names[i] = fields[i].getName();
            }
            return names;
        }

        @Override
        public Field[] getFields() {
            return fields.clone();
        }
    }
}
