/*
 * Checks HqExcelUtils by exporting into a mock response bound to the thread, then reading the
 * bytes back with POI or re-uploading them to the importers. Before each test, bindRequest binds a
 * fresh request and response and records how many files are in the POI temporary folder.
 * Afterwards, unbind clears the binding and asserts the count is unchanged, so every export must
 * remove its streaming temp files. Tests that export twice call bindRequest again so the second
 * export gets an empty response.
 */
package com.pelnetro.tools.excel.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.pelnetro.tools.excel.annotation.HqExcel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

class HqExcelUtilsTest {

    public static class Goods {
        @HqExcel(name = "名称")
        private String name;
        @HqExcel(name = "数量")
        private Integer count;
        @HqExcel(name = "价格")
        private BigDecimal price;
        /**
         * The export writes this day as 05/03/24, and the import parses that text back to the same
         * date.
         */
        @HqExcel(name = "日期", dateFormat = "dd/MM/yy")
        private Date day;

        public Goods() {
        }

        Goods(String name, Integer count, String price, Date day) {
            this.name = name;
            this.count = count;
            this.price = new BigDecimal(price);
            this.day = day;
        }

        @Override
        public String toString() {
            // %tF prints the date as yyyy-MM-dd and a null day as null, which the total-row case
            // relies on.
            return name + "|" + count + "|" + price + "|" + String.format("%tF", day);
        }
    }

    /**
     * The deprecated Date constructor counts years from 1900 and months from zero, so (124, 2, 5)
     * is 2024-03-05 and (99, 11, 31) is 1999-12-31.
     */
    private static final List<Goods> GOODS = Arrays.asList(new Goods("笔", 3, "1.5", new Date(124, 2, 5)), new Goods("纸", 10, "20", new Date(99, 11, 31)));

    private MockHttpServletRequest request;

    private MockHttpServletResponse response;

    /**
     * Count of POI temporary files taken before the test and compared again after it.
     */
    private int poiFiles;

