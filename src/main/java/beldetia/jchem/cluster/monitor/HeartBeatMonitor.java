package beldetia.jchem.cluster.monitor;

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

}
