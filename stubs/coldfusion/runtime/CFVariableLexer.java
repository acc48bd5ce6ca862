// Stands in for the host server's runtime class: the rule for a page variable's name.
package coldfusion.runtime;

import java.util.regex.Pattern;

public final class CFVariableLexer {
    private static final String PART = "[\\p{L}_$][\\p{L}\\p{N}_$]*";
    private static final Pattern NAME = Pattern.compile(PART + "(\\." + PART + ")*");

    public static boolean isValidVariableName(String name) {
        return NAME.matcher(name).matches();
    }
}
