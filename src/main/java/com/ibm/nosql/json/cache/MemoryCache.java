/*
 * Keeps copies of query results in memory, each stamped with the time it was stored. The table
 * sits behind a SoftReference, so the garbage collector may drop all entries at once when memory
 * is short. A read returns an entry only while it is younger than the timeout, and removes it
 * otherwise. Until init sets the timeout it is 0, so reads miss.
 */
package com.ibm.nosql.json.cache;

import com.ibm.nosql.json.api.DBException;
import com.ibm.nosql.json.api.DBObject;
import com.ibm.nosql.json.resources.Messages;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

/**
 * JVM memory caching mechanism.
 */
public class MemoryCache implements CacheProvider {
    static class CacheEntry {
        long cacheTime_;
        List<DBObject> data_;
    }

    SoftReference<Hashtable<String, CacheEntry>> cache_ = new SoftReference<Hashtable<String, CacheEntry>>(new Hashtable<String, CacheEntry>());
    long timeoutMillis_;

    @Override
    public List<DBObject> get(String key) {
        Hashtable<String, CacheEntry> ht = cache_.get();
        if (ht != null) {
            CacheEntry entry = ht.get(key);
            if (entry != null) {
                long currTime = System.currentTimeMillis();
                // With a timeout of 30 s (30000 ms), an entry stored at t=1000 is returned up to
                // t=30999 and removed from t=31000 on.
                if ((entry.cacheTime_ + timeoutMillis_) > currTime) {
                    return entry.data_;
                }
                ht.remove(key);
            }
        }
        return null;
    }

    @Override
    public void init(Properties props) {
        if (props == null)
            return;

        String timeoutStr = props.getProperty("nosql.cache.Timeout");
        try {
            // Multiplying by 1000L does the math in long, so large second counts don't overflow. A
            // missing property reaches parseInt as null and fails as DBException.
            timeoutMillis_ = Integer.parseInt(timeoutStr) * 1000L;
        }
        catch (NumberFormatException ex) {
            throw new DBException(Messages.getText("TXT_0118", getClass().getCanonicalName()), ex);
        }
    }

    @Override
    public void set(String key, List<DBObject> value) {
        CacheEntry ce = new CacheEntry();
        ce.cacheTime_ = System.currentTimeMillis();
        // The list is copied, so later changes to the caller's list don't reach the cache.
        ce.data_ = new ArrayList<DBObject>(value);
        Hashtable<String, CacheEntry> ht = cache_.get();
        // The collector has cleared the table, so a new one is made and wrapped.
        if (ht == null) {
            ht = new Hashtable<String, CacheEntry>();
            cache_ = new SoftReference<Hashtable<String, CacheEntry>>(ht);
        }
        ht.put(key, ce);
    }
}
