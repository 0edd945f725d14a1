package org.daldaren.layer0;

import org.daldaren.db.Resource;

/**
 * The resources of the base ontology that the engine itself refers to. A session offers it as a
 * service once the ontology is installed; a field is null while its resource does not exist.
 */
public class Layer0 {

    public final Resource Ontology;
    public final Resource SharedOntology;

    public Layer0(Resource ontology, Resource sharedOntology) {
        this.Ontology = ontology;
        this.SharedOntology = sharedOntology;
    }

}
