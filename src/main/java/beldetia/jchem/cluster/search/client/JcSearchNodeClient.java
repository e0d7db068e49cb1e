package beldetia.jchem.cluster.search.client;

import beldetia.jchem.cluster.JChemNodeFeatureClient;
import beldetia.jchem.cluster.search.JcSearchNode;
import beldetia.jchem.cluster.search.JcSearchNodeWorker;

import java.rmi.RemoteException;
import java.util.Hashtable;

/**
 * Client of a node's search service: it creates the workers and keeps them until they are
 * disposed or found dead.
 */
public class JcSearchNodeClient extends JChemNodeFeatureClient {

    private JcSearchNode jcSearchNode;

    /** Worker client to its remote worker. */
    private Hashtable remoteWorkers = new Hashtable();

    public JcSearchNodeClient(JcSearchNode jcSearchNode) {
        this.jcSearchNode = jcSearchNode;
    }

    /**
     * Removes the dead workers, then creates a worker on the node.
     */
    public JcSearchNodeWorkerClient createWorker() throws RemoteException {
        reapWorkers();
        JcSearchNodeWorker remote = jcSearchNode.createWorker();
        JcSearchNodeWorkerClient worker = new JcSearchNodeWorkerClient(remote, this);
        remoteWorkers.put(worker, remote);
        addWorker(worker);
        return worker;
    }

    /**
     * Removes a worker and disposes its remote worker, unless it was found dead already.
     */
    public void remove(JcSearchNodeWorkerClient worker) throws RemoteException {
        JcSearchNodeWorker remote = (JcSearchNodeWorker) remoteWorkers.remove(worker);
        if (removeWorker(worker)) {
            remote.dispose();
        }
    }

    /**
     * A worker is dead when its remote worker no longer answers: its node is gone or has shut
     * its workers down.
     */
    protected boolean isAlive(Object worker) {
        try {
            ((JcSearchNodeWorker) remoteWorkers.get(worker)).isMatching("C");
        } catch (RemoteException e) {
            return false;
        } catch (RuntimeException e) {
            // the worker answered, though it has no query yet
        }
        return true;
    }
}
