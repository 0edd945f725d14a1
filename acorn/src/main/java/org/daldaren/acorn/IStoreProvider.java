package org.daldaren.acorn;

import java.io.IOException;
import java.nio.file.Path;

public interface IStoreProvider {
        /**
         * Returns a Store for the given graph file; I/O failures propagate.
         */
        public Store provide(Path graphFile) throws IOException;
        public String getId();
}
