package beldetia.jchem.cluster.search.server;

import beldetia.formats.MolImporter;
import beldetia.jchem.cluster.search.JcSearchNodeWorker;
import beldetia.jchem.cluster.util.RmiUtil;
import beldetia.sss.search.MolSearch;
import beldetia.struc.Molecule;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

/**
 * A search worker of a node: it matches its query against the structures it is given, through
 * MolSearch, with the search type set (as MolSearch takes it: 2 substructure, 4 exact).
 */
public class JcSearchNodeWorkerImpl extends UnicastRemoteObject implements JcSearchNodeWorker, LocalJcSearchWorker {

    private JcSearchNodeImpl owner;

    private MolSearch search = new MolSearch();

    JcSearchNodeWorkerImpl(JcSearchNodeImpl owner) throws RemoteException {
        super(0, RmiUtil.getInterruptibleRMISocketFactory(), RmiUtil.getInterruptibleRMISocketFactory());
        this.owner = owner;
    }

    public synchronized void setQuery(Molecule query) {
        query.aromatize();
        search.setQuery(query);
    }

    public synchronized void setSearchType(int searchType) {
        search.setSearchType(searchType);
    }

    /**
     * Reads the structure (SMILES, molfile, ...) and tells whether the query matches it.
     * @throws IllegalArgumentException if the structure cannot be read or no query is set
     */
    public synchronized boolean isMatching(String structure) {
        try {
            Molecule target = MolImporter.importMol(structure);
            target.aromatize();
            search.setTarget(target);
            return search.isMatching();
        } catch (Exception e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * Unexports the worker and removes it from its node.
     */
    public void dispose() throws RemoteException {
        owner.remove(this);
        UnicastRemoteObject.unexportObject(this, true);
    }
}
