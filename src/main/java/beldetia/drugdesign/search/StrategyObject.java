package beldetia.drugdesign.search;

/**
 * The base of the objects that a fragment-based design strategy is built from.
 */
public abstract class StrategyObject {
}
