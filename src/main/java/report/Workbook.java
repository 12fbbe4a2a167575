package report;

/** The spreadsheet model under the name some callers use: the same as {@link TableBuilder}. */
public class Workbook extends TableBuilder {
}
