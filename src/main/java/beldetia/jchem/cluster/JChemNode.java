package beldetia.jchem.cluster;

import beldetia.jchem.cluster.search.JcSearchNode;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Node competencies.
 * 
 *
 */
public interface JChemNode extends Remote {
      
    /**
     * Return available CPU's for current node.
     * 
     * @return available CPU's
     * @throws RemoteException remote exception
     */
    public int getAvailableProcessors() throws RemoteException;
  
    /**
     * Returns the search service this node offers.
     */
    public JcSearchNode getJcSearchNode() throws RemoteException;
}
