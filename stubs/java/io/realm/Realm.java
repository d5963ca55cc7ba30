// Stand-in for the Realm 0.87 API: keeps objects in memory by class and primary key.
package io.realm;

import android.content.Context;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import io.realm.annotations.PrimaryKey;

public class Realm {
    private static final Realm INSTANCE = new Realm();
    private final Map<Class<?>, Map<Object, RealmObject>> tables = new HashMap<Class<?>, Map<Object, RealmObject>>();
    private boolean inTransaction;

    public static Realm getInstance(Context context) {
        return INSTANCE;
    }

    public synchronized void beginTransaction() {
        inTransaction = true;
    }

    public synchronized void commitTransaction() {
        if (!inTransaction) throw new IllegalStateException("No transaction in progress");
        inTransaction = false;
    }

    /** The stand-in's one in-memory store has nothing per instance to release. */
    public void close() {
    }

    /** Inserts the object, or replaces the one stored under the same primary key. */
    public synchronized <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        if (!inTransaction) throw new IllegalStateException("Changes must be made in a transaction");
        Map<Object, RealmObject> table = tables.get(object.getClass());
        if (table == null) tables.put(object.getClass(), table = new LinkedHashMap<Object, RealmObject>());
        // The caller's own object is stored and returned, so later changes to it show in the store
        // without a transaction; Realm instead returns a managed copy.
        table.put(primaryKey(object), object);
        return object;
    }

    private static Object primaryKey(RealmObject object) {
        for (Field f : object.getClass().getDeclaredFields()) {
            if (f.isAnnotationPresent(PrimaryKey.class)) {
                try {
                    f.setAccessible(true);
                    return f.get(object);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException(object.getClass().getName() + " has no @PrimaryKey field");
    }
}
