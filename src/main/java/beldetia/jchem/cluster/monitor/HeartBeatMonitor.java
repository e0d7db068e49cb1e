package beldetia.jchem.cluster.monitor;

import beldetia.jchem.cluster.JChemNode;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Heart beat monitor service.
 * 
 *
 */
public interface HeartBeatMonitor extends Remote {
    
    /**
     * 
     * @param nodeID
     * @return New timestamp of heartbeat in millisec. Since January 1, 1970
     * @throws RemoteException
     */
    public long beat(int nodeID) throws RemoteException;

    /**
     * Registers a node, which then beats with the id returned.
     * @param node the node
     * @return the node id
     * @throws RemoteException
     */
    public int register(JChemNode node) throws RemoteException;

}
