// Stand-in for Cloud Firestore's DocumentSnapshot: a copy of one document of the in-memory store
// as it was when read (data is null when the document does not exist).
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {

    private final String id;
    private final Map<String, Object> data;

    DocumentSnapshot(String id, Map<String, Object> data) {
        this.id = id;
        this.data = data;
    }

    public String getId() {
        return id;
    }

    public boolean exists() {
        return data != null;
    }

    /**
     * A fresh mutable copy of the fields, or null when the document does not exist.
     */
    public Map<String, Object> getData() {
        return data == null ? null : Mapper.copyMap(data);
    }

    public boolean contains(String field) {
        return Mapper.field(data, field) != Mapper.MISSING;
    }

    public String getString(String field) {
        return typed(field, String.class);
    }

    public Boolean getBoolean(String field) {
        return typed(field, Boolean.class);
    }

    public Long getLong(String field) {
        Number number = typed(field, Number.class);
        return number == null ? null : number.longValue();
    }

    public <T> T toObject(Class<T> valueType) {
        return data == null ? null : Mapper.toObject(Mapper.copyMap(data), valueType);
    }

    Map<String, Object> data() {
        return data;
    }

    private <T> T typed(String field, Class<T> type) {
        Object value = Mapper.field(data, field);
        if (value == Mapper.MISSING || value == null) return null;
        if (!type.isInstance(value))
            throw new RuntimeException("Field '" + field + "' is not a " + type.getName());
        return type.cast(value);
    }
}
