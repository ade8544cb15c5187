package registry;

import java.util.Map;

/**
 * Looks up the entry registered for a class.
 */
public class Registry {
    private final Map<Class, RegistryEntry> entries;

    public Registry(Map<Class, RegistryEntry> entries) {
        this.entries = entries;
    }

    public RegistryEntry get(Class theClass) {
        return entries.get(theClass);
    }
}
