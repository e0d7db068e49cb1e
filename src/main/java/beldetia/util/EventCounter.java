package beldetia.util;

import java.util.LinkedList;

/**
 * Counts events in a sliding time period and tells whether a maximum count is exceeded.
 */
public class EventCounter {
    private final long period;
    private int maxEventCount = Integer.MAX_VALUE;
    private final LinkedList<Long> times = new LinkedList<Long>();

    /**
     * Creates a counter.
     * @param period the length of the period in milliseconds
     */
    public EventCounter(long period) {
        this.period = period;
    }

    /** Sets the number of events allowed in one period. */
    public synchronized void setMaxEventCount(int max) {
        maxEventCount = max;
    }

    /** Gets the number of events allowed in one period. */
    public synchronized int getMaxEventCount() {
        return maxEventCount;
    }

    /** Gets the number of events in the period that ends now. */
    public synchronized int getNumberOfSearchesForCurrentPeriod() {
        long start = System.currentTimeMillis() - period;
        while (!times.isEmpty() && times.getFirst().longValue() <= start) {
            times.removeFirst();
        }
        return times.size();
    }

    /**
     * Records an event if the maximum allows it.
     * @return false if the period already holds the maximum number of events
     */
    public synchronized boolean addWithCheck() {
        if (getNumberOfSearchesForCurrentPeriod() >= maxEventCount) {
            return false;
        }
        times.addLast(Long.valueOf(System.currentTimeMillis()));
        return true;
    }
}
