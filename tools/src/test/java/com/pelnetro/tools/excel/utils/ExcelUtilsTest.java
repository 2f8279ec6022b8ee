/*
 * Checks ExcelUtils round trips: beans and maps are exported to a mock response, a folder or a
 * stream, then read back through the importers and compared as text. Each test gets a fresh
 * response bound to the thread. The POI temporary file count is compared before and after, so
 * exports must clean up. An .xls built in code exercises sheet choice, replace labels, extra
 * columns, total rows and the checks on header comments. Folder exports are read back through
 * only, which also demands that the written file is closed.
 */
package com.pelnetro.tools.excel.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.pelnetro.tools.excel.annotation.Excel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

class ExcelUtilsTest {

    public static class User {
        @Excel(name = "姓名")
        private String name;
        @Excel(name = "年龄")
        private Integer age;
        /**
         * Export and import swap 1 and 0 with these labels, so an imported cell reading 停用 becomes
         * 0.
         */
        @Excel(name = "状态", replace = {"1_启用", "0_停用"})
        private Integer status;
        /**
         * The pattern also parses text cells, so 2001/02/03 in the .xls is read as that date.
         */
        @Excel(name = "生日", dateFormat = "yyyy/MM/dd")
        private Date birthday;

        public User() {
        }

        User(String name, Integer age, Integer status, Date birthday) {
            this.name = name;
            this.age = age;
            this.status = status;
            this.birthday = birthday;
        }

        @Override
        public String toString() {
            // A null birthday prints as null instead of reaching the formatter.
            return name + "|" + age + "|" + status + "|" + (birthday == null ? null : String.format("%tF", birthday));
        }
    }

    private MockHttpServletResponse response;

    @TempDir
    Path dir;

    /**
     * POI temporary file count taken before the test.
     */
    private int poiFiles;

    @BeforeEach
    void bindRequest() {
        response = new MockHttpServletResponse();
        // The exporters take the response from this thread-bound binding, not from a parameter.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(new MockHttpServletRequest(), response));
        poiFiles = poiFiles();
    }

    /** The streaming workbooks' temporary files. */
    private static int poiFiles() {
        String[] files = new File(System.getProperty("java.io.tmpdir"), "poifiles").list();
        return files == null ? 0 : files.length;
    }

    @AfterEach
    void unbind() {
        RequestContextHolder.resetRequestAttributes();
        assertEquals(poiFiles, poiFiles(), "an export left its temporary files");
    }

    private static List<User> users() {
        // The deprecated Date constructor counts years from 1900 and months from zero, giving
        // 2024-03-05 and 1999-12-31 to match USERS.
        return Arrays.asList(new User("张三", 20, 1, new Date(124, 2, 5)), new User("李四", 31, 0, new Date(99, 11, 31)));
    }

    private static final String USERS = "[张三|20|1|2024-03-05, 李四|31|0|1999-12-31]";

    private static List<Map<String, Object>> maps() {
        // LinkedHashMap keeps the key order a, b, which becomes the column order.
        Map<String, Object> a = new LinkedHashMap<>();
        a.put("a", "x1");
        a.put("b", 2);
        Map<String, Object> b = new LinkedHashMap<>();
        b.put("a", "x2");
        b.put("b", 3);
        return Arrays.asList(a, b);
    }

    private static MockMultipartFile upload(String name, byte[] bytes) {
        return new MockMultipartFile("file", name, null, bytes);
    }

    private MockMultipartFile download() {
        return upload("d.xlsx", response.getContentAsByteArray());
    }

