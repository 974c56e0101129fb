/*
 * Lazily created singleton mapping entity names to entities; taking an entry removes it, so each
 * stored entity is handed out once.
 */
package app.model2;

import java.util.HashMap;
import java.util.Map;

public class EntityRegistry {
    private static EntityRegistry instance;
    private Map<String, Entity> entries;

    public EntityRegistry() {
    }

    /**
     * synchronized keeps this to a single instance, and init runs before it is returned; the
     * public constructor alone leaves the map unset.
     */
    public static synchronized EntityRegistry getInstance() {
        if (instance == null) {
            instance = new EntityRegistry();
            instance.init();
        }
        return instance;
    }

    private void init() {
        this.entries = new HashMap<>();
    }
    public  Entity takeEntry(String name) {
        Entity entity = this.entries.get(name);
        if (entity != null) {
            this.entries.remove(name);
        }
        return entity;
    }

    public void putEntry(Entity entity) {
        this.entries.put(entity.name, entity);
    }
}
