/*
 * Holds a fixed list of column labels and rows of values whose count matches it, and exposes them
 * either as a JSON array of objects keyed by label or as a CSV stream. CSVStreamer is an inner
 * class, so it reads the enclosing instance's columns and rows only when the framework calls
 * write. The CSV output skips hidden columns, formats Long values in a "date" column in the
 * current user's locale, and renders durations as h:mm:ss. Every field is quoted, with
 * formula-like values guarded by a leading apostrophe.
 */
package com.torrotix.ds.subsys.report.domain;

import com.torrotix.ds.security.UserLookup;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Extremely simple structure for developers to return the results of a report
 * back to the server framework.
 */
public class ReportResults {

    /**
     * Prepended by padFieldForFormulaChar when a field starts with any entry of formulaCharacters,
     * so a spreadsheet reads the cell as text.
     */
    protected static final String formulaPrefix = "'";
    protected static final String[] formulaCharacters =
        { "=", "+", "-", "@" };

    /** Provides a streaming CSV result to the framework. */
    private class CSVStreamer implements StreamingOutput {

        /**
         * Null means every column is printed; otherwise entries are compared against lower-cased
         * labels, so only lowercase entries can hide a column.
         */
        private List<String> hiddenColumns;
        private String reportType;

        private CSVStreamer(String reportType, List<String> hiddenColumns){
            this.hiddenColumns = hiddenColumns;
            this.reportType = reportType;
        }

        @SuppressWarnings("resource")
        @Override
        public void write(OutputStream stream) throws IOException, WebApplicationException {
            // Closing this writer at the end also closes the stream the framework passed in.
            PrintWriter writer = new PrintWriter(new OutputStreamWriter(stream, "UTF-8"));

            // print headers
            Boolean isFirstInColumn = true;
            // The isFirstInColumn flag writes a separator only between visible columns, so hidden
            // columns leave no empty slots in the header or rows.
            for (int columnIndex = 0; columnIndex < getNumberOfColumns(); columnIndex++) {
                String columnLabel = columns.get(columnIndex);

                if(canPrintColumn(hiddenColumns, columnLabel)){
                    if (!isFirstInColumn) {
                        printFieldSeparator(writer);
                    }
                    isFirstInColumn = false;

                    printField(columnLabel, writer);
                }
            }
            printNewLine(writer);

            // Print each row and every column
            for (ReportRow row : rows) {
                isFirstInColumn = true;
                for (int columnIndex = 0; columnIndex < getNumberOfColumns(); columnIndex++) {
                    String columnLabel = columns.get(columnIndex);

                    if(canPrintColumn(hiddenColumns, columnLabel)){
                        if (!isFirstInColumn) {
                            printFieldSeparator(writer);
                        }
                        isFirstInColumn = false;

                        Object columnValue = row.getValue(columnIndex);
                        // The separator is already written, so a null value leaves an empty
                        // unquoted field and later columns stay aligned; for example [a, null, c]
                        // prints "a",,"c".
                        if (columnValue == null) {
                            continue;
                        }
                        Boolean convertToDuration = false;
                        if(reportType != null){
                          // Keeps only the text after the last dot, e.g.
                          // "x.y.DeploymentDurationSumReport" becomes
                          // "DeploymentDurationSumReport"; repeating this on later cells changes
                          // nothing because no dot remains.
                          reportType = reportType.substring(reportType.lastIndexOf(".") + 1);
                          // For these two report types every non-date value in every column goes
                          // through getDurationString; values that do not parse as numbers come
                          // back unchanged apart from removed commas.
                          if(reportType.equals("DeploymentDurationAverageReport") || reportType.equals("DeploymentDurationSumReport")){
                            convertToDuration = true;
                          }
                        }
                        if(columnValue instanceof Long && columns.get(columnIndex).equals("date")) {
                          // The locale is looked up again for each date cell; DateFormat.format
                          // treats the Long as milliseconds since the epoch.
                          Locale locale = UserLookup.getPreferences(UserLookup.getUser()).getLocale();
                          DateFormat dateFormat = DateFormat.getDateTimeInstance(
                              DateFormat.SHORT,
                              DateFormat.SHORT,
                              locale);
                          printField(dateFormat.format(columnValue), writer);
                        }
                        else {
                          String printValue = columnValue.toString();
                          if(convertToDuration || columns.get(columnIndex).equals("duration")){
                            printValue = getDurationString(printValue);
                          }
                          printField(printValue, writer);
                        }
                    }
                }
                printNewLine(writer);
            }

            writer.flush();
            writer.close();
        }
    }

    private final List<String> columns;

    private final List<ReportRow> rows;

    public ReportResults(List<String> columns) {
        this.columns = new ArrayList<String>();
        this.rows = new ArrayList<ReportRow>();

        // The labels are copied into this object's own list, so later changes to the caller's list
        // do not alter the report.
        this.columns.addAll(columns);
    }

