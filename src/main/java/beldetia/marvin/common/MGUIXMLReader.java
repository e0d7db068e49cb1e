/*
 * Builds objects by reflection from an XML tag stream. readObject resolves the element's class
 * property against a fixed list of permitted classes, creates the instance through an optional
 * constructor element or the no-argument constructor, and then runs each call element as a public
 * method invocation. readArgs, readArg, readArray and readElem turn the argument elements into
 * parallel arrays of parameter classes and values, which must match a public signature exactly.
 * The reading methods share the inherited tag cursor, so each reads the current tag's properties
 * before moving past it. All parse, lookup and reflection failures reach the caller as
 * IOException.
 */
package beldetia.marvin.common;

import beldetia.marvin.io.PositionedInputStream;
import beldetia.marvin.modules.XmlImport;
import beldetia.marvin.util.text.ColorParser;
import beldetia.struc.MPoint;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class MGUIXMLReader extends XmlImport {
        
    // Maps short class names to fully qualified class names.
    private static Hashtable CLASS_HASH;
        
    static {
        // Each entry is keyed by the text after the last dot, so nested classes keep their $ part:
        // beldetia.struc.MPoint is stored under MPoint and ArrowSM$Regular under ArrowSM$Regular.
        // The table is both the whitelist for findObjectClass and the short-name lookup for
        // findClass.
        StringTokenizer st = new StringTokenizer(
            "beldetia.struc.MPoint " +
                "beldetia.struc.graphics.MEFlow " +
                "beldetia.struc.graphics.MPolyline " +
                "beldetia.struc.graphics.MRectangle " +
                "beldetia.struc.graphics.MTextBox " +
                "beldetia.marvin.sketch.modules.ArrowSM " +
                "beldetia.marvin.sketch.modules.ArrowSM$Regular " +
                "beldetia.marvin.sketch.modules.ArrowSM$TwoHeaded " +
                "beldetia.marvin.sketch.modules.EFlow1SM " +
                "beldetia.marvin.sketch.modules.EFlowSM " +
                "beldetia.marvin.sketch.modules.LineSM " +
                "beldetia.marvin.sketch.modules.PolylineSM " +
                "beldetia.marvin.sketch.modules.RectangleSM " +
                "beldetia.marvin.sketch.modules.TextBoxSM"
            );
        Hashtable h = new Hashtable();
        while (st.hasMoreTokens()) {
            String fullname = st.nextToken();
            int i = fullname.lastIndexOf('.');
            String shortname = fullname.substring(i + 1);
            h.put(shortname, fullname);
        }
        CLASS_HASH = h;
    }
        
    /**
     * Wraps the caller's stream in a PositionedInputStream and passes it to the inherited
     * initImport before any tag can be read.
     */
    public MGUIXMLReader(InputStream is) throws IOException {
        initImport(new PositionedInputStream(is));
    }
        
    /**
     * Delegates to the line count kept by the inherited input stream.
     */
    public int getLineCount() {
        return inputStream.getLineCount();
    }
        
    /**
     * Expects the current tag to be the opening element named tagname, and reads its id and class
     * before any further tag is consumed. Tags other than constructor and call inside the element
     * are skipped, and the loop also ends without error if the stream runs out. The object is
     * appended to objs and stored in hash under its id when one is given, replacing any earlier
     * object with the same id; either collection may be null.
     */
    public void readObject(String tagname, Class baseClass, 
            Vector objs, Hashtable hash) 
    throws IOException {
        String id = getTagProperty("id");
        Class clazz = findObjectClass(getTagProperty("class"));
        // The class is checked before anything is built, so a permitted class of the wrong kind
        // fails without running any constructor.
        if (!baseClass.isAssignableFrom(clazz)) {
            throw new IOException("" + baseClass + " is not assignable from " 
                + clazz);
        }
        Object obj = null;
        // A self-closing element has no children and falls through to the no-argument constructor
        // below.
        if (!isTagSingle()) {
            String tag;
            while ((tag = readNextTag()) != null) {
                if (tag.equalsIgnoreCase(tagname) && isTagClosing() &&
                        !isTagSingle()) {
                    break;
                }
                if (tag.equalsIgnoreCase("constructor")) {
                    // A constructor element is accepted only while no object exists; because a
                    // call creates the object with the no-argument constructor, a constructor that
                    // follows any call is also rejected here.
                    if (obj != null) {
                        throw new IOException("" + tagname 
                        + " " + id + " already constructed");
                    }
                    obj = construct(clazz);
                } else if (tag.equalsIgnoreCase("call")) {
                    if (obj == null) {
                        try {
                            obj = clazz.newInstance();
                        } catch (IllegalAccessException ex) {
                            throw new IOException("" + clazz 
                            + ": illegal constructor access");
                        } catch (InstantiationException ex) {
                            throw new IOException(ex.toString());
                        }
                    }
                    readCall(clazz, obj);
                }
            }
        }
        // Reached when the element had no constructor or call children, for example a self-closing
        // element, so the class needs a public no-argument constructor.
        if (obj == null) {
            try {
                obj = clazz.newInstance();
            } catch (IllegalAccessException ex) {
                throw new IOException("illegal access of constructor for " 
                    + clazz);
            } catch (InstantiationException ex) {
                throw new IOException(ex.toString());
            }
        }
        if (objs != null) {
            objs.addElement(obj);
        }
        if (hash != null && id != null) {
            hash.put(id, obj);
        }
    }
        
    /**
     * The method name must be read from the call tag before readArgs moves the cursor past it.
     * getMethod finds public methods only, and the declared parameter types must equal the decoded
     * argument classes. An exception thrown by the invoked method is rethrown as an IOException
     * carrying its text, and the return value is discarded.
     */
    private void readCall(Class clazz, Object obj)
    throws IOException {
        String name = getTagProperty("name");
        Object[] args = readArgs("call");
            
        try {
            Class[] classes = (Class[]) args[0];
            Object[] values = (Object[]) args[1];
            Method method = clazz.getMethod(name, classes);
            method.invoke(obj, values);
            return;
        } catch (NoSuchMethodException ex) {
            throw new IOException("" + clazz.toString() + "." + name 
                + ": method not found");
        } catch (IllegalAccessException ex) {
            throw new IOException("" + clazz.toString() + "." + name 
                + ": illegal method access");
        } catch (InvocationTargetException ex) {
            throw new IOException(ex.toString());
        }
    }
        
    /**
     * Reads the arguments up to the closing constructor tag and picks the public constructor whose
     * parameter types equal their classes, e.g. two double args select a (double, double)
     * constructor.
     */
    private Object construct(Class clazz) 
    throws IOException {
        Object[] args = readArgs("constructor");
            
        try {
            Class[] classes = (Class[]) args[0];
            Object[] values = (Object[]) args[1];
            Constructor constr = clazz.getConstructor(classes);
            return constr.newInstance(values);
        } catch (NoSuchMethodException ex) {
            throw new IOException("constructor not found for " + clazz);
        } catch (IllegalAccessException ex) {
            throw new IOException("illegal access of constructor for " 
                + clazz);
        } catch (InstantiationException ex) {
            throw new IOException(ex.toString());
        } catch (InvocationTargetException ex) {
            throw new IOException(ex.toString());
        }
    }
        
    // Returns { argument classes, argument values }.
    private Object[] readArgs(String tagname) 
    throws IOException {
        // Only arg children are collected, and any other tag before the closing tagname is
        // skipped. The two vectors grow in step, so index i of both arrays describes the same
        // argument; with no args both arrays are empty and the no-argument member is chosen.
        Vector classes = new Vector();
        Vector values = new Vector();
        String tag;
        while ((tag = readNextTag()) != null) {
            if (tag.equalsIgnoreCase(tagname) && isTagClosing() &&
                    !isTagSingle()) {
                break;
            }
            if (tag.equalsIgnoreCase("arg")) {
                Object[] r = readArg();
                classes.addElement(r[0]);
                values.addElement(r[1]);
            }
        }
        Class[] clarr = new Class[classes.size()];
        Object[] valarr = new Object[values.size()];
        classes.copyInto(clarr);
        values.copyInto(valarr);
        return new Object[] { clarr, valarr };
    }
        
    /**
     * A self-closing arg is decoded from its own properties, with parse taking precedence over
     * class and value; an arg with content must hold exactly one array element.
     */
    private Object[] readArg() 
    throws IOException {
        String type = getTagProperty("class");
        String value = getTagProperty("value");
        String parse = getTagProperty("parse");
        if (isTagSingle()) {
            if (parse != null) {
                Object[] r = parseParseProperty(parse);
                // parseParseProperty returns null for unrecognised text, which falls through to
                // the error below instead of trying class and value.
                if (r != null) {
                    return r;
                }
            } else if (type != null && value != null) {
                if (type.equals("String")) {
                    return new Object[] {
                        String.class,
                        value
                    };
                }
                // int maps to the primitive int.class, so the target parameter must be declared
                // int; reflection unboxes the Integer when the member is invoked.
                if (type.equals("int")) {
                    return new Object[] {
                        int.class, decodeInteger(value)
                    };
                }
                if (type.equals("double")) {
                    return new Object[] {
                        double.class, decodeDouble(value)
                    };
                }
                if (type.equals("Color")) {
                    return new Object[] {
                        Color.class,
                        decodeColor(value)
                    };
                }
                throw new IOException("value \"" + value 
                    + "\" cannot be parsed, " + type + " is unknown");
            }
            throw new IOException("arg cannot be parsed, type=" + type 
                + ", value=" + value + ", parse=" + parse);
        }
            
        String tag;
        Object[] array = null;
        while ((tag = readNextTag()) != null) {
            if (tag.equalsIgnoreCase("arg") && isTagClosing() &&
                    !isTagSingle()) {
                break;
            }
            if (tag.equalsIgnoreCase("array")) {
                if (array != null) {
                    throw new IOException("an array is already defined in arg");
                }
                array = readArray();
            } else {
                throw new IOException(tag + " is not allowed in arg");
            }
        }
        // An arg with content but no array, including one cut off by the end of the stream, is
        // rejected.
        if (array == null) {
            throw new IOException("empty arg element");
        }
        return array;
    }

    /**
     * The element class comes from findClass, not findObjectClass, so any full name or any short
     * name in CLASS_HASH is accepted. The returned class is the array type itself: class MPoint
     * with two elem children gives an MPoint[2] together with MPoint[].class, which matches a
     * parameter declared MPoint[].
     */
    private Object[] readArray() 
    throws IOException {
        Vector values = new Vector();
        String type = getTagProperty("class");
        Class clazz = findClass(type);
        String tag;
        while ((tag = readNextTag()) != null) {
            if (tag.equalsIgnoreCase("array") && isTagClosing() &&
                    !isTagSingle()) {
                break;
            }
            if (tag.equalsIgnoreCase("elem")) {
                Object v = readElem(clazz);
                values.addElement(v);
            } else {
                throw new IOException("unknown tag \"" + tag 
                    + "\" in array");
            }
        }
        // Elements keep document order, and Array.set unwraps each value when the component type
        // is primitive.
        Object valarr = Array.newInstance(clazz, values.size());
        for (int i = 0; i < values.size(); ++i) {
            Object elem = values.elementAt(i);
            Array.set(valarr, i, elem);
        }
        return new Object[] { valarr.getClass(), valarr };
    }

    /**
     * Decodes one elem using the array's component class instead of a class property. parse must
     * succeed when present, and value is converted only for String, Integer or int, Double or
     * double, and Color.
     */
    private Object readElem(Class clazz)
    throws IOException {
        String value = getTagProperty("value");
        String parse = getTagProperty("parse");
        if (isTagSingle()) {
            if (parse != null) {
                Object[] r = parseParseProperty(parse);
                if (r != null) {
                    return r[1];
                }
                throw new IOException("parse property cannot be parsed");
            } else if (value != null) {
                if (String.class.equals(clazz)) {
                    return value;
                }
                if (Integer.class.equals(clazz) ||
                        int.class.equals(clazz)) {
                    return decodeInteger(value);
                }
                if (Double.class.equals(clazz) ||
                        double.class.equals(clazz)) {
                    return decodeDouble(value);
                }
                if (Color.class.equals(clazz)) {
                    return decodeColor(value);
                }
                throw new IOException("value cannot be parsed, " 
                    + clazz + " is unknown");
            }
            throw new IOException("neither parse nor value specified");
        }
            
        String tag;
        // An elem with content is never accepted: the loop consumes tags up to its closing tag,
        // and the method then always throws.
        while ((tag = readNextTag()) != null) {
            if (tag.equalsIgnoreCase("elem") && isTagClosing() &&
                    !isTagSingle()) {
                break;
            }
        }
        throw new IOException("elem cannot be parsed" 
            + ", value=" + value + ", parse=" + parse);
    }
        
    /**
     * Recognises only text starting with "MPoint " followed by two numbers, e.g. "MPoint 3 4.5"
     * gives {MPoint.class, new MPoint(3.0, 4.5)}; tokens after the second number are ignored. Any
     * other text returns null so that each caller reports its own error.
     */
    private Object[] parseParseProperty(String parse) 
    throws IOException {
        Object[] r = new Object[2];
        if (parse.startsWith("MPoint ")) {
            r[0] = MPoint.class;
            StringTokenizer st = new StringTokenizer(parse);
            st.nextToken();
            try {
                double x = Double.valueOf(st.nextToken()).doubleValue();
                double y = Double.valueOf(st.nextToken()).doubleValue();
                r[1] = new MPoint(x, y);
                return r;
            } catch (NumberFormatException ex) {
                throw new IOException("cannot parse " + parse);
            }
        }
        return null;
    }
        
    // Falls back to a static field reference of the form "Class.FIELD".
    private Integer decodeInteger(String str)
    throws IOException {
        try {
            // Plain decimal text is tried first; if that fails the text is split as Class.FIELD,
            // e.g. "MPoint.X" gives class MPoint and field X, which getField finds only when it is
            // public.
            return Integer.valueOf(str);
        } catch (NumberFormatException ex) {
            String[] parts = { str };
            Class clazz = findClass(parts);
            String fieldName = parts[0];
            try {
                Field f = clazz.getField(fieldName);
                return new Integer(f.getInt(null));
            } catch (IllegalAccessException ex1) {
                throw new IOException(str + ": illegal access");
            } catch (NoSuchFieldException ex1) {
                throw new IOException(str 
                    + ": field does not exist");
            }
        }
    }
        
    // Falls back to a static field reference of the form "Class.FIELD".
    private Double decodeDouble(String str)
    throws IOException {
        try {
            // Same fallback as decodeInteger, but the field is read with getDouble, so a numeric
            // field of a narrower type is widened to double.
            return Double.valueOf(str);
        } catch (NumberFormatException ex) {
            String[] parts = { str };
            Class clazz = findClass(parts);
            String fieldName = parts[0];
            try {
                Field f = clazz.getField(fieldName);
                return new Double(f.getDouble(null));
            } catch (IllegalAccessException ex1) {
                throw new IOException(str + ": illegal access");
            } catch (NoSuchFieldException ex1) {
                throw new IOException(str 
                    + ": field does not exist");
            }
        }
    }

    private Color decodeColor(String str) 
    throws IOException {
        try {
            // ColorParser's IllegalArgumentException is converted so that this decoding failure,
            // like the others, reaches the caller as an IOException.
            return ColorParser.parseColor(str);
        } catch (IllegalArgumentException ex) {
            throw new IOException("" + str + ": color cannot be parsed");
        }
    }

    // Resolves the class part of "Class.member" and replaces parts[0]
    // with the member name.
    private Class findClass(String[] parts) 
    throws IOException {
        String v = parts[0];
            
        // The last dot separates class from member, so "beldetia.struc.MPoint.X" resolves
        // beldetia.struc.MPoint by full name while "MPoint.X" resolves MPoint through CLASS_HASH.
        // Text with no dot, or with only a leading dot, is rejected.
        int i = v.lastIndexOf('.');
        if (i > 0) {
            String name = v.substring(0, i);
            Class clazz = findClass(name);
            if (clazz != null) {
                parts[0] = v.substring(i + 1);
                return clazz;
            }
        }

        throw new IOException("Class not found for " + v);
    }
        
    // Only the classes listed in CLASS_HASH may be instantiated and called.
    private Class findObjectClass(String name)
    throws IOException {
        // Both short names (keys) and full names (values) are accepted, e.g. TextBoxSM or
        // beldetia.marvin.sketch.modules.TextBoxSM. A null name skips this check but then fails in
        // findClass, which cannot resolve it.
        if (name != null && !CLASS_HASH.containsKey(name)
                && !CLASS_HASH.contains(name)) {
            throw new IOException("" + name + ": class not allowed");
        }
        return findClass(name);
    }
        
    private Class findClass(String name) 
    throws IOException {
        String fullname = name;
        // Names without a dot are treated as short names and looked up in CLASS_HASH, so an
        // unlisted short name yields null and ends in the not-found error; dotted names go
        // straight to Class.forName.
        if (name != null && name.indexOf('.') < 0) {
            fullname = (String)CLASS_HASH.get(name);
        }
        if (fullname != null) {
            try {
                return Class.forName(fullname);
            } catch (ClassNotFoundException ex) {}
        }
        throw new IOException("" + name + ": class not found");
    }

}
