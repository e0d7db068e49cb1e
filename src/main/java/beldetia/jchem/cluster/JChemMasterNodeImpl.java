package beldetia.jchem.cluster;

import beldetia.jchem.cluster.monitor.HeartBeatMonitor;
import beldetia.jchem.cluster.monitor.HeartBeatMonitorImpl;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

public class JChemMasterNodeImpl extends UnicastRemoteObject implements JChemMasterNode {

    private static JChemMasterNodeImpl masterInstance;

    private HeartBeatMonitorImpl heartBeatMonitorImpl;

    private Thread nodeRepearThread;

    protected JChemMasterNodeImpl(HeartBeatMonitorImpl heartBeatMonitorImpl) throws RemoteException {
        this.heartBeatMonitorImpl = heartBeatMonitorImpl;
        // The monitor runs on its own thread, started as soon as the node is built.
        nodeRepearThread = new Thread(heartBeatMonitorImpl);
        nodeRepearThread.start();
    }

    public HeartBeatMonitor getHeartBeatMonitor() throws RemoteException {
        return heartBeatMonitorImpl;
    }

    /**
     * host and port are ignored; every node known to the monitor is returned.
     */
    public JChemNodeClient[] getJChemNodes(String host, int port) throws RemoteException {
        return heartBeatMonitorImpl.getJChemNodeClients();
    }

    /**
     * Returns the static singleton, null until start has run.
     */
    public synchronized JChemMasterNodeImpl getInstance() {
        return masterInstance;
    }

    /**
     * Only the first call creates the master and starts the node manager; later calls do nothing,
     * whatever port they pass.
     */
    public synchronized static void start(int port, long heartBeatInterval) throws Exception {
        if (masterInstance == null) {
            HeartBeatMonitorImpl heartBeatMonitorImpl = new HeartBeatMonitorImpl(masterInstance, heartBeatInterval);
            masterInstance = new JChemMasterNodeImpl(heartBeatMonitorImpl);
            NodeManager nodeManager = new NodeManager(port, masterInstance);
            nodeManager.start();
        }
    }
}
