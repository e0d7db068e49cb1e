/*
 * Handle for a node worker whose one operation disposes it and may fail remotely.
 */
package beldetia.jchem.cluster;

import java.rmi.RemoteException;

public interface JChemNodeWorkerClient {
    
    /**
     * Destroys client.
     * @throws RemoteException
     */
    public void dispose() throws RemoteException;
}
