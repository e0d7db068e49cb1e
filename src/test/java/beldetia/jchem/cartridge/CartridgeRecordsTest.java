/*
 * Checks that three cartridge records keep their field values through Java serialization.
 * roundTrip writes an object with ObjectOutputStream into memory and reads a new object back. The
 * checks cover JcsrvHost's host fields filled from a HostEnv plus a JVM version set afterwards,
 * FetchIndexStats' index table, user and JChem table flag, and JcTableInfo's user and operation
 * code.
 */
package beldetia.jchem.cartridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

import beldetia.jchem.cartridge.profiling.HostEnv;
import beldetia.jchem.cartridge.profiling.JcsrvHost;
import beldetia.jchem.cartridge.tunnel.FetchIndexStats;
import beldetia.jchem.cartridge.tunnel.JcTableInfo;
import beldetia.jchem.cartridge.tunnel.UserInfo;

public class CartridgeRecordsTest {
    private static Object roundTrip(Object o) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(b);
        out.writeObject(o);
        out.close();
        // readObject builds a new object, so the assertions see only what passed through the
        // serialized bytes.
        return new ObjectInputStream(new ByteArrayInputStream(b.toByteArray())).readObject();
    }

    @Test
    public void recordsKeepTheirDataThroughSerialization() throws Exception {
        JcsrvHost host = new JcsrvHost(new HostEnv());
        host.jvmVersion = "17";
        host = (JcsrvHost) roundTrip(host);
        // After the trip, osName must equal the running JVM's os.name property.
        assertEquals(System.getProperty("os.name"), host.osName);
        assertTrue(host.nrOfProcessors > 0);
        assertEquals("17", host.jvmVersion);

        FetchIndexStats stats = new FetchIndexStats("S", "IDX", "P1", "IDX_T", "JCPROP",
                new UserInfo("scott"), true);
        stats = (FetchIndexStats) roundTrip(stats);
        assertEquals("IDX_T", stats.indexTblName);
        assertEquals("scott", stats.userInfo.userName);
        // The true flag passed to the constructor must still read as a JChem table.
        assertTrue(stats.isJchemTable());

        JcTableInfo info = new JcTableInfo();
        info.userInfo = new UserInfo("scott");
        info.operation = JcTableInfo.DROP;
        info = (JcTableInfo) roundTrip(info);
        assertEquals("scott", info.userInfo.userName);
        // The DROP operation must come back as 3.
        assertEquals(3, info.operation);
    }
}
