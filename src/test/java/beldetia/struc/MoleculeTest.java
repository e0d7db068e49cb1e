package beldetia.struc;

import static org.junit.Assert.assertEquals;

import beldetia.formats.MolImporter;

import org.junit.Test;

public class MoleculeTest {

    /** After a cut, aromatic atoms get their hydrogens: pyrrole-type N and S keep theirs. */
    @Test
    public void valenceCheckOfAromaticAtoms() throws Exception {
        Molecule m = MolImporter.importMol("CC(=O)c1c[nH]c2ccccc12.c1ccsc1.c1ccncc1");
        m.aromatize();
        m.removeEdge(2);
        m.valenceCheck();
        assertEquals("CC=O.c1c[nH]c2ccccc12.c1ccsc1.c1ccncc1", m.toFormat("smiles"));
    }
}
