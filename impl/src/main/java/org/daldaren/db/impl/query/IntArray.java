package org.daldaren.db.impl.query;

import java.util.Arrays;

import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.impl.graph.ReadGraphImpl;

/**
 * A growable list of ints, in the order added: the result of the queries that deliver keys one
 * by one, and of the statement queries as flat (s, p, o) triples.
 */
public final class IntArray {

    private int[] data = new int[4];
    private int size;

    public IntArray() {
    }

    public void add(int value) {
        if (size == data.length) data = Arrays.copyOf(data, size * 2);
        data[size++] = value;
    }

    public int get(int index) {
        if (index >= size) throw new IndexOutOfBoundsException(index + " of " + size);
        return data[index];
    }

    public int size() {
        return size;
    }

    public int[] toArray() {
        return Arrays.copyOf(data, size);
    }

    /** Hands each int to the procedure, then finished; a null procedure gets nothing. */
    void deliver(ReadGraphImpl graph, IntProcedure procedure) throws DatabaseException {
        if (procedure == null) return;
        for (int i = 0; i < size; i++) procedure.execute(graph, data[i]);
        procedure.finished(graph);
    }

    /** Hands each (s, p, o) triple to the procedure, then finished; a null procedure gets nothing. */
    void deliverTriples(ReadGraphImpl graph, TripleIntProcedure procedure) throws DatabaseException {
        if (procedure == null) return;
        for (int i = 0; i + 2 < size; i += 3) procedure.execute(graph, data[i], data[i + 1], data[i + 2]);
        procedure.finished(graph);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IntArray a && Arrays.equals(data, 0, size, a.data, 0, a.size);
    }

    @Override
    public int hashCode() {
        int h = 1;
        for (int i = 0; i < size; i++) h = 31 * h + data[i];
        return h;
    }

    @Override
    public String toString() {
        return Arrays.toString(toArray());
    }

}
