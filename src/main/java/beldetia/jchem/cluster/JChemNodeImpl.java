package beldetia.jchem.cluster;

import beldetia.jchem.cluster.monitor.HeartBeatGenerator;
import beldetia.jchem.cluster.search.JcSearchNode;
import beldetia.jchem.cluster.search.server.JcSearchNodeImpl;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

/**
 * Implementation of node competencies through this class. 
 * 
 *
 */
public class JChemNodeImpl extends UnicastRemoteObject implements JChemNode {

    private JcSearchNodeImpl jcSearch;
       
    /**
     * Heart beats start before any search node exists; jcSearch stays null until first requested.
     */
    public JChemNodeImpl(HeartBeatGenerator heartBeatGenerator) throws RemoteException {
        // register this node with the heart beat generator
        heartBeatGenerator.setNode(this);
        // start sending heart beats
        heartBeatGenerator.start();
    }
       
    public int getAvailableProcessors() throws RemoteException {
        // Processors visible to this JVM; the value may change while it runs.
        return Runtime.getRuntime().availableProcessors();
    }
   
    public JcSearchNode getJcSearchNode() throws RemoteException {
        if(jcSearch == null) {
            // created lazily on first request
            jcSearch = new JcSearchNodeImpl();
        }
        
        return jcSearch;
    }
    
    /**
     * Shuts down worker threads in a clean way to avoid errors
     * and other unwanted behaviour.
     */
    public void shutdownWorkers() throws RemoteException {
        // Nothing to stop when no search node was ever requested.
        if (jcSearch != null) {
            jcSearch.shutdownWorkers();
        }
    }
}