    public String getColumn(int index) {
        if (index >= 0 && index < getNumberOfColumns()) {
            return columns.get(index);
        }
        throw new IllegalArgumentException(index + " is out of range of the columns for the report results.");
    }

    public int getColumnIndex(String name) {
        // Returns -1 when no column has this label.
        return columns.indexOf(name);
    }

    public int getNumberOfColumns() {
        return columns.size();
    }

    public List<String> getColumns() {
        return Collections.unmodifiableList(columns);
    }

    public void addRow(Object... values) {
        // A row whose value count differs from the column count is dropped without any error.
        if (values == null || values.length != getNumberOfColumns()) {
            return;
        }
        rows.add(new ReportRow(values));
    }

    public Iterator<ReportRow> getRowIterator() {
        return rows.iterator();
    }

    public int size() {
        return rows.size();
    }

    /**
     * Appends one object per row; if two columns share a label, the later column's value replaces
     * the earlier one in that object.
     */
    public void toJson(JSONArray jsonArray) throws JSONException {
        for (ReportRow row : rows) {
            JSONObject jsonRow = new JSONObject();
            for (int columnIndex = 0; columnIndex < getNumberOfColumns(); columnIndex++) {
                jsonRow.put(columns.get(columnIndex), row.getValue(columnIndex));
            }
            jsonArray.put(jsonRow);
        }
    }

    public StreamingOutput getCSVStreamer(String reportType, List<String> hiddenColumns) throws JSONException, IOException {
        return new CSVStreamer(reportType, hiddenColumns);
    }

    private Boolean canPrintColumn(List<String> hiddenColumns, String columnValue){
        return (hiddenColumns == null || !hiddenColumns.contains(columnValue.toLowerCase()));
    }

    /**
     * Treats the value as milliseconds and removes whole hours, then minutes, then seconds,
     * dropping any leftover milliseconds. For example "3,723,500" becomes 3723500, which gives 1
     * hour leaving 123500, then 2 minutes leaving 3500, then 3 seconds, so the result is
     * "1:02:03". Hours are not padded, and a negative value yields "0:00:00".
     */
    private String getDurationString(String duration){
      String result = "";
      try{
        duration = duration.replace(",", "");
        Double time = Double.parseDouble(duration);
        Integer hours = 0;
        Integer minutes = 0;
        Integer seconds = 0;
        while(time >= (1000 * 60 * 60)){
          hours = hours + 1;
          time = time - (1000 * 60 * 60);
        }
        while(time >= (1000 * 60)){
          minutes = minutes + 1;
          time = time - (1000 * 60);
        }
        while(time >= 1000){
          seconds = seconds + 1;
          time = time - 1000;
        }
        String hoursString = String.valueOf(hours);
        String minutesString = String.valueOf(minutes);
        String secondsString = String.valueOf(seconds);
        if(minutesString.length() == 1){
          minutesString = "0" + minutesString;
        }
        if(secondsString.length() == 1){
          secondsString = "0" + secondsString;
        }
        result = hoursString + ":" +  minutesString + ":" + secondsString;
      }
      catch(NumberFormatException e){
        // Because duration was reassigned before parsing, the fallback is the input with its
        // commas removed.
        result = duration;
      }
      return result;
    }

    /**
     * Prints a field for a CSV File than handles Excel functions.
     * If a cell starts with one of ['=', '+', '-', '@'] then pad in a ' to indicate to excel that it is a string
     * and not a function.
     * @param field - Field to check.
     * @param writer - PrintWriter
     */
    protected void printField(String field, PrintWriter writer) throws IOException {
        // The padding step comes before quote escaping, so =SUM(A1) is written as "'=SUM(A1)" and
        // a"b is written as "a""b".
        field = padFieldForFormulaChar(field);
        field = field.replaceAll("\"", "\"\"");
        field = "\"" + field + "\"";
        writer.print(field);
    }

    /**
     * Takes a string and pads it if it is starts with any of the special characters [=, +, -, @]
     * @param field - Field to check.
     * @return String if it is not one of the special characters.
     *  String composed with ' prepended onto it.
     */
    protected String padFieldForFormulaChar(String field) {
        if(isFormula(field)) {
            return formulaPrefix + field;
        }
        else {
            return field;
        }
    }

    /**
     * Check to see if the string starts with any of the special characters ['=', '+', '-', '@' ].
     * @param field - Field to check.
     * @return True if the field starts with any of the special characters.
     */
    protected boolean isFormula(String field) {
        return StringUtils.startsWithAny(field, formulaCharacters);
    }

    private void printFieldSeparator(PrintWriter writer) throws IOException {
        // Only called between two visible fields, never before the first one.
        writer.print(",");
    }

    private void printNewLine(PrintWriter writer) {
        // println ends the line with the platform's line separator, so line endings depend on the
        // server's operating system.
        writer.println();
    }
}
