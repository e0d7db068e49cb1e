package beldetia.marvin.modules.nameexport;

import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * The name export module: MolExporter's format "name". Gives the systematic name of a
 * molecule; a molecule of several fragments gets one name per fragment, separated by "; ".
 */
public class NameExportModule {

	public NameExportModule() {
	}

	/** Names a molecule; a structure the module cannot name gives an IOException. */
	public String convert(Molecule mol) throws IOException {
		for(int i = 0; i < mol.getAtomCount(); i++)
			if(mol.getAtom(i).getCharge() != 0 || mol.getAtom(i).getMassno() != 0)
				throw new IOException("cannot name: charged atom or isotope");
		Molecule m = (Molecule) mol.clone();
		for(int i = 0; i < m.getAtomCount(); i++) {
			// a hydrogen count off the default valence ([CH] in a ring) is no parent hydride
			int h = m.getAtom(i).getImplicitHcount();
			m.getAtom(i).valenceCheck();
			if(m.getAtom(i).getImplicitHcount() != h)
				throw new IOException("cannot name: unusual valence");
		}
		for(int i = m.getAtomCount(); --i >= 0; )
			if(m.getAtom(i).getAtno() == 1 && m.getAtom(i).getEdgeCount() == 1
				&& m.getAtom(i).getLigand(0).getAtno() != 1)
				m.removeAtom(m.getAtom(i));
		if(m.getAtomCount() == 0)
			throw new IOException("cannot name: no heavy atoms");
		try {
			Part[] parts = new TopologyAnalyser(m).analyse();
			StringBuffer sb = new StringBuffer();
			for(int i = 0; i < parts.length; i++)
				sb.append(i > 0 ? "; " : "").append(parts[i].getName());
			return sb.toString();
		} catch(RuntimeException e) {
			throw new IOException(e.getMessage(), e);
		}
	}
}
