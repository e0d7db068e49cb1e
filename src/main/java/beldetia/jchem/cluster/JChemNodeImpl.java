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
   
    public synchronized JcSearchNode getJcSearchNode() throws RemoteException {
        if(jcSearch == null) {
            // created lazily on first request, once even when remote calls come at the same time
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

    /**
     * Starts a node: <code>JChemNodeImpl masterHost masterPort [heartBeatInterval]</code>, the
     * interval in millisec. (default 1000). It serves until the process is stopped.
     */
    public static void main(String[] args) throws Exception {
        HeartBeatGenerator heartBeatGenerator = new HeartBeatGenerator(args[0], Integer.parseInt(args[1]),
                args.length > 2 ? Long.parseLong(args[2]) : 1000);
        new JChemNodeImpl(heartBeatGenerator);
        System.out.println("Node beating to " + args[0] + ":" + args[1]);
    }
}
