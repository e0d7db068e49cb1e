/*
 * Runs a cluster master and its nodes in one JVM over RMI on the loopback address, and checks node
 * registration, remote substructure and exact search, worker disposal, and removal of a node whose
 * heartbeats stop. A node joins by being built around a HeartBeatGenerator aimed at the master's
 * port. Registration and removal are not immediate, so the tests poll the master's node list. The
 * master is static and shared by both tests, so each test counts nodes relative to the number
 * present when it starts.
 */
package beldetia.jchem.cluster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.rmi.RemoteException;
import java.rmi.server.RemoteObject;

import org.junit.BeforeClass;
import org.junit.Test;

import beldetia.formats.MolImporter;
import beldetia.jchem.cluster.monitor.HeartBeatGenerator;
import beldetia.jchem.cluster.search.JcSearchNode;
import beldetia.jchem.cluster.search.client.JcSearchNodeClient;
import beldetia.jchem.cluster.search.client.JcSearchNodeWorkerClient;

/**
 * The master and its nodes in this process, over RMI on 127.0.0.1.
 */
public class JChemClusterTest {
    /**
     * The same interval is handed to the master and to every HeartBeatGenerator.
     */
    private static final long INTERVAL = 200;
    private static int port;

    @BeforeClass
    public static void startMaster() throws Exception {
        // Exported stubs carry this host name, so every remote call stays on 127.0.0.1.
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        // Binding port 0 lets the system pick a free port; the socket is closed right away so the
        // master can take that port.
        ServerSocket s = new ServerSocket(0);
        port = s.getLocalPort();
        s.close();
        JChemMasterNodeImpl.start(port, INTERVAL);
    }

    private static JChemNodeClient[] nodes() throws RemoteException {
        return JChemMasterNodeImpl.getInstance().getJChemNodes(null, 0);
    }

    private static void waitForNodeCount(int n) throws Exception {
        // Polls at most 100 times, 50 ms apart, which is about five seconds; the assert after the
        // loop reports the count if it never settled.
        for (int i = 0; i < 100 && nodes().length != n; i++) {
            Thread.sleep(50);
        }
        assertEquals(n, nodes().length);
    }

    @Test
    public void nodeRegistersAndSearches() throws Exception {
        int before = nodes().length;
        new JChemNodeImpl(new HeartBeatGenerator("127.0.0.1", port, INTERVAL));
        waitForNodeCount(before + 1);
        JChemNodeClient node = nodes()[0];
        assertTrue(node.getAvailableProcessors() > 0);

        JcSearchNodeWorkerClient worker = node.getJcSearchNodeClient().createWorker();
        worker.setQuery(MolImporter.importMol("c1ccccc1"));
        // With type 2 the benzene query accepts toluene in both its aromatic and Kekule forms and
        // rejects ethanol.
        worker.setSearchType(2);
        assertTrue(worker.isMatching("Cc1ccccc1"));
        assertTrue(worker.isMatching("CC1=CC=CC=C1"));
        assertFalse(worker.isMatching("CCO"));
        // With type 4 only benzene itself matches, in Kekule form too, and toluene no longer does.
        worker.setSearchType(4);
        assertTrue(worker.isMatching("C1=CC=CC=C1"));
        assertFalse(worker.isMatching("Cc1ccccc1"));
        worker.dispose();
        // After dispose, any call on the worker must end in a RemoteException.
        try {
            worker.isMatching("c1ccccc1");
            fail("disposed worker answered");
        } catch (RemoteException e) {
            // released on the node
        }
    }

    @Test
    public void silentNodeIsReapedAndWorkersShutDown() throws Exception {
        int before = nodes().length;
        HeartBeatGenerator generator = new HeartBeatGenerator("127.0.0.1", port, INTERVAL);
        JChemNodeImpl node = new JChemNodeImpl(generator);
        waitForNodeCount(before + 1);

        // The exported search object is turned into its stub so that a client can be built on it
        // directly, without asking the master.
        JcSearchNodeClient search = new JcSearchNodeClient((JcSearchNode) RemoteObject.toStub(node.getJcSearchNode()));
        JcSearchNodeWorkerClient worker = search.createWorker();
        // Stops the node's workers on the node side, so the next call through the client must
        // fail.
        node.shutdownWorkers();
        try {
            worker.setSearchType(2);
            fail("worker still running after shutdownWorkers");
        } catch (RemoteException e) {
            // stopped
        }
        search.reapWorkers();
        worker.dispose(); // reaped already: no call to the dead remote worker

        // Interrupting the generator stops the heartbeats; the master then drops the node and the
        // count falls back to its starting value.
        generator.interrupt();
        waitForNodeCount(before);
    }
}
