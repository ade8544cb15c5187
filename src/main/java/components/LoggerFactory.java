package components;

/**
 * The platform part that supplies logging.
 */
public interface LoggerFactory {
}
