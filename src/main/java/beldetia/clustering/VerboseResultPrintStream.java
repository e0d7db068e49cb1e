/*
 * Writes clustering results as tab-separated rows to the wrapped PrintStream, and numbers each row
 * with the inherited running index.
 */
package beldetia.clustering;

import java.io.PrintStream;

public class VerboseResultPrintStream extends ResultPrintStream {
	
	VerboseResultPrintStream(PrintStream ps) {
		super(ps);
	}

	public void printHeader(boolean printCentroid) {

		ps.println("idx\tid\tclid\t" + "tc" + "\t" + (printCentroid ? "centr\t" : "") + "neigh");

	}

	public void process(int id, int clusterid, int clustersize, boolean centroid, int numofneighbours) {
		// A cluster of size 1 gets a dashed rule printed above its row.
		if (clustersize == 1) {
			ps.println("-----------------------------------------------------------------------------");
		}
		// Rows always include the centroid column, with @ for a centroid and empty otherwise, so
		// they line up with a header printed with printCentroid true.
		ps.println((++index) + "\t" + id + "\t" + clusterid + "\t" + clustersize + "\t" + (centroid ? "@" : "") + "\t"
				+ numofneighbours);
	}

	public void process(int id, int clusterid, int clustersize, int numofneighbours) {
		if (clustersize == 1) {
			ps.println("-----------------------------------------------------------------------------");
		}
		ps.println((++index) + "\t" + id + "\t" + clusterid + "\t" + clustersize + "\t" + numofneighbours);

	}


}
