/*
 * A DualIdContainerHashMap carrying a fixed int primaryId, which the lookup table uses as its key.
 */
package gnu.trove.ext;

public final class DualIdContainerHashMapWithPrimaryId<T extends DualIdContainer> extends DualIdContainerHashMap<T>{
	final int primaryId;
	
	public DualIdContainerHashMapWithPrimaryId(int primaryId, Class<T> clazz) throws Exception {
		super(clazz);
		this.primaryId = primaryId;
	}
}
