// Stand-in for the Informix JDBC driver's com.informix.timeseries.IfmxCalendar: a TimeSeries calendar
// (start, pattern start and pattern), kept by the stand-in server in the database's calendartable.
package com.informix.timeseries;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class IfmxCalendar {

    private int id = Integer.MIN_VALUE;
    private String name;
    private Timestamp startDate;
    private Timestamp patStartDate;
    private IfmxCalendarPattern pattern;

    private IfmxCalendar() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Timestamp getStartDate() throws SQLException {
        return startDate;
    }

    public Timestamp getPatStartDate() throws SQLException {
        return patStartDate;
    }

    public IfmxCalendarPattern getPattern() throws SQLException {
        return pattern;
    }

    public void create(Connection connection) throws SQLException {
        List<Object[]> max = TimeSeriesCatalog.query(connection, "SELECT NVL(MAX(c_id), 0) + 1 FROM calendartable");
        int newId = ((Number) max.get(0)[0]).intValue();
        TimeSeriesCatalog.update(connection, "INSERT INTO calendartable (c_id, c_name, c_calendar_start, "
                + "c_pattern_start, c_pattern) VALUES (?, ?, ?, ?, ?)", newId, name, startDate, patStartDate,
                pattern.toString());
        id = newId;
    }

    public boolean delete(Connection connection) throws SQLException {
        return TimeSeriesCatalog.update(connection, "DELETE FROM calendartable WHERE c_name = ?", name) > 0;
    }

    public static Set<IfmxCalendar> getCalendars(Connection connection) throws SQLException {
        Set<IfmxCalendar> calendars = new LinkedHashSet<IfmxCalendar>();
        for (Object[] row : TimeSeriesCatalog.query(connection, "SELECT c_id, c_name, c_calendar_start, "
                + "c_pattern_start, c_pattern FROM calendartable ORDER BY c_id")) {
            IfmxCalendar calendar = new IfmxCalendar();
            calendar.id = ((Number) row[0]).intValue();
            calendar.name = (String) row[1];
            calendar.startDate = (Timestamp) row[2];
            calendar.patStartDate = (Timestamp) row[3];
            calendar.pattern = new IfmxCalendarPattern((String) row[4]);
            calendars.add(calendar);
        }
        return calendars;
    }

    public static class Builder {

        private final IfmxCalendar calendar = new IfmxCalendar();

        public Builder name(String name) {
            calendar.name = name;
            return this;
        }

        public Builder calendarStart(Timestamp start) {
            calendar.startDate = start;
            return this;
        }

        public Builder patternStart(Timestamp start) {
            calendar.patStartDate = start;
            return this;
        }

        public Builder pattern(IfmxCalendarPattern pattern) {
            calendar.pattern = pattern;
            return this;
        }

        public IfmxCalendar build() {
            if (calendar.startDate == null || calendar.pattern == null) {
                throw new IllegalStateException("a calendar needs a start date and a pattern");
            }
            if (calendar.patStartDate == null) {
                calendar.patStartDate = calendar.startDate;
            }
            return calendar;
        }
    }
}
