package org.daldaren.acorn;

import java.io.IOException;
import java.nio.file.Path;

public interface IStoreProvider {
        /**
         * Returns a Store for the given project folder; I/O failures propagate.
         */
        public Store provide(Path dbFolder) throws IOException;
        public String getId();
}
