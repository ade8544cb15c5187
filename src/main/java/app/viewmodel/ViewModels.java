/*
 * Looks up registry entries by class from one static Registry built from EntryLoader.loadEntries
 * when the class first initializes.
 */
package app.viewmodel;

import registry.Registry;
import registry.RegistryEntry;

public abstract class ViewModels {
    private static final Registry registry =
            new Registry(EntryLoader.loadEntries());

    public static RegistryEntry viewModelFor(Class theClass) {
        return registry.get(theClass);
    }
}
