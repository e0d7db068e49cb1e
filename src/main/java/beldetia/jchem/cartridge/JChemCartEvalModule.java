/*
 * Contract for evaluating a postfix expression against a text, giving a boolean answer.
 */
package beldetia.jchem.cartridge;

public interface JChemCartEvalModule {
    public boolean eval(Object postfixExpr, String txt) throws Exception;
}
