package beldetia.jep;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.regex.Matcher;

import org.nfunk.jep.ParseException;

import beldetia.reaction.Standardizer;

/**
 * Compiles chemical terms expressions. A configuration file (a properties file) may define
 * named expressions, name=expression, that other expressions use by name.
 */
public class Evaluator {
    private final Properties definitions = new Properties();

    /**
     * Creates an evaluator.
     * @param config the configuration file, or null
     * @param standardizer the standardizer of the molecules, which come to evaluate_boolean
     * standardized already
     */
    public Evaluator(File config, Standardizer standardizer) throws ParseException {
        if (config != null) {
            try {
                InputStream in = new FileInputStream(config);
                try {
                    definitions.load(in);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                throw new ParseException("cannot read " + config + ": " + e.getMessage());
            }
        }
    }

    /**
     * Compiles an expression.
     * @param expression the expression; names defined in the configuration are replaced by
     * their expressions
     * @param contextClass the class of the context it is evaluated in
     */
    public ChemJEP compile(String expression, Class contextClass) throws ParseException {
        for (Enumeration e = definitions.propertyNames(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            expression = expression.replaceAll("\\b" + name + "\\b",
                    Matcher.quoteReplacement("(" + definitions.getProperty(name) + ")"));
        }
        return new ChemJEP(expression);
    }
}
