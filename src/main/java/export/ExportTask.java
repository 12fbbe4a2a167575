package export;

/** The spreadsheet export under the name some callers use: the same as {@link ExportFileHelper}. */
public final class ExportTask extends ExportFileHelper {
    private ExportTask() {
    }
}
