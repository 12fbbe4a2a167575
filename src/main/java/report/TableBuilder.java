package report;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * In-memory spreadsheet: sheets of rows of cells with their styles, merged regions, column widths
 * and row heights. {@link #write(OutputStream)} saves it as an .xlsx workbook; {@link #load}
 * reads a template workbook whose sheets can then be copied and filled ({@link #addSheet(int, String)}).
 */
public class TableBuilder {
    final List<TableModel> sheets = new ArrayList<>();
    int activeSheet;
    /** Template workbook read by {@link #load}, or null. */
    XSSFWorkbook template;

    public TableModel addSheet() {
        return addSheet("Sheet" + (sheets.size() + 1));
    }

    public TableModel addSheet(String name) {
        TableModel sheet = new TableModel(name, -1);
        sheets.add(sheet);
        return sheet;
    }

    /** Adds a copy of the template sheet at {@code index} under a new name. */
    public TableModel addSheet(int index, String name) {
        TableModel source = sheets.get(index);
        TableModel sheet = new TableModel(name, source.templateIndex);
        sheets.add(sheet);
        return sheet;
    }

    public TableModel getSheet(int index) {
        return sheets.get(index);
    }

    public int getSheetCount() {
        return sheets.size();
    }

    public void setActiveSheet(int index) {
        activeSheet = index;
    }

    /** Reads an .xlsx workbook; each of its sheets becomes a template sheet of this builder. */
    public void load(InputStream in) throws IOException {
        XSSFWorkbook wb = new XSSFWorkbook(in);
        template = wb;
        for (int i = 0; i < wb.getNumberOfSheets(); i++) {
            sheets.add(new TableModel(wb.getSheetName(i), i));
        }
    }

    /** Writes the workbook as .xlsx. */
    public void write(OutputStream out) throws IOException {
        try (XSSFWorkbook wb = new SheetWriter((XSSFWorkbook) template).build(this)) {
            wb.write(out);
        }
    }

    // ---- styles ----

    /** Colour as six hex digits (RRGGBB); a leading '#' is accepted. */
    public static class ColorValue {
        public final String hex;

        public ColorValue(String hex) {
            String h = hex == null ? "000000" : hex.trim();
            this.hex = (h.startsWith("#") ? h.substring(1) : h).toUpperCase();
        }
    }

    public static class FontStyle {
        public boolean bold;
        public boolean italic;
        /** Size in points. */
        public int size = 10;
        public ColorValue color;
        /** 1 = bold. */
        public int style;

        FontStyle copy() {
            FontStyle f = new FontStyle();
            f.bold = bold;
            f.italic = italic;
            f.size = size;
            f.color = color;
            f.style = style;
            return f;
        }
    }

    /** Font overrides of a cell. */
    public static class CellFill {
        public boolean bold;
        public boolean italic;
        public int fontSize;
        /** Text colour. */
        public ColorValue color;
        /** Background colour. */
        public ColorValue background;

        CellFill copy() {
            CellFill f = new CellFill();
            f.bold = bold;
            f.italic = italic;
            f.fontSize = fontSize;
            f.color = color;
            f.background = background;
            return f;
        }
    }

    public static class CellAlignment {
        public enum HorizontalAlignment { Left, Center, Right }

        public enum VerticalAlignment { Top, Center, Bottom, Left, Right }

        public HorizontalAlignment horizontal;
        public VerticalAlignment vertical;
        /** 1 = wrap text. */
        public int wrap;

        public CellAlignment() {
        }

        public CellAlignment(HorizontalAlignment horizontal) {
            this.horizontal = horizontal;
        }

        public CellAlignment(VerticalAlignment vertical) {
            this.vertical = vertical;
        }

        public CellAlignment(HorizontalAlignment horizontal, VerticalAlignment vertical) {
            this.horizontal = horizontal;
            this.vertical = vertical;
        }

        public CellAlignment(VerticalAlignment vertical, HorizontalAlignment horizontal) {
            this.horizontal = horizontal;
            this.vertical = vertical;
        }

        CellAlignment copy() {
            CellAlignment a = new CellAlignment(horizontal, vertical);
            a.wrap = wrap;
            return a;
        }
    }

    public interface BorderStyles {
        enum BorderStyle { none, thin, medium, thick }
    }

    public static class BorderSide implements BorderStyles {
        public BorderStyle style;

        BorderSide(BorderStyle style) {
            this.style = style;
        }
    }

    public static class CellBorders {
        public BorderSide left = new BorderSide(BorderStyles.BorderStyle.thin);
        public BorderSide right = new BorderSide(BorderStyles.BorderStyle.thin);
        public BorderSide top = new BorderSide(BorderStyles.BorderStyle.thin);
        public BorderSide bottom = new BorderSide(BorderStyles.BorderStyle.thin);
        /** All four sides at once, when its style is set. */
        public BorderSide edge = new BorderSide(null);

        CellBorders copy() {
            CellBorders b = new CellBorders();
            b.left.style = left.style;
            b.right.style = right.style;
            b.top.style = top.style;
            b.bottom.style = bottom.style;
            b.edge.style = edge.style;
            return b;
        }
    }

    /** Style of a cell. */
    public static class CellSpan {
        public FontStyle font;
        public CellAlignment alignment;
        public CellFill fill;
        public ColorValue background;
        public CellBorders borders;

        public CellSpan() {
        }

        public CellSpan(CellSpan other) {
            if (other != null) {
                font = other.font == null ? null : other.font.copy();
                alignment = other.alignment == null ? null : other.alignment.copy();
                fill = other.fill == null ? null : other.fill.copy();
                background = other.background;
                borders = other.borders == null ? null : other.borders.copy();
            }
        }
    }

    public static class StyleFactory {
        public FontStyle newFont() {
            return new FontStyle();
        }

        public FontStyle newDefaultFont() {
            return new FontStyle();
        }

        public CellFill createFill() {
            return new CellFill();
        }
    }

    /** A cell of a row; its style methods return the cell for chaining. */
    public static class CellRef {
        public final int column;
        Object value;
        CellSpan style;

        CellRef(int column) {
            this.column = column;
        }

        public CellRef style(CellSpan span) {
            this.style = span;
            return this;
        }

        public CellRef apply(CellSpan span) {
            return style(span);
        }

        public CellRef setStyle(CellSpan span) {
            return style(span);
        }
    }

    /** Handle of a column. */
    public static class ColumnRef {
        final Sheet sheet;
        final int index;

        ColumnRef(Sheet sheet, int index) {
            this.sheet = sheet;
            this.index = index;
        }

        public ColumnRef width(float width) {
            sheet.setColumnWidth(index, width);
            return this;
        }
    }

    /** Region of merged cells. */
    static final class Region {
        final int col1, row1, col2, row2;

        Region(int col1, int row1, int col2, int row2) {
            this.col1 = Math.min(col1, col2);
            this.row1 = Math.min(row1, row2);
            this.col2 = Math.max(col1, col2);
            this.row2 = Math.max(row1, row2);
        }
    }

    /**
     * One sheet. Its row counter, under the names {@link #nextRow}, {@link #currentRow} and
     * {@link #rowIndex}, is the index of the next row a writer fills; a caller may change any of
     * the three names.
     */
    public static class Sheet {
        public final String name;
        /** Index of the template sheet this one copies, or -1. */
        final int templateIndex;
        public int nextRow = 1;
        public int currentRow = 1;
        public int rowIndex = 1;
        private int counter = 1;
        public final StyleFactory styles = new StyleFactory();
        public final StyleFactory style = styles;
        final List<TableModel.RowWriter> rows = new ArrayList<>();
        final List<Region> merges = new ArrayList<>();
        final java.util.TreeMap<Integer, Float> widths = new java.util.TreeMap<>();
        private int nextWidthColumn;
        private CellSpan cellStyle;
        private CellSpan textFormat;
        /** Texts written into template cells: {col, row, text}. */
        final List<Object[]> templateCells = new ArrayList<>();

        Sheet(String name, int templateIndex) {
            this.name = name;
            this.templateIndex = templateIndex;
        }

        /** The row counter after whichever of its three names a caller changed. */
        public int getNextRow() {
            if (nextRow != counter) {
                counter = nextRow;
            } else if (currentRow != counter) {
                counter = currentRow;
            } else if (rowIndex != counter) {
                counter = rowIndex;
            }
            nextRow = currentRow = rowIndex = counter;
            return counter;
        }

        public void setNextRow(int row) {
            counter = nextRow = currentRow = rowIndex = row;
        }

        // ---- rows ----

        public TableModel.RowWriter createRow(int index) {
            TableModel.RowWriter row = new TableModel.RowWriter(this, index);
            rows.add(row);
            return row;
        }

        /** The row at index, created when there is none. */
        public TableModel.RowWriter newRow(int index) {
            for (int i = rows.size() - 1; i >= 0; i--) {
                if (rows.get(i).index == index) {
                    return rows.get(i);
                }
            }
            return createRow(index);
        }

        public TableModel.RowWriter rowAt(int index) {
            return newRow(index);
        }

        /** Writer of the title row (row 1). */
        public TableModel.RowWriter rowWriter() {
            return newRow(1);
        }

        public void title(String text) {
            CellSpan span = new CellSpan();
            span.font = new FontStyle();
            span.font.bold = true;
            span.font.size = 14;
            newRow(0).text(0, text).style(span);
            if (getNextRow() < 1) {
                setNextRow(1);
            }
        }

        public void subtitle(String text) {
            CellSpan span = new CellSpan();
            span.font = new FontStyle();
            span.font.italic = true;
            newRow(1).text(0, text).style(span);
            if (getNextRow() < 2) {
                setNextRow(2);
            }
        }

        /** Writes text into a cell of a template sheet, keeping the template's style. */
        public void setCell(int col, int row, String text) {
            templateCells.add(new Object[]{col, row, text});
        }

        // ---- columns and merges ----

        public ColumnRef column(int index) {
            return new ColumnRef(this, index);
        }

        public void setColumnWidth(int col, float width) {
            widths.put(col, width);
        }

        /** Sets the width of the next column: column 0 first, then 1, ... */
        public void columnWidth(float width) {
            setColumnWidth(nextWidthColumn++, width);
        }

        public void merge(int col1, int row1, int col2, int row2) {
            merges.add(new Region(col1, row1, col2, row2));
        }

        public void mergeCells(int col1, int row1, int col2, int row2) {
            merge(col1, row1, col2, row2);
        }

        public void mergeRange(int col1, int row1, int col2, int row2) {
            merge(col1, row1, col2, row2);
        }

        // ---- styles ----

        public CellSpan createStyle() {
            return new CellSpan();
        }

        public CellSpan createStyle(CellSpan copyOf) {
            return new CellSpan(copyOf);
        }

        public CellSpan newCell() {
            return new CellSpan();
        }

        public CellSpan addSpan(CellSpan copyOf) {
            return new CellSpan(copyOf);
        }

        public CellBorders createBorders() {
            return new CellBorders();
        }

        public CellBorders newBorders() {
            return new CellBorders();
        }

        public CellFill color(String hex) {
            CellFill fill = new CellFill();
            fill.background = new ColorValue(hex);
            return fill;
        }

        public ColorValue colorOf(String hex) {
            return new ColorValue(hex);
        }

        /** Style of data cells: thin borders. */
        public CellSpan getCellStyle() {
            if (cellStyle == null) {
                cellStyle = new CellSpan();
                cellStyle.borders = new CellBorders();
            }
            return cellStyle;
        }

        /** Style of header cells; setting {@code font.style = 1} makes them bold. */
        public CellSpan getTextFormat() {
            if (textFormat == null) {
                textFormat = new CellSpan();
                textFormat.font = new FontStyle();
                textFormat.borders = new CellBorders();
                textFormat.alignment = new CellAlignment(CellAlignment.HorizontalAlignment.Center);
                textFormat.alignment.wrap = 1;
            }
            return textFormat;
        }

        /** A new style like the header style. */
        public CellSpan headerStyle() {
            return new CellSpan(getTextFormat());
        }

        /** A row of the sheet. */
        public static class Row {
            final Sheet sheet;
            /** Index of the row in the sheet; a caller may move it. */
            public int index;
            float height;
            final List<CellRef> cells = new ArrayList<>();

            Row(Sheet sheet, int index) {
                this.sheet = sheet;
                this.index = index;
            }

            public CellRef getCell(int col) {
                for (CellRef c : cells) {
                    if (c.column == col) {
                        return c;
                    }
                }
                CellRef c = new CellRef(col);
                cells.add(c);
                return c;
            }

            private CellRef put(int col, Object value) {
                CellRef c = getCell(col);
                c.value = value;
                return c;
            }

            public CellRef text(int col, Object text) {
                return put(col, text == null ? null : text.toString());
            }

            public CellRef cell(int col, String text) {
                return put(col, text);
            }

            public CellRef setText(int col, String text) {
                return put(col, text);
            }

            public CellRef empty(int col) {
                return put(col, null);
            }

            public CellRef number(int col, int value) {
                return put(col, (double) value);
            }

            public CellRef number(int col, double value) {
                return put(col, value);
            }

            public void setValue(int col, int value) {
                put(col, (double) value);
            }

            /** Height in points. */
            public void height(float height) {
                this.height = height;
            }

            public void setHeight(float height) {
                this.height = height;
            }

            /** Merges the last cell written in this row across {@code columns} columns. */
            public void setRowSpan(int columns) {
                if (!cells.isEmpty() && columns > 1) {
                    int col = cells.get(cells.size() - 1).column;
                    sheet.merge(col, index, col + columns - 1, index);
                }
            }

            /**
             * The cell at col, merged over the rows firstRow..lastRow of its column when that
             * range holds this row; otherwise the plain cell.
             */
            public CellRef spanCell(int col, int firstRow, int lastRow) {
                if (firstRow <= index && index <= lastRow && firstRow < lastRow) {
                    sheet.merge(col, firstRow, col, lastRow);
                }
                return getCell(col);
            }
        }

        /** A header cell handed to the cell callbacks: its sheet column and its style. */
        public static class Cell {
            public int column;
            CellSpan style;

            Cell(int column, CellSpan style) {
                this.column = column;
                this.style = style;
            }

            public CellSpan getStyle() {
                return style;
            }
        }
    }

    /** One sheet (the same as {@link Sheet}, under the name most callers use). */
    public static class TableModel extends Sheet {
        TableModel(String name, int templateIndex) {
            super(name, templateIndex);
        }

        public static class RowWriter extends Sheet.Row {
            RowWriter(Sheet sheet, int index) {
                super(sheet, index);
            }
        }

        public static class CellContext extends Sheet.Cell {
            CellContext(int column, CellSpan style) {
                super(column, style);
            }
        }

        /** The header cell handed to the callbacks (also a {@link CellContext}). */
        public static class CellData extends CellContext {
            CellData(int column, CellSpan style) {
                super(column, style);
            }
        }
    }
}
