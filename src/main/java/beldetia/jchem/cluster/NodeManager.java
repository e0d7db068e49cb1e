package beldetia.jchem.cluster;

import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

/**
 * Serves the master on a port: it creates an RMI registry there and binds the master under
 * MASTER_NAME, where nodes find it.
 */
public class NodeManager {

    /**
     * Name of the master in the registry.
     */
    public static final String MASTER_NAME = "JChemMasterNode";

    private int port;

    private JChemMasterNodeImpl master;

    private Registry registry;

    public NodeManager(int port, JChemMasterNodeImpl master) {
        this.port = port;
        this.master = master;
    }

    /**
     * Creates the registry on the port and binds the master.
     */
    public void start() throws Exception {
        registry = LocateRegistry.createRegistry(port);
        registry.bind(MASTER_NAME, master);
    }
}
