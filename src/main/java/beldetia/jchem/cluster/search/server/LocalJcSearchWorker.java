package beldetia.jchem.cluster.search.server;

import beldetia.struc.Molecule;

/**
 * The engine instance that does the actual search job. 
 */
public interface LocalJcSearchWorker {
    
    /**
     * Local counterpart of the remote worker. Its methods throw no RemoteException.
     */
    void setQuery(Molecule query);

    void setSearchType(int searchType);
    
    boolean isMatching(String structure);
    
}
