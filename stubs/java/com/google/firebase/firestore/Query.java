// Stand-in for Cloud Firestore's Query: filters, orders, a start cursor and a limit, run over one
// collection of the in-memory store. Each call returns a new Query; get() runs it.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class Query {

    final String path;
    private final List<Object[]> filters;      // {field, value, greaterThan ? TRUE : FALSE}
    private final List<String> orderFields;    // FieldPath.DOCUMENT_ID orders by id
    private final Object[] startValues;
    private final long limit;

    Query(String path) {
        this(path, new ArrayList<Object[]>(), new ArrayList<String>(), null, -1);
    }

    private Query(String path, List<Object[]> filters, List<String> orderFields, Object[] startValues, long limit) {
        this.path = path;
        this.filters = filters;
        this.orderFields = orderFields;
        this.startValues = startValues;
        this.limit = limit;
    }

    public Query whereEqualTo(String field, Object value) {
        return withFilter(field, value, false);
    }

    /**
     * No check here for a null value, which Firestore rejects in range filters.
     */
    public Query whereGreaterThan(String field, Object value) {
        return withFilter(field, value, true);
    }

    public Query orderBy(String field) {
        List<String> orders = new ArrayList<>(orderFields);
        orders.add(field);
        return new Query(path, filters, orders, startValues, limit);
    }

    public Query orderBy(FieldPath fieldPath) {
        return orderBy(fieldPath.path);
    }

    public Query startAt(Object... fieldValues) {
        Object[] values = new Object[fieldValues.length];
        for (int i = 0; i < values.length; i++) values[i] = Mapper.encode(fieldValues[i]);
        return new Query(path, filters, orderFields, values, limit);
    }

    /**
     * No check here: Firestore throws for a limit that is not positive, while this stub treats a
     * negative one as no limit.
     */
    public Query limit(long limit) {
        return new Query(path, filters, orderFields, startValues, limit);
    }

    public Task<QuerySnapshot> get() {
        Exception denial = FirebaseFirestore.denial(path);
        if (denial != null)
            return Tasks.forException(denial);
        // Already complete when returned, unlike Firestore's asynchronous query.
        return Tasks.forResult(new QuerySnapshot(run()));
    }

    private Query withFilter(String field, Object value, boolean greaterThan) {
        List<Object[]> list = new ArrayList<>(filters);
        list.add(new Object[]{field, Mapper.encode(value), greaterThan});
        return new Query(path, list, orderFields, startValues, limit);
    }

    private List<DocumentSnapshot> run() {
        // Without an explicit order, an inequality field orders the results, as on the server;
        // the document id always breaks ties.
        final List<String> orders = new ArrayList<>(orderFields);
        if (orders.isEmpty()) {
            for (Object[] filter : filters)
                if ((Boolean) filter[2]) {
                    orders.add((String) filter[0]);
                    break;
                }
        }
        if (startValues != null && startValues.length > orders.size())
            throw new IllegalArgumentException("Too many arguments provided to startAt(): the query has "
                    + orders.size() + " orderBy() fields");

        List<DocumentSnapshot> docs = FirebaseFirestore.readAll(path);
        Iterator<DocumentSnapshot> it = docs.iterator();
        while (it.hasNext()) {
            DocumentSnapshot doc = it.next();
            if (!matches(doc, orders)) it.remove();
        }
        Collections.sort(docs, (a, b) -> {
            for (String field : orders) {
                int c = Mapper.compare(value(a, field), value(b, field));
                if (c != 0) return c;
            }
            return a.getId().compareTo(b.getId());
        });
        List<DocumentSnapshot> result = new ArrayList<>();
        for (DocumentSnapshot doc : docs) {
            if (result.isEmpty() && startValues != null && !atOrAfterStart(doc, orders)) continue;
            if (limit >= 0 && result.size() >= limit) break;
            result.add(doc);
        }
        return result;
    }

    private boolean matches(DocumentSnapshot doc, List<String> orders) {
        for (Object[] filter : filters) {
            Object value = value(doc, (String) filter[0]);
            if (value == Mapper.MISSING) return false;
            if ((Boolean) filter[2]) {
                if (Mapper.typeOrder(value) != Mapper.typeOrder(filter[1])
                        || Mapper.compare(value, filter[1]) <= 0) return false;
            } else if (Mapper.compare(value, filter[1]) != 0) return false;
        }
        // Documents without an ordered field are left out of ordered results.
        for (String field : orders)
            if (value(doc, field) == Mapper.MISSING) return false;
        return true;
    }

    private boolean atOrAfterStart(DocumentSnapshot doc, List<String> orders) {
        for (int i = 0; i < startValues.length; i++) {
            int c = Mapper.compare(value(doc, orders.get(i)), startValues[i]);
            if (c != 0) return c > 0;
        }
        return true;
    }

    private static Object value(DocumentSnapshot doc, String field) {
        if (FieldPath.DOCUMENT_ID.equals(field)) return doc.getId();
        return Mapper.field(doc.data(), field);
    }
}