    /**
     * Expects exactly one file in the folder. By comparing that file with every descriptor in
     * /proc/self/fd, it also checks that the export has closed it, so it needs Linux's /proc.
     */
    private static MockMultipartFile only(Path dir) throws Exception {
        File[] files = dir.toFile().listFiles();
        assertEquals(1, files.length);
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertEquals(false, files[0].getCanonicalFile().equals(fd.getCanonicalFile()), "the file is still open");
        }
        return upload(files[0].getName(), Files.readAllBytes(files[0].toPath()));
    }

    @Test
    void listExportDownloadsWithAndWithoutTitle() {
        // The fourth argument is the title T; the file name gets .xlsx added for the download.
        ExcelUtils.getListToExcel(User.class, users(), "users", "T");
        assertEquals("attachment;fileName=users.xlsx", response.getHeader("Content-disposition"));
        // Reading a titled file needs both the sheet name and the same title.
        assertEquals(USERS, ExcelUtils.getExcelToList("users", "T", download(), User.class).toString());
        // Rebinding gives the untitled export a fresh, empty response.
        bindRequest();
        ExcelUtils.getListToExcel(User.class, users(), "users");
        // A null sheet name with no title reads the untitled file.
        assertEquals(USERS, ExcelUtils.getExcelToList(null, download(), User.class).toString());
    }

    @Test
    void listExportWritesFilesIntoFolder() throws Exception {
        Path titled = Files.createDirectory(dir.resolve("titled"));
        ExcelUtils.getListToExcelFile(User.class, users(), "users", "T", titled.toString());
        MockMultipartFile file = only(titled);
        // The file name is the given name, followed by fourteen digits, then .xlsx.
        assertEquals(true, file.getOriginalFilename().matches("users\\d{14}\\.xlsx"));
        assertEquals(USERS, ExcelUtils.getExcelToList("users", "T", file, User.class).toString());
        Path plain = Files.createDirectory(dir.resolve("plain"));
        ExcelUtils.getListToExcelFile(User.class, users(), "users", plain.toString());
        assertEquals(USERS, ExcelUtils.getExcelToList(null, only(plain), User.class).toString());
        // A folder that does not exist makes the export throw instead of creating it.
        assertThrows(RuntimeException.class, () -> ExcelUtils.getListToExcelFile(User.class, users(), "users", dir.resolve("none").toString()));
    }

    @Test
    void listExportAsInputStream() throws Exception {
        InputStream in = ExcelUtils.getListToInputStream(User.class, users(), "users", "T");
        assertEquals(USERS, ExcelUtils.getExcelToList("users", "T", upload("s.xlsx", toBytes(in)), User.class).toString());
    }

    private static byte[] toBytes(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        // read returns -1 at the end of the stream, which ends the loop.
        for (int n; (n = in.read(b)) > 0; ) {
            out.write(b, 0, n);
        }
        return out.toByteArray();
    }

    @Test
    void mapsExportDownloadsWithAndWithoutTitle() throws Exception {
        ExcelUtils.getMapsToExcel(maps(), "m", "T");
        // With a title, the map keys still come back as keys, read with a null sheet name and the
        // title.
        assertEquals("[{a=x1, b=2}, {a=x2, b=3}]", ExcelUtils.getExcelToMaps(null, "T", download()).toString());
        bindRequest();
        ExcelUtils.getMapsToExcel(maps(), "m");
        // Without a title, row 0 holds the keys and each map becomes a row of values.
        assertEquals("[[a, b], [x1, 2], [x2, 3]]", rows(response.getContentAsByteArray()).toString());
    }

    /** The text of every row of the first sheet. */
    private static List<List<String>> rows(byte[] xlsx) throws Exception {
        try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(xlsx))) {
            List<List<String>> rows = new ArrayList<>();
            DataFormatter formatter = new DataFormatter();
            for (Row row : wb.getSheetAt(0)) {
                List<String> cells = new ArrayList<>();
                for (Cell cell : row) {
                    cells.add(formatter.formatCellValue(cell));
                }
                rows.add(cells);
            }
            return rows;
        }
    }

    @Test
    void mapsExportWritesFilesIntoFolder() throws Exception {
        Path titled = Files.createDirectory(dir.resolve("titled"));
        ExcelUtils.getMapsToExcelFile(maps(), "m", "T", titled.toString());
        // The titled map file reads back by sheet name alone, through the two-argument form.
        assertEquals("[{a=x1, b=2}, {a=x2, b=3}]", ExcelUtils.getExcelToMaps("m", only(titled)).toString());
        Path plain = Files.createDirectory(dir.resolve("plain"));
        ExcelUtils.getMapsToExcelFile(maps(), "m", plain.toString());
        assertEquals("[[a, b], [x1, 2], [x2, 3]]", rows(only(plain).getBytes()).toString());
        assertThrows(RuntimeException.class, () -> ExcelUtils.getMapsToExcelFile(maps(), "m", dir.resolve("none").toString()));
    }

    /**
     * An .xls whose first sheet is "other" and whose second, "users", has commented header cells,
     * a data row with one column more than the fields, and a total row.
     */
    private static byte[] xls(String comment) throws Exception {
        try (HSSFWorkbook wb = new HSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            wb.createSheet("other").createRow(0).createCell(0).setCellValue("x");
            Sheet sheet = wb.createSheet("users");
            Drawing<?> drawing = sheet.createDrawingPatriarch();
            // Row 1 has a fifth cell beyond the four fields, and row 2 is a total row with a label
            // and one number.
            String[][] rows = {{"姓名", "年龄", "状态", "生日"}, {"王五", "40", "停用", "2001/02/03", "备注"}, {"合计：", "40"}};
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < rows[r].length; c++) {
                    Cell cell = row.createCell(c);
                    cell.setCellValue(rows[r][c]);
                    // Only header cells get comments. The first carries the given text, which the
                    // importer checks against the title argument, and the rest carry their own
                    // header.
                    if (r == 0 && comment != null) {
                        ClientAnchor anchor = wb.getCreationHelper().createClientAnchor();
                        anchor.setCol1(c);
                        anchor.setRow1(0);
                        Comment note = drawing.createCellComment(anchor);
                        note.setString(wb.getCreationHelper().createRichTextString(c == 0 ? comment : rows[r][c]));
                        cell.setCellComment(note);
                    }
                }
            }
            wb.write(out);
            return out.toByteArray();
        }
    }

    @Test
    void importReadsXlsBySheetNameOrFirstSheetAndMapsReplaceBack() throws Exception {
        // An upper-case .XLS extension is accepted, and getExcelToList picks the users sheet by
        // name.
        MockMultipartFile file = upload("u.XLS", xls("姓名"));
        // The extra column is ignored and 停用 maps to 0. The total row's label is dropped, leaving
        // only age 40.
        assertEquals("[王五|40|0|2001-02-03, null|40|null|null]", ExcelUtils.getExcelToList("users", "姓名", file, User.class).toString());
        // An unknown sheet name falls back to the first sheet, which has only one row.
        assertEquals("[]", ExcelUtils.getExcelToList("none", file, User.class).toString());
    }

    @Test
    void importRefusesWhatIsNotThisLibrarysLayout() throws Exception {
        // An empty upload is refused before anything else.
        assertEquals("上传文件为空", assertThrows(RuntimeException.class,
                () -> ExcelUtils.getExcelToList(null, upload("e.xlsx", new byte[0]), User.class)).getMessage());
        // A .csv name is refused even though the bytes are a valid .xls.
        assertEquals("请上传正确的Excel格式", assertThrows(RuntimeException.class,
                () -> ExcelUtils.getExcelToMaps(null, upload("u.csv", xls("姓名")))).getMessage());
        // Without header comments, the import stops with the missing-comment error.
        assertEquals("缺少批注信息，可能是模板不正确", assertThrows(RuntimeException.class,
                () -> ExcelUtils.getExcelToList("users", upload("u.xls", xls(null)), User.class)).getMessage());
        ExcelUtils.getListToExcel(User.class, users(), "users", "T");
        // The file was exported with title T, so asking for title other is a template error.
        assertEquals("模板错误，请选择正确的模板数据", assertThrows(RuntimeException.class,
                () -> ExcelUtils.getExcelToList("users", "other", download(), User.class)).getMessage());
        assertEquals("模板错误，请选择正确的模板数据", assertThrows(RuntimeException.class,
                () -> ExcelUtils.getExcelToMaps("users", "other", download())).getMessage());
    }

    public static class Staff extends User {
        @Excel(name = "部门")
        private String dept;
    }

    @Test
    void allFieldsTakesSubclassFieldsFirstThenInherited() {
        // Fields of the class itself come first, then those inherited from User.
        assertEquals("[dept, name, age, status, birthday]",
                ExcelUtils.getAllFields(Staff.class).stream().map(Field::getName).collect(Collectors.toList()).toString());
        Staff staff = new Staff();
        // The private fields are reachable here because both classes are nested in this test
        // class.
        staff.dept = "IT";
        ((User) staff).name = "Ann";
        ExcelUtils.getListToExcel(Staff.class, Arrays.asList(staff), "staff");
        Staff back = ExcelUtils.getExcelToList(null, download(), Staff.class).get(0);
        // Only dept and name were set; the unset fields export as empty cells and come back null.
        assertEquals("IT Ann|null|null|null", back.dept + " " + back);
    }

    @Test
    void templateDownloadsEmptyOrWithTitleAndData() throws Exception {
        ExcelUtils.createTemplate("tpl", "users", User.class);
        assertEquals("attachment;fileName=tpl.xlsx", response.getHeader("Content-disposition"));
        // Without a title, the template's first row is the header.
        assertEquals("[[姓名, 年龄, 状态, 生日]]", rows(response.getContentAsByteArray()).toString());
        bindRequest();
        // This form adds the title T and fills the template with the users, so it reads back like
        // a titled export.
        ExcelUtils.createTemplate("tpl", "users", "T", User.class, users());
        assertEquals(USERS, ExcelUtils.getExcelToList("users", "T", download(), User.class).toString());
    }

    @Test
    void templateAsInputStream() throws Exception {
        // The stream holds the same titled workbook that createTemplate would send.
        InputStream in = ExcelUtils.createTemplateToInputStream("tpl", "users", "T", User.class, users());
        assertEquals(USERS, ExcelUtils.getExcelToList("users", "T", upload("t.xlsx", toBytes(in)), User.class).toString());
    }
}
