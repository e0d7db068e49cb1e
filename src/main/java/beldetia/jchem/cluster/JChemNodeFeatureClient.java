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
        Object[] workers;
        synchronized (workerList) {
            workers = workerList.toArray();
        }
        for (int i = 0; i < workers.length; i++) {
            if (!isAlive(workers[i])) {
                removeWorker(workers[i]);
            }
        }
    }   
     

    /**
     * Adds a worker to the list.
     */
    protected void addWorker(Object worker) {
        synchronized (workerList) {
            workerList.add(worker);
        }
    }

    /**
     * Removes a worker from the list.
     * @return false if it was not listed
     */
    protected boolean removeWorker(Object worker) {
        synchronized (workerList) {
            return workerList.remove(worker);
        }
    }

    /**
     * Tells whether a worker still answers; the client of each feature knows how to ask.
     */
    protected boolean isAlive(Object worker) {
        return true;
    }
}
