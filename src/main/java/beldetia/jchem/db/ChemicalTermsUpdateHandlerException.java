/*
 * Adds no state to UpdateHandlerException; each constructor passes its message and cause, where
 * given, to the superclass constructor of the same shape.
 */
package beldetia.jchem.db;

/**
 * Exception occurred by the <code>ChemicalTermsUpdateHandler</code> class.
 */
public class ChemicalTermsUpdateHandlerException extends UpdateHandlerException {
    public ChemicalTermsUpdateHandlerException() {
    }


    public ChemicalTermsUpdateHandlerException(String message) {
        super(message);
    }


    public ChemicalTermsUpdateHandlerException(String message, Throwable cause) {
        super(message, cause);
    }


    public ChemicalTermsUpdateHandlerException(Throwable cause) {
        super(cause);
    }
}
