/*
 * Builds the cell styles and cell comments used by the SXSSF exports. getHeaderToMap writes the
 * title row with getHeaderStyle, merges it across as many columns as the first map has keys, and
 * attaches a comment from getComment holding the same title. getDateStyle keeps one style per date
 * format in a map the caller owns, so the caller must pass the same map for a whole workbook.
 */
package com.pelnetro.tools.excel.style;

import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFShape;

/**
 * Excel 表单的样式和批注
 */
public class StyleUtils {

    /**
     * 生成标题行：标题文字合并到第一个 map 的全部列上，并加上同样文字的批注，返回第一个 map，它的 key 就是表头
     */
    public static Map<String, Object> getHeaderToMap(List<Map<String, Object>> maps, String title, SXSSFWorkbook workbook, SXSSFSheet sheet, SXSSFRow rowHeader) {
        // Row height is in twentieths of a point: 16 * 60 = 960, or 48 points.
        rowHeader.setHeight((short) (16 * 60));
        SXSSFCell cellHeader = rowHeader.createCell(0);
        cellHeader.setCellStyle(getHeaderStyle(workbook));
        cellHeader.setCellValue(title);
        // maps must hold at least one map. Its key count sets the merge width; for example, two
        // keys merge A1:B1.
        Map<String, Object> map = maps.get(0);
        sheet.addMergedRegion(new CellRangeAddress(0, 0, 0, map.size() - 1));
        // The comment repeats the title in A1, and the importers read this comment back to check
        // the file.
        Comment comment = getComment(workbook, sheet, rowHeader, cellHeader, title);
        cellHeader.setCellComment(comment);
        return map;
    }

    /**
     * 表头单元格样式
     */
    public static CellStyle getTitleStyle(SXSSFWorkbook wb) {
        // Centred both ways and wrapped so that long names stay inside the column; the font is
        // bold white on the solid sea-green fill.
        CellStyle style = wb.createCellStyle();
        style.setAlignment(HorizontalAlignment.CENTER);
        style.setVerticalAlignment(VerticalAlignment.CENTER);
        style.setFillForegroundColor(IndexedColors.SEA_GREEN.getIndex());
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        Font font = wb.createFont();
        font.setBold(true);
        font.setColor(IndexedColors.WHITE1.getIndex());
        style.setFont(font);
        style.setWrapText(true);
        return style;
    }

    /**
     * 标题单元格样式
     */
    public static CellStyle getHeaderStyle(SXSSFWorkbook wb) {
        // Same fill as getTitleStyle but with a 15-point font and no wrap; getHeaderToMap uses it
        // for the merged title cell.
        CellStyle style = wb.createCellStyle();
        style.setFillForegroundColor(IndexedColors.SEA_GREEN.getIndex());
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        Font font = wb.createFont();
        font.setFontHeightInPoints((short) 15);
        font.setColor(IndexedColors.WHITE.getIndex());
        font.setBold(true);
        style.setFont(font);
        style.setAlignment(HorizontalAlignment.CENTER);
        style.setVerticalAlignment(VerticalAlignment.CENTER);
        return style;
    }

    /**
     * 日期单元格样式：每个 format 一个，复制自 dateStyle，只换数据格式，存放在 dateStyles 中
     */
    public static CellStyle getDateStyle(SXSSFWorkbook wb, Map<String, CellStyle> dateStyles, CellStyle dateStyle, String format) {
        // computeIfAbsent creates a style only for a format not seen yet, so many dated cells
        // share a few styles instead of one each.
        return dateStyles.computeIfAbsent(format, key -> {
            CellStyle style = wb.createCellStyle();
            // Cloning first copies font, fill and alignment, so the only difference from dateStyle
            // is the number format.
            style.cloneStyleFrom(dateStyle);
            style.setDataFormat(wb.createDataFormat().getFormat(key));
            return style;
        });
    }

    /**
     * 批注，锚定在单元格所在的列和行上
     */
    public static Comment getComment(SXSSFWorkbook wb, SXSSFSheet sheet, SXSSFRow row, SXSSFCell cell, String desc) {
        Drawing<XSSFShape> drawing = sheet.createDrawingPatriarch();
        CreationHelper factory = wb.getCreationHelper();
        ClientAnchor anchor = factory.createClientAnchor();
        // The anchor spans the cell's column and three rows from its row, which sets the size of
        // the comment box.
        anchor.setCol1(cell.getColumnIndex());
        anchor.setCol2(cell.getColumnIndex() + 1);
        anchor.setRow1(row.getRowNum());
        anchor.setRow2(row.getRowNum() + 3);
        Comment comment = drawing.createCellComment(anchor);
        RichTextString richText = factory.createRichTextString(desc);
        comment.setString(richText);
        // Every comment gets the same author string.
        comment.setAuthor("ExcelAuthor");
        return comment;
    }
}
