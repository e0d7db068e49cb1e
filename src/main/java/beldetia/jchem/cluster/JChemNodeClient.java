package beldetia.jchem.cluster;

import beldetia.jchem.cluster.search.client.JcSearchNodeClient;

import java.rmi.RemoteException;

/**
 * The master's handle of one registered node.
 */
public class JChemNodeClient {

    private JChemNode node;

    private JcSearchNodeClient jcSearchNodeClient;

    public JChemNodeClient(JChemNode node) {
        this.node = node;
    }

    /**
     * Returns the CPU's available on the node.
     */
    public int getAvailableProcessors() throws RemoteException {
        return node.getAvailableProcessors();
    }

    /**
     * Returns the client of the node's search service, created on first request.
     */
    public synchronized JcSearchNodeClient getJcSearchNodeClient() throws RemoteException {
        if (jcSearchNodeClient == null) {
            jcSearchNodeClient = new JcSearchNodeClient(node.getJcSearchNode());
        }
        return jcSearchNodeClient;
    }
}
