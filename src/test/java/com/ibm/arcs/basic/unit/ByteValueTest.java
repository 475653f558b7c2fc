/*
 * Checks ByteValue parsing, arithmetic and unit conversion with exact BigDecimal values. Units are
 * matched with case, sums take the unit of the left operand, and decimal and binary units scale
 * differently. BigDecimal.compareTo is used because equals would also compare scale.
 */
package com.ibm.arcs.basic.unit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;

import org.junit.Test;

public class ByteValueTest {

	@Test
	public void parsesValueAndUnit() {
		ByteValue v = ByteValue.valueOf("512 KiB");
		assertSame(ByteUnit.KIBIBYTE, v.getUnit());
		// 512 KiB is 512 × 1024 = 524288 bytes.
		assertEquals(524288, v.getValueAs(ByteUnit.BYTE).intValue());
		// Surrounding and repeated spaces are allowed, and 1.5 MB is 1500 kB because decimal units
		// scale by 1000.
		assertEquals(0, new BigDecimal("1500").compareTo(ByteValue.valueOf(" 1.5   MB ").getValueAs(ByteUnit.KILOBYTE)));
		// the string constructor finds the unit in the registry
		assertSame(ByteUnit.MEBIBYTE, new ByteValue("2 MiB").getUnit());
	}

	@Test
	public void rejectsUnknownUnitOrNumber() {
		// "kib" in lower case is no unit, a bare number lacks a unit, and "many" is no number.
		for (String bad : new String[] { "512 kib", "512", "many KiB" }) {
			try {
				ByteValue.valueOf(bad);
				fail(bad);
			} catch (IllegalArgumentException expected) {
				// NumberFormatException is one too
			}
		}
	}

	@Test
	public void arithmeticKeepsTheUnit() {
		ByteValue sum = new ByteValue(1, ByteUnit.KIBIBYTE).add(new ByteValue(512, ByteUnit.BYTE));
		assertSame(ByteUnit.KIBIBYTE, sum.getUnit());
		// 1 KiB plus 512 B is 1.5 KiB.
		assertEquals(0, new BigDecimal("1.5").compareTo(sum.getValue()));
		ByteValue total = ByteValue.ZERO.add(ByteValue.ONE).multiply(BigDecimal.valueOf(3));
		assertEquals(3, total.getValueAs(ByteUnit.BYTE).intValue());
		// 1 kB is 1000 bytes and 1 KiB is 1024, so the decimal unit is the smaller.
		assertTrue(new ByteValue(1, ByteUnit.KILOBYTE).compareTo(new ByteValue(1, ByteUnit.KIBIBYTE)) < 0);
		assertEquals(2048, new ByteValue(2, ByteUnit.KIBIBYTE).convertTo(ByteUnit.BYTE).getValue().intValue());
	}

	@Test
	public void convertsLargeValuesExactly() {
		ByteValue v = new ByteValue(12345678, ByteUnit.KIBIBYTE);
		// 12345678 × 1024 = 12641974272, which exceeds the int range, so the conversion must not
		// pass through an int.
		assertEquals(0, new BigDecimal("12641974272").compareTo(v.getValueAs(ByteUnit.BYTE)));
	}
}
