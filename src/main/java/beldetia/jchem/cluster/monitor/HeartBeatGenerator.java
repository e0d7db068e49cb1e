package beldetia.jchem.cluster.monitor;

import beldetia.jchem.cluster.JChemMasterNode;
import beldetia.jchem.cluster.JChemNode;
import beldetia.jchem.cluster.NodeManager;
import beldetia.jchem.cluster.util.Trace;

import java.rmi.registry.LocateRegistry;

/**
 * The node's heart beat thread: it finds the master at host and port, registers the node and
 * beats at the interval. When the master cannot be reached or no longer knows the node, the node
 * registers again. Interrupting the thread stops the beats.
 */
public class HeartBeatGenerator extends Thread {

    private String masterHost;

    private int masterPort;

    private long heartBeatInterval;

    private JChemNode node;

    /**
     * @param masterHost host of the master
     * @param masterPort port the master is served on
     * @param heartBeatInterval heart beat interval in millisec.
     */
    public HeartBeatGenerator(String masterHost, int masterPort, long heartBeatInterval) {
        super("HeartBeatGenerator");
        this.masterHost = masterHost;
        this.masterPort = masterPort;
        this.heartBeatInterval = heartBeatInterval;
    }

    /**
     * Sets the node whose heart beats are sent.
     */
    public void setNode(JChemNode node) {
        this.node = node;
    }

    public void run() {
        HeartBeatMonitor monitor = null;
        int nodeID = 0;
        while (!isInterrupted()) {
            try {
                if (monitor == null) {
                    JChemMasterNode master = (JChemMasterNode) LocateRegistry.getRegistry(masterHost, masterPort)
                            .lookup(NodeManager.MASTER_NAME);
                    HeartBeatMonitor m = master.getHeartBeatMonitor();
                    nodeID = m.register(node);
                    monitor = m;
                }
                monitor.beat(nodeID);
            } catch (Exception e) {
                Trace.debug("Heart beat failed: " + e);
                monitor = null;
            }
            try {
                Thread.sleep(heartBeatInterval);
            } catch (InterruptedException e) {
                break;
            }
        }
    }
}
