/*
 * Loads a fragment file together with the Fragmenter configuration that defines its attachment
 * types. It then looks up the indices of the amide:1 and amide:2 types and prints three selections
 * built from those indices. The select methods take these integer indices, which come from this
 * database's own connection types.
 */
import beldetia.drugdesign.fragment.FragmentConnectionTypes;
import beldetia.drugdesign.fragment.FragmentDB;
import beldetia.drugdesign.fragment.FragmentEnumeration;
import beldetia.drugdesign.fragment.FragmentedMolecule;

/**
 * Loads a fragment library written by the Fragmenter and prints some selections.
 * Arguments (optional): the fragment file, the Fragmenter configuration.
 */
public class FragmentDBExample {
    public static void main(String[] args) throws Exception {
        String fragments = args.length > 0 ? args[0] : "examples/fragments.cxsmiles";
        String config = args.length > 1 ? args[1] : "src/main/resources/beldetia/reaction/Fragmenter.xml";
        FragmentDB db = new FragmentDB(fragments, config, 2);
        FragmentConnectionTypes types = db.getFragmentConnectionTypes();
        // getRecord looks a type up by its name; the select calls below use its index.
        int amide1 = types.getRecord("amide:1").getIndex();
        int amide2 = types.getRecord("amide:2").getIndex();
        System.out.println(db.getFragmentCount() + " fragments found at least twice, "
                + types.getCount() + " attachment types:");
        System.out.print(types);
        print("Exactly one attachment, amide:2:", db.selectExact(new int[] {amide2}, 1));
        print("At least one amide:1, 1 to 3 attachments:", db.selectAtLeast(new int[] {amide1}, 1, 3));
        // Count 2 with the '=' comparison selects fragments with exactly two amide:2 attachments,
        // as the title says.
        print("Exactly two amide:2:", db.selectOneConn(amide2, 2, '='));
    }

    /**
     * Drains the enumeration, printing each fragment's name and CXSMILES; afterwards it has no
     * more elements.
     */
    static void print(String title, FragmentEnumeration fe) {
        System.out.println(title);
        while (fe.hasMoreElements()) {
            FragmentedMolecule m = fe.nextMolecule(false);
            System.out.println("  " + m.getName() + ": " + m.toFormat("cxsmiles"));
        }
    }
}
