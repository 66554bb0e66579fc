/*
 * Converts a stream of report lines into CSV text lines, lazily as the returned stream is
 * consumed. A row mapper is picked at construction: without a field list the columns are the first
 * line's sorted keys, and with one the sorted fields form the header and drive each line's value
 * lookup. Every cell goes through the same quoting and comma joining.
 */
package com.torrotro.deployit.core.rest.api.reports.mapper;

import ai.digital.deploy.sql.model.ReportLine;

import com.google.common.base.Joiner;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.checkerframework.checker.nullness.qual.Nullable;

public class ReportToCsvMapper {

    private final RowMapper rowMapper;

    public ReportToCsvMapper(Stream<ReportLine> reportLines) {
        rowMapper = new ImplicitRowMapper(reportLines);
    }

    public ReportToCsvMapper(Collection<ReportLine> reportLines) {
        this(reportLines.stream());
    }

    public ReportToCsvMapper(Stream<ReportLine> reportLines, Collection<String> fields) {
        if (fields == null) {
            rowMapper = new ImplicitRowMapper(reportLines);
        } else {
            rowMapper = new ExplicitRowMapper(reportLines, sortFields(fields));
        }
    }

    private List<String> sortFields(Collection<String> fields) {
        // Returns a sorted copy, so the caller's field order never reaches the output: [name, id]
        // yields the columns id, name.
        return fields.stream().sorted().collect(Collectors.toList());
    }

    public Stream<String> getCsv() {
        return rowMapper.getRows();
    }

    private static abstract class RowMapper {

        protected static final Joiner LINE_JOINER = Joiner.on("\n");
        protected static final Joiner FIELD_JOINER = Joiner.on(",");

        /**
         * Wraps each value in double quotes; String.format turns a null value into the quoted text
         * null.
         */
        protected static final Function<Object, @Nullable String> QUOTE = input -> String.format("\"%s\"", input);

        protected final Stream<ReportLine> reportLines;

        public abstract Stream<String> getRows();

        RowMapper(Stream<ReportLine> reportLines) {
            this.reportLines = reportLines;
        }

        protected String line(Iterable<?> fields) {
            return FIELD_JOINER.join(StreamSupport.stream(fields.spliterator(), false).map(QUOTE).collect(Collectors.toList()));
        }

    }

    private static class ImplicitRowMapper extends RowMapper {

        /**
         * Tracks whether the header is still owed; since it is never reset, a mapper's rows can be
         * consumed only once.
         */
        private boolean first = true;

        ImplicitRowMapper(Stream<ReportLine> reportLines) {
            super(reportLines);
        }

        @Override
        public Stream<String> getRows() {
            // An empty input yields no rows at all, not even a header, because the header is
            // produced while mapping the first line.
            return reportLines.map(this::getLine);
        }

        private String getLine(ReportLine reportLine) {
            TreeMap<String, Object> sorted = sorted(reportLine);
            // The first row is preceded by a header built from its keys.
            if (first) {
                first = false;
                // Header and first row come back as one element joined by a newline: values {b=2,
                // a=1} give "a","b" and then "1","2".
                return LINE_JOINER.join(line(sorted.keySet()), line(sorted.values()));
            }
            return line(sorted.values());
        }

        private static TreeMap<String, Object> sorted(ReportLine line) {
            // Columns line up with the header only while every line has the same key set as the
            // first one.
            return new TreeMap<>(line.getValues());
        }

    }

    private static class ExplicitRowMapper extends RowMapper {

        private final List<String> fields;

        ExplicitRowMapper(Stream<ReportLine> reportLines, List<String> fields) {
            super(reportLines);
            this.fields = fields;
        }

        @Override
        public Stream<String> getRows() {
            // The header is always emitted first, so an empty input still produces one header row.
            return Stream.concat(Stream.of(getHeader()), reportLines.map(this::getLine));
        }

        private String getHeader() {
            return line(fields);
        }

        private String getLine(ReportLine reportLine) {
            Map<String, Object> values = reportLine.getValues();
            // A field missing from a line's values maps to null and prints as "null".
            List<Object> sortedValues = fields.stream().map(values::get).collect(Collectors.toList());
            return line(sortedValues);
        }
    }
}
