package com.ibm.arcs.basic.unit;

import com.ibm.arcs.basic.Messages;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * enum for byte units utilizing either powers of 10 or powers of 2 
 * depending on the prefix of the enum that is used.
 */
public enum ByteUnit implements Unit<ByteUnit> {
	/**
	 * abbreviation: B
	 */
	BYTE(MetricUnit.NONE),

	/**
	 * abbreviation: kB
	 */
	KILOBYTE(MetricUnit.KILO),

	/**
	 * abbreviation: MB
	 */
	MEGABYTE(MetricUnit.MEGA),

	/**
	 * abbreviation: GB
	 */
	GIGABYTE(MetricUnit.GIGA),

	/**
	 * abbreviation: TB
	 */
	TERABYTE(MetricUnit.TERA),

	/**
	 * abbreviation: PB
	 */
	PETABYTE(MetricUnit.PETA),

	/**
	 * abbreviation: EB
	 */
	EXABYTE(MetricUnit.EXA),

	/**
	 * abbreviation: ZB
	 */
	ZETTABYTE(MetricUnit.ZETTA),

	/**
	 * abbreviation: YB
	 */
	YOTTABYTE(MetricUnit.YOTTA),

	/**
	 * abbreviation: KiB
	 */
	KIBIBYTE(BinaryUnit.KIBI),

	/**
	 * abbreviation: MiB
	 */
	MEBIBYTE(BinaryUnit.MEBI),

	/**
	 * abbreviation: GiB
	 */
	GIBIBYTE(BinaryUnit.GIBI),

	/**
	 * abbreviation: TiB
	 */
	TEBIBYTE(BinaryUnit.TEBI),

	/**
	 * abbreviation: PiB
	 */
	PEBIBYTE(BinaryUnit.PEBI),

	/**
	 * abbreviation: EiB
	 */
	EXBIBYTE(BinaryUnit.EXBI),

	/**
	 * abbreviation: ZiB
	 */
	ZEBIBYTE(BinaryUnit.ZEBI),

	/**
	 * abbreviation: YiB
	 */
	YOBIBYTE(BinaryUnit.YOBI);

	/**
	 * the multiplier for the byte unit; this may either be a BinaryUnit or a
	 * MetricUnit, so we register it as the lowest common denominator, Unit<?>
	 */
	private final Unit<? extends Unit<?>> multiplier;

	/**
	 * the abbreviation for the byte unit
	 */
	private final String abbreviation;

	/**
	 * sorted list sorted by the underlying units
	 */
	private static final List<ByteUnit> sortedByteUnits;
	static {
		// Enum constants are already constructed when this static block runs, so values() is
		// complete.
		List<ByteUnit> sorted = new ArrayList<ByteUnit>(
			Arrays.asList(ByteUnit.values()));
		// Sorting by multiplier interleaves metric and binary units; the sort is stable, so equal
		// multipliers keep declaration order.
		Collections.sort(sorted, new ByteUnitComparator());
		sortedByteUnits =
				Collections.unmodifiableList(sorted);
	}

	/**
	 * convenience method to register the entire array into the UnitRegistry at
	 * once
	 */
	public static void register() {
		UnitRegistry.getInstance()
				.registerAll(ByteUnit.values(), true);
	}

	/**
	 * Constructor.
	 * 
	 * @param newMultiplier the value to incorporate into this object
	 */
	private ByteUnit(Unit<? extends Unit<?>> newMultiplier) {
		this.multiplier = newMultiplier;
		// The abbreviation is the prefix's plus 'B', e.g. KIBI "Ki" gives "KiB".
		this.abbreviation = newMultiplier.getAbbreviation() + 'B';
	}

	@Override
	public BigDecimal getMultiplier() {
		// Delegates to the prefix unit, so KIBIBYTE's multiplier is 1024.
		return this.multiplier.getMultiplier();
	}

	@Override
	public String getAbbreviation() {
		return this.abbreviation;
	}

	/**
	 * get unit of measure from the abbreviation
	 * 
	 * @param abbrev the abbreviation for which we need the ByteUnit
	 * @return the ByteUnit corresponding to the passed-in String abbreviation value
	 */
	public static final ByteUnit valueOfAbbreviation(String abbrev) {
		for (ByteUnit bu : values()) {
			// Case-sensitive exact match; "kb" does not find KILOBYTE's "kB".
			if (bu.abbreviation.equals(abbrev)) { return bu; }
		}
		throw new IllegalArgumentException(Messages.ByteUnit_UnableToFindMatchingByteUnit);
	}

	/**
	 * get an unmodifiable list of sorted byte units
	 * 
	 * @return an unmodifiable list of sorted byte units
	 */
	public static List<ByteUnit> getSortedByteUnits() {
		return sortedByteUnits;
	}

	/**
	 * comparator for ByteUnits, uses the underlying multiplier for
	 * comparison
	 */
	private static final class ByteUnitComparator
		implements Comparator<ByteUnit> {
		@Override
		public int compare(ByteUnit firstByteUnit, ByteUnit secondByteUnit) {
			return firstByteUnit.getMultiplier()
				.compareTo(secondByteUnit.getMultiplier());
		}
	}
	
	@Override
	public final ByteValue newValue(BigDecimal value) {
		return new ByteValue(value, this);
	}
	
	@Override
	public final ByteValue newValue(long value) {
		return new ByteValue(value, this);
	}

	@Override
	public final ByteValue newValue(String input) {
		// The unit is parsed from the input, not taken from this constant.
		return new ByteValue(input);
	}

	@Override
	public int compareMultiplierTo(ByteUnit other) {
		return this.multiplier.getMultiplier().compareTo(other.getMultiplier());
	}
	
	@Override
	public boolean isConvertibleTo(Unit<?> other) {
		// Only other ByteUnits count as convertible, unlike BinaryUnit, which also accepts
		// MetricUnit.
		return ByteUnit.class.equals(other.getClass());
	}
}
