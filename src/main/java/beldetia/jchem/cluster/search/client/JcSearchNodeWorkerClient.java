/*
 * Wraps a remote search worker so that query, search-type and match calls are forwarded to it one
 * at a time under this wrapper's lock, while dispose goes to the owning JcSearchNodeClient
 * instead.
 */
package beldetia.jchem.cluster.search.client;

import beldetia.jchem.cluster.search.JcSearchNodeWorker;
import beldetia.struc.Molecule;

import java.rmi.RemoteException;

public class JcSearchNodeWorkerClient implements JcSearchNodeWorker {
    private JcSearchNodeWorker jcSearchNodeWorker;
    private JcSearchNodeClient jcSearchNodeClient;

    public JcSearchNodeWorkerClient(JcSearchNodeWorker jcSearchNodeWorker,
                                    JcSearchNodeClient jcSearchNodeClient) {
        super();
        this.jcSearchNodeWorker = jcSearchNodeWorker;
        this.jcSearchNodeClient = jcSearchNodeClient;
    }

    /**
     * Does not reach the remote worker: it only hands this wrapper to the client's remove method.
     */
    public void dispose() throws RemoteException {
        jcSearchNodeClient.remove(this);
    }

    public synchronized boolean isMatching(String structure) throws RemoteException {
        return jcSearchNodeWorker.isMatching(structure);
    }

    public synchronized void setQuery(Molecule query) throws RemoteException {
        jcSearchNodeWorker.setQuery(query);
    }

    public synchronized void setSearchType(int searchType) throws RemoteException {
        jcSearchNodeWorker.setSearchType(searchType);
    }
}
