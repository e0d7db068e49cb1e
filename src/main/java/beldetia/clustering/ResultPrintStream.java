package beldetia.clustering;

import java.io.PrintStream;

/**
 * Prints clustering results as terse tab separated rows: id, cluster id, cluster size, centroid
 * mark ("@") and neighbour count.
 */
public class ResultPrintStream implements ResultProcessor {

    protected PrintStream ps;

    /**
     * Number of rows printed (VerboseResultPrintStream numbers its rows with it).
     */
    protected int index = 0;

    private boolean inRow = false;

    ResultPrintStream(PrintStream ps) {
        this.ps = ps;
    }

    public void printHeader(boolean printCentroid) {
        writeHeader("id\tclid\tclsize\t" + (printCentroid ? "centr\t" : "") + "neigh");
    }

    public void process(int id, int clid, int clsize, boolean centr, int neighbours) {
        setInt(id);
        setInt(clid);
        setInt(clsize);
        setField(centr ? "@" : "");
        setInt(neighbours);
        writeln();
    }

    public void process(int id, int clid, int clsize, int neighbours) {
        setInt(id);
        setInt(clid);
        setInt(clsize);
        setInt(neighbours);
        writeln();
    }

    /**
     * Adds a field to the row.
     */
    public void setInt(int par) {
        setField(String.valueOf(par));
    }

    /**
     * Adds a field to the row.
     */
    public void setFloat(float par) {
        setField(String.valueOf(par));
    }

    /**
     * Ends the row.
     */
    public void writeln() {
        ps.println();
        inRow = false;
        index++;
    }

    public void writeHeader(String s) {
        ps.println(s);
    }

    private void setField(String s) {
        ps.print(inRow ? "\t" + s : s);
        inRow = true;
    }
}
