package beldetia.jchem.cluster.search.server;

import beldetia.jchem.cluster.search.JcSearchNode;
import beldetia.jchem.cluster.search.JcSearchNodeWorker;
import beldetia.jchem.cluster.util.RmiUtil;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Vector;

/**
 * The search service of a node: it creates the remote search workers and keeps them until they
 * are disposed or shut down.
 */
public class JcSearchNodeImpl extends UnicastRemoteObject implements JcSearchNode {

    private Vector workers = new Vector();

    /**
     * Creates the service, exported with the interruptible socket factory.
     */
    public JcSearchNodeImpl() throws RemoteException {
        super(0, RmiUtil.getInterruptibleRMISocketFactory(), RmiUtil.getInterruptibleRMISocketFactory());
    }

    public JcSearchNodeWorker createWorker() throws RemoteException {
        JcSearchNodeWorkerImpl worker = new JcSearchNodeWorkerImpl(this);
        workers.add(worker);
        return worker;
    }

    /**
     * Disposes every worker, so that no remote call reaches them any more.
     */
    public void shutdownWorkers() throws RemoteException {
        Object[] all = workers.toArray();
        for (int i = 0; i < all.length; i++) {
            ((JcSearchNodeWorkerImpl) all[i]).dispose();
        }
    }

    void remove(JcSearchNodeWorkerImpl worker) {
        workers.remove(worker);
    }
}
