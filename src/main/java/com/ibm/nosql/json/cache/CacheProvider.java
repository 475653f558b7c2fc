package com.ibm.nosql.json.cache;

import com.ibm.nosql.json.api.DBObject;

import java.util.List;
import java.util.Properties;

/**
 * Caching mechanism.
 */
public interface CacheProvider {
    /**
     * Gets the cached data.
     * @param key key
     * @return data, if successful, or otherwise null
     */
    List<DBObject> get(String key);

    /**
     * Caches data
     * @param key key
     * @param value data to store
     */
    void set(String key, List<DBObject> value);

    /**
     * Initializes caching mechanism.
     * @param props properties
     */
    void init(Properties props);
}
