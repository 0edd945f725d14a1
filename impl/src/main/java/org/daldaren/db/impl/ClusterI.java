/*
 * Declares the contract for a cluster, a storage unit that holds resources addressed by int keys
 * together with their statements and values. The members cover reference counting and memory
 * handling, iteration over predicates and objects through callbacks or graph procedures, adding,
 * removing and denying relations, whole and ranged value access, resource creation, and loading.
 * Most operations take a ClusterSupport and can throw DatabaseException. Mutators that return
 * ClusterI hand back the cluster callers should keep using afterwards. The nested enums give the
 * cluster kind and the byte code used for complete statements.
 */
package org.daldaren.db.impl;

import java.io.InputStream;
import java.util.function.Consumer;

import org.daldaren.db.Resource;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.impl.graph.ReadGraphImpl;
import org.daldaren.db.procedure.SyncMultiProcedure;
import org.daldaren.db.service.ClusterUID;

public interface ClusterI {

	void increaseReferenceCount(int resourceKey); 
	void decreaseReferenceCount(int resourceKey);
	int getReferenceCount();
	
	long getImportance();
	void setImportance(long importance);
	
	void releaseMemory();
	void compact();
	long getClusterId();
	int getClusterKey();
	long getCachedSize();
	long getUsedSpace() throws DatabaseException;
	
	/**
	 * EXPERIMENTAL
	 */
	interface Procedure {
	}
	/**
	 * EXPERIMENTAL
	 */
	public interface PredicateProcedure<Context> extends Procedure {
		/**
		 * Gets the raw int keys of each predicate and object pair, not Resource objects, plus the
		 * context value that was passed to forPredicates.
		 */
		public boolean execute(Context context, int predicateKey, int objectKey);
	}
	/**
	 * EXPERIMENTAL
	 */
	public interface ObjectProcedure<Context> extends Procedure {
		/**
		 * Object counterpart of PredicateProcedure; unlike it, this callback may throw
		 * DatabaseException.
		 */
		public boolean execute(Context context, int objectKey) throws DatabaseException;
	}
	/**
	 * EXPERIMENTAL
	 */
	public <Context> boolean forPredicates(int resourceKey, PredicateProcedure<Context> procedure, Context context, ClusterSupport cs) throws DatabaseException;
	/**
	 * Overload that takes an extra object key in addition to the resource and predicate keys.
	 */
	public <Context> boolean forObjects(int resourceKey, int predicateKey, int object, ObjectProcedure<Context> procedure, Context context, ClusterSupport cs) throws DatabaseException;
	public <Context> boolean forObjects(int resourceKey, int predicateKey, ObjectProcedure<Context> procedure, Context context, ClusterSupport cs) throws DatabaseException;
	/**
	 * EXPERIMENTAL
	 */
	public int getSingleObject(int resourceKey, int predicateKey, ClusterSupport cs) throws DatabaseException;
	/**
	 * EXPERIMENTAL
	 */
	public <T> int getSingleObject(int resourceKey, ForPossibleRelatedValueProcedure<T> procedure, ClusterSupport cs) throws DatabaseException;
	/**
	 * EXPERIMENTAL
	 */
	public <C, T> int getSingleObject(int resourceKey, ForPossibleRelatedValueContextProcedure<C,T> procedure, ClusterSupport cs) throws DatabaseException;
	/**
	 * Graph-based form that delivers Resource objects to a SyncMultiProcedure instead of raw keys.
	 */
	public void forObjects(ReadGraphImpl graph, int resourceKey, int predicateKey, SyncMultiProcedure<Resource> procedure) throws DatabaseException;
	public void forObjects(ReadGraphImpl graph, int resourceKey, ForEachObjectProcedure p) throws DatabaseException;
	public <C> void forObjects(ReadGraphImpl graph, int resourceKey, C context,
			ForEachObjectContextProcedure<C> p) throws DatabaseException;
	/**
     * Indication of the type of statements this complete statement represents when contained in the complete set.
     * 
     * {@link CompleteTypeEnum}
     * 
     * @param resourceKey
     * @param cs
     * @throws DatabaseException
     */
    CompleteTypeEnum getCompleteType(int resourceKey, ClusterSupport cs) throws DatabaseException;
    
	/**
	 * Object resource in complete relations for a resource.
	 * 
	 * The relations are {@link Layer0#InstanceOf}, {@link Layer0#Inherits}, and
	 * {@link Layer0#SubrelationOf}
	 * 
	 * @param resourceKey
	 * @param cs
	 * @return Object of the complete relation
	 * @throws DatabaseException
	 */
	int getCompleteObjectKey(int resourceKey, ClusterSupport cs) throws DatabaseException;

	// INTERNALS
	boolean isComplete(int resourceKey, ClusterSupport cs) throws DatabaseException;

	// TABLE
	ClusterI addRelation(int resourceKey, int predicateKey, int objectKey, ClusterSupport cs) throws DatabaseException;
	/**
	 * Unlike addRelation, this reports a boolean and does not return a cluster.
	 */
	boolean removeRelation(int resourceKey, int predicateKey, int objectKey, ClusterSupport cs) throws DatabaseException;
    void denyRelation(int resourceKey, int predicateKey, int objectKey, ClusterSupport cs) throws DatabaseException;

	// VALUE	
	byte[] getValue(int resourceKey, ClusterSupport cs) throws DatabaseException;
	/**
	 * Stream alternative to getValue for callers that do not want the whole value as one byte
	 * array.
	 */
	InputStream getValueStream(int resourceKey, ClusterSupport cs) throws DatabaseException;
	boolean hasValue(int resourceKey, ClusterSupport cs) throws DatabaseException;
	boolean removeValue(int resourceKey, ClusterSupport cs) throws DatabaseException;
	ClusterI setValue(int resourceKey, byte[] value, int valueLength, ClusterSupport cs) throws DatabaseException;

