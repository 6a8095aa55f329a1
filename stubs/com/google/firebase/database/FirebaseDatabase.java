// Stand-in for Firebase Realtime Database (a server that can't be had here): one in-memory tree
// for the JVM, empty at the start. Holds the tree and the listeners of the other classes of this
// package; a value listener is called when added and whenever the value it watches changes.
// reset() (for tests) empties the tree and drops every listener.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();
    private static final Object LOCK = new Object();
    private static final List<Registration> registrations = new ArrayList<>();
    // null, a leaf (String, Boolean, Long, Double) or a TreeMap of child keys
    private static Object root;

    // Integer-like keys first, in numeric order, then the others in string order.
    private static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            boolean na = a.matches("-?\\d{1,18}");
            boolean nb = b.matches("-?\\d{1,18}");
            if (na && nb) {
                return Long.compare(Long.parseLong(a), Long.parseLong(b));
            }
            if (na != nb) {
                return na ? -1 : 1;
            }
            return a.compareTo(b);
        }
    };

    private static class Registration {
        final Query query;
        final ValueEventListener listener;
        final boolean single;
        Object last;
        boolean active = true;

        Registration(Query query, ValueEventListener listener, boolean single) {
            this.query = query;
            this.listener = listener;
            this.single = single;
        }
    }

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(Collections.<String>emptyList());
    }

    // For tests: an empty tree and no listeners.
    public static void reset() {
        synchronized (LOCK) {
            root = null;
            for (Registration r : registrations) {
                r.active = false;
            }
            registrations.clear();
        }
    }

    static List<String> split(String path) {
        List<String> keys = new ArrayList<>();
        for (String key : path.split("/")) {
            if (!key.isEmpty()) {
                keys.add(key);
            }
        }
        return keys;
    }

    // The value a query sees now, as a copy.
    static Object evaluate(Query query) {
        synchronized (LOCK) {
            Object node = root;
            for (String key : query.path) {
                node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
            }
            // orderByChild without equalTo neither sorts nor filters here, so the children keep
            // key order; Firebase would order them by that child's value.
            if (query.orderKey == null || query.equalValue == null || !(node instanceof Map)) {
                return copy(node);
            }
            TreeMap<String, Object> matches = new TreeMap<>(KEY_ORDER);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
                Object child = e.getValue() instanceof Map ? ((Map<?, ?>) e.getValue()).get(query.orderKey) : null;
                // Matching through String.valueOf lets a Long 5 match "5" and a Boolean true match
                // "true"; Firebase compares by type, so equalTo with a String matches only String
                // values.
                if (child != null && !(child instanceof Map) && String.valueOf(child).equals(query.equalValue)) {
                    matches.put((String) e.getKey(), copy(e.getValue()));
                }
            }
            return matches.isEmpty() ? null : matches;
        }
    }

    /**
     * Keys are not checked here; Firebase throws DatabaseException for keys with '.', '#', '$',
     * '[' or ']'.
     */
    static void write(List<String> path, Object value) {
        Object normalized = normalize(value);
        synchronized (LOCK) {
            root = put(root, path, 0, normalized);
            for (Registration r : new ArrayList<>(registrations)) {
                if (r.single) {
                    continue;
                }
                Object now = evaluate(r.query);
                if (now == null ? r.last != null : !now.equals(r.last)) {
                    r.last = now;
                    deliver(r, copy(now));
                }
            }
        }
    }

    static void addListener(Query query, ValueEventListener listener, boolean single) {
        synchronized (LOCK) {
            Registration r = new Registration(query, listener, single);
            r.last = evaluate(query);
            registrations.add(r);
            deliver(r, copy(r.last));
        }
    }

    static void removeListener(Query query, ValueEventListener listener) {
        synchronized (LOCK) {
            Iterator<Registration> it = registrations.iterator();
            while (it.hasNext()) {
                Registration r = it.next();
                if (r.listener == listener && r.query.sameAs(query)) {
                    r.active = false;
                    it.remove();
                }
            }
        }
    }

    private static void deliver(final Registration r, Object value) {
        final DataSnapshot snapshot = new DataSnapshot(r.query.getRef(), value);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (LOCK) {
                    if (!r.active) {
                        return;
                    }
                    if (r.single) {
                        r.active = false;
                        registrations.remove(r);
                    }
                }
                r.listener.onDataChange(snapshot);
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static Object put(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) {
            return value;
        }
        TreeMap<String, Object> map = node instanceof TreeMap ? (TreeMap<String, Object>) node : new TreeMap<String, Object>(KEY_ORDER);
        String key = path.get(i);
        Object child = put(map.get(key), path, i + 1, value);
        if (child == null) {
            map.remove(key);
        } else {
            map.put(key, child);
        }
        return map.isEmpty() ? null : map;
    }

    private static Object copy(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        TreeMap<String, Object> map = new TreeMap<>(KEY_ORDER);
        for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
            map.put((String) e.getKey(), copy(e.getValue()));
        }
        return map;
    }

    // The stored form of a value: null, String, Boolean, Long, Double or a non-empty TreeMap.
    private static Object normalize(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Number) {
            // A whole Double such as 2.0 stays a Double here; Firebase reads such a number back as
            // the Long 2.
            return ((Number) value).doubleValue();
        }
        if (value instanceof Character || value instanceof Enum) {
            return value.toString();
        }
        TreeMap<String, Object> map = new TreeMap<>(KEY_ORDER);
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                putChild(map, String.valueOf(e.getKey()), e.getValue());
            }
        } else if (value instanceof Collection) {
            int i = 0;
            for (Object item : (Collection<?>) value) {
                putChild(map, Integer.toString(i++), item);
            }
        } else {
            for (Field f : value.getClass().getFields()) {
                int mod = f.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod)) {
                    continue;
                }
                try {
                    putChild(map, f.getName(), f.get(value));
                } catch (IllegalAccessException e) {
                    throw new IllegalArgumentException("Can't read field " + f.getName() + " of " + value.getClass(), e);
                }
            }
        }
        return map.isEmpty() ? null : map;
    }

    private static void putChild(TreeMap<String, Object> map, String key, Object value) {
        Object child = normalize(value);
        if (child != null) {
            map.put(key, child);
        }
    }
}
