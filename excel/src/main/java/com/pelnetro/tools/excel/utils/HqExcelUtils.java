/*
 * Exports lists of HqExcel-annotated beans or of maps as .xlsx downloads, builds import templates,
 * and reads uploaded .xls/.xlsx sheets back into beans or maps. The export paths build an
 * SXSSFWorkbook with row 0 holding the sheet name merged across the columns, row 1 holding column
 * titles, and data rows after that. The finished workbook is streamed by export to the servlet
 * response obtained from HqHttpServletUtils. Title cells are given comments through getComment,
 * and the importers rely on them as markers: checkComment first requires A1's comment to equal the
 * sheet name, then every commented cell is skipped as a header. Bean columns are the annotated
 * fields in the order getDeclaredFields returns them, unless an annotation gives a column letter,
 * which getExcelCol turns into an index.
 */
package com.pelnetro.tools.excel.utils;

import com.pelnetro.tools.common.utils.DateUtils;
import com.pelnetro.tools.common.utils.StringUtils;
import com.pelnetro.tools.excel.annotation.HqExcel;
import com.pelnetro.tools.excel.style.StyleUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.poi.hssf.usermodel.DVConstraint;
import org.apache.poi.hssf.usermodel.HSSFDataValidation;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFShape;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;
import org.springframework.web.multipart.MultipartFile;

/**
 * excel导入导出工具类
 *
 */
@SuppressWarnings("ALL")
public class HqExcelUtils {

    /**
     * Case-insensitive match on the extension with at least one character before the dot, so
     * "a.XLS" matches but ".xls" alone does not.
     */
    private static final String XLS = "^.+\\.(?i)(xls)$";

    /**
     * Same pattern for the OOXML extension; checkExcel accepts a name only if it matches this or
     * XLS.
     */
    private static final String XLSX = "^.+\\.(?i)(xlsx)$";

    /**
     * 导出excel
     *
     * @param clazz  ：对象的Class
     * @param list   ：list数据源
     */
    public static <T> void getListToExcel(@NonNull Class<T> clazz, @NonNull List<T> list, @NonNull String sheetName) {
        // An empty list is rejected before any workbook is built, so nothing is written to the
        // response.
        if (list.size() == 0) {
            throw new RuntimeException("数据为空");
        }
        // Only fields carrying HqExcel become columns.
        List<Field> fields = getFields(clazz.getDeclaredFields());
        SXSSFWorkbook workbook = new SXSSFWorkbook();
        try {
            // Any failure while filling the sheet is rethrown with the original exception as its
            // cause.
            createSheet(list, sheetName, fields, workbook);
        } catch (Exception e) {
            throw new RuntimeException("将list数据源的数据导入到excel表单时异常!", e);
        }
        // The download file is named after the sheet, so a sheet name such as "orders" yields
        // "orders.xlsx".
        export(sheetName, workbook, HqHttpServletUtils.getServletResponse());
    }

    /**
     * Filters the given fields down to those annotated with HqExcel, keeping their array order; an
     * empty result is possible and is returned as an empty list.
     */
    private static List<Field> getFields(Field[] declaredFields) {
        List<Field> fields = new ArrayList<>();
        for (Field field : declaredFields) {
            if (field.isAnnotationPresent(HqExcel.class)) {
                fields.add(field);
            }
        }
        return fields;
    }

    /**
     * 导出excel
     *
     * @param maps ：list数据源
     */
    public static void getListToExcel(@NonNull List<Map<String, Object>> maps, @NonNull String sheetName) {
        // An empty list is rejected because the header row is built from the first map's keys.
        if (maps.size() == 0) {
            throw new RuntimeException("数据为空");
        }
        SXSSFWorkbook workbook = new SXSSFWorkbook();
        try {
            createSheet(maps, sheetName, workbook);
        } catch (Exception e) {
            throw new RuntimeException("将list数据源的数据导入到excel表单时异常!", e);
        }
        export(sheetName, workbook, HqHttpServletUtils.getServletResponse());
    }

