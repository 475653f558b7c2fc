// Stand-in for the Informix JDBC driver's com.informix.timeseries.IfmxCalendarPattern: a TimeSeries
// calendar pattern such as "{1 on, 6 off}, day", kept by the stand-in server in the database's
// calendarpatterns table.
package com.informix.timeseries;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IfmxCalendarPattern {

    public enum IntervalType {
        SECOND("second"), MINUTE("minute"), HOUR("hour"), DAY("day"), WEEK("week"), MONTH("month"), YEAR("year");

        private final String stringId;

        IntervalType(String stringId) {
            this.stringId = stringId;
        }

        public String getStringId() {
            return stringId;
        }

        public static IntervalType findByStringId(String id) {
            for (IntervalType type : values()) {
                if (type.stringId.equalsIgnoreCase(id == null ? "" : id.trim())) {
                    return type;
                }
            }
            throw new IllegalArgumentException("unknown calendar interval type: " + id);
        }
    }

    public static class Interval {

        private final int duration;
        private final boolean on;

        public Interval(int duration, boolean on) {
            this.duration = duration;
            this.on = on;
        }

        public int getDuration() {
            return duration;
        }

        public boolean isOn() {
            return on;
        }
    }

    private static final Pattern TEXT = Pattern.compile("\\s*\\{(.*)\\}\\s*,\\s*(\\w+)\\s*");
    private static final Pattern INTERVAL = Pattern.compile("\\s*(\\d+)\\s+(on|off)\\s*", Pattern.CASE_INSENSITIVE);

    private String name;
    private IntervalType intervalType;
    private final List<Interval> intervals = new ArrayList<Interval>();

    private IfmxCalendarPattern() {
    }

    /** Parses the pattern text, for example "{1 on, 6 off}, day". */
    public IfmxCalendarPattern(String text) {
        Matcher m = TEXT.matcher(text);
        if (!m.matches()) {
            throw new IllegalArgumentException("invalid calendar pattern: " + text);
        }
        for (String part : m.group(1).split(",")) {
            Matcher im = INTERVAL.matcher(part);
            if (!im.matches()) {
                throw new IllegalArgumentException("invalid calendar pattern interval: " + part);
            }
            intervals.add(new Interval(Integer.parseInt(im.group(1)), im.group(2).equalsIgnoreCase("on")));
        }
        intervalType = IntervalType.findByStringId(m.group(2));
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getName() {
        return name;
    }

    public IntervalType getIntervalType() {
        return intervalType;
    }

    public List<Interval> getIntervals() {
        return Collections.unmodifiableList(intervals);
    }

    public void create(Connection connection) throws SQLException {
        TimeSeriesCatalog.update(connection, "INSERT INTO calendarpatterns (cp_name, cp_pattern) VALUES (?, ?)",
                name, toString());
    }

    public boolean delete(Connection connection) throws SQLException {
        return TimeSeriesCatalog.update(connection, "DELETE FROM calendarpatterns WHERE cp_name = ?", name) > 0;
    }

    public static Set<IfmxCalendarPattern> getCalendarPatterns(Connection connection) throws SQLException {
        Set<IfmxCalendarPattern> patterns = new LinkedHashSet<IfmxCalendarPattern>();
        for (Object[] row : TimeSeriesCatalog.query(connection, "SELECT cp_name, cp_pattern FROM calendarpatterns")) {
            IfmxCalendarPattern pattern = new IfmxCalendarPattern((String) row[1]);
            pattern.name = (String) row[0];
            patterns.add(pattern);
        }
        return patterns;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < intervals.size(); i++) {
            sb.append(i > 0 ? ", " : "").append(intervals.get(i).getDuration())
                    .append(intervals.get(i).isOn() ? " on" : " off");
        }
        return sb.append("}, ").append(intervalType.getStringId()).toString();
    }

    public static class Builder {

        private final IfmxCalendarPattern pattern = new IfmxCalendarPattern();

        public Builder name(String name) {
            pattern.name = name;
            return this;
        }

        public Builder intervalType(IntervalType type) {
            pattern.intervalType = type;
            return this;
        }

        public Builder addInterval(Interval interval) {
            pattern.intervals.add(interval);
            return this;
        }

        public IfmxCalendarPattern build() {
            if (pattern.intervalType == null || pattern.intervals.isEmpty()) {
                throw new IllegalStateException("a calendar pattern needs an interval type and at least one interval");
            }
            return pattern;
        }
    }
}
