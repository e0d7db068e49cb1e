package beldetia.jchem.cluster.search;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * RMI interface for the search service
 */
public interface JcSearchNode extends Remote {
    /**
     * Returns a remote worker, which the caller releases with dispose.
     */
    JcSearchNodeWorker createWorker() throws RemoteException;
}
