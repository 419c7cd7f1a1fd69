/*
 * Maps ContextKey instances to values by reference identity, with a builder for copy-on-write
 * changes. A builder starts from an existing map (EMPTY when made by builder()) and collects puts
 * in a separate map. On build it merges in the base entries that were not overridden and produces
 * a new ContextMap. Equality and hashCode come from the entries, so two maps with the same key
 * instances and equal values match whatever the insertion order.
 */
package unnamed;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

public final class ContextMap {
    /**
     * Shared empty backing map for EMPTY; no code here adds to it.
     */
    public static final IdentityHashMap EMPTY_MAP = new IdentityHashMap();
    public static final ContextMap EMPTY = new ContextMap(ContextMap.EMPTY_MAP);

    public final IdentityHashMap map;

    public ContextMap(IdentityHashMap map) {
        this.map = map;
    }

    public static ContextMapBuilder builder() {
        return new ContextMapBuilder(EMPTY);
    }

    /**
     * Lookup is by key identity, so a different ContextKey with the same name finds nothing.
     */
    public Object get(ContextKey key) {
        return this.map.get(key);
    }

    public ContextMapBuilder toBuilder() {
        return new ContextMapBuilder(this);
    }

    @Override
    public boolean equals(Object value) {
        if (this == value) {
            return true;
        }
        if (value == null || ContextMap.class != value.getClass()) {
            return false;
        }
        ContextMap contextMap = (ContextMap) value;
        // Equal sizes, plus every key of this map present in the other with an equal value,
        // together mean the two key sets are the same.
        if (map.size() != contextMap.map.size()) {
            return false;
        }
        Set<Map.Entry> s = this.map.entrySet();
        for (Map.Entry entry : s) {
            if (!contextMap.map.containsKey(entry.getKey())) {
                return false;
            }
            if (!ObjectUtils.equal(entry.getValue(), contextMap.map.get(entry.getKey()))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hashCode = 0;
        for (Map.Entry entry : (Set<Map.Entry>) this.map.entrySet()) {
            // Summing entry hashes makes the result independent of iteration order, which keeps it
            // consistent with equals.
            hashCode += ObjectUtils.hash(entry.getKey(), entry.getValue());
        }
        return hashCode;
    }

    @Override
    public String toString() {
        return this.map.toString();
    }

    /**
     * ContextKey does not override equals or hashCode, so each instance is a distinct key even
     * when names match. The name is used only by toString.
     */
    public static final class ContextKey {
        public final String name;

        public ContextKey(String name) {
            this.name = name;
        }

        public static ContextKey create(String name) {
            return new ContextKey(name);
        }

        @Override
        public String toString() {
            return this.name;
        }
    }

    public static final class ContextMapBuilder {
        /**
         * base holds the committed state, and mutableMap holds the puts made since the last build,
         * or null when there are none.
         */
        public ContextMap base;
        public IdentityHashMap mutableMap;

        public ContextMapBuilder(ContextMap base) {
            this.base = base;
        }

        /**
         * Created on the first put; the size hint matters only at creation.
         */
        public final IdentityHashMap ensureMutableMap(int expectedSize) {
            if (this.mutableMap == null) {
                this.mutableMap = new IdentityHashMap(expectedSize);
            }
            return this.mutableMap;
        }

        public ContextMapBuilder remove(ContextKey key) {
            // The base map is never changed in place. When it holds the key, a copy without that
            // key becomes the new base, so ContextMaps built earlier keep their contents.
            if (ContextMap.getMap(base).containsKey(key)) {
                IdentityHashMap identityHashMap = new IdentityHashMap(ContextMap.getMap(base));
                identityHashMap.remove(key);
                base = new ContextMap(identityHashMap);
            }
            // Also drops a pending put of the same key, so a remove after a put wins.
            IdentityHashMap identityHashMap = this.mutableMap;
            if (identityHashMap != null) {
                identityHashMap.remove(key);
            }
            return this;
        }

        public ContextMapBuilder put(ContextKey key, Object value) {
            ensureMutableMap(1).put(key, value);
            return this;
        }

        public ContextMap build() {
            if (this.mutableMap != null) {
                Set<Map.Entry> s = ContextMap.getMap(this.base).entrySet();
                for (Map.Entry entry : s) {
                    // Pending puts override base values, and base entries fill in only the keys
                    // that were not put. Example: base {a=1, b=2} plus put b=3 builds {a=1, b=3}.
                    if (!this.mutableMap.containsKey(entry.getKey())) {
                        this.mutableMap.put((ContextKey) entry.getKey(), entry.getValue());
                    }
                }
                this.base = new ContextMap(this.mutableMap);
                // The merged map now belongs to the built ContextMap. Dropping the reference makes
                // the next put start a fresh map instead of altering the built one.
                this.mutableMap = null;
            }
            // With no pending puts this returns the base itself, which may be the shared EMPTY.
            return this.base;
        }
    }

    public static IdentityHashMap getMap(ContextMap contextMap) {
        return contextMap.map;
    }
}
