package unnamed;

/**
 * Marker for objects that ObjectReader creates by class name (a public no-argument constructor is
 * needed).
 */
public interface Persistable {
}
