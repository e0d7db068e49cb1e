package beldetia.sss;

/**
 * Constants of the structure searches.
 */
public interface SearchConstants {
    /** The names of the search types, indexed by the type number 0..6. */
    String[] SEARCH_MODE_NAMES = {"No screening", "Screening only", "Substructure",
        "Similarity", "Exact", "Duplicate", "Superstructure"};
}
