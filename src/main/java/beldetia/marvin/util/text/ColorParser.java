package beldetia.marvin.util.text;

import java.awt.Color;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Parses colors from text.
 */
public class ColorParser {
    /**
     * Parses a color: a number such as "#ff0000" or "0xff0000", or the name of a
     * java.awt.Color constant such as "red" or "darkGray", in any case.
     * @param s the text
     * @return the color
     * @throws IllegalArgumentException if the text is not a color
     */
    public static Color parseColor(String s) {
        s = s.trim();
        if (s.startsWith("#") || s.startsWith("0x") || s.startsWith("0X")) {
            return Color.decode(s);
        }
        Field[] fields = Color.class.getFields();
        for (int i = 0; i < fields.length; ++i) {
            Field f = fields[i];
            if (f.getType() == Color.class && Modifier.isStatic(f.getModifiers())
                    && f.getName().replace("_", "").equalsIgnoreCase(s)) {
                try {
                    return (Color) f.get(null);
                } catch (IllegalAccessException ex) {
                    break;
                }
            }
        }
        throw new IllegalArgumentException(s + ": not a color");
    }
}
