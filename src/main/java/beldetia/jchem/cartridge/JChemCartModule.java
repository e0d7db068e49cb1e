package beldetia.jchem.cartridge;

/**
 * The result is untyped; callers must know each function's return type.
 */
public interface JChemCartModule {
    
    /**
     * JCartridge API function. Gets the function name and 
     * params list and works with them.
     * @param args function name and params
     * @return results of some operation
     * @throws Exception exception
     */
    public Object doFunc(String args[]) throws Exception;
}
