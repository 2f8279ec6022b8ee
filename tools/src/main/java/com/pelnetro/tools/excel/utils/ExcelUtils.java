package com.pelnetro.tools.excel.utils;

import com.pelnetro.tools.common.utils.DateEnum;
import com.pelnetro.tools.common.utils.DateUtils;
import com.pelnetro.tools.common.utils.HttpServletUtils;
import com.pelnetro.tools.common.utils.StringUtils;
import com.pelnetro.tools.excel.annotation.Excel;
import com.pelnetro.tools.excel.style.StyleUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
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
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;
import org.springframework.util.CollectionUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * excel 工具类，这个工具类是 Excel 导入导出的通用抽象的工具类，在这个工具类中，对外提供统一的导入导出方法，在这些方法中会根据请求的HttpServletResponse
 * <li>{@link ExcelUtils#getMapsToExcel(List, String)}：将数据源中的数据导入到指定的Excel表单中
 * <li>{@link ExcelUtils#getListToExcel(Class, List, String)}：将传入的数据源导出为 Excel 表格格式，并且将 Excel 数据通过流的形式返回给前端调用者</li>
 * <li>{@link ExcelUtils#getExcelToList(String, MultipartFile, Class)}：将传入的 Excel 文件的数据转为 JavaBean 数据列表，使用的是默认的 Excel Sheet Name</li>
 * <li>{@link ExcelUtils#getExcelToList(String, String, MultipartFile, Class)}：将传入的 Excel 文件的数据转为 JavaBean 数据列表</li>
 * <li>{@link ExcelUtils#getExcelToMaps(String, MultipartFile)}：将传入的 Excel 文件的数据转为 MapList 数据列表，使用的是默认的 Excel Sheet Name</li>
 * <li>{@link ExcelUtils#getExcelToMaps(String, String, MultipartFile)}：将传入的 Excel 文件的数据转为 MapList 数据列表</li>
 * <li>{@link ExcelUtils#createTemplate(String, String, String, Class, List)}：根据数据源和映射关系信息创建 Excel 模板格式导出</li>
 */
public class ExcelUtils {

    /**
     * 以 xls 结尾的正则表达式
     */
    private final static String XLS = "^.+\\.(?i)(xls)$";

    /**
     * 以 xlsx 结尾的正则表达式
     */
    private static final String XLSX = "^.+\\.(?i)(xlsx)$";

    /**
     * 将 list 集合对象中的数据导入到 Excel 中，并且返回 Excel 表格的流到前端
     *
     * @param clazz     javabean 对象的 CLass 对象
     * @param list      对象的 list 数据列表
     * @param sheetName Excel 表格中 Sheet 表单名称
     * @param <T>       javabean 对象
     */
    public static <T> void getListToExcel(@NonNull Class<T> clazz, @NonNull List<T> list, @NonNull String sheetName) {
        // A null title means there is no title row, and the header goes in row 0.
        getListToExcel(clazz, list, sheetName, null);
    }

    /**
     * 将 list 集合对象中的数据导入到 Excel 中，并且返回 Excel 表格的流到前端
     *
     * @param clazz     javabean 对象的 CLass 对象
     * @param list      对象的 list 数据列表
     * @param sheetName Excel 表格中 Sheet 表单名称
     * @param title     Excel 表格中标题信息
     * @param <T>       javabean 对象
     */
    public static <T> void getListToExcel(@NonNull Class<T> clazz, @NonNull List<T> list, @NonNull String sheetName, String title) {
        // 1.将 List 数据转为 SXSSFWorkbook 对象
        SXSSFWorkbook workbook = getWorkbook(clazz, list, sheetName, title);
        // 2.将导出表单的流信息返回给前端
        export(sheetName, workbook, HttpServletUtils.getServletResponse());
    }

    /**
     * 将 list 集合对象中的数据导入到 Excel 中，并且返回 Excel 表格的流
     *
     * @param clazz     javabean 对象的 CLass 对象
     * @param list      对象的 list 数据列表
     * @param sheetName Excel 表格中 Sheet 表单名称
     * @param title     Excel 表格中标题信息
     * @param <T>       javabean 对象
     */
    public static <T> InputStream getListToInputStream(@NonNull Class<T> clazz, @NonNull List<T> list, @NonNull String sheetName, String title) {
        // 1.将 List 数据转为 SXSSFWorkbook 对象
        SXSSFWorkbook workbook = getWorkbook(clazz, list, sheetName, title);
        // 2.将导出表单的流信息返回
        try {
            return workbookConvertorStream(workbook);
        } finally {
            workbook.dispose();
        }
    }

    /**
     * 将 list 集合对象中的数据导入到 Excel 中，并且将 Excel 保存到指定的路径
     *
     * @param clazz      javabean 对象的 CLass 对象
     * @param list       对象的 list 数据列表
     * @param sheetName  Excel 表格中 Sheet 表单名称
     * @param title      Excel 表格中标题信息
     * @param exportPath 表格导出路径
     * @param <T>        javabean 对象
     */
    public static <T> void getListToExcelFile(@NonNull Class<T> clazz, @NonNull List<T> list, @NonNull String sheetName, String title, @NonNull String exportPath) {
        // 1.将 List 数据转为 SXSSFWorkbook 对象
        SXSSFWorkbook workbook = getWorkbook(clazz, list, sheetName, title);
        // 2.将 Excel 数据输出到指定路径中
        // 3.输出导出表单到指定路径的表格
        String path = exportPath + "/" + sheetName + DateUtils.format(new Date(), DateEnum.CURRENCY.getTypeName()) + ".xlsx";
        try (FileOutputStream fileOutputStream = new FileOutputStream(path)) {
            // Write failures reach the caller.
            workbook.write(fileOutputStream);
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            workbook.dispose();
        }
    }

    /**
     * 将 list 集合对象中的数据导入到 Excel 中，并且将 Excel 保存到指定的路径
     *
     * @param clazz      javabean 对象的 CLass 对象
     * @param list       对象的 list 数据列表
     * @param sheetName  Excel 表格中 Sheet 表单名称
     * @param exportPath 表格导出路径
     * @param <T>        javabean 对象
     */
    public static <T> void getListToExcelFile(@NonNull Class<T> clazz, @NonNull List<T> list, @NonNull String sheetName, @NonNull String exportPath) {
        getListToExcelFile(clazz, list, sheetName, null, exportPath);
    }

    /**
     * 将 list 集合对象中的数据导入到 Excel 中，然后生产 SXSSFWorkbook 对象信息
     *
     * @param clazz     javabean 对象的 CLass 对象
     * @param list      对象的 list 数据列表
     * @param sheetName Excel sheet 表单名称
     * @param title     Excel 表格中标题信息
     * @param <T>       javabean 对象
     * @return SXSSFWorkbook 对象
     */
    private static <T> SXSSFWorkbook getWorkbook(Class<T> clazz, List<T> list, String sheetName, String title) {
        // Export needs at least one row. createTemplate is the path that builds a sheet without
        // data.
        if (list.size() == 0) {
            throw new RuntimeException("数据为空");
        }
        List<Field> fields = getAllFields(clazz);
        // 第一步：创建工作簿
        SXSSFWorkbook workbook = new SXSSFWorkbook();
        // Any failure while filling the sheet is rethrown with the original cause attached.
        try {
            createSheet(list, sheetName, fields, workbook, title);
        } catch (Exception e) {
            throw new RuntimeException("将list数据源的数据导入到excel表单时异常!", e);
        }
        return workbook;
    }

    /**
     * 获取 Field 中存在 @Excel 注解的数据，并且返回 List 列表
     */
    private static List<Field> getFields(Field[] clazz) {
        List<Field> fields = new ArrayList<>();
        for (Field field : clazz) {
            if (field.isAnnotationPresent(Excel.class)) {
                fields.add(field);
            }
        }
        return fields;
    }

    /**
     * 获取当前 clazz（包括向上的父类）中所有属性值中存在 @Excel 注解的值
     */
    public static <T> List<Field> getAllFields(Class<T> clazz) {
        List<Field> fieldList = new ArrayList<>();
        while (clazz != null) {
            List<Field> fields = getFields(clazz.getDeclaredFields());
            fieldList.addAll(fields);
            // This walks up to Object, whose superclass is null, and subclass fields come before
            // inherited ones. Within one class the order follows getDeclaredFields, which the JVM
            // does not promise to keep in source order.
            clazz = (Class<T>) clazz.getSuperclass();
        }
        return fieldList;
    }

    /**
     * 将传入的maps的数据导出，然后 Excel 以文件流的形式返回到前端
     *
     * @param maps      将传入的maps的数据导出，转为 Excel
     * @param sheetName sheet表单名称
     */
    public static void getMapsToExcel(@NonNull List<Map<String, Object>> maps, @NonNull String sheetName) {
        getMapsToExcel(maps, sheetName, null);
    }

    /**
     * 将传入的maps的数据导出，然后 Excel 以文件流的形式返回到前端
     *
     * @param maps      将传入的maps的数据导出，转为 Excel
     * @param sheetName sheet表单名称
     * @param title     Excel 表格中标题信息
     */
    public static void getMapsToExcel(@NonNull List<Map<String, Object>> maps, @NonNull String sheetName, String title) {
        if (maps.size() == 0) {
            throw new RuntimeException("数据为空");
        }
        SXSSFWorkbook workbook = new SXSSFWorkbook();
        try {
            createSheet(maps, sheetName, workbook, title);
        } catch (Exception e) {
            throw new RuntimeException("将list数据源的数据导入到excel表单时异常!", e);
        }
        export(sheetName, workbook, HttpServletUtils.getServletResponse());
    }

    /**
     * 将传入的maps的数据导出，然后 Excel 导出到指定路径中
     *
     * @param maps       将传入的maps的数据导出，转为 Excel
     * @param sheetName  sheet表单名称
     * @param exportPath Excel 表格导出路径
     */
    public static void getMapsToExcelFile(@NonNull List<Map<String, Object>> maps, @NonNull String sheetName, @NonNull String exportPath) {
        getMapsToExcelFile(maps, sheetName, null, exportPath);
    }

    /**
     * 将传入的maps的数据导出，然后 Excel 导出到指定路径中
     *
     * @param maps       将传入的maps的数据导出，转为 Excel
     * @param sheetName  sheet表单名称
     * @param title      Excel 表格中标题信息
     * @param exportPath Excel 表格导出路径
     */
    public static void getMapsToExcelFile(@NonNull List<Map<String, Object>> maps, @NonNull String sheetName, String title, @NonNull String exportPath) {
        if (maps.size() == 0) {
            throw new RuntimeException("数据为空");
        }
        SXSSFWorkbook workbook = new SXSSFWorkbook();
        try {
            createSheet(maps, sheetName, workbook, title);
        } catch (Exception e) {
            throw new RuntimeException("将list数据源的数据导入到excel表单时异常!", e);
        }
        // 3.输出导出表单到指定路径的表格
        String path = exportPath + "/" + sheetName + DateUtils.format(new Date(), DateEnum.CURRENCY.getTypeName()) + ".xlsx";
        try (FileOutputStream fileOutputStream = new FileOutputStream(path)) {
            // Write failures reach the caller.
            workbook.write(fileOutputStream);
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            workbook.dispose();
        }
    }

    /**
     * 根据 maps 数据列表转为 Excel，并设置 Excel 表单的样式
     *
     * @param maps      将传入的maps的数据导出，转为 Excel
     * @param sheetName sheet表单名称
     * @param workbook  excel Workbook 对象
     * @param title     Excel 表格中标题信息
     */
    private static void createSheet(List<Map<String, Object>> maps, String sheetName, SXSSFWorkbook workbook, String title) {
        SXSSFSheet sheet = workbook.createSheet();
        // 设置缩放级别
        sheet.setZoom(110);
        // Auto-size columns
        sheet.trackColumnForAutoSizing(0);
        sheet.trackColumnForAutoSizing(1);
        sheet.autoSizeColumn(0);
        sheet.autoSizeColumn(1);
        // 设置 sheet 表单的名称
        workbook.setSheetName(0, sheetName);
        // The keys of the first map make the header row, with a title or without.
        Map<String, Object> map = maps.get(0);
        // 设置 Excel 表格类的标题栏样式
        if (StringUtils.hasText(title)) {
            SXSSFRow rowHeader = sheet.createRow(0);
            // 下面生成excel表头标题
            map = StyleUtils.getHeaderToMap(maps, title, workbook, sheet, rowHeader);
        }
        // 创建表头和内容部分
        SXSSFRow row = sheet.createRow(StringUtils.hasText(title) ? 1 : 0);
        Font font = workbook.createFont();
        CellStyle cellStyle = workbook.createCellStyle();
        font.setFontName("黑体");
        CreationHelper createHelper = workbook.getCreationHelper();
        // 日期类型样式设置
        CellStyle dateStyle = workbook.createCellStyle();
        // 2022/09/10 的时间格式
        dateStyle.setDataFormat(createHelper.createDataFormat().getFormat("yyyy/MM/dd"));
        dateStyle.setFont(font);
        // 构建表头 title 部分
        int col = 0;
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            SXSSFCell cell = row.createCell(col);
            CellStyle titleStyle = StyleUtils.getTitleStyle(workbook);
            cell.setCellStyle(titleStyle);
            sheet.setColumnWidth(col,  (entry.getKey().length() * 8) * 256);
            cell.setCellType(CellType.STRING);
            cell.setCellValue(entry.getKey());
            //设置注释单元格
            Comment commentByContent = StyleUtils.getComment(workbook, sheet, row, cell, cell.getStringCellValue());
            cell.setCellComment(commentByContent);
            autoWidth(sheet, entry.getKey(), col);
            col++;
        }
        // When the first header cell has a comment, data starts right under the header row. With a
        // title, the header is row 1, so the first data row is 2.
        int startNo = row.getCell(0).getCellComment() != null ? row.getRowNum() + 1 : 1;
        // 循环解析maps的数据转为 Excel 的行
        for (Map<String, Object> stringObjectMap : maps) {
            row = sheet.createRow(startNo);
            startNo += 1;
            int cellCount = 0;
            // 生成一行数,每循环一次生成一个单元格
            for (Map.Entry<String, Object> entry : stringObjectMap.entrySet()) {
                SXSSFCell cell = row.createCell(cellCount);
                cell.setCellStyle(cellStyle);
                if (entry != null) {
                    setCellValue(cell, entry.getValue());
                } else {
                    cell.setCellValue("");
                }
                assert entry != null;
                // Dates are matched by exact class, so Date subclasses such as java.sql.Timestamp
                // keep the plain style.
                if (entry.getValue() != null && Date.class.equals(entry.getValue().getClass())) {
                    cell.setCellStyle(dateStyle);
                }
                // 自动i+1
                cellCount++;
            }
        }
    }

    /**
     * 解析 Excel 表格中数据转为 javabean 数据列表，转换数据的时候需要根据 javabean 总包含 Excel 的注解类型转换，并且
     * 没有这个注解类型的数据是无效数据信息转换不到 javabean 的 List 中
     *
     * @param sheetName sheet表单名称
     * @param file      文件区域
     * @param clazz     javabean 字节码对象
     * @param <T>       javabean 对象
     */
    @NonNull
    public static <T> List<T> getExcelToList(@Nullable String sheetName, @NonNull MultipartFile file, @NonNull Class<T> clazz) {
        return getExcelToList(sheetName, null, file, clazz);
    }

    /**
     * 解析 Excel 表格中数据转为 javabean 数据列表，转换数据的时候需要根据 javabean 总包含 Excel 的注解类型转换，并且
     * 没有这个注解类型的数据是无效数据信息转换不到 javabean 的 List 中
     *
     * @param sheetName sheet表单名称
     * @param title     Excel 表格中标题信息
     * @param file      文件区域
     * @param clazz     javabean 字节码对象
     * @param <T>       javabean 对象
     */
    public static <T> List<T> getExcelToList(@Nullable String sheetName, String title, @NonNull MultipartFile file, @NonNull Class<T> clazz) {
        // 1.检测是否 Excel 文件,如果不是 Excel 文件或文件为空还回响应的错误信息
        if (file.isEmpty()) {
            throw new RuntimeException("上传文件为空");
        }
        String fileName = file.getOriginalFilename();
        if (checkExcel(fileName)) {
            throw new RuntimeException("请上传正确的Excel格式");
        }
        List<T> list = new ArrayList<>();
        Workbook workbook = null;
        try (InputStream input = file.getInputStream()) {
            // The .xls pattern chooses the binary HSSF reader. Every other name reaching this
            // point ends in .xlsx, because checkExcel rejected the rest.
            if (fileName.matches(XLS)) {
                workbook = new HSSFWorkbook(input);
            } else {
                workbook = new XSSFWorkbook(input);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        Sheet sheet = null;
        // 1.解析 Excel 的 sheet 表单
        if (StringUtils.hasText(sheetName)) {
            sheet = workbook.getSheet(sheetName);
        }
        if (sheet == null) {
            sheet = workbook.getSheetAt(0);
        }
        // 2.获取大小
        int rows = sheet.getLastRowNum();
        // Because getLastRowNum is 0-based, a sheet with only row 0, or with no rows, returns an
        // empty list before the template check runs.
        if (rows > 0) {
            // 3.解析文件内容的行信息
            Field[] allFields = getAllFields(clazz).toArray(new Field[0]);
            // The annotated fields in the order of the export, inherited ones included, as
            // getAllFields gives them. Key n is the n-th annotated field.
            Map<Integer, Field> fieldsMap = new HashMap<>(32);
            int index = 0;
            for (int i = 0; i < allFields.length; i++) {
                Field field = allFields[i];
                if (field.isAnnotationPresent(Excel.class)) {
                    field.setAccessible(true);
                    fieldsMap.put(index, field);
                    index += 1;
                }
            }
            checkComment(sheet, title);
            // The loop includes getLastRowNum because it is 0-based. Reading stops at the first
            // missing row, so rows after a gap are never read.
            for (int i = 0; i <= rows; i++) {
                Row row = sheet.getRow(i);
                if (row == null) {
                    return list;
                }
                // 2.属性对象初始化
                T entity = null;
                // getLastCellNum is one past the last cell index. It is -1 for a row with no
                // cells, and then the loop does not run.
                int num = sheet.getRow(i).getLastCellNum();
                int fieldPos = 0;
                for (int cellIndex = 0; cellIndex < num; cellIndex++) {
                    Cell cell = row.getCell(cellIndex);
                    // A missing cell still uses up one field position.
                    if (cell == null) {
                        fieldPos += 1;
                    } else {
                        // Cells carrying a comment are title or header cells from the template.
                        // They are skipped but still advance the field index, so the data columns
                        // stay aligned with the fields.
                        if (cell.getCellComment() != null) {
                            fieldPos += 1;
                            continue;
                        }
                        // A cell past the last annotated field maps to no field.
                        if (fieldsMap.get(fieldPos) == null) {
                            continue;
                        }
                        // Cells are matched to fields by position among the annotated fields, not
                        // by the column attribute. After skipped header and empty cells, the first
                        // data cell fills the first annotated field, the next cell fills the
                        // second, and so on.
                        Excel attr = fieldsMap.get(fieldPos).getAnnotation(Excel.class);
                        // 替换的数据，这部分替换就是用于当数据源是静态数据的时候，将静态数据替换成为实际的数据，比如未批准，已批准等
                        String replaceVal = null;
                        if (attr.replace().length > 0) {
                            for (String data : attr.replace()) {
                                // Each replace entry has the form "prefix_suffix" and is split at
                                // the last underscore. On import, a cell whose text equals the
                                // suffix stores the prefix. With "1_Approved", a cell reading
                                // "Approved" becomes "1". Every entry must contain an underscore,
                                // or substring throws StringIndexOutOfBoundsException.
                                String prefix = data.substring(0, data.lastIndexOf("_"));
                                String suffix = data.substring(data.lastIndexOf("_") + 1);
                                // The replace lookup compares the cell's raw toString text. Values
                                // that are not replaced use the DataFormatter display text below.
                                if (suffix.equals(cell.toString())) {
                                    replaceVal = prefix;
                                    break;
                                }
                            }
                        }
                        // DataFormatter returns the text as displayed. A percent cell comes back
                        // as "12.5%", and a date comes back in the cell's own format, so setValue
                        // has to parse that text.
                        DataFormatter formatter = new DataFormatter();
                        String value = replaceVal == null ? formatter.formatCellValue(cell) : replaceVal;
                        if (!StringUtils.hasText(value)) {
                            fieldPos += 1;
                            continue;
                        }
                        // A cell containing the total label "合计：" is skipped, and still takes up
                        // one field position.
                        if (value.contains("合计：")) {
                            fieldPos += 1;
                            continue;
                        }
                        try {
                            // The entity is created only at the first cell that carries data. Rows
                            // holding only headers, blanks or commented cells therefore add
                            // nothing to the list.
                            entity = entity == null ? clazz.getDeclaredConstructor().newInstance() : entity;
                        } catch (InstantiationException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
                            throw new RuntimeException(e);
                        }
                        // 3.获取属性的注解配置信息
                        Field field = fieldsMap.get(fieldPos);
                        if (field == null) {
                            continue;
                        }
                        try {
                            if (!setValue(entity, value, field)) {
                                continue;
                            }
                        } catch (IllegalAccessException | ParseException e) {
                            throw new RuntimeException(e);
                        }
                        fieldPos += 1;
                    }
                }
                if (entity != null) {
                    list.add(entity);
                }
            }
        }
        return list;
    }

    /**
     * 检测 Excel 数据的合法性，检测注暂未被修改
     *
     * @param sheet sheet 表单
     */
    private static void checkComment(Sheet sheet, String title) {
        // A sheet is accepted only if cell A1 carries a comment. Templates written by this class
        // put one on the title cell, so other files fail here.
        if (sheet.getRow(0) == null || sheet.getRow(0).getCell(0) == null || sheet.getRow(0).getCell(0).getCellComment() == null || sheet.getRow(0).getCell(0).getCellComment().getString().toString() == null) {
            throw new RuntimeException("缺少批注信息，可能是模板不正确");
        }
        if (StringUtils.hasText(title)) {
            Comment comment = sheet.getRow(0).getCell(0).getCellComment();
            String s = comment.getString().toString();
            // When a title is given, the comment text on A1 must equal that title.
            if (!s.equals(title)) {
                throw new RuntimeException("模板错误，请选择正确的模板数据");
            }
        }
    }

    /**
     * 解析 Excel 表格中数据转为 MapList 数据列表
     *
     * @param sheetName sheet表单名称
     * @param file      文件区域
     */
    public static List<Map<String, Object>> getExcelToMaps(@Nullable String sheetName, @NonNull MultipartFile file) {
        return getExcelToMaps(sheetName, null, file);
    }

    /**
     * 解析 Excel 表格中数据转为 MapList 数据列表
     *
     * @param sheetName sheet表单名称
     * @param title     Excel 表格中标题信息
     * @param file      文件区域
     */
    @NonNull
    public static List<Map<String, Object>> getExcelToMaps(@Nullable String sheetName, String title, @NonNull MultipartFile file) {
        // 1.检测是否 Excel 文件,如果不是 Excel 文件或文件为空还回响应的错误信息
        if (file.isEmpty()) {
            throw new RuntimeException("上传文件为空");
        }
        String fileName = file.getOriginalFilename();
        if (checkExcel(fileName)) {
            throw new RuntimeException("请上传正确的Excel格式");
        }
        List<Map<String, Object>> maps = new ArrayList<>();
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
        Sheet sheet = null;
        // 1.解析 Excel 的 sheet 表单
        if (StringUtils.hasText(sheetName)) {
            sheet = workbook.getSheet(sheetName);
        }
        if (sheet == null) {
            sheet = workbook.getSheetAt(0);
        }
        // 2.获取大小
        int rows = sheet.getLastRowNum();
        if (rows > 0) {
            // 检测 Excel 数据的合法性
            checkComment(sheet, title);
            for (int i = 0; i <= rows; i++) {
                Row row = sheet.getRow(i);
                if (row == null) {
                    return maps;
                }
                // 获取该行的列个数
                int num = sheet.getRow(i).getLastCellNum();
                int index = 0;
                Map<String, Object> map = new HashMap<>();
                for (int cellIndex = 0; cellIndex < num; cellIndex++) {
                    Cell cell = row.getCell(cellIndex);
                    if (cell == null) {
                        index += 1;
                    } else {
                        if (cell.getCellComment() != null) {
                            index++;
                            continue;
                        }
                        DataFormatter formatter = new DataFormatter();
                        String value = formatter.formatCellValue(cell);
                        if (!StringUtils.hasText(value)) {
                            index += 1;
                            continue;
                        }
                        // 将 Excel 标题和对应的数据设置到map中
                        map.put(sheet.getRow(1).getCell(index).getStringCellValue(), value);
                        index += 1;
                    }
                }
                if (!map.isEmpty()) {
                    maps.add(map);
                }
            }
        }
        return maps;
    }

    /**
     * 将List 或 Map的数据格式信息导出，并且将响应的数据写到Response中，所以导出来的文件并没有保存到硬盘上，而是以文件流的形式返回到前端，
     * 在此方法中的数据主要是指 Excel 文件样式的信息。
     *
     * @param sheetName sheet表单名称
     * @param clazz     javabean 字节码对象
     * @param <T>       javabean 对象
     */
    public static <T> void createTemplate(@NonNull String templateName, String sheetName, @NonNull Class<T> clazz) {
        createTemplate(templateName, sheetName, null, clazz, null);
    }

    /**
     * 将List 或 Map的数据格式信息导出，并且将响应的数据写到Response中，所以导出来的文件并没有保存到硬盘上，而是以文件流的形式返回到前端，
     * 在此方法中的数据主要是指 Excel 文件样式的信息。
     *
     * @param sheetName sheet表单名称
     * @param title     Excel 表格中标题
     * @param clazz     javabean 字节码对象
     * @param list      导出的数据列表
     * @param <T>       javabean 对象
     */
    public static <T> void createTemplate(@NonNull String templateName, String sheetName, String title, @NonNull Class<T> clazz, List<T> list) {
        try {
            List<Field> fieldList = getAllFields(clazz);
            SXSSFWorkbook wb = new SXSSFWorkbook();
            createSheet(list, sheetName, fieldList, wb, title);
            //`将导出表单的流信息返回给前端
            export(templateName, wb, HttpServletUtils.getServletResponse());
        } catch (Exception e) {
            throw new RuntimeException("生成模版出现意外错误");
        }
    }

    /**
     * 将List 的数据格式信息生成 Excel，并且以 InputStream 流的形式返回，
     * 在此方法中的数据主要是指 Excel 文件样式的信息。
     *
     * @param sheetName sheet表单名称
     * @param title     Excel 表格中标题
     * @param clazz     javabean 字节码对象
     * @param list      导出的数据列表
     * @param <T>       javabean 对象
     */
    public static <T> InputStream createTemplateToInputStream(@NonNull String templateName, String sheetName, String title, @NonNull Class<T> clazz, List<T> list) {
        try {
            List<Field> fieldList = getAllFields(clazz);
            SXSSFWorkbook wb = new SXSSFWorkbook();
            createSheet(list, sheetName, fieldList, wb, title);
            // 将导出表单的流信息返回
            try {
                return workbookConvertorStream(wb);
            } finally {
                wb.dispose();
            }
        } catch (Exception e) {
            throw new RuntimeException("生成模版出现意外错误");
        }
    }

    /**
     * 检测是否是Excel
     */
    private static boolean checkExcel(String file) {
        // True means reject. Null names and names not ending in .xls or .xlsx are rejected. The
        // match is case-insensitive, so "data.XLSX" is accepted.
        return file == null || !file.matches(XLS) && !file.matches(XLSX);
    }

    /**
     * 根据属性的类型生成对应的value值
     */
    private static <T> boolean setValue(T entity, String value, Field field) throws IllegalAccessException, ParseException {
        Class<?> fieldType = field.getType();
        if (String.class == fieldType) {
            // 模版格式转换实体对应类型的函数
            field.set(entity, value);
        } else if (BigDecimal.class == fieldType) {
            // The percent sign is only removed, not divided out: "12.5%" becomes 12.5, not 0.125.
            value = value.contains("%") ? value.replace("%", "") : value;
            field.set(entity, new BigDecimal(value));
        } else if (Date.class == fieldType) {
            // The displayed text must match the field's dateFormat, or a ParseException is thrown;
            // the caller wraps it in a RuntimeException.
            field.set(entity, DateUtils.parseDate(value, field.getAnnotation(Excel.class).dateFormat()));
        } else if (int.class == fieldType || Integer.class == fieldType) {
            // Text such as "1.0" or "1,000" throws NumberFormatException. That exception is not
            // among the caught ones and reaches the caller unwrapped.
            field.set(entity, Integer.parseInt(value));
        } else if (long.class == fieldType || Long.class == fieldType) {
            field.set(entity, Long.valueOf(value));
        } else if (float.class == fieldType || Float.class == fieldType) {
            field.set(entity, Float.valueOf(value));
        } else if (short.class == fieldType || Short.class == fieldType) {
            field.set(entity, Short.valueOf(value));
        } else if (double.class == fieldType || Double.class == fieldType) {
            field.set(entity, Double.valueOf(value));
        } else if (boolean.class == fieldType || Boolean.class == fieldType) {
            field.set(entity, Boolean.valueOf(value));
        } else if (char.class == fieldType) {
            // Only primitive char is handled. Character fields and any type not listed above are
            // left unset, and the method still returns true.
            if (value != null && value.length() > 0) {
                field.set(entity, value.charAt(0));
            }
        }
        return true;
    }

    /**
     * 生成对应的创建excel的表单信息，这个函数是创建excel的通用函数，这个函数可以用于创建 Excel 模板，也可以用于创建 Excel 导出信息
     *
     * @param list              创建excel的list对象
     * @param sheetName         excel的sheet名称
     * @param fields            Field对象
     * @param workbook          创建excel表单
     * @param title             Excel 标题
     * @throws IllegalAccessException 生成模板信息时在list为空的情况下就是生成模板信息。
     */
    private static <T> void createSheet(List<T> list, String sheetName, List<Field> fields, SXSSFWorkbook workbook, String title) throws IllegalAccessException {
        // 1.Excel 基准信息的初始化，比如创建名字、高度和字体title等基准信息
        SXSSFSheet sheet = workbook.createSheet();
        // 设置缩放级别
        sheet.setZoom(110);
        // The workbook is new, so its only sheet is at index 0.
        workbook.setSheetName(0, sheetName);
        // 2.Excel 标题部分的样式设置和注释部分的设置
        if (StringUtils.hasText(title)) {
            SXSSFRow rowHeader = sheet.createRow(0);
            // 下面生成excel表头标题
            getHeaderToClass(title, fields, workbook, sheet, rowHeader);
        }
        // 2.创建表头和内容部分
        SXSSFRow row = sheet.createRow(StringUtils.hasText(title) ? 1 : 0);
        Font font = workbook.createFont();
        font.setFontName("Calibri");
        Font newFont = workbook.createFont();
        CellStyle newCellStyle = workbook.createCellStyle();
        newFont.setFontName("Calibri");
        DataFormat dataFormat = workbook.createDataFormat();
        CellStyle dateStyle = workbook.createCellStyle();
        // 日期类型样式设置
        dateStyle.setDataFormat(dataFormat.getFormat("yyyy/MM/dd"));
        dateStyle.setFont(font);
        // One date style per dateFormat, so fields with different formats keep their own.
        Map<String, CellStyle> dateStyles = new HashMap<>();
        // 构建表头 title 部分
        for (int i = 0; i < fields.size(); i++) {
            Field field = fields.get(i);
            Excel attr = field.getAnnotation(Excel.class);
            int col = i;
            // The column attribute overrides the field's position, so "C" puts the field at index
            // 2 whatever its order.
            if (StringUtils.hasText(attr.column())) {
                col = getExcelCol(attr.column());
            }
            SXSSFCell cell = row.createCell(col);
            CellStyle titleStyle = StyleUtils.getTitleStyle(workbook);
            cell.setCellStyle(titleStyle);
            // 设置单元格宽度
            autoWidth(sheet, attr.name(), col);
            cell.setCellType(CellType.STRING);
            cell.setCellValue(attr.name());
            // 设置注释单元格
            StyleUtils.getComment(workbook, sheet, row, cell, cell.getStringCellValue());
        }
        // 针对于没有任何数据的情况默认生成一个模板信息
        if (list != null && !CollectionUtils.isEmpty(list)) {
            font = workbook.createFont();
            CellStyle cellStyle = workbook.createCellStyle();
            // Data starts directly below the header row only when the first header cell has no
            // comment; otherwise it starts at row 1.
            int startNo = row.getCell(0).getCellComment() == null ? row.getRowNum() + 1 : 1;
            // 循环解析list的数据转为 Excel 的行
            for (T t : list) {
                row = sheet.createRow(startNo);
                startNo += 1;
                // 生成一行数,每循环一次生成一个单元格
                for (int j = 0; j < fields.size(); j++) {
                    Field field = fields.get(j);
                    field.setAccessible(true);
                    Excel attr = field.getAnnotation(Excel.class);
                    int col = j;
                    if (StringUtils.hasText(attr.column())) {
                        col = getExcelCol(attr.column());
                    }
                    // Fields with isExport false still get a header cell above, but no data cell.
                    if (!attr.isExport()) {
                        continue;
                    }
                    SXSSFCell cell = row.createCell(col);
                    // 标注是否设置字体颜色
                    if (attr.isMark()) {
                        // The marked font and style are created once and shared by all marked
                        // cells, so the style count does not grow with each cell.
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
                    // 用于转换有静态数据的地方
                    if (attr.replace().length > 0) {
                        if (field.get(t) != null) {
                            for (String data : attr.replace()) {
                                String prefix = data.substring(0, data.lastIndexOf("_"));
                                String suffix = data.substring(data.lastIndexOf("_") + 1);
                                // This is the reverse of the import mapping: the field value is
                                // compared with the prefix, and the cell shows the suffix. With
                                // "1_Approved", a field holding 1 is written as "Approved".
                                // Entries need an underscore, as on import.
                                if (prefix.equals(field.get(t).toString())) {
                                    cell.setCellValue(suffix);
                                    break;
                                }
                            }
                        }
                    }
                    if (field.get(t) != null && Date.class.equals(field.get(t).getClass())) {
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

    /**
     * 将 excel 的 sheet Header 标题部分解析后初始化
     */
    private static void getHeaderToClass(String title, List<Field> fields, SXSSFWorkbook workbook, SXSSFSheet sheet, SXSSFRow rowHeader) {
        // Row height is in twips (1/20 of a point): 40 × 24 = 960 twips, which is 48 points.
        rowHeader.setHeight((short) (40.0f * 24));
        SXSSFCell cellHeader = rowHeader.createCell(0);
        CellStyle headerStyle = StyleUtils.getHeaderStyle(workbook);
        cellHeader.setCellStyle(headerStyle);
        cellHeader.setCellValue(title);
        // 创建合并单元格
        sheet.addMergedRegion(new CellRangeAddress(0, 0, 0, fields.size() - 1));
        Comment commentByContent = StyleUtils.getComment(workbook, sheet, rowHeader, cellHeader, title);
        // This comment on A1 is what checkComment reads back on import, and its text is the title.
        cellHeader.setCellComment(commentByContent);
    }

    /**
     * 设置单元格宽度
     *
     * @param sheet
     * @param value 单元格内容
     * @param col   单元格列
     */
    private static void autoWidth(SXSSFSheet sheet, String value, int col) {
        // Width is in units of 1/256 of a character. A 4-character name gives 4 × 7 = 28
        // characters, or 7168 units. POI rejects widths over 255 characters, so names longer than
        // 36 characters throw IllegalArgumentException.
        sheet.setColumnWidth(col, (value.length() * 7 * 256));
    }

    /**
     * 设置单元格上提示
     *
     * @param sheet        要设置的sheet.
     * @param promptTitle  标题
     * @param promptContent 内容
     * @param firstRow     开始行
     * @param endRow       结束行
     * @param firstCol     开始列
     * @param endCol       结束列
     * @return 设置好的sheet.
     */
    private static SXSSFSheet setHSSFPrompt(SXSSFSheet sheet, String promptTitle,
                                            String promptContent, int firstRow, int endRow,
                                            int firstCol, int endCol) {
        // 构造constraint对象
        DVConstraint constraint = DVConstraint.createCustomFormulaConstraint("DD1");
        // 四个参数分别是：起始行、终止行、起始列、终止列
        CellRangeAddressList regions = new CellRangeAddressList(firstRow, endRow, firstCol, endCol);
        // 数据有效性对象
        HSSFDataValidation dataValidationView = new HSSFDataValidation(regions, constraint);
        // 设置输入信息提示信息
        dataValidationView.createPromptBox(promptTitle, promptContent);
        // 加入当前sheet
        sheet.addValidationData(dataValidationView);
        return sheet;
    }

    /**
     * 设置某些列的值只能输入预制的数据,显示下拉框.
     *
     * @param sheet    要设置的sheet.
     * @param textlist 下拉框显示的内容
     * @param firstRow 开始行
     * @param endRow   结束行
     * @param firstCol 开始列
     * @param endCol   结束列
     * @return 设置好的sheet.
     */
    private static SXSSFSheet setHSSFValidation(SXSSFSheet sheet,
                                                String[] textlist, int firstRow, int endRow, int firstCol,
                                                int endCol) {
        // 加载下拉列表内容
        DVConstraint constraint = DVConstraint.createExplicitListConstraint(textlist);
        // 设置数据有效性加载在哪个单元格上,四个参数分别是：起始行、终止行、起始列、终止列
        CellRangeAddressList regions = new CellRangeAddressList(firstRow, endRow, firstCol, endCol);
        // 数据有效性对象
        HSSFDataValidation datavalidationlist = new HSSFDataValidation(regions, constraint);
        sheet.addValidationData(datavalidationlist);
        return sheet;
    }

    /**
     * 将 Excel 对象导入到 Response 的输出流当中，所以这个方法可以用于写导出数据也可以用于写导出表格的模板
     */
    private static void export(String fileName, SXSSFWorkbook workbook, HttpServletResponse response) {
        // All headers are set before workbook.write, because the response is committed once the
        // body starts. The try-with-resources closes the servlet output stream.
        try (OutputStream outputStream = response.getOutputStream()) {
            // URLEncoder uses form encoding, so a space becomes "+": "my report" gives
            // "my+report.xlsx".
            String name = URLEncoder.encode(fileName + ".xlsx", "UTF-8");
            // 设置到响应头中来
            response.setHeader("requestType", "file");
            response.setHeader("requestFileName", name);
            // This lets browser scripts on another origin read the two custom headers under CORS.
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

    /**
     * excel的单元格格式的值处理，其次就是创建表单数据的时候数据的格式问题，所以在这个函数中默认提供大部分的数据处理来
     * 保证创建一个干净的 excel 数据。
     */
    private static void setCellValue(Cell cell, Object cellVal) {
        // Every branch compares the exact class, so subclasses such as java.sql.Date fall through
        // to toString. All numbers are stored as doubles. A Long above 2^53 loses precision:
        // 9007199254740993 becomes 9007199254740992. A BigDecimal keeps only about 15 to 17
        // significant digits.
        if (cellVal == null) {
            cell.setCellValue("");
        } else if (String.class.equals(cellVal.getClass())) {
            cell.setCellValue((String) cellVal);
        } else if (Integer.class.equals(cellVal.getClass())) {
            cell.setCellValue(Integer.parseInt(cellVal.toString()));
        } else if (Long.class.equals(cellVal.getClass())) {
            cell.setCellValue(Long.parseLong(cellVal.toString()));
        } else if (Double.class.equals(cellVal.getClass())) {
            cell.setCellValue(Double.parseDouble(cellVal.toString()));
        } else if (Float.class.equals(cellVal.getClass())) {
            cell.setCellValue(Float.parseFloat(cellVal.toString()));
        } else if (BigDecimal.class.equals(cellVal.getClass())) {
            cell.setCellValue(new BigDecimal(cellVal.toString()).doubleValue());
        } else if (Date.class.equals(cellVal.getClass())) {
            cell.setCellValue((Date) cellVal);
        } else {
            cell.setCellValue(cellVal.toString());
        }
    }

    /**
     * 获取Excel列数，转换各个字母的大小写获取 Excel 的列号，比如 A、B、C 和 a、b、c单元格
     * 首先全部大写处理
     */
    private static int getExcelCol(String col) {
        col = col.toUpperCase();
        // 从-1开始计算,字母重1开始运算。这种总数下来算的数就是索引，且字母-64就为数字
        int count = -1;
        char[] cs = col.toCharArray();
        for (int i = 0; i < cs.length; i++) {
            // Letters count from 1 ('A' is 65, so minus 64 gives 1), and the count starts at -1 so
            // the result is a 0-based index. "A" gives 0, "Z" gives 25, "AA" gives -1 + 26 + 1 =
            // 26, and "AB" gives 27.
            count += (cs[i] - 64) * Math.pow(26, cs.length - 1 - i);
        }
        return count;
    }

    /**
     * 将导出 Excel 的工作空间对象流转换为 InputStream 流对象
     *
     * @param workbook xlsx表单导出对象
     */
    public static InputStream workbookConvertorStream(SXSSFWorkbook workbook) {
        InputStream in = null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            workbook.write(out);
            // The whole file is held in memory twice here: once in the output buffer and once in
            // the copied byte array.
            byte[] bytes = out.toByteArray();
            in = new ByteArrayInputStream(bytes);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }
        return in;
    }
}
