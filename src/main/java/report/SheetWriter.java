/*
 * Converts a TableBuilder's sheet models into an XSSF workbook, either new or from a template.
 * build first assigns each model a target sheet (the template sheet itself, a renamed clone, or a
 * new sheet), then fill writes column widths, template cells, rows and merges into each target and
 * moves it to the model's position. Styles are built from CellSpan values on demand and cached in
 * the writer.
 */
package report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/** Turns a {@link TableBuilder} into an .xlsx workbook (Apache POI). */
final class SheetWriter {
    /** Row heights of the model are in millimetres. */
    static final float POINTS_PER_MM = 72f / 25.4f;

    private final XSSFWorkbook wb;
    /**
     * Equal spans share one workbook style instead of adding one per cell.
     */
    private final Map<TableBuilder.CellSpan, XSSFCellStyle> styles = new HashMap<>();

    SheetWriter(XSSFWorkbook template) {
        this.wb = template != null ? template : new XSSFWorkbook();
    }

    XSSFWorkbook build(TableBuilder builder) {
        // Without builder.template no index is in range, so every model gets a new sheet.
        int templates = builder.template == null ? 0 : wb.getNumberOfSheets();
        Set<Integer> used = new HashSet<>();
        Set<String> names = new HashSet<>();
        List<XSSFSheet> targets = new ArrayList<>();
        // Names are compared in lower case, as Excel sheet names ignore case.
        for (int i = 0; i < wb.getNumberOfSheets(); i++) {
            names.add(wb.getSheetName(i).toLowerCase());
        }
        // copies of template sheets are taken before any template sheet is written
        for (TableBuilder.TableModel model : builder.sheets) {
            XSSFSheet target = null;
            if (model.templateIndex >= 0 && model.templateIndex < templates) {
                // The first model for a template index writes into that sheet only if its name
                // matches exactly; otherwise, and for any later model of that index, a renamed
                // clone is used.
                if (used.add(model.templateIndex) && model.name.equals(wb.getSheetName(model.templateIndex))) {
                    target = wb.getSheetAt(model.templateIndex);
                } else {
                    target = wb.cloneSheet(model.templateIndex);
                    wb.setSheetName(wb.getSheetIndex(target), uniqueName(model.name, names));
                }
            }
            targets.add(target);
        }
        // Models with no template index in range get a new sheet with a unique name.
        for (int i = 0; i < builder.sheets.size(); i++) {
            if (targets.get(i) == null) {
                targets.set(i, wb.createSheet(uniqueName(builder.sheets.get(i).name, names)));
            }
        }
        for (int i = 0; i < builder.sheets.size(); i++) {
            fill(builder.sheets.get(i), targets.get(i));
            // Model sheets end up first, in model order, with unused template sheets after them.
            wb.setSheetOrder(targets.get(i).getSheetName(), i);
        }
        // An empty builder without a template would otherwise leave a workbook with no sheets.
        if (wb.getNumberOfSheets() == 0) {
            wb.createSheet();
        }
        // Clamped to the sheets present: 5 with three sheets gives 2, and -1 gives 0.
        int active = Math.max(0, Math.min(builder.activeSheet, wb.getNumberOfSheets() - 1));
        wb.setActiveSheet(active);
        wb.setSelectedTab(active);
        return wb;
    }

    private static String uniqueName(String name, Set<String> names) {
        // Null or empty names become "Sheet"; createSafeSheetName replaces forbidden characters
        // and cuts to 31 characters.
        String base = WorkbookUtil.createSafeSheetName(name == null || name.isEmpty() ? "Sheet" : name);
        String candidate = base;
        // Taken names get " (2)", " (3)" and so on, trimming the base to stay within 31
        // characters: a 31-character base is cut to 27 before " (2)".
        for (int n = 2; names.contains(candidate.toLowerCase()); n++) {
            String suffix = " (" + n + ")";
            candidate = base.substring(0, Math.min(base.length(), 31 - suffix.length())) + suffix;
        }
        names.add(candidate.toLowerCase());
        return candidate;
    }

    /**
     * Writes into the sheet without clearing it, so template content that is not overwritten
     * stays.
     */
    private void fill(TableBuilder.Sheet model, XSSFSheet sheet) {
        for (Map.Entry<Integer, Float> w : model.widths.entrySet()) {
            // POI widths are in 1/256 of a character: 12.5 characters becomes 3200, capped at 255
            // characters.
            sheet.setColumnWidth(w.getKey(), Math.min(255 * 256, Math.round(w.getValue() * 256)));
        }
        for (Object[] c : model.templateCells) {
            // Entries are column, row, text: index 1 is the row and index 0 the column.
            cell(sheet, (Integer) c[1], (Integer) c[0]).setCellValue((String) c[2]);
        }
        for (TableBuilder.Sheet.Row r : model.rows) {
            if (r.index < 0) {
                continue;
            }
            // Existing rows are reused so their other template cells survive.
            Row row = sheet.getRow(r.index) != null ? sheet.getRow(r.index) : sheet.createRow(r.index);
            if (r.height > 0) {
                // Millimetres to points: 10 mm gives about 28.35.
                row.setHeightInPoints(r.height * POINTS_PER_MM);
            }
            for (TableBuilder.CellRef c : r.cells) {
                Cell cell = cell(sheet, r.index, c.column);
                // Doubles become numbers and other values their toString text; null leaves the
                // cell's current content.
                if (c.value instanceof Double) {
                    cell.setCellValue((Double) c.value);
                } else if (c.value != null) {
                    cell.setCellValue(c.value.toString());
                }
                if (c.style != null) {
                    cell.setCellStyle(style(c.style));
                }
            }
        }
        List<CellRangeAddress> done = new ArrayList<>();
        for (TableBuilder.Region m : model.merges) {
            CellRangeAddress range = new CellRangeAddress(m.row1, m.row2, m.col1, m.col2);
            // Single-cell ranges are not merges.
            if (range.getNumberOfCells() < 2) {
                continue;
            }
            // addMergedRegionUnsafe skips POI's overlap check, so a range overlapping one added
            // earlier in this call is dropped; the first wins.
            boolean overlaps = false;
            for (CellRangeAddress d : done) {
                overlaps |= d.intersects(range);
            }
            if (!overlaps) {
                sheet.addMergedRegionUnsafe(range);
                done.add(range);
            }
        }
    }

