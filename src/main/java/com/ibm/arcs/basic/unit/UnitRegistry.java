/*
 * Process-wide map from abbreviation to unit, reached through getInstance. The first getUnit call
 * fills in the built-in metric, binary and byte units without replacing anything registered
 * earlier, and the volatile flag with the synchronized re-check lets only one thread do so.
 */
package com.ibm.arcs.basic.unit;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * registry of units by abbreviation; the metric, binary and byte units are
 * registered on the first lookup
 */
public final class UnitRegistry {
	private static final UnitRegistry INSTANCE = new UnitRegistry();

	private final Map<String, Unit<?>> units = new ConcurrentHashMap<String, Unit<?>>();

	private volatile boolean builtInsRegistered;

	private UnitRegistry() {
	}

	public static UnitRegistry getInstance() {
		return INSTANCE;
	}

	/**
	 * register units by their abbreviations
	 * 
	 * @param newUnits the units
	 * @param replace whether a unit replaces one already registered under the
	 *            same abbreviation
	 */
	public void registerAll(Unit<?>[] newUnits, boolean replace) {
		for (Unit<?> unit : newUnits) {
			if (replace) {
				units.put(unit.getAbbreviation(), unit);
			} else {
				units.putIfAbsent(unit.getAbbreviation(), unit);
			}
		}
	}

	/**
	 * get the unit of an abbreviation
	 * 
	 * @param abbreviation the abbreviation, e.g. "KiB"
	 * @return the unit, or null if none is registered under the abbreviation
	 */
	public Unit<?> getUnit(String abbreviation) {
		if (!builtInsRegistered) {
			registerBuiltIns();
		}
		// ConcurrentHashMap rejects a null key, so a null abbreviation throws NullPointerException
		// here.
		return units.get(abbreviation);
	}

	private synchronized void registerBuiltIns() {
		if (builtInsRegistered) {
			return;
		}
		// the empty abbreviation of BinaryUnit.NONE and MetricUnit.NONE is kept by
		// the one registered first
		registerAll(MetricUnit.values(), false);
		registerAll(BinaryUnit.values(), false);
		registerAll(ByteUnit.values(), false);
		// Set only after all three arrays are in the map, so a thread that sees true finds every
		// built-in unit.
		builtInsRegistered = true;
	}
}
