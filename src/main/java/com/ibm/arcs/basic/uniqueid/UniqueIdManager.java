package com.ibm.arcs.basic.uniqueid;

import java.util.HashMap;
import java.util.Set;

/**
 * utility class that assists in the creation/retrieval of various IDs. can be
 * used in lieu of static methods.
 */
public class UniqueIdManager {
	/**
	 * the main map of ID names to ID generators
	 */
	HashMap<String, IUniqueIdGenerator> uniqueIdGenerators = new HashMap<String, IUniqueIdGenerator>();

	/**
	 * private default constructor
	 */
	private UniqueIdManager() {
	}

	/**
	 * the volatile reference to the 'single' instance
	 */
	private static volatile UniqueIdManager _instance = null;

	/**
	 * getInstance method bypasses a SYNCHRONIZED block for all return requests
	 * other than the first, the idea being that we only need to block for
	 * concurrency safety upon creation, and then we can operate
	 * without blocking.
	 * 
	 * @return the base UniqueIdManager
	 */
	public static UniqueIdManager getInstance() {
		// The field is volatile, so this unlocked read sees a fully constructed instance. The
		// second check inside the lock stops two racing threads from each creating one.
		if (_instance != null) { return _instance; }
		synchronized (UniqueIdManager.class) {
			if (_instance == null) {
				_instance = new UniqueIdManager();
			}
		}
		return _instance;
	}

	/**
	 * add a generator to the list of available generators
	 * 
	 * @param uniqueIdKey
	 *            the name of the uniqueIdGenerator
	 * @param uniqueIdValue
	 *            the generator
	 */
	public void addGenerator(
		String uniqueIdKey, IUniqueIdGenerator uniqueIdValue) {
		// The first generator registered under a key wins; later adds for that key are silently
		// ignored. HashMap also accepts a null key.
		synchronized (this) {
			/**
			 * check to make sure no ID of the name uniqueIdKey already
			 * exists
			 */
			if (this.uniqueIdGenerators.containsKey(uniqueIdKey)) {
				/**
				 * nothing to do if we already have a generator with the
				 * name uniqueIdKey
				 */
				return;
			}
			this.uniqueIdGenerators.put(
				uniqueIdKey, uniqueIdValue);
		}
	}

	/**
	 * get a specific generator
	 * 
	 * @param uniqueIdKey
	 *            name of the generator
	 * @return the related generator
	 */
	public IUniqueIdGenerator getGenerator(String uniqueIdKey) {
		synchronized (this) {
			return this.uniqueIdGenerators.get(uniqueIdKey);
		}
	}

	/**
	 * get the set of Strings representing the available
	 * identifiers in this uniqueIdGenerator, keyed by their unique ID names
	 * 
	 * @return set of strings representing the key (names) of the available
	 *         uniqueIdGenerator objects
	 */
	public Set<String> getGeneratorNames() {
		// Returns the map's live key view without the lock, so later adds and removes show up in
		// it.
		return this.uniqueIdGenerators.keySet();
	}

	/**
	 * remove the generator with the given name
	 * 
	 * @param uniqueIdKey
	 *            name of the generator
	 */
	public void removeGenerator(String uniqueIdKey) {
		synchronized (this) {
			this.uniqueIdGenerators.remove(uniqueIdKey);
		}
	}

	/**
	 * get the next unique Id for the passed-in unique ID generator
	 * 
	 * @param uniqueIdKey
	 *            the name of the uniqueIdGenerator
	 * @return the next free ID value as an int
	 */
	public int next(String uniqueIdKey) {
		// An unknown key makes getGenerator return null, and this call then throws
		// NullPointerException.
		return getGenerator(uniqueIdKey).next();
	}
}