    /**
     * The title row uses the first map's keys, and each data row writes its own map's entries by
     * iteration position, not by key. Column values line up with titles only when every map
     * iterates the same keys in the same order.
     */
    private static void createSheet(List<Map<String, Object>> maps, String sheetName, SXSSFWorkbook workbook) {
        SXSSFSheet sheet = workbook.createSheet();
        // Zoom is given in percent, so 110 shows the sheet slightly enlarged.
        sheet.setZoom(110);
        // SXSSF can only auto-size columns it is tracking, and autoSizeColumn on an untracked
        // column throws, so the columns are tracked first.
        sheet.trackColumnForAutoSizing(0);
        sheet.trackColumnForAutoSizing(1);
        sheet.autoSizeColumn(0);
        sheet.autoSizeColumn(1);
        // A fresh workbook has just this one sheet, so index 0 is the sheet created above.
        workbook.setSheetName(0, sheetName);

        SXSSFRow rowHeader = sheet.createRow(0);

        Map<String, Object> map = getHeaderToMap(maps, sheetName, workbook, sheet, rowHeader);

        // Row 1 holds the column titles; data starts below it.
        SXSSFRow row = sheet.createRow(1);

        Font font = workbook.createFont();
        // This style is left at its defaults and is shared by every non-date data cell, while only
        // the date style gets the font and a yyyy/MM/dd format.
        CellStyle cellStyle = workbook.createCellStyle();
        font.setFontName("黑体");

        CreationHelper createHelper = workbook.getCreationHelper();
        CellStyle dateStyle = workbook.createCellStyle();
        dateStyle.setDataFormat(createHelper.createDataFormat().getFormat("yyyy/MM/dd"));
        dateStyle.setFont(font);
        int col = 0;
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            SXSSFCell cell = row.createCell(col);
            // Each call builds a new style and font, so the workbook gets one title style per
            // column.
            CellStyle titleStyle = getTitleStyle(workbook);
            cell.setCellStyle(titleStyle);
            sheet.setColumnWidth(col, entry.getKey().length() * 8 * 256);
            cell.setCellType(CellType.STRING);
            cell.setCellValue(entry.getKey());
            Comment comment = getComment(workbook, sheet, row, cell, cell.getStringCellValue());
            cell.setCellComment(comment);
            autoWidth(sheet, entry.getKey(), col);
            col++;
        }

        // Row 1 has row number 1, so with a comment on its first cell data starts at row 2,
        // directly under the titles.
        int startNo = row.getCell(0).getCellComment() != null ? row.getRowNum() + 1 : 1;

