package org.daldaren.db.impl.query;

import java.io.EOFException;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.nio.BufferUnderflowException;
import java.nio.charset.CharacterCodingException;

import org.daldaren.databoard.binding.error.BindingException;
import org.daldaren.databoard.serialization.SerializationException;
import org.daldaren.db.exception.CancelTransactionException;
import org.daldaren.db.exception.ClusterDoesNotExistException;
import org.daldaren.db.exception.InterruptedRequestException;
import org.daldaren.db.exception.TimeoutException;

/**
 * Classifies the failure of a query evaluation by walking its cause chain.
 * <p>
 * A throwable in the chain is environmental when it is a timeout, an
 * interruption, a cancelled transaction, a {@link VirtualMachineError}, an
 * {@link IOException} that is not a decoding failure, or a cluster load
 * failure.
 */
final class EnvironmentalFailure {

    /** No environmental cause was found in the chain. */
    static final int DETERMINISTIC = 0;

    /** The chain contains a {@link ClusterDoesNotExistException}. */
    static final int CLUSTER_MISSING = 1;

    /** The chain contains an environmental cause. */
    static final int ENVIRONMENTAL = 2;

    /**
     * The failure is not a throwable, its chain is longer than
     * {@link #MAX_DEPTH}, or walking the chain threw.
     */
    static final int UNCLASSIFIABLE = 3;

    /** The longest cause chain that is classified. */
    static final int MAX_DEPTH = 32;

    /** The chain links kept in locals before an array is allocated. */
    private static final int LOCAL_DEPTH = 4;

    /**
     * Matched by class name, including superclasses, so that no compile-time
     * reference to the class is needed.
     */
    private static final String CLUSTER_LOAD_FAILED =
            "org.daldaren.db.exception.ClusterLoadFailedException";

    /**
     * Only static members; never instantiated.
     */
    private EnvironmentalFailure() {
    }

    /**
     * Caches the superclass walk per exception class, so each class's hierarchy is scanned once.
     */
    private static final ClassValue<Boolean> CLUSTER_LOAD_FAILED_CLASS = new ClassValue<Boolean>() {
        @Override
        protected Boolean computeValue(Class<?> type) {
            for (Class<?> c = type; c != null; c = c.getSuperclass()) {
                if (CLUSTER_LOAD_FAILED.equals(c.getName()))
                    return Boolean.TRUE;
            }
            return Boolean.FALSE;
        }
    };

    /**
     * @param failure the thrown exception
     * @return one of {@link #DETERMINISTIC} ,  {@link #CLUSTER_MISSING} ,
     *         {@link #ENVIRONMENTAL} and {@link #UNCLASSIFIABLE}
     */
    static int classify(Object failure) {
        // Null and non-throwables are both unclassifiable.
        if (!(failure instanceof Throwable))
            return UNCLASSIFIABLE;
        try {
            /*
             * Visited throwables are compared by identity, so that a cause
             * chain that forms a cycle ends the walk.
             */
            Throwable h0 = null, h1 = null, h2 = null, h3 = null;
            // The first four links sit in h0..h3 without allocation. Later links go into tail at
            // their own index, so tail[0..3] stay unused and the array is allocated only for
            // chains of five or more.
            Throwable[] tail = null;
            int seen = 0;
            boolean environmental = false;

            for (Throwable t = (Throwable) failure;
                    t != null && t != h0 && t != h1 && t != h2 && t != h3;
                    t = t.getCause()) {

                // A link we have already followed is the cycle closing on itself.
                for (int i = LOCAL_DEPTH; i < seen; i++)
                    if (tail[i] == t)
                        t = null;
                if (t == null)
                    break;

                // Exactly 32 distinct links are classified; a 33rd makes the result
                // unclassifiable. This also keeps tail[seen] within its 32 slots.
                if (seen == MAX_DEPTH)
                    return UNCLASSIFIABLE;

                switch (seen) {
                    case 0:
                        h0 = t;
                        break;
                    case 1:
                        h1 = t;
                        break;
                    case 2:
                        h2 = t;
                        break;
                    case 3:
                        h3 = t;
                        break;
                    default:
                        if (tail == null)
                            tail = new Throwable[MAX_DEPTH];
                        tail[seen] = t;
                }
                seen++;

                // Returns at the first occurrence, even when an earlier link was environmental.
                if (t instanceof ClusterDoesNotExistException)
                    return CLUSTER_MISSING;
                // The walk goes on after an environmental link, so a later
                // ClusterDoesNotExistException still takes precedence.
                if (!environmental && isEnvironmentalClass(t))
                    environmental = true;
            }
            return environmental ? ENVIRONMENTAL : DETERMINISTIC;
        }
        catch (RuntimeException e) {
            // getCause of some throwable threw, so the chain cannot be trusted.
            return UNCLASSIFIABLE;
        }
    }

    /**
     * Convenience boolean form, equivalent to {@code classify(failure) >= ENVIRONMENTAL}.
     */
    static boolean isEnvironmental(Object failure) {
        // UNCLASSIFIABLE is 3, so unclassifiable failures also count as environmental here, while
        // CLUSTER_MISSING (1) does not.
        return classify(failure) >= ENVIRONMENTAL;
    }

    /**
     * The class of the first environmental cause in the chain, or the class of
     * the failure itself when there is none.
     */
    static Class<?> causeClass(Object failure) {
        // A null failure reports Void.class.
        if (!(failure instanceof Throwable))
            return failure != null ? failure.getClass() : Void.class;
        try {
            Throwable t = (Throwable) failure;
            // No cycle check here: a cycle without an environmental link stops after 32 steps and
            // the failure's own class is returned.
            for (int depth = 0; t != null && depth < MAX_DEPTH; depth++, t = t.getCause()) {
                if (isEnvironmentalClass(t))
                    return t.getClass();
            }
        }
        catch (RuntimeException e) {
            // A chain that throws while walked is reported as the failure's own class.
        }
        return failure.getClass();
    }

    /**
     * The decoding check must come first: those exceptions are IOExceptions and would otherwise
     * match the IOException test below.
     */
    private static boolean isEnvironmentalClass(Throwable t) {
        // A decoding failure means the bytes were read but not understood.
        if (t instanceof IOException && isDecodingFailure((IOException) t))
            return false;

        return t instanceof RequestTimeoutException
                || t instanceof InterruptedRequestException
                || t instanceof InterruptedException
                || t instanceof CancelTransactionException
                || t instanceof TimeoutException
                || t instanceof java.util.concurrent.TimeoutException
                || t instanceof VirtualMachineError
                || t instanceof IOException
                || CLUSTER_LOAD_FAILED_CLASS.get(t.getClass());
    }

    /**
     * Whether an {@link IOException} says that the bytes were read and could
     * not be decoded.
     */
    private static boolean isDecodingFailure(IOException t) {
        if (t instanceof SerializationException || t instanceof EOFException
                || t instanceof UTFDataFormatException || t instanceof CharacterCodingException)
            return true;
        // Only a plain IOException is judged by its cause.
        if (t.getClass() != IOException.class)
            return false;

        // A plain IOException wrapping one of these is a decoding failure; a subclass such as a
        // missing-file exception is never judged by its cause.
        if (t.getCause() instanceof BindingException
            || t.getCause() instanceof IndexOutOfBoundsException
            || t.getCause() instanceof BufferUnderflowException)
            return true;

        return false;
    }
}
