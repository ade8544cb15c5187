package app.viewmodel;

import java.util.HashMap;
import java.util.Map;

import registry.RegistryEntry;

/**
 * The view-model entries the app registers: the app has none.
 */
class EntryLoader {

    static Map<Class, RegistryEntry> loadEntries() {
        return new HashMap<>();
    }
}