        for (Map<String, Object> stringObjectMap : maps) {
            row = sheet.createRow(startNo);
            startNo++;
            int cellCount = 0;
            for (Map.Entry<String, Object> entry : stringObjectMap.entrySet()) {
                SXSSFCell cell = row.createCell(cellCount);
                cell.setCellStyle(cellStyle);
                if (entry != null) {
                    setCellValue(cell, entry.getValue());
                } else {
                    cell.setCellValue("");
                }

                assert entry != null;
                // The class must be exactly Date, so subclasses keep the plain style after
                // setCellValue has written them.
                if (entry.getValue() != null && Date.class.equals(entry.getValue().getClass())) {
                    cell.setCellStyle(dateStyle);
                }
                cellCount++;

            }

        }
    }

    /**
     * Writes the sheet name into A1 with the header style, merges it across as many columns as the
     * first map has keys, and attaches the comment that checkComment later compares with the sheet
     * name.
     */
    private static Map<String, Object> getHeaderToMap(List<Map<String, Object>> maps, String sheetName, SXSSFWorkbook workbook, SXSSFSheet sheet, SXSSFRow rowHeader) {
        // Heights are in twips (1/20 point), so 16 * 60 = 960 twips gives a 48-point title row.
        rowHeader.setHeight((short) (16 * 60));
        SXSSFCell cellHeader = rowHeader.createCell(0);

        CellStyle headerStyle = getHeaderStyle(workbook);
        cellHeader.setCellStyle(headerStyle);
        cellHeader.setCellValue(sheetName);
        Map<String, Object> map = maps.get(0);
        // With four keys in the first map, this merges A1:D1.
        CellRangeAddress cra = new CellRangeAddress(0, 0, 0, map.size() - 1);
        sheet.addMergedRegion(cra);

        Comment comment = getComment(workbook, sheet, rowHeader, cellHeader, sheetName);
        cellHeader.setCellComment(comment);
        return map;
    }

    /**
     * Reads the named sheet, or the first sheet, into instances of clazz. Each row that has at
     * least one uncommented, non-blank, non-total cell yields one instance, which is filled field
     * by field through setValue.
     */
    @NonNull
    public static <T> List<T> getExcelToList(@Nullable String sheetName, @NonNull MultipartFile file, @NonNull Class<T> clazz) {
        // 检查文件
        if (file.isEmpty()) {
            throw new RuntimeException("上传文件为空");
        }
        String fileName = file.getOriginalFilename();
        // checkExcel returns true for a rejected name, including a null original file name.
        if (checkExcel(fileName)) {
            throw new RuntimeException("请上传正确的Excel格式");
        }
        List<T> list = new ArrayList<>();
        //根据指定的文件输入流导入Excel从而产生Workbook对象
        Workbook workbook = null;
        try (InputStream input = file.getInputStream()) {
            // Names ending in .xls are read as the binary format with HSSF; all others that passed
            // checkExcel are read as .xlsx with XSSF.
            if (fileName.matches(XLS)) {
                workbook = new HSSFWorkbook(input);
            } else {
                workbook = new XSSFWorkbook(input);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        //获取sheet表
        Sheet sheet = null;
        // A blank or unknown sheet name falls back to the first sheet.
        if (StringUtils.hasText(sheetName)) {
            assert workbook != null;
            sheet = workbook.getSheet(sheetName);
        }
        if (sheet == null) {
            assert workbook != null;
            sheet = workbook.getSheetAt(0);

        }

        //获取最后一行的行号
        int rows = sheet.getLastRowNum();

        // getLastRowNum is 0 for a sheet with at most one row, and such a sheet returns an empty
        // list without the template check.
        if (rows > 0) {
            //收集带注解的字段
            Field[] allFields = clazz.getDeclaredFields();
            // Maps the position of each annotated field (0, 1, 2, …) to the field, counting only
            // annotated ones, so unannotated fields take no position.
            Map<Integer, Field> fieldsMap = new HashMap<Integer, Field>(32);
            int index = 0;

            for (int i = 0; i < allFields.length; i++) {
                Field field = allFields[i];
                if (field.isAnnotationPresent(HqExcel.class)) {
                    // Opens private fields so setValue can write them through reflection.
                    field.setAccessible(true);
                    fieldsMap.put(index, field);
                    index++;
                }
            }
            //判断模板是否正确
            checkComment(sheet);

            //逐行读取，带批注的标题单元格会被跳过
            for (int i = 0; i <= rows; i++) {
                // A missing row ends the import at once; rows after a gap are not read.
                Row row = sheet.getRow(i);

                if (row == null) {
                    return list;
                }
                T entity = null;
                // getLastCellNum is one past the last cell index, and -1 for a row without cells,
                // which skips the loop.
                int num = sheet.getRow(i).getLastCellNum();
                int fieldPos = 0;
                for (int cellIndex = 0; cellIndex < num; cellIndex++) {

                    // A missing cell still takes up a field position, so later cells stay aligned
                    // with their fields.
                    Cell cell = row.getCell(cellIndex);
                    if (cell == null) {
                        fieldPos++;
                        continue;
                    }
                    // Commented cells are the title and header cells, so header rows produce no
                    // entity.
                    if (cell.getCellComment() != null) {
                        fieldPos++;
                        continue;
                    }
                    // DataFormatter returns the text as Excel would display it, using the cell's
                    // number or date format.
                    DataFormatter formatter = new DataFormatter();
                    String value = formatter.formatCellValue(cell);
                    //跳过空单元格
                    if (!StringUtils.hasText(value)) {
                        fieldPos++;
                        continue;
                    }

                    // Cells containing "合计：" are not mapped to any field, but still take up one
                    // field position.
                    if (value.contains("合计：")) {
                        fieldPos++;
                        continue;
                    }

                    try {
                        // The entity is created on the first usable cell, so rows with no usable
                        // cells add nothing; clazz needs an accessible no-argument constructor or
                        // this throws.
                        entity = (entity == null ? clazz.getDeclaredConstructor().newInstance() : entity);
                    } catch (InstantiationException | NoSuchMethodException | InvocationTargetException |
                             IllegalAccessException e) {
                        throw new RuntimeException(e);
                    }
                    // Example: with A = "x", B blank and C = "5", A fills field 0, B only moves
                    // the position to 2, and C fills field 2. Positions past the last annotated
                    // field find no field and are ignored.
                    Field field = fieldsMap.get(fieldPos);
                    if (field != null) {
                        try {
                            if (!setValue(entity, value, field)) {
                                continue;
                            }
                        } catch (IllegalAccessException | ParseException e) {
                            throw new RuntimeException(e);
                        }
                        fieldPos++;
                    }

                }
                // Only rows that produced an entity are added, in sheet order.
                if (entity != null) {
                    list.add(entity);
                }
            }
            return list;
        }

        return list;
    }

    /**
     * Requires A1 to carry a comment whose text equals the sheet's name. A missing comment and a
     * mismatched one give different messages.
     */
    private static void checkComment(Sheet sheet) {
        if (sheet.getRow(0).getCell(0) != null && sheet.getRow(0).getCell(0).getCellComment() != null && sheet.getRow(0).getCell(0).getCellComment().getString().toString() != null) {

            Comment comment = sheet.getRow(0).getCell(0).getCellComment();
            String s = comment.getString().toString();
            if (!s.equals(sheet.getSheetName())) {
                throw new RuntimeException("模板错误，请选择正确的模板数据");
            }
        } else {
            throw new RuntimeException("缺少批注信息，可能是模板不正确");
        }
    }


    /**
     * Reads the named sheet, or the first sheet, into one map per row, keyed by the row-1 title in
     * the same column and holding the displayed text of each uncommented, non-blank cell.
     */
    @NonNull
    public static List<Map<String, Object>> getExcelToMaps(@Nullable String sheetName, @NonNull MultipartFile file) {
        // 检查文件
        if (file.isEmpty()) {
            throw new RuntimeException("上传文件为空");
        }
        String fileName = file.getOriginalFilename();
        if (checkExcel(fileName)) {
            throw new RuntimeException("请上传正确的Excel格式");
        }
        List<Map<String, Object>> maps = new ArrayList<>();
        //根据指定的文件输入流导入Excel从而产生Workbook对象
        Workbook workbook = null;
        try (InputStream input = file.getInputStream()) {
            if (fileName.matches(XLS)) {
                workbook = new HSSFWorkbook(input);
            } else {
                workbook = new XSSFWorkbook(input);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        //获取sheet表
        Sheet sheet = null;
        if (StringUtils.hasText(sheetName)) {
            assert workbook != null;
            sheet = workbook.getSheet(sheetName);
        }
        if (sheet == null) {
            assert workbook != null;
            sheet = workbook.getSheetAt(0);

        }
        //获取最后一行的行号
        int rows = sheet.getLastRowNum();

        // As with bean import, a sheet with at most one row returns an empty list without the
        // template check.
        if (rows > 0) {

            //判断模板是否正确
            checkComment(sheet);

            //逐行读取，带批注的标题单元格会被跳过
            for (int i = 0; i <= rows; i++) {
                Row row = sheet.getRow(i);
                if (row == null) {
                    return maps;
                }
                // Cell indices run to one before getLastCellNum, and index tracks the same column
                // for the title lookup.
                int num = sheet.getRow(i).getLastCellNum();
                int index = 0;
                Map<String, Object> map = new HashMap<>();
                for (int cellIndex = 0; cellIndex < num; cellIndex++) {

                    Cell cell = row.getCell(cellIndex);
                    if (cell == null) {
                        index++;
                        continue;
                    }
                    if (cell.getCellComment() != null) {
                        index++;
                        continue;
                    }
                    DataFormatter formatter = new DataFormatter();
                    String value = formatter.formatCellValue(cell);
                    //跳过空单元格
                    if (!StringUtils.hasText(value)) {
                        index++;
                        continue;
                    }
                    // Example: if B2 reads "名称" and B3 reads "苹果", row 3 gives {"名称": "苹果"}.
                    // Values stay strings whatever the cell type.
                    map.put(sheet.getRow(1).getCell(index).getStringCellValue(), value);
                    index++;
                }
                // Rows that yielded no values, such as the two title rows, are left out.
                if (!map.isEmpty()) {
                    maps.add(map);
                }


            }
            return maps;
        }

        return maps;
    }

    /**
     * Streams an empty import template: the merged sheet-name title in row 0 and one commented
     * column title per annotated field in row 1. Importing a file built from it passes
     * checkComment only if the sheet carries the given sheet name.
     */
    public static <T> void createTemplate(@NonNull String templateName, String sheetName, @NonNull Class<T> clazz) {
        try {
            List<Field> fieldList = getFields(clazz.getDeclaredFields());

            SXSSFWorkbook wb = new SXSSFWorkbook();
            SXSSFSheet sheet;
            // Without a sheet name, the workbook's default sheet name is used.
            if (StringUtils.hasText(sheetName)) {
                sheet = wb.createSheet(sheetName);
            } else {
                sheet = wb.createSheet();
            }
            sheet.setZoom(110);
            sheet.trackColumnForAutoSizing(0);
            sheet.trackColumnForAutoSizing(1);
            sheet.autoSizeColumn(0);
            sheet.autoSizeColumn(1);

            SXSSFRow rowHeader = sheet.createRow(0);

            getHeaderToClass(sheetName, fieldList, wb, sheet, rowHeader);

            SXSSFRow row = sheet.createRow(1);
            for (int i = 0; i < fieldList.size(); i++) {
                SXSSFCell cell = row.createCell(i);
                HqExcel annotation = fieldList.get(i).getAnnotation(HqExcel.class);
                // A blank annotation name falls back to the Java field name as the column title.
                if (StringUtils.hasText(annotation.name())) {
                    cell.setCellValue(annotation.name());
                } else {
                    cell.setCellValue(fieldList.get(i).getName());
                }
                CellStyle titleStyle = getTitleStyle(wb);
                cell.setCellStyle(titleStyle);

                // 设置批注，如紧急，商品名称，条形码等
                Comment comment = getComment(wb, sheet, row, cell, cell.getStringCellValue());
                cell.setCellComment(comment);
            }

            //返回流

            export(templateName, wb, HqHttpServletUtils.getServletResponse());

        } catch (Exception e) {
            // Any failure is replaced by this fixed message with no cause attached, so the
            // original exception is not seen by callers.
            throw new RuntimeException("生成模版出现意外错误");
        }
    }

    /**
     * Same template as the three-argument version, followed by one data row per element of list,
     * so the downloaded file can be edited and imported again.
     */
    public static <T> void createTemplate(@NonNull String templateName, String sheetName, @NonNull Class<T> clazz, List<T> list) {
        try {
            List<Field> fieldList = getFields(clazz.getDeclaredFields());

            SXSSFWorkbook wb = new SXSSFWorkbook();
            SXSSFSheet sheet;
            if (StringUtils.hasText(sheetName)) {
                sheet = wb.createSheet(sheetName);
            } else {
                sheet = wb.createSheet();
            }
            sheet.setZoom(110);
            sheet.trackColumnForAutoSizing(0);
            sheet.trackColumnForAutoSizing(1);
            sheet.autoSizeColumn(0);
            sheet.autoSizeColumn(1);

            SXSSFRow rowHeader = sheet.createRow(0);

            getHeaderToClass(sheetName, fieldList, wb, sheet, rowHeader);

            SXSSFRow row = sheet.createRow(1);
            for (int i = 0; i < fieldList.size(); i++) {
                SXSSFCell cell = row.createCell(i);
                HqExcel annotation = fieldList.get(i).getAnnotation(HqExcel.class);
                if (StringUtils.hasText(annotation.name())) {
                    cell.setCellValue(annotation.name());
                } else {
                    cell.setCellValue(fieldList.get(i).getName());
                }
                CellStyle titleStyle = getTitleStyle(wb);
                cell.setCellStyle(titleStyle);

                // 设置批注，如紧急，商品名称，条形码等
                Comment comment = getComment(wb, sheet, row, cell, cell.getStringCellValue());
                cell.setCellComment(comment);
            }
            // The first Calibri font goes to the date style and newFont to the marked-cell style;
            // the fresh font made below keeps unmarked cells apart from the date style's font.
            Font font = wb.createFont();
            font.setFontName("Calibri");
            Font newFont = wb.createFont();
            CellStyle newCellStyle = wb.createCellStyle();
            newFont.setFontName("Calibri");
            CreationHelper createHelper = wb.getCreationHelper();
            CellStyle dateStyle = wb.createCellStyle();
            dateStyle.setDataFormat(createHelper.createDataFormat().getFormat("yyyy/MM/dd"));
            dateStyle.setFont(font);
            font = wb.createFont();
            CellStyle cellStyle = wb.createCellStyle();

            // As in the map export, a commented first title cell puts the first data row at row 2.
            int startNo = row.getCell(0).getCellComment() != null ? row.getRowNum() + 1 : 1;

            for (T t : list) {
                row = sheet.createRow(startNo);
                startNo++;
                for (int j = 0; j < fieldList.size(); j++) {
                    Field field = fieldList.get(j);
                    field.setAccessible(true);
                    HqExcel attr = field.getAnnotation(HqExcel.class);
                    int col = j;
                    // A column letter in the annotation overrides the field's position, so "C"
                    // writes to index 2.
                    if (StringUtils.hasText(attr.column())) {
                        col = getExcelCol(attr.column());
                    }
                    // Fields with isExport false get no cell at all in data rows, though they
                    // still have a title column.
                    if (attr.isExport()) {
                        SXSSFCell cell = row.createCell(col);
                        if (attr.isMark()) {
                            // newFont and newCellStyle are a single shared pair, so every marked
                            // cell uses the same red style.
                            newFont.setColor(Font.COLOR_RED);
                            newCellStyle.setFont(newFont);
                            cell.setCellStyle(newCellStyle);
                        } else {
                            font.setColor(Font.COLOR_NORMAL);
                            cellStyle.setFont(font);
                            cell.setCellStyle(cellStyle);
                        }
                        if (field.get(t) != null) {
                            setCellValue(cell, field.get(t));
                        }
                        if (field.get(t) != null) {
                            // Date values are written as numeric dates by setCellValue, then given
                            // the yyyy/MM/dd style so they display as dates.
                            if (Date.class.equals(field.get(t).getClass())) {
                                cell.setCellStyle(dateStyle);
                            }

                        }
                    }
                }
            }

            export(templateName, wb, HqHttpServletUtils.getServletResponse());

        } catch (Exception e) {
            // As in the other template method, only this message reaches the caller.
            throw new RuntimeException("生成模版出现意外错误");
        }
    }

    /**
     * Every title cell written here gets a comment through this method, and the importers depend
     * on it. Cells with a comment are skipped as headers, and checkComment compares the A1 comment
     * with the sheet name, so data cells must never carry a comment. The anchor covers the cell's
     * own column and three rows starting at the cell's row.
     */
    private static Comment getComment(SXSSFWorkbook wb, SXSSFSheet sheet, SXSSFRow row, SXSSFCell cell, String desc) {
        // 设置批注，如紧急，商品名称，条形码等
        Drawing<XSSFShape> drawing = sheet.createDrawingPatriarch();
        CreationHelper factory = wb.getCreationHelper();
        ClientAnchor anchor = factory.createClientAnchor();
        anchor.setCol1(cell.getColumnIndex());
        anchor.setCol2(cell.getColumnIndex() + 1);
        anchor.setRow1(row.getRowNum());
        // Example: a title in C2 (column 2, row 1) anchors its comment box over columns 2 to 3 and
        // rows 1 to 4.
        anchor.setRow2(row.getRowNum() + 3);


        Comment comment = drawing.createCellComment(anchor);
        RichTextString richText = factory.createRichTextString(desc);
        comment.setString(richText);
        comment.setAuthor("ExcelAuthor");
        return comment;
    }

    /**
     * Builds a new centered, wrapped style with a bold white font on a solid sea-green fill. Each
     * call creates a new style and font in the workbook.
     */
    private static CellStyle getTitleStyle(SXSSFWorkbook wb) {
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
     * Same sea-green fill as the title style, but with a 15-point bold white font and no wrapping,
     * for the merged sheet-name cell.
     */
    private static CellStyle getHeaderStyle(SXSSFWorkbook wb) {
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
     * Returns true when the name should be rejected. Example: "data.Xlsx" returns false, while
     * null, "data.csv" and ".xls" return true.
     */
    private static boolean checkExcel(String fileName) {

        return fileName == null || !(fileName.matches(XLS) || fileName.matches(XLSX));
    }

    /**
     * Converts the cell's displayed text to the field's declared type and sets it on entity. Types
     * not listed here, including Character and Boolean, leave the field unset.
     */
    private static <T> boolean setValue(T entity, String value, Field field) throws IllegalAccessException, ParseException {
        Class<?> fieldType = field.getType();
        if (String.class == fieldType) {
            field.set(entity, value);
        } else if (BigDecimal.class == fieldType) {
            // A percent sign is only stripped, not scaled, so "12.5%" is stored as 12.5.
            value = value.contains("%") ? value.replace("%", "") : value;
            field.set(entity, new BigDecimal(value));
        } else if (Date.class == fieldType) {
            // Date cells must read as text in the dd/MM/yy pattern passed to
            // DateUtils.parseDate.
            field.set(entity, DateUtils.parseDate(value, "dd/MM/yy"));
        } else if ((int.class == fieldType) || (Integer.class == fieldType)) {
            // Parse failures throw an unchecked NumberFormatException that the caller does not
            // wrap. For example, "1,234" shown with a thousands separator fails here, and so does
            // "3.5".
            field.set(entity, Integer.parseInt(value));
        } else if ((long.class == fieldType) || (Long.class == fieldType)) {
            field.set(entity, Long.valueOf(value));
        } else if ((float.class == fieldType) || (Float.class == fieldType)) {
            field.set(entity, Float.valueOf(value));
        } else if ((short.class == fieldType) || (Short.class == fieldType)) {
            field.set(entity, Short.valueOf(value));
        } else if ((double.class == fieldType) || (Double.class == fieldType)) {
            field.set(entity, Double.valueOf(value));
        } else if (char.class == fieldType) {
            // Only primitive char fields are handled, and they take the first character of the
            // text.
            if ((value != null) && (value.length() > 0)) {
                field.set(entity, value.charAt(0));
            }
        }
        return true;
    }


    /**
     * Fills a sheet from annotated beans: the merged title row via getHeaderToClass, one styled
     * title per field in row 1, then one row per element. Optional replace mappings and per-field
     * date formats are applied to the written values.
     */
    private static <T> void createSheet(List<T> list, String sheetName, List<Field> fields, SXSSFWorkbook workbook) throws IllegalAccessException {
        SXSSFSheet sheet = workbook.createSheet();
        sheet.setZoom(110);
        workbook.setSheetName(0, sheetName);
        SXSSFRow rowHeader = sheet.createRow(0);

        getHeaderToClass(sheetName, fields, workbook, sheet, rowHeader);

        SXSSFRow row = sheet.createRow(1);

        Font font = workbook.createFont();
        font.setFontName("Calibri");
        Font newFont = workbook.createFont();
        CellStyle newCellStyle = workbook.createCellStyle();
        newFont.setFontName("Calibri");
        // The default date style, yyyy/MM/dd, is used for Date values unless StyleUtils supplies
        // one for the field's own format.
        DataFormat dataFormat = workbook.createDataFormat();
        CellStyle dateStyle = workbook.createCellStyle();
        dateStyle.setDataFormat(dataFormat.getFormat("yyyy/MM/dd"));
        dateStyle.setFont(font);
        // One date style per dateFormat, so fields with different formats keep their own.
        Map<String, CellStyle> dateStyles = new HashMap<>();

        for (int i = 0; i < fields.size(); i++) {
            Field field = fields.get(i);
            HqExcel attr = field.getAnnotation(HqExcel.class);
            int col = i;
            if (StringUtils.hasText(attr.column())) {
                col = getExcelCol(attr.column());
            }
            SXSSFCell cell = row.createCell(col);
            CellStyle titleStyle = getTitleStyle(workbook);
            cell.setCellStyle(titleStyle);
            // Column width follows the title length; see autoWidth.
            autoWidth(sheet, attr.name(), col);
            cell.setCellType(CellType.STRING);
            cell.setCellValue(attr.name());
            getComment(workbook, sheet, row, cell, cell.getStringCellValue());
        }

        // A fresh font is used for the shared style of unmarked cells, separate from the date
        // style's Calibri font.
        font = workbook.createFont();

        CellStyle cellStyle = workbook.createCellStyle();

        int startNo = row.getCell(0).getCellComment() == null ? row.getRowNum() + 1 : 1;

        // Each element becomes one row, starting at startNo and moving down one row per element.
        for (T t : list) {
            row = sheet.createRow(startNo);
            startNo++;
            for (int j = 0; j < fields.size(); j++) {
                Field field = fields.get(j);
                field.setAccessible(true);
                HqExcel attr = field.getAnnotation(HqExcel.class);
                int col = j;
                if (StringUtils.hasText(attr.column())) {
                    col = getExcelCol(attr.column());
                }
                if (attr.isExport()) {
                    SXSSFCell cell = row.createCell(col);

                    // Marked fields share the red style; every other exported field shares
                    // cellStyle.
                    if (attr.isMark()) {
                        newFont.setColor(Font.COLOR_RED);
                        newCellStyle.setFont(newFont);
                        cell.setCellStyle(newCellStyle);
                    } else {
                        // This font and style are shared by every unmarked cell, so any change
                        // here affects all of them.
                        font.setColor(Font.COLOR_NORMAL);
                        cellStyle.setFont(font);
                        cell.setCellStyle(cellStyle);
                    }

                    if (field.get(t) != null) {
                        setCellValue(cell, field.get(t));
                    }
                    // Each replace entry is split at its last underscore into a value and a label.
                    // "1_男" shows "男" when the value's toString is "1", and "a_b_c" matches "a_b"
                    // and shows "c". An entry with no underscore makes substring throw.
                    if (attr.replace().length > 0 && field.get(t) != null) {
                        for (String data : attr.replace()) {
                            String prefix = data.substring(0, data.lastIndexOf("_"));
                            String suffix = data.substring(data.lastIndexOf("_") + 1);
                            if (prefix.equals(field.get(t).toString())) {
                                cell.setCellValue(suffix);
                                break;
                            }

                        }
                    }
                    if (field.get(t) != null) {
                        if (Date.class.equals(field.get(t).getClass())) {

                            // StyleUtils receives the cache map and the default style so that it
                            // can reuse or derive the style for this field's dateFormat.
                            CellStyle formatStyle = dateStyle;
                            if (attr.dateFormat() != null) {
                                formatStyle = StyleUtils.getDateStyle(workbook, dateStyles, dateStyle, attr.dateFormat());
                            }
                            cell.setCellStyle(formatStyle);
                        }
                    }

                }

            }

        }

    }

    /**
     * Writes the sheet name into A1 and merges it across as many columns as there are annotated
     * fields, counted from column A and regardless of any column letters. It then attaches the
     * comment that checkComment compares with the sheet name.
     */
    private static void getHeaderToClass(String sheetName, List<Field> fields, SXSSFWorkbook workbook, SXSSFSheet sheet, SXSSFRow rowHeader) {
        rowHeader.setHeight((short) (16 * 60));
        SXSSFCell cellHeader = rowHeader.createCell(0);
        CellStyle headerStyle = getHeaderStyle(workbook);
        cellHeader.setCellStyle(headerStyle);
        cellHeader.setCellValue(sheetName);
        CellRangeAddress cra = new CellRangeAddress(0, 0, 0, fields.size() - 1);
        sheet.addMergedRegion(cra);
        Comment comment = getComment(workbook, sheet, rowHeader, cellHeader, sheetName);
        cellHeader.setCellComment(comment);
    }


    /**
     * Sets the width in 1/256ths of a character at ten characters per text character. A
     * 3-character title gives 3 * 10 * 256 = 7680, which is 30 characters wide.
     */
    private static void autoWidth(SXSSFSheet sheet, String value, int col) {
        sheet.setColumnWidth(col, value.length() * 10 * 256);
    }


    /**
     * Writes a value using the cell type that matches its exact class. Numbers become numeric
     * cells, Date becomes a date serial, null becomes an empty string, and other classes become
     * their toString text.
     */
    private static void setCellValue(Cell cell, Object cellVal) {
        if (cellVal == null) {
            cell.setCellValue("");
        } else {
            if (String.class.equals(cellVal.getClass())) {
                cell.setCellValue((String) cellVal);
            } else if (Integer.class.equals(cellVal.getClass())) {
                // Integer and Long are stored as Excel numbers, which are doubles, so very large
                // longs lose precision.
                cell.setCellValue(Integer.parseInt(cellVal.toString()));
            } else if (Long.class.equals(cellVal.getClass())) {
                cell.setCellValue(Long.parseLong(cellVal.toString()));
            } else if (Double.class.equals(cellVal.getClass())) {
                cell.setCellValue(Double.parseDouble(cellVal.toString()));
            } else if (Float.class.equals(cellVal.getClass())) {
                cell.setCellValue(Float.parseFloat(cellVal.toString()));
            } else if (BigDecimal.class.equals(cellVal.getClass())) {
                // BigDecimal is reduced to a double, so digits beyond double precision are lost.
                cell.setCellValue(new BigDecimal(cellVal.toString()).doubleValue());
            } else if (Date.class.equals(cellVal.getClass())) {
                cell.setCellValue((Date) cellVal);
            } else {
                cell.setCellValue(cellVal.toString());
            }
        }
    }

    /**
     * Turns a column letter string into a zero-based index in base 26, with A = 1 and the count
     * starting at -1. Example: "A" gives 1 - 1 = 0, and "ab" becomes "AB", which gives 1 * 26 + 2
     * - 1 = 27.
     */
    private static int getExcelCol(String col) {
        col = col.toUpperCase();
        // 从-1开始计算,字母重1开始运算。这种总数下来算数正好相同。
        int count = -1;
        char[] cs = col.toCharArray();
        for (int i = 0; i < cs.length; i++) {
            // cs[i] - 64 maps 'A' to 1, and the compound assignment narrows the double from
            // Math.pow back to int.
            count += (cs[i] - 64) * Math.pow(26, cs.length - 1 - i);
        }
        return count;
    }


    private static SXSSFSheet setHSSFPrompt(SXSSFSheet sheet, String promptTitle, String promptContent, int firstRow,
                                            int endRow, int firstCol, int endCol) {

        DVConstraint constraint = DVConstraint.createCustomFormulaConstraint("DD1");

        CellRangeAddressList regions = new CellRangeAddressList(firstRow, endRow, firstCol, endCol);
        HSSFDataValidation dataValidationView = new HSSFDataValidation(regions, constraint);
        dataValidationView.createPromptBox(promptTitle, promptContent);
        sheet.addValidationData(dataValidationView);
        return sheet;
    }


    private static SXSSFSheet setHSSFValidation(SXSSFSheet sheet, String[] textlist, int firstRow, int endRow,
                                                int firstCol, int endCol) {

        DVConstraint constraint = DVConstraint.createExplicitListConstraint(textlist);

        CellRangeAddressList regions = new CellRangeAddressList(firstRow, endRow, firstCol, endCol);

        HSSFDataValidation datavalidationlist = new HSSFDataValidation(regions, constraint);
        sheet.addValidationData(datavalidationlist);

        return sheet;
    }


    /**
     * Writes the workbook to the response under the file name plus ".xlsx", URL-encoded as UTF-8;
     * URLEncoder turns spaces into "+". The headers must be set before writing, since headers
     * added after the response is committed are ignored. requestType and requestFileName are
     * listed in Access-Control-Expose-Headers so cross-origin scripts can read them. The stream is
     * closed here, and an IOException is only printed; the workbook's temporary files are removed.
     */
    private static void export(String fileName, SXSSFWorkbook workbook, HttpServletResponse response) {
        try (OutputStream outputStream = response.getOutputStream()) {
            String name = URLEncoder.encode(fileName + ".xlsx", "UTF-8");
            response.setHeader("requestType", "file");
            response.setHeader("requestFileName", name);
            response.setHeader("Access-Control-Expose-Headers", "requestType,requestFileName");
            response.setContentType("application/octet-stream;charset=UTF-8");
            response.setHeader("Content-disposition", "attachment;fileName=" + name);
            workbook.write(outputStream);
            outputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            workbook.dispose();
        }
    }

}