    private static Cell cell(XSSFSheet sheet, int rowIndex, int col) {
        Row row = sheet.getRow(rowIndex) != null ? sheet.getRow(rowIndex) : sheet.createRow(rowIndex);
        return row.getCell(col) != null ? row.getCell(col) : row.createCell(col);
    }

    private XSSFColor color(TableBuilder.ColorValue value) {
        // Only the last six hex digits are used, so an ARGB string loses its alpha; shorter
        // strings are parsed as they are.
        String hex = value.hex.length() >= 6 ? value.hex.substring(value.hex.length() - 6) : value.hex;
        int rgb = Integer.parseInt(hex, 16);
        return new XSSFColor(new byte[]{(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb}, null);
    }

    private XSSFCellStyle style(TableBuilder.CellSpan span) {
        XSSFCellStyle style = styles.get(span);
        if (style != null) {
            return style;
        }
        style = wb.createCellStyle();
        TableBuilder.FontStyle f = span.font;
        TableBuilder.CellFill fill = span.fill;
        if (f != null || fill != null) {
            XSSFFont font = wb.createFont();
            // Size prefers a positive fill font size, then the font's size, else 10 points.
            font.setFontHeightInPoints((short) (fill != null && fill.fontSize > 0 ? fill.fontSize : f != null ? f.size : 10));
            // Bold if the font is bold or has style 1, or the fill is bold.
            font.setBold((f != null && (f.bold || f.style == 1)) || (fill != null && fill.bold));
            font.setItalic((f != null && f.italic) || (fill != null && fill.italic));
            TableBuilder.ColorValue c = fill != null && fill.color != null ? fill.color : f != null ? f.color : null;
            if (c != null) {
                font.setColor(color(c));
            }
            style.setFont(font);
        }
        // The span's background wins over the fill's; SOLID_FOREGROUND makes the foreground colour
        // show as the cell background.
        TableBuilder.ColorValue bg = span.background != null ? span.background : fill != null ? fill.background : null;
        if (bg != null) {
            style.setFillForegroundColor(color(bg));
            style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        }
        TableBuilder.CellAlignment a = span.alignment;
        if (a != null) {
            if (a.horizontal != null) {
                // The enum name, upper-cased, must match a HorizontalAlignment constant or valueOf
                // throws.
                style.setAlignment(HorizontalAlignment.valueOf(a.horizontal.name().toUpperCase()));
            }
            if (a.vertical != null) {
                switch (a.vertical) {
                    case Top:
                        style.setVerticalAlignment(VerticalAlignment.TOP);
                        break;
                    case Center:
                        style.setVerticalAlignment(VerticalAlignment.CENTER);
                        break;
                    case Bottom:
                        style.setVerticalAlignment(VerticalAlignment.BOTTOM);
                        break;
                    default:
                        // Left and Right given as the one alignment of a cell place its text
                        if (a.horizontal == null) {
                            style.setAlignment(HorizontalAlignment.valueOf(a.vertical.name().toUpperCase()));
                        }
                        break;
                }
            }
            // Wrap is on only when wrap is 1.
            style.setWrapText(a.wrap == 1);
        }
        TableBuilder.CellBorders b = span.borders;
        if (b != null) {
            // A set edge style overrides all four side styles.
            boolean edge = b.edge.style != null;
            style.setBorderLeft(border(edge ? b.edge.style : b.left.style));
            style.setBorderRight(border(edge ? b.edge.style : b.right.style));
            style.setBorderTop(border(edge ? b.edge.style : b.top.style));
            style.setBorderBottom(border(edge ? b.edge.style : b.bottom.style));
        }
        styles.put(span, style);
        return style;
    }

    /**
     * Null or any other name means no border.
     */
    private static BorderStyle border(TableBuilder.BorderStyles.BorderStyle s) {
        if (s == null) {
            return BorderStyle.NONE;
        }
        switch (s) {
            case thin:
                return BorderStyle.THIN;
            case medium:
                return BorderStyle.MEDIUM;
            case thick:
                return BorderStyle.THICK;
            default:
                return BorderStyle.NONE;
        }
    }
}
