/*
 * Checks that StandardizerBean gets its standardizer from StandardizerCache by configuration
 * string and hands it back when the configuration changes or the bean is released. A second
 * release returns nothing. The bean refuses a null configuration and an unparsable one on every
 * attempt. aromaticBonds measures the effect by standardizing phenol and counting bonds of type 4.
 */
package beldetia.jchem.interop.core.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import beldetia.formats.MolImporter;
import beldetia.reaction.Standardizer;
import beldetia.struc.Molecule;
import beldetia.util.cache.StandardizerCache;

public class StandardizerBeanTest {
    /**
     * Phenol is given in Kekulé form, so all 6 ring bonds count only if the standardizer
     * aromatizes it. "query:aromatize" leaves 0.
     */
    private static int aromaticBonds(StandardizerBean bean) throws Exception {
        Molecule m = MolImporter.importMol("OC1=CC=CC=C1");
        bean.standardize(m);
        int n = 0;
        for (int i = 0; i < m.getBondCount(); ++i) {
            n += m.getBond(i).getType() == 4 ? 1 : 0;
        }
        return n;
    }

    @Test
    public void standardizesWithTheConfiguredStandardizer() throws Exception {
        StandardizerBean bean = new StandardizerBean();
        bean.setConfig("aromatize");
        assertEquals(6, aromaticBonds(bean));
        bean.setConfig("query:aromatize");
        assertEquals(0, aromaticBonds(bean));
        // the previous standardizer went back to the cache
        Standardizer recycled = StandardizerCache.getCreateStandardizer("aromatize");
        // Taken out and put back, so that after release the same instance can be checked to reach
        // the cache again.
        StandardizerCache.recycleStandardizer("aromatize", recycled);
        bean.setConfig("aromatize");
        assertEquals(6, aromaticBonds(bean));
        bean.release();
        assertSame(recycled, StandardizerCache.getCreateStandardizer("aromatize"));
        // a released bean gives nothing back a second time: recycled has a new owner now
        bean.setConfig("query:aromatize");
        assertNotSame(recycled, StandardizerCache.getCreateStandardizer("aromatize"));
        try {
            bean.setConfig(null);
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("null"));
        }
        // a refused configuration is refused every time, by this bean and by another
        StandardizerBean[] beans = { bean, bean, new StandardizerBean() };
        for (int i = 0; i < beans.length; ++i) {
            try {
                beans[i].setConfig("aromatize..frobnicate");
                fail();
            } catch (RuntimeException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("frobnicate"));
            }
            // The first bean is released each round, so repeated release is exercised too.
            bean.release();
        }
    }
}
