/*
 * Parses a chemical terms expression once into a JEP node, registering three chemistry functions
 * that share one Function class told apart by kind. evaluate_boolean stores the context molecule,
 * converted to CDK, in current, which the functions read while JEP evaluates the node.
 */
package beldetia.jep;

import java.util.Stack;

import org.nfunk.jep.JEP;
import org.nfunk.jep.Node;
import org.nfunk.jep.ParseException;
import org.nfunk.jep.function.PostfixMathCommand;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

import beldetia.jep.context.MolContext;
import beldetia.struc.CDKConverter;
import beldetia.struc.MolAtom;

/**
 * A compiled chemical terms expression: the arithmetic, comparison and logical operators of
 * the expression parser with the chemistry functions mass(), atomCount(), atomCount("N") and
 * ringCount().
 */
public class ChemJEP {
    private final JEP jep = new JEP();
    private final Node node;
    /**
     * Shared per instance: set by each evaluate_boolean before evaluation, so one instance
     * evaluates one molecule at a time.
     */
    private IAtomContainer current;

    ChemJEP(String expression) throws ParseException {
        jep.addStandardFunctions();
        jep.addStandardConstants();
        jep.addFunction("mass", new Function(0));
        jep.addFunction("atomCount", new Function(1));
        jep.addFunction("ringCount", new Function(2));
        // Functions and constants must be registered before parsing, or their names fail to parse.
        node = jep.parse(expression);
    }

    /** Evaluates the expression on the molecule of the context: true if not zero. */
    public boolean evaluate_boolean(MolContext c) throws ParseException {
        current = CDKConverter.toCDK(c.getMolecule());
        Object v = jep.evaluate(node);
        if (!(v instanceof Number)) {
            throw new ParseException("not a logical or numeric value: " + v);
        }
        // A comparison such as mass() > 100 yields 1.0 or 0.0, so true means 1.0.
        return ((Number) v).doubleValue() != 0;
    }

    private class Function extends PostfixMathCommand {
        private final int kind;

        Function(int kind) {
            this.kind = kind;
            // -1 lets atomCount take any argument count, checked by checkStack; mass and ringCount
            // take none.
            numberOfParameters = kind == 1 ? -1 : 0;
        }

        public void run(Stack stack) throws ParseException {
            checkStack(stack);
            double v;
            if (kind == 0) {
                v = AtomContainerManipulator.getMass(current);
            } else if (kind == 2) {
                // Counts the rings of the smallest set of smallest rings.
                v = Cycles.sssr(current).numberOfCycles();
            } else if (curNumberOfParameters == 0) {
                v = current.getAtomCount();
            } else {
                // Converts a symbol such as "N" to its atomic number; atoms with a null atomic
                // number are never counted.
                int atno = MolAtom.numOf(String.valueOf(stack.pop()));
                v = 0;
                for (IAtom a : current.atoms()) {
                    if (a.getAtomicNumber() != null && a.getAtomicNumber().intValue() == atno) {
                        ++v;
                    }
                }
            }
            stack.push(Double.valueOf(v));
        }
    }
}
