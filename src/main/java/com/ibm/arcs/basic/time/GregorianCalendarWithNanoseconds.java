package com.ibm.arcs.basic.time;

import java.util.Calendar;
import java.util.GregorianCalendar;

/** A GregorianCalendar extender that provides support for nanosecond values.
 *
 */
public class GregorianCalendarWithNanoseconds extends GregorianCalendar
{
    /**
     * This index lies past Calendar's own field indices, which end at 16, so it never selects a
     * built-in field. Every override below must intercept it before calling the superclass.
     */
    public static final int NANOSECOND = 18;

    private static final int NANOSECONDS_PER_MILLISECOND = 1000000;
    private static final int NANOSECOND_MAXIMUM = 999999999;

    // value that stores range of possible values between 0 and 999,999,999
    private int nanosecond = 0;

    // flag that is set when the nanosecond value has been set
    private boolean nanosecondSet = false;

    /**
     * Adding zero returns at once and leaves the fields untouched. NANOSECOND and MILLISECOND are
     * never changed by add().
     */
    @Override
    public void add(int field, int value) {
        // do nothing
        if (value == 0) {
            return;
        }

        // add() is ignored for nanosecond and millisecond fields
        if (field == NANOSECOND || field == MILLISECOND) {
            return;
        }
        
        super.add(field, value);
    }

    @Override
    protected void computeFields() {
        super.computeFields();
    }

    @Override
    protected void computeTime() {
        super.computeTime();
    }

    @Override
    public int getActualMaximum(int field) {
        // The nanosecond range is always 0 to 999,999,999, whatever the date.
        if (field == GregorianCalendarWithNanoseconds.NANOSECOND) {
            return GregorianCalendarWithNanoseconds.NANOSECOND_MAXIMUM;
        }
        else {
            return super.getActualMaximum(field);
        }
    }

    @Override
    public int getActualMinimum(int field) {
        if (field == GregorianCalendarWithNanoseconds.NANOSECOND) {
            return 0;

        }
        else {
            return super.getGreatestMinimum(field);
        }
    }

    @Override
    public int getGreatestMinimum(int field) {
        if (field == GregorianCalendarWithNanoseconds.NANOSECOND) {
            return 0;
        }
        else {
            return super.getGreatestMinimum(field);
        }
    }

    @Override
    public int getLeastMaximum(int field) {
        if (field == GregorianCalendarWithNanoseconds.NANOSECOND) {
            return GregorianCalendarWithNanoseconds.NANOSECOND_MAXIMUM;
        }
        else {
            return super.getLeastMaximum(field);
        }
    }

    @Override
    public int getMaximum(int field) {
        if (field == GregorianCalendarWithNanoseconds.NANOSECOND) {
            return GregorianCalendarWithNanoseconds.NANOSECOND_MAXIMUM;
        }
        else {
            return super.getMaximum(field);
        }
    }

    @Override
    public int getMinimum(int field) {
        if (field == GregorianCalendarWithNanoseconds.NANOSECOND) {
            return 0;
        }
        else {
            return super.getMinimum(field);
        }
    }

    /**
     * A zero roll returns before the field check, so even an out-of-range field is accepted when
     * the value is 0.
     */
    @Override
    public void roll(int field, int value) {
        // do nothing
        if (value == 0) {
            return;
        }
        // if roll() is attempted on an unsupported field
        if ((field < 0) || (field > NANOSECOND)) {
            throw new IllegalArgumentException();
        }

        if (field == GregorianCalendarWithNanoseconds.NANOSECOND) {
            // After the modulo |value| < 1,000,000,000, so nanosecond + value stays between about
            // -1e9 and 1,999,999,998. That fits in an int, and one wrap brings it back into range.
            // Example: 999,999,000 rolled by 2,000 gives 1,000,001,000, which wraps to 1,000. No
            // other field changes.
            value = value %= NANOSECONDS_PER_MILLISECOND * 1000;

            // Figure out the sum of the current value and the roll amount
            int tmp = get(GregorianCalendarWithNanoseconds.NANOSECOND) + value;

            if (tmp > GregorianCalendarWithNanoseconds.NANOSECOND_MAXIMUM) {
                tmp -= (NANOSECONDS_PER_MILLISECOND * 1000);
            }
            else if (tmp < 0) {
                tmp += (NANOSECONDS_PER_MILLISECOND * 1000);
            }
            assert tmp >= 0 && tmp <= GregorianCalendarWithNanoseconds.NANOSECOND_MAXIMUM;
            nanosecond = tmp;
            nanosecondSet = true;
        }
        else {
            super.roll(field, value);
        }
    }

