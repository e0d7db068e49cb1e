/*
 * Declares a sink for per-compound clustering results: a header, one record per compound giving
 * cluster id, cluster size and neighbour count, plus row-building calls for int and float values
 * ended by writeln.
 */
package beldetia.clustering;

import java.sql.SQLException;

public interface ResultProcessor {


    public void printHeader(boolean cid);


    /**
     * Adds a centroid flag to the fields of the overload below.
     */
    public void process(int id, int clid, int clsize, boolean centr, int neighbours) throws SQLException;


    public void process(int id, int clid, int clsize, int neighbours) throws SQLException;


    public void setInt(int par) throws SQLException;


    public void setFloat(float par) throws SQLException;


    public void writeln() throws SQLException;


    public void writeHeader(String s);

}
