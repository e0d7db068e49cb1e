/*
 * Remote interface through which callers obtain the master's heart beat monitor.
 */
package beldetia.jchem.cluster;

import beldetia.jchem.cluster.monitor.HeartBeatMonitor;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface JChemMasterNode extends Remote {
    
    public HeartBeatMonitor getHeartBeatMonitor() throws RemoteException;

}
