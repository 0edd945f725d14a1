package org.daldaren.db.impl.graph;

import java.io.IOException;

import org.daldaren.databoard.Bindings;
import org.daldaren.db.Resource;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.exception.ServiceException;
import org.daldaren.db.impl.query.InverseOverlays;
import org.daldaren.db.impl.query.QueryProcessor;
import org.daldaren.layer0.Layer0;

/**
 * Immutable inverse overlay.
 *
 * <p>Inverse statements of immutable resources are kept in shadow resources instead.
 * The shadows are children of a library named ImmutableInverseOverlay under the root
 * library, each named after the id of the immutable resource it shadows.
 */
public final class InverseOverlay {

	private InverseOverlay() {}

	/** The pending shadow index, else the one under the root library, null when there is none yet. */
	private static Resource index(WriteGraphImpl graph) throws DatabaseException {
		QueryProcessor processor = graph.processor;
		// Checked first, so an index made earlier in this write is found without reading the root
		// library's children.
		int made = processor.overlays.pendingIndex();
		if (made != 0)
			return processor.querySupport.getResource(made);

		return (Resource) graph.getChildren(graph.getRootLibrary()).get("ImmutableInverseOverlay");
	}

	/**
	 * @param object an immutable resource
	 * @return its pending shadow, else its shadow in the index,
	 *         <code>null</code> when it has none yet
	 */
	public static Resource shadow(WriteGraphImpl graph, Resource object) throws DatabaseException {
		QueryProcessor processor = graph.processor;
		int o = processor.querySupport.getId(object);
		// A shadow made earlier in this write is found without reading the index's children.
		if (processor.overlays.madeShadow(o))
			return processor.querySupport.getResource(processor.overlays.pendingShadow(o));

		Resource index = index(graph);
		return index == null ? null : (Resource) graph.getChildren(index).get(nameOf(object));
	}

	/** Child names derive from the id of the immutable object they shadow. */
	private static String nameOf(Resource object) {
		// Resource id 42 gives the child name "42".
		return Long.toString(object.getResourceId());
	}

	private static Resource newChild(WriteGraphImpl graph, Layer0 L0, String name, Resource type)
			throws DatabaseException {
		QueryProcessor processor = graph.processor;
		// Shadows and the index go into the default mutable cluster set; the finally restores the
		// caller's set even when a claim fails.
		Resource old = graph.setClusterSet4NewResource(processor.getDefaultMutableClusterSetResource());
		try {
			Resource r = graph.newResource();
			if (type != null)
				graph.claim(r, L0.InstanceOf, null, type);
			graph.claimLiteral(r, L0.HasName, L0.String, name, Bindings.STRING);
			return r;
		} finally {
			graph.setClusterSet4NewResource(old);
		}
	}

	/**
	 * Records the inverse statement (object, inverse, subject) in the shadow of the
	 * immutable object, making the index and the shadow when missing.
	 *
	 * @return whether the shadow did not already have it
	 */
	public static boolean add(WriteGraphImpl graph, Resource object, Resource inverse, Resource subject)
			throws ServiceException {
		try {
			QueryProcessor processor = graph.processor;
			Layer0 L0 = processor.getL0(graph);
			InverseOverlays overlays = processor.overlays;
			int o = processor.querySupport.getId(object);
			int p = processor.querySupport.getId(inverse);
			int s = processor.querySupport.getId(subject);

			Resource shadow;
			boolean first;
			boolean firstOfPredicate;
			Resource index = null;
			if (overlays.madeShadow(o)) {
				// An entry already made in this write returns false before anything is claimed.
				if (!overlays.madeEntry(o, p, s)) // idempotent
					return false;
				shadow = processor.querySupport.getResource(overlays.pendingShadow(o));
				first = false;
				// No pending entry of this predicate yet.
				firstOfPredicate = (overlays.pendingBits(o) & overlays.bitOf(p)) == 0L;
			} else {
				index = index(graph);
				if (index == null) {
					index = newChild(graph, L0, "ImmutableInverseOverlay", L0.Library);
					// Registered before the claim, so later index() calls in this write return it.
					overlays.indexMade(processor.querySupport.getId(index));
					graph.claim(graph.getRootLibrary(), L0.ConsistsOf, index);
				}
				String name = nameOf(object);
				shadow = (Resource) graph.getChildren(index).get(name);
				first = shadow == null;
				if (first)
					shadow = newChild(graph, L0, name, null);
				else if (graph.hasStatement(shadow, inverse, subject)) // idempotent
					return false;
				// A new shadow, or the first statement of this predicate on an existing one.
				firstOfPredicate = first || !graph.hasStatement(shadow, inverse);
			}

			// Done once per predicate, before shadowMade, so opens sees the state as it was before
			// this add.
			if (firstOfPredicate)
				overlays.added(o, processor.querySupport.getId(shadow), p, overlays.opens(graph, o, p));

			// Only a new shadow is registered and linked; later adds for o take the madeShadow
			// branch. index is non-null here because first is set only in the else branch.
			if (first) {
				overlays.shadowMade(o);
				overlays.madeEntry(o, p, s);
				graph.claim(index, L0.ConsistsOf, shadow);
			}
			// Passes a null inverse, so no statement is claimed back on subject.
			graph.claim(shadow, inverse, null, subject);
			return true;
		} catch (ServiceException e) {
			throw e;
		} catch (DatabaseException | IOException e) {
			throw new ServiceException("Could not keep the inverse " + inverse + " of " + subject
					+ " at the immutable " + object, e);
		}
	}

	/**
	 * Denies the inverse statement (object, inverse, subject) in the shadow of the object.
	 *
	 * @return whether the shadow had it
	 */
	public static boolean remove(WriteGraphImpl graph, Resource object, Resource inverse, Resource subject)
			throws ServiceException {
		try {
			QueryProcessor processor = graph.processor;
			int o = processor.querySupport.getId(object);
			// Looked up before the branch because deny needs it on both paths.
			Resource shadow = shadow(graph, object);
			// Idempotent: a second remove of a non-entry must not count twice.
			if (processor.overlays.madeShadow(o)) {
				// False means the entry was already removed in this write.
				if (!processor.overlays.madeEntryRemoved(o, processor.querySupport.getId(inverse),
						processor.querySupport.getId(subject))) // already removed
					return false;
			} else if (shadow == null || !graph.hasStatement(shadow, inverse, subject)) {
				return false;
			}
			graph.deny(shadow, inverse, null, subject, null);
			// Counts only removals that actually deny a statement.
			InverseOverlays.REMOVED.incrementAndGet();
			return true;
		} catch (ServiceException e) {
			throw e;
		} catch (DatabaseException e) {
			throw new ServiceException("Could not remove the overlaid inverse " + inverse
					+ " of " + subject + " at " + object, e);
		}
	}
}
