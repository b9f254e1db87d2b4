package unnamed;

/**
 * Listener type of FskOutputStream's listener field.
 */
public interface StateListener {
}
