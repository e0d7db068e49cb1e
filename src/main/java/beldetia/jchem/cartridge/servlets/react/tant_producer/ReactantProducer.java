/*
 * Source that hands out reactants one at a time, which can be restarted and then released.
 */
package beldetia.jchem.cartridge.servlets.react.tant_producer;

import beldetia.jchem.cartridge.servlets.react.Reactant;

public interface ReactantProducer {
    public Reactant nextReactant() throws Exception;

    public void restart() throws Exception;

    public void cleanup();
    
}
