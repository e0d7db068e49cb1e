package beldetia.jchem.cartridge.profiling;

import java.io.Serializable;

/**
 * POJO to hold information about the JVM running the jcservlet.
 */
public class JcsrvHost extends HostEnv implements Serializable {
    
    public String jvmVersion;
    public String jcsrvContainer;
    public String jchemVersion;
    public int nrOfThreadsPerOp;
    
    /**
     * Fills the inherited HostEnv part from host; the JVM fields stay null or 0 until set.
     */
    public JcsrvHost(HostEnv host) {
        super(host);
    }
    
}
