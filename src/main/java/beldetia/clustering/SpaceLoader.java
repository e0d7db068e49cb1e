/*
 * Declares one way to build a ChemicalSpace from a fingerprint type, a fingerprint size and a
 * weight array.
 */
package beldetia.clustering;

import java.io.IOException;
import java.sql.SQLException;

public interface SpaceLoader {

	public ChemicalSpace loadSpace(int fpType, int fpSize, float[] weights, boolean verbose) throws IOException, SQLException, InvalidLicenseKeyException;

}
