/*
 * Borrows a Standardizer from StandardizerCache keyed by a config string and returns it on release
 * or when a different config is set. setConfig must come before standardize, since standardize
 * uses the borrowed instance. Checked failures are rethrown as RuntimeException carrying the
 * original stack trace.
 */
package beldetia.jchem.interop.core.beans;

import beldetia.jchem.interop.core.InteropCoreUtil;
import beldetia.reaction.Standardizer;
import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;
import beldetia.util.cache.StandardizerCache;

/**
 * A wrapper class of <code>Standardizer</code> class.
 *
 */
public class StandardizerBean {

    private String config;
    private Standardizer standardizer;


    public String getConfig() {
        return config;
    }


    public void setConfig(String config) {
        if (config == null) {
            throw new RuntimeException("Configuration must not be null");
        }

        // Setting the current config again keeps the borrowed instance instead of recycling and
        // reacquiring it.
        if (this.config != null && config.equals(this.config)) {
            return;
        }

        try {
            // Release runs first, so if the cache lookup fails the bean is left with no config and
            // no standardizer.
            release();
            standardizer = StandardizerCache.getCreateStandardizer(config);
            this.config = config;
        } catch (Exception exc) {
            InteropCoreUtil.throwRtWithStackTrace(exc);
        }

    }


    public void release() {
        // There is nothing to recycle before the first config is set, nor after a release:
        // the cache owns the standardizer then.
        if (config == null) {
            return;
        }
        StandardizerCache.recycleStandardizer(config, standardizer);
        config = null;
        standardizer = null;
    }


    public void standardize(Molecule mol) {
        try {
            standardizer.standardize(mol);
        } catch (SearchException se) {
            InteropCoreUtil.throwRtWithStackTrace(se);
        }
    }

}
