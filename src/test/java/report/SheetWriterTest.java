/*
 * Writes spreadsheets through TableBuilder and reads them back with Apache POI to check cell
 * values, fonts, widths and merged regions. The first test fills a sheet from a cursor through
 * ExportFileHelper.fillSheet, with a callback that leaves zero counts blank. The second loads an
 * .xlsx template through an ExportSession, adds a copy of its sheet and exports the result.
 */
package report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.database.MatrixCursor;

import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import export.ExportFileHelper;

@RunWith(RobolectricTestRunner.class)
public class SheetWriterTest {

    /**
     * Serializes the builder into memory and parses the bytes back, so the asserts see what a
     * saved file would hold.
     */
    private static XSSFWorkbook read(TableBuilder builder) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        builder.write(out);
        return new XSSFWorkbook(new ByteArrayInputStream(out.toByteArray()));
    }

    @Test
    public void cursorIsWrittenUnderItsHeaderThroughTheCallbacks() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "Name", "Count"});
        cursor.addRow(new Object[]{1, "Ann", 3});
        cursor.addRow(new Object[]{2, "Bob", 0});
        // Each laid-out column pairs a cursor column with a header and a relative width; _id is
        // not laid out, and Name ends up in column 0.
        ColumnLayout layout = new ColumnLayout(activity, cursor);
        layout.column("Name", "Name", 3f);
        layout.column("Count", "Count", 1f);
        CellCallback zeroIsEmpty = new CellCallback() {
            @Override
            public boolean onCell(TableBuilder.TableModel sheet, Cursor c, int colIdx, int col,
                                  TableBuilder.TableModel.RowWriter row) {
                // Returning true for a zero Count leaves the cell unwritten, so Bob's count stays
                // blank while Ann's 3 is written as a number.
                return colIdx == c.getColumnIndex("Count") && c.getInt(colIdx) == 0;
            }
        };
        TableBuilder builder = new Workbook();
        TableBuilder.Sheet sheet = builder.addSheet("IMPORT_TEST");
        // Stepping currentRow back one puts the header on row 0, where the asserts read it.
        sheet.currentRow--;
        ExportFileHelper.fillSheet(activity, sheet, cursor, layout, zeroIsEmpty);
        cursor.close();
        // The header font style is set after the cells are filled, yet the header is still read
        // back bold.
        sheet.getTextFormat().font.style = 1;

        XSSFSheet s = read(builder).getSheet("IMPORT_TEST");
        assertEquals("Name", s.getRow(0).getCell(0).getStringCellValue());
        assertTrue(s.getRow(0).getCell(0).getCellStyle().getFont().getBold());
        assertEquals("Ann", s.getRow(1).getCell(0).getStringCellValue());
        assertEquals(3.0, s.getRow(1).getCell(1).getNumericCellValue(), 0);
        assertEquals("Bob", s.getRow(2).getCell(0).getStringCellValue());
        assertTrue(s.getRow(2).getCell(1) == null || s.getRow(2).getCell(1).getCellType() == CellType.BLANK);
        // POI measures column width in 1/256 of a character, so this is a width of 24 characters.
        assertEquals(24 * 256, s.getColumnWidth(0));
    }

    @Test
    public void templateSheetCopiesKeepTheTemplateAndTakeTheirCells() throws Exception {
        XSSFWorkbook template = new XSSFWorkbook();
        template.createSheet("Card").createRow(0).createCell(0).setCellValue("Name:");
        File file = File.createTempFile("template", ".xlsx");
        try (FileOutputStream out = new FileOutputStream(file)) {
            template.write(out);
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ExportFileHelper.ExportSession session = new ExportFileHelper.ExportSession(file);
        TableBuilder builder = new TableBuilder();
        // fillTable loads the session's template file into the builder.
        assertTrue(session.fillTable(activity, builder));
        // Index 0 picks the template sheet to copy; the copy is added under the new name, and the
        // template sheet stays at index 0.
        TableBuilder.Sheet card = builder.addSheet(0, "Card 2024/05/06");
        // Read back at row 0, column 1, so setCell takes the column first and then the row.
        card.setCell(1, 0, "Ann");
        card.merge(0, 2, 1, 2);

        XSSFWorkbook wb;
        // exportTable returns the URI of the written file, whose path is reopened here.
        try (FileInputStream in = new FileInputStream(session.exportTable(activity, builder, "S89").getPath())) {
            wb = new XSSFWorkbook(in);
        }
        assertEquals(2, wb.getNumberOfSheets());
        XSSFSheet copy = wb.getSheetAt(1);
        assertEquals("Name:", copy.getRow(0).getCell(0).getStringCellValue());
        assertEquals("Ann", copy.getRow(0).getCell(1).getStringCellValue());
        assertEquals(1, copy.getNumMergedRegions());
        // The value written to the copy does not appear in the template sheet.
        assertTrue(wb.getSheetAt(0).getRow(0).getCell(1) == null);
    }
}
