/*
 * Holds per-database metadata in package-visible fields with no accessors: index information, a
 * concurrent two-level string map, and cache providers keyed by string.
 */
package com.ibm.nosql.json.api;

import com.ibm.nosql.json.cache.CacheProvider;

import java.util.Hashtable;
import java.util.concurrent.ConcurrentHashMap;

class DBMetaData {
	
      BasicDBObject indexInfo_;
      
      ConcurrentHashMap <String, ConcurrentHashMap <String, String>> queryMap_ = new ConcurrentHashMap <String, ConcurrentHashMap <String, String>>();
      
      Hashtable <String, CacheProvider> cacheProviders_ = new Hashtable <String, CacheProvider>();
      
}