	// Extended VALUE
	ClusterI modiValueEx(int resourceKey, long offset, int size, byte[] buffer, int offsetBuffer, ClusterSupport cs) throws DatabaseException;
	/**
	 * Reads size bytes starting at offset; the offset is a long, so ranged access can reach beyond
	 * int positions, and getValueSizeEx reports the total size as a long.
	 */
	byte[] readValueEx(int resourceKey, long offset, int size, ClusterSupport cs) throws DatabaseException;
	long getValueSizeEx(int resourceKey, ClusterSupport cs) throws DatabaseException;
	void setValueEx(int resourceKey) throws DatabaseException;
   
    // RESOURCE
	int createResource(ClusterSupport cs) throws DatabaseException;
	/**
	 * Takes a key relative to this cluster together with ClusterSupport, as the other per-resource
	 * queries do.
	 */
	boolean hasResource(int resourceKey, ClusterSupport cs) throws DatabaseException;
	int getNumberOfResources(ClusterSupport cs) throws DatabaseException;

	// OTHER
    boolean isEmpty();
    /**
     * Writes diagnostic output tagged with prefix and may need ClusterSupport to resolve keys.
     */
    void printDebugInfo(String prefix, ClusterSupport support) throws DatabaseException;

	// SETUP
	enum ClusterTypeEnum {
		/**
		 * Small cluster. Resources in this cluster have a VID.
		 * The cluster is cached.
		 */
		SMALL,
		/**
		 * Big cluster. Resources in this cluster do not have a VID.
		 * Resource cannot be removed.
		 * The cluster is not cached, and can be kicked out from cache.
		 */
		BIG,
		/**
		 * A big cluster that allows resources or relations to be deleted.
		 */
		WRITEONLY
	}

	/**
	 * Global identity, as opposed to the int key and long id given by getClusterKey and
	 * getClusterId.
	 */
	ClusterUID getClusterUID();

    boolean isWriteOnly();
    
	/**
	 * Indication of the type of statements this complete statement represents when contained in the complete set.
	 * 
	 * {@link CompleteTypeEnum}
	 */
	static enum CompleteTypeEnum {
		/**
		 * The resource is not a complete statement.
		 */
		NotComplete ((byte)0),
		/**
		 * The resource is a instance of a parent frame
		 */
		InstanceOf ((byte)1),
		/**
		 * The resource is a derived relation that inherits a parent frame
		 */
		Inherits ((byte)2),
		/**
		 * The resource is a derived relation that is a subrelation of a parent frame.
		 */
		SubrelationOf ((byte)3);
		
		
		/**
		 * The stored code for each constant; make() turns such a code back into the constant.
		 */
		private byte value;

		/**
		 * Decodes a stored code, so make(2) returns Inherits. Any value outside 0 to 3, for
		 * example 4, throws java.lang.Error, which a catch of Exception does not intercept. The
		 * asserts, active only with assertions enabled, check that each case label matches the
		 * constant's code.
		 */
		public static final CompleteTypeEnum make(int value) {
			switch(value) {
			case 0:
				assert(CompleteTypeEnum.NotComplete.getValue()==0);
		    	return CompleteTypeEnum.NotComplete; 
			case 1:
				assert(CompleteTypeEnum.InstanceOf.getValue()==1);
		    	return CompleteTypeEnum.InstanceOf; 
			case 2:
				assert(CompleteTypeEnum.Inherits.getValue()==2);
		    	return CompleteTypeEnum.Inherits; 
			case 3:
				assert(CompleteTypeEnum.SubrelationOf.getValue()==3);
		    	return CompleteTypeEnum.SubrelationOf; 
			default:
				throw new Error("Internal error. Illegal complete type=" + value + ".");
			}
		}
		public final byte getValue() {
			return value;
		}
		/**
		 * Each constant passes a value from 0 to 3, so narrowing the int to a byte keeps it
		 * unchanged.
		 */
		private CompleteTypeEnum(int value) {
		    this.value = (byte)value;
		  }
	}

	public static enum TypeEnum {
		/** Small cluster
		 *  - must be loaded & cached always before using
		 *  
		 *  - this can be migrated to read-only cluster
		 */
		Small,
        /** Big cluster
         *  - can be loaded directly and used as large scale one-time read access without caching
         *  
         *  - can be migrated to read-only cluster
         */
        Big
    }

	/**
	 * Immutable and deleted flags are each a getter plus a setter that also takes ClusterSupport.
	 */
	boolean getImmutable();
	void setImmutable(boolean immutable, ClusterSupport support);
	boolean getDeleted();
	void setDeleted(boolean deleted, ClusterSupport support);

    public void load() throws DatabaseException;

    /* Loads the cluster and calls the given runnable after the load
     * completes, which may be asynchronous.
     */
    public void load(ClusterSupport cs, Runnable r);

    /**
     * Variant of load() that hands a failure to errorHandler instead of throwing it.
     */
    public void load(Consumer<DatabaseException> errorHandler);

    // This checks if statement data actually contains virtual statements
    public boolean hasVirtual();

    // Returns the cluster that covers the resource.
    public ClusterI getClusterByResourceKey(int resourceKey, ClusterSupport cs);

    /**
     * Query for whether one of the load variants has already been completed.
     */
    public boolean isLoaded();

    /** Whether this cluster exclusively contains the resource */
    public boolean contains(int offset);

    /** Returns the type of this Cluster instance */
    public ClusterTypeEnum getType();

}
