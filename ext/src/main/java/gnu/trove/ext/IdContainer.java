package gnu.trove.ext;

public interface IdContainer {
    /**
     * Key that IdContainerHashMap hashes and compares by value.
     */
    public int primaryId();
}
