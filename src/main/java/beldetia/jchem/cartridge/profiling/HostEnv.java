package beldetia.jchem.cartridge.profiling;

import java.io.Serializable;

/**
 * Information about a host: its name, operating system, processors and memory.
 */
public class HostEnv implements Serializable {
    public String hostName;
    public String osName;
    public String osVersion;
    public String osArch;
    public int nrOfProcessors;
    public long maxMemory;

    /** Describes the host this JVM runs on. */
    public HostEnv() {
        try {
            hostName = java.net.InetAddress.getLocalHost().getHostName();
        } catch (java.io.IOException e) {
            hostName = "localhost";
        }
        osName = System.getProperty("os.name");
        osVersion = System.getProperty("os.version");
        osArch = System.getProperty("os.arch");
        nrOfProcessors = Runtime.getRuntime().availableProcessors();
        maxMemory = Runtime.getRuntime().maxMemory();
    }

    /** Copies the information of another host. */
    public HostEnv(HostEnv host) {
        hostName = host.hostName;
        osName = host.osName;
        osVersion = host.osVersion;
        osArch = host.osArch;
        nrOfProcessors = host.nrOfProcessors;
        maxMemory = host.maxMemory;
    }
}