    @BeforeEach
    void bindRequest() {
        request = new MockHttpServletRequest();
        response = new MockHttpServletResponse();
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request, response));
        poiFiles = poiFiles();
    }

    /** The streaming workbooks' temporary files. */
    private static int poiFiles() {
        // list returns null when the poifiles folder does not exist yet, which counts as zero
        // files.
        String[] files = new File(System.getProperty("java.io.tmpdir"), "poifiles").list();
        return files == null ? 0 : files.length;
    }

    @AfterEach
    void unbind() {
        RequestContextHolder.resetRequestAttributes();
        assertEquals(poiFiles, poiFiles(), "an export left its temporary files");
    }

    private MockMultipartFile download() {
        // The .xlsx name matters because the importers check the extension before opening the
        // bytes.
        return new MockMultipartFile("file", "d.xlsx", null, response.getContentAsByteArray());
    }

    /** The text of every row of the first sheet. */
    private List<List<String>> rows() throws Exception {
        try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(response.getContentAsByteArray()))) {
            List<List<String>> rows = new ArrayList<>();
            for (Row row : wb.getSheetAt(0)) {
                List<String> cells = new ArrayList<>();
                for (Cell cell : row) {
                    // DataFormatter renders each cell as Excel would show it, so dates appear in
                    // the format stored with the cell.
                    cells.add(new DataFormatter().formatCellValue(cell));
                }
                rows.add(cells);
            }
            return rows;
        }
    }

    @Test
    void beansExportAndImportBack() throws Exception {
        HqExcelUtils.getListToExcel(Goods.class, GOODS, "goods");
        assertEquals("attachment;fileName=goods.xlsx", response.getHeader("Content-disposition"));
        // Row 0 is the title, row 1 the annotation names in field order, then one row per bean.
        assertEquals("[[goods], [名称, 数量, 价格, 日期], [笔, 3, 1.5, 05/03/24], [纸, 10, 20, 31/12/99]]", rows().toString());
        assertEquals("[笔|3|1.5|2024-03-05, 纸|10|20|1999-12-31]", HqExcelUtils.getExcelToList("goods", download(), Goods.class).toString());
        // A total row: the label takes up its column, and the sums land in their own fields.
        ByteArrayOutputStream total = new ByteArrayOutputStream();
        try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(response.getContentAsByteArray()))) {
            // Row 4 follows the title, header and two data rows. The label lands in the name
            // column, so the imported name is null while count and price take 13 and 21.5.
            Row row = wb.getSheetAt(0).createRow(4);
            row.createCell(0).setCellValue("合计：");
            row.createCell(1).setCellValue(13);
            row.createCell(2).setCellValue(21.5);
            wb.write(total);
        }
        assertEquals("[笔|3|1.5|2024-03-05, 纸|10|20|1999-12-31, null|13|21.5|null]",
                HqExcelUtils.getExcelToList("goods", new MockMultipartFile("file", "d.xlsx", null, total.toByteArray()), Goods.class).toString());
    }

    @Test
    void mapsExportAndImportBack() {
        Map<String, Object> a = new LinkedHashMap<>();
        a.put("a", "x1");
        a.put("b", 2);
        Map<String, Object> b = new LinkedHashMap<>();
        b.put("a", "x2");
        b.put("b", 3);
        HqExcelUtils.getListToExcel(Arrays.asList(a, b), "m");
        // The map keys become the header and come back as keys, in LinkedHashMap order.
        assertEquals("[{a=x1, b=2}, {a=x2, b=3}]", HqExcelUtils.getExcelToMaps(null, download()).toString());
    }

    @Test
    void importRefusesAFileWhoseA1CommentIsNotTheSheetName() throws Exception {
        // A zero-byte upload fails before any parsing.
        assertEquals("上传文件为空", assertThrows(RuntimeException.class,
                () -> HqExcelUtils.getExcelToMaps(null, new MockMultipartFile("file", "e.xlsx", null, new byte[0]))).getMessage());
        HqExcelUtils.getListToExcel(Goods.class, GOODS, "goods");
        // The same valid workbook is refused once its name ends in .txt.
        assertEquals("请上传正确的Excel格式", assertThrows(RuntimeException.class,
                () -> HqExcelUtils.getExcelToList(null, new MockMultipartFile("file", "d.txt", null, response.getContentAsByteArray()), Goods.class)).getMessage());
        ByteArrayOutputStream renamed = new ByteArrayOutputStream();
        try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(response.getContentAsByteArray()))) {
            // Renaming the sheet leaves the A1 comment as goods, so both importers reject the file
            // even when given the new name.
            wb.setSheetName(0, "other");
            wb.write(renamed);
        }
        MockMultipartFile file = new MockMultipartFile("file", "d.xlsx", null, renamed.toByteArray());
        assertEquals("模板错误，请选择正确的模板数据", assertThrows(RuntimeException.class,
                () -> HqExcelUtils.getExcelToList("other", file, Goods.class)).getMessage());
        assertEquals("模板错误，请选择正确的模板数据", assertThrows(RuntimeException.class,
                () -> HqExcelUtils.getExcelToMaps("other", file)).getMessage());
    }

    @Test
    void templateDownloadsEmptyOrWithData() throws Exception {
        // With no data, the template holds only the title and the header row.
        HqExcelUtils.createTemplate("tpl", "goods", Goods.class);
        assertEquals("attachment;fileName=tpl.xlsx", response.getHeader("Content-disposition"));
        assertEquals("[[goods], [名称, 数量, 价格, 日期]]", rows().toString());
        // Rebinding gives the second template a fresh, empty response.
        bindRequest();
        HqExcelUtils.createTemplate("tpl", "goods", Goods.class, GOODS);
        // Template data cells show dates as 2024/03/05 rather than in the field's dd/MM/yy used by
        // getListToExcel.
        assertEquals("[[goods], [名称, 数量, 价格, 日期], [笔, 3, 1.5, 2024/03/05], [纸, 10, 20, 1999/12/31]]", rows().toString());
    }

    @Test
    void givesTheCurrentRequestAndResponse() {
        assertSame(request, HqHttpServletUtils.getServletRequest());
        assertSame(response, HqHttpServletUtils.getServletResponse());
        RequestContextHolder.resetRequestAttributes();
        // With no request bound, asking for the response throws IllegalStateException.
        assertThrows(IllegalStateException.class, HqHttpServletUtils::getServletResponse);
    }
}
