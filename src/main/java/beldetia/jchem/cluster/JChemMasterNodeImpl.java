/*
 * Runs the cluster master as one process-wide instance exported over RMI. start builds the heart
 * beat monitor and wraps it in the master, which runs the monitor on its own thread. It then hands
 * the master to a NodeManager on the given port. main parses the port and an optional interval and
 * calls start. getHeartBeatMonitor and getJChemNodes both delegate to that single monitor.
 */
package beldetia.jchem.cluster;

import beldetia.jchem.cluster.monitor.HeartBeatMonitor;
import beldetia.jchem.cluster.monitor.HeartBeatMonitorImpl;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

public class JChemMasterNodeImpl extends UnicastRemoteObject implements JChemMasterNode {

    private static JChemMasterNodeImpl masterInstance;

    private HeartBeatMonitorImpl heartBeatMonitorImpl;

    /**
     * The monitor, as a Runnable, runs on this thread from the moment the constructor finishes.
     */
    private Thread nodeRepearThread;

    protected JChemMasterNodeImpl(HeartBeatMonitorImpl heartBeatMonitorImpl) throws RemoteException {
        this.heartBeatMonitorImpl = heartBeatMonitorImpl;
        nodeRepearThread = new Thread(heartBeatMonitorImpl);
        nodeRepearThread.start();
    }

    public HeartBeatMonitor getHeartBeatMonitor() throws RemoteException {
        return heartBeatMonitorImpl;
    }

    public JChemNodeClient[] getJChemNodes(String host, int port) throws RemoteException {
        return heartBeatMonitorImpl.getJChemNodeClients();
    }

    public static synchronized JChemMasterNodeImpl getInstance() {
        return masterInstance;
    }

    public synchronized static void start(int port, long heartBeatInterval) throws Exception {
        // Calls after the first do nothing and keep the first port and interval. start and
        // getInstance lock on the class, so callers see the stored instance.
        if (masterInstance == null) {
            HeartBeatMonitorImpl heartBeatMonitorImpl = new HeartBeatMonitorImpl(masterInstance, heartBeatInterval);
            masterInstance = new JChemMasterNodeImpl(heartBeatMonitorImpl);
            NodeManager nodeManager = new NodeManager(port, masterInstance);
            nodeManager.start();
        }
    }

    /**
     * Starts the master: <code>JChemMasterNodeImpl port [heartBeatInterval]</code>, the interval
     * in millisec. (default 1000). It serves until the process is stopped.
     */
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        start(port, args.length > 1 ? Long.parseLong(args[1]) : 1000);
        System.out.println("Master serving on port " + port);
    }
}