    @Override
    public long getTimeInMillis() {
        return super.getTimeInMillis();
    }

    @Override
    public void setTimeInMillis(long millis) {
        super.setTimeInMillis(millis);        
    }

    @Override
    public int get(int field) {
        // An explicitly set nanosecond, or a missing millisecond, returns the stored value.
        // Otherwise the value is derived from milliseconds: 250 ms gives 250,000,000.
        if (field == GregorianCalendarWithNanoseconds.NANOSECOND) {
            int millis = 0;

            if (nanosecondSet || !isSet(Calendar.MILLISECOND)) {
                // if the nanosecond was set, or no millisecond is available,
                // just return nanosecond
                return this.nanosecond;
            }
            else {
                millis = (super.get(Calendar.MILLISECOND) * NANOSECONDS_PER_MILLISECOND);
                return millis;
            }
        }

        // if MILLISECOND is requested and nanoseconds have been set but not milliseconds
        if (field == Calendar.MILLISECOND && !isSet(Calendar.MILLISECOND) && nanosecondSet) {
            int millis = 0;

            // Integer division truncates, so 123,456,789 ns reports 123 ms.
            millis = this.nanosecond / NANOSECONDS_PER_MILLISECOND;
            return millis;
        }
        return super.get(field);
    }

    @Override
    public void set(int field, int value) {
        // NANOSECOND is kept only in this object and never reaches Calendar's field array.
        // MILLISECOND writes fall through to the empty branch and are discarded. All other fields
        // go to the superclass.
        if (field == (GregorianCalendarWithNanoseconds.NANOSECOND)) {
            // In lenient mode, when fields are computed but no millisecond is set, the fields are
            // refreshed before being marked stale below.
            if (isLenient() && areFieldsSet && (!isSet(Calendar.MILLISECOND))) {
                computeFields();
            }
            // Must always set the value in the case that nanosecond has been
            // set previously
            this.nanosecond = value;
            // Clearing isTimeSet and areFieldsSet forces the next read to recompute time and
            // fields.
            isTimeSet = false;
            areFieldsSet = false;
            nanosecondSet = true;
        }
        else // MILLISECOND
        if (field == Calendar.MILLISECOND) {
            // millisecond values are ignored
        }
        else if (field == Calendar.SECOND) {
            super.set(field, value);
        }
        else {
            super.set(field, value);
        }

    }

    @Override
    public boolean before(Object when) {
        boolean before = true;
        // nanoseconds are only compared against another GregorianCalendarWithNanoseconds
        if (when instanceof GregorianCalendarWithNanoseconds) {
            // check super
            before = super.before(when);

            if (before) {
                return true;
            }
            else {
                return (!super.after(when) && this.nanosecond < ((GregorianCalendarWithNanoseconds) when).nanosecond);
            }
        }
        else if (isSet(Calendar.MILLISECOND)) {
            before = super.before(when);
        }
        else {
            // if super.before returned false, then we know we are after or equal,
            // if it returned true, then we can't say for sure if we are before
            // or equal without nanoseconds
            before = super.before(when);
            if (before) {
                before = true;
            }
            else {
                before = false;
            }
        }
        return before;
    }

    @Override
    public boolean after(Object when) {
        if (when instanceof GregorianCalendarWithNanoseconds) {
            return ((GregorianCalendarWithNanoseconds) when).before(this);
        }
        return super.after(when);
    }

    @Override
    public int compareTo(Calendar anotherCalendar) {
        int result = super.compareTo(anotherCalendar);
        if (result == 0 && anotherCalendar instanceof GregorianCalendarWithNanoseconds) {
            result = Integer.compare(this.nanosecond, ((GregorianCalendarWithNanoseconds) anotherCalendar).nanosecond);
        }
        return result;
    }
}
