/*
 * Builds a map from child names to child resource ids for one root resource. It enumerates the
 * root's consistsOf objects, enumerates each child's hasName objects, and reads each of those as a
 * string. When a cache entry is supplied, the finished map is first stored in that entry and then
 * passed on from the cache; otherwise the map goes straight to the caller's procedure. Failures
 * from either enumeration are forwarded to the same procedure.
 */
package org.daldaren.db.impl.query;

import org.daldaren.databoard.Bindings;
import org.daldaren.db.ObjectResourceIdMap;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.impl.graph.ReadGraphImpl;
import org.daldaren.db.impl.procedure.InternalProcedure;
import org.daldaren.db.service.CollectionSupport;

public final class ChildMap extends UnaryQueryP<ObjectResourceIdMap<String>> {

	public ChildMap(int resource) {
		super(resource);
	}

	/**
	 * Picks the QueryCache for the resource first, then reads that cache's childMapMap with the
	 * same resource.
	 */
	final static ChildMap entry(QueryProcessor provider, int resource) throws DatabaseException
	{
		QueryCache cache = provider.caches.get(resource);
		return cache.childMapMap.get(resource);
	}


	@Override
	public final void removeEntry(QueryProcessor provider) {
		QueryCache.remove(provider, this);
	}

	@Override
	public void compute(ReadGraphImpl graph, InternalProcedure<ObjectResourceIdMap<String>> procedure) throws DatabaseException {
		computeForEach(graph, id, this, procedure);
	}

	public static void computeForEach(ReadGraphImpl graph, final int root, final ChildMap entry, final InternalProcedure<ObjectResourceIdMap<String>> originalProcedure) throws DatabaseException {
		// With an entry, the entry itself receives the computed map, and performFromCache then
		// hands the cached result to the caller's procedure.
		InternalProcedure<ObjectResourceIdMap<String>> procedure = entry != null ? entry : originalProcedure;
		// The names are read under the entry, so a new name reaches it.
		ReadGraphImpl queryGraph = graph.withParent(entry, null, false);
		try {
			collectChildren(queryGraph, root, entry, procedure);
		} finally {
			queryGraph.asyncBarrier.dec();
		}
		if(entry != null)
			entry.performFromCache(graph, originalProcedure);
	}

	public static void collectChildren(ReadGraphImpl graph, final int root, final ChildMap parent, final InternalProcedure<ObjectResourceIdMap<String>> procedure) throws DatabaseException {

		// Resource 0 yields a null map at once, without reading the graph.
		if(root == 0) {
			procedure.execute(graph, null);
			return;
		}

		QueryProcessor processor = graph.processor;
		final int consistsOf = processor.getConsistsOf();
		final int hasName = processor.getHasName();

		final ObjectResourceIdMap<String> result = graph.getService(CollectionSupport.class).createObjectResourceMap(String.class);

		QueryCache.runnerObjects(graph, root, consistsOf, parent, null, new IntProcedure() {

			@Override
			public void execute(ReadGraphImpl graph, int child) throws DatabaseException {
				// Each child is keyed by the value of its name literal
				QueryCache.runnerObjects(graph, child, hasName, parent, null, new IntProcedure() {

					@Override
					public void execute(ReadGraphImpl graph, int literal) throws DatabaseException {
						// Literals without a string value are skipped, so unnamed children are
						// left out of the map.
						String name = graph.getPossibleValue(graph.processor.querySupport.getResource(literal), Bindings.STRING);
						if(name != null)
							result.putId(name, child);
					}

					@Override
					public void finished(ReadGraphImpl graph) throws DatabaseException {
					}

					@Override
					public void exception(ReadGraphImpl graph, Throwable t) throws DatabaseException {
						procedure.exception(graph, t);
					}

				});
			}

			@Override
			public void finished(ReadGraphImpl graph) throws DatabaseException {
				// The map is delivered when the consistsOf enumeration finishes.
				procedure.execute(graph, result);
			}

			@Override
			public void exception(ReadGraphImpl graph, Throwable t) throws DatabaseException {
				procedure.exception(graph, t);
			}

		});
	}

	@Override
	public void serializeValue(QuerySerializerImpl serializer) {
		ObjectResourceIdMap<String> map = getResult();
		// Writes the entry count, then one name and resource per entry, in the map's key order.
		serializer.addLE4(map.size());
		for (String s : map.keySet()) {
			serializer.addString(s);
			serializer.addResource(map.getId(s));
		}
	}

	@Override
	public String toString() {
		return "ChildMap["+id+"]";
	}

}
