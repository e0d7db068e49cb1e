package beldetia.jchem.db;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The structure caches of the tables searched in this JVM, with the limits of their memory and
 * of their unused time.
 */
public class CachePool {
    /** The caches by table name. */
    Hashtable<String, StructureCache> cacheHash = new Hashtable<String, StructureCache>();

    private long maxCacheSize = -1;
    private long minNonCachedMemory = 0;
    private long expirationMillis = 96L * 3600000L;

    /** Creates an empty pool. */
    public CachePool() {
    }

    /** Gets the cached tables: table name to its StructureCache. */
    public Hashtable getCachedTables() {
        return (Hashtable) cacheHash.clone();
    }

    /** Drops every cache. */
    public synchronized void clear() {
        cacheHash.clear();
    }

    /** Gets the estimated memory of all caches in bytes. */
    public long getTotalCacheSize() {
        long size = 0;
        for (Enumeration<StructureCache> e = cacheHash.elements(); e.hasMoreElements();) {
            size += e.nextElement().getEstimatedMemorySize();
        }
        return size;
    }

    /**
     * Sets the memory limits.
     * @param maxCacheSizeMB the most memory of all caches in MB, -1: no limit
     * @param minNonCachedMemoryMB the memory to leave free in MB, -1: none
     */
    public void setMemSize(int maxCacheSizeMB, int minNonCachedMemoryMB) {
        maxCacheSize = maxCacheSizeMB < 0 ? -1 : maxCacheSizeMB * 1048576L;
        minNonCachedMemory = minNonCachedMemoryMB < 0 ? 0 : minNonCachedMemoryMB * 1048576L;
    }

    /** Sets the time after which an unused cache is dropped, in hours. */
    public void setExpirationTime(double hours) {
        expirationMillis = (long) (hours * 3600000L);
    }

    /** Gets the cache of a table, null if none; caches unused for too long are dropped first. */
    public synchronized StructureCache getCache(String table) {
        long now = System.currentTimeMillis();
        for (Enumeration<String> e = cacheHash.keys(); e.hasMoreElements();) {
            String t = e.nextElement();
            StructureCache c = cacheHash.get(t);
            if (!c.isInUse() && now - c.getLastUse() > expirationMillis) {
                cacheHash.remove(t);
            }
        }
        return cacheHash.get(table);
    }

    /** Adds the cache of a table. */
    public synchronized void put(String table, StructureCache cache) {
        cacheHash.put(table, cache);
    }

    /** Tells whether a cache of a number of bytes more fits into the limits. */
    boolean fits(long bytes) {
        Runtime rt = Runtime.getRuntime();
        long free = rt.maxMemory() - rt.totalMemory() + rt.freeMemory();
        return (maxCacheSize < 0 || getTotalCacheSize() + bytes <= maxCacheSize)
                && free - bytes >= minNonCachedMemory;
    }
}
