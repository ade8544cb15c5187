package registry;

/**
 * What the registry holds for one class.
 */
public class RegistryEntry {
}
