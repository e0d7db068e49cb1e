package beldetia.jchem.cluster.monitor;

import beldetia.jchem.cluster.JChemMasterNodeImpl;
import beldetia.jchem.cluster.JChemNode;
import beldetia.jchem.cluster.JChemNodeClient;
import beldetia.jchem.cluster.util.RmiUtil;
import beldetia.jchem.cluster.util.Trace;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Hashtable;

/**
 * The master's heart beat monitor. Nodes register here and beat at the interval; its thread
 * reaps every node whose last beat is older than three intervals.
 */
public class HeartBeatMonitorImpl extends UnicastRemoteObject implements HeartBeatMonitor, Runnable {

    /**
     * Beats missed before a node is reaped.
     */
    public static final int MISSED_BEATS = 3;

    private long heartBeatInterval;

    /** Node id to its JChemNodeClient. */
    private Hashtable nodes = new Hashtable();

    /** Node id to the time of its last beat (Long). */
    private Hashtable lastBeats = new Hashtable();

    private int nextNodeID = 1;

    /**
     * Creates the monitor, exported with the interruptible socket factory.
     * @param master the master node it serves
     * @param heartBeatInterval heart beat interval in millisec.
     */
    public HeartBeatMonitorImpl(JChemMasterNodeImpl master, long heartBeatInterval) throws RemoteException {
        super(0, RmiUtil.getInterruptibleRMISocketFactory(), RmiUtil.getInterruptibleRMISocketFactory());
        this.heartBeatInterval = heartBeatInterval;
    }

    public synchronized int register(JChemNode node) throws RemoteException {
        int nodeID = nextNodeID++;
        nodes.put(Integer.valueOf(nodeID), new JChemNodeClient(node));
        lastBeats.put(Integer.valueOf(nodeID), Long.valueOf(System.currentTimeMillis()));
        Trace.debug("Node " + nodeID + " registered");
        return nodeID;
    }

    /**
     * Records a beat; a node that is not (or no longer) registered gets a RemoteException and
     * registers again.
     */
    public synchronized long beat(int nodeID) throws RemoteException {
        Integer id = Integer.valueOf(nodeID);
        if (!nodes.containsKey(id)) {
            throw new RemoteException("Node " + nodeID + " is not registered");
        }
        long now = System.currentTimeMillis();
        lastBeats.put(id, Long.valueOf(now));
        return now;
    }

    /**
     * Returns a client for each live node.
     */
    public synchronized JChemNodeClient[] getJChemNodeClients() {
        return (JChemNodeClient[]) nodes.values().toArray(new JChemNodeClient[nodes.size()]);
    }

    /**
     * Reaps the nodes that stopped beating, once each interval.
     */
    public void run() {
        try {
            while (true) {
                Thread.sleep(heartBeatInterval);
                reapNodes(System.currentTimeMillis() - MISSED_BEATS * heartBeatInterval);
            }
        } catch (InterruptedException e) {
            Trace.debug("Node reaper stopped");
        }
    }

    private synchronized void reapNodes(long oldest) {
        Object[] ids = lastBeats.keySet().toArray();
        for (int i = 0; i < ids.length; i++) {
            if (((Long) lastBeats.get(ids[i])).longValue() < oldest) {
                lastBeats.remove(ids[i]);
                nodes.remove(ids[i]);
                Trace.debug("Node " + ids[i] + " reaped");
            }
        }
    }
}
