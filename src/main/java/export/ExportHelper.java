package export;

/** The spreadsheet export under the name some callers use: the same as {@link ExportFileHelper}. */
public final class ExportHelper extends ExportFileHelper {
    private ExportHelper() {
    }
}
