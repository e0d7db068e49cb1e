package beldetia.util;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Command line query: looks up options in the arguments of a program. Each option found is
 * taken out of the arguments, so that the arguments left over are the program's inputs.
 */
public class CLQ {
    private final ArrayList args;
    private final String usage;

    /**
     * Creates the query.
     *
     * @param args the command line arguments
     * @param usage text shown when an option is wrong, or null
     */
    public CLQ(String[] args, String usage) {
        this.args = new ArrayList(Arrays.asList(args));
        this.usage = usage;
    }

    /**
     * Looks up an option and takes it out of the arguments.
     *
     * @param shortName the short name, e.g. "-c"
     * @param longName the long name, e.g. "--config"
     * @param description a description (not used)
     * @param tokens 1 for a flag, 2 for an option followed by its value
     * @param required true if the option must be given
     * @param multiple not used
     * @return the option, or null if it is absent
     * @throws IllegalArgumentException when a required option or an option's value is missing
     */
    public Parameter lookup(String shortName, String longName, String description, int tokens,
                            boolean required, boolean multiple) {
        for (int i = 0; i < args.size(); i++) {
            String a = (String) args.get(i);
            if (a.equals(shortName) || a.equals(longName)) {
                if (i + tokens > args.size())
                    throw new IllegalArgumentException(error("Missing value of option " + a));
                String value = (tokens > 1 ? (String) args.get(i + 1) : null);
                for (int k = 0; k < tokens; k++)
                    args.remove(i);
                return new Parameter(a, value);
            }
        }
        if (required)
            throw new IllegalArgumentException(error("Missing option " + shortName + ", " + longName));
        return null;
    }

    /**
     * Gets the arguments that no lookup has taken.
     */
    public String[] getRemainingArgs() {
        return (String[]) args.toArray(new String[args.size()]);
    }

    private String error(String msg) {
        return usage != null ? msg + System.getProperty("line.separator") + usage : msg;
    }

    /**
     * An option found on the command line, with its value.
     */
    public static class Parameter {
        private final String name;
        private final String value;

        Parameter(String name, String value) {
            this.name = name;
            this.value = value;
        }

        /** Gets the value. */
        public String getString() {
            return value;
        }

        /**
         * Gets the value as an integer.
         *
         * @throws IllegalArgumentException when the value is not an integer
         */
        public int getInt() {
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Option " + name + " needs an integer: " + value);
            }
        }
    }
}
