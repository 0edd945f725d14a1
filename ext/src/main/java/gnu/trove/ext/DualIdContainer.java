/*
 * Adds a long id, the key DualIdContainerHashMap stores elements under.
 */
package gnu.trove.ext;

public interface DualIdContainer extends IdContainer {
    public long longId();
}
