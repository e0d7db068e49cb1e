package beldetia.jchem.cluster;

import java.util.ArrayList;
import java.util.List;

public class JChemNodeFeatureClient {
    
    /**
     * Workers held by this client.
     */
    private List workerList = new ArrayList();
        
    /**
     * Go through the list of workers and remove the dead ones.
     */
    public void reapWorkers() {
        
    }   
     
}
