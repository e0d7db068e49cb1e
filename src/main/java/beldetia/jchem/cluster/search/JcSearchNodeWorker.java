/*
 * Remote contract for a search worker: it takes a query molecule and an int search type, tests
 * structure strings for a match, and is disposed.
 */
package beldetia.jchem.cluster.search;

import beldetia.struc.Molecule;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * RMI interface for the search worker instance
 */
public interface JcSearchNodeWorker extends Remote {
    
    boolean isMatching(String structure) throws RemoteException;
    
    void setQuery(Molecule query) throws RemoteException;
    
    void setSearchType(int searchType) throws RemoteException;
    
    void dispose() throws RemoteException;

}
