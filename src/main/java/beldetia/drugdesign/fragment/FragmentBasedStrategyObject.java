package beldetia.drugdesign.fragment;

/**
 * Marks a strategy object that works on fragments.
 */
public interface FragmentBasedStrategyObject {
}
