/*
 * Exposes HTTP endpoints that export two fixed lists to Excel, read uploaded sheets back into
 * beans, and fill an uploaded Word template. Two bean types carry the column annotations that the
 * export and import calls read. Downloads go out through the thread-bound response, so the
 * download handlers return nothing.
 */
package com.pelnetro.example;

import com.pelnetro.tools.excel.annotation.Excel;
import com.pelnetro.tools.excel.annotation.HqExcel;
import com.pelnetro.tools.excel.utils.ExcelUtils;
import com.pelnetro.tools.excel.utils.HqExcelUtils;
import com.pelnetro.tools.word.utils.WordUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * The caller's part: each handler hands its data or upload to the library. The download handlers
 * name the response only so that Spring MVC knows the handler writes the body itself; the library
 * takes the response from the request bound to the thread.
 */
@RestController
public class ExampleController {

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class User {
        @Excel(name = "姓名")
        private String name;
        @Excel(name = "年龄")
        private Integer age;
        /**
         * replace pairs a stored value with its label. On import, a cell reading 停用 comes back as
         * 0, as the library's tests show.
         */
        @Excel(name = "状态", replace = {"1_启用", "0_停用"})
        private Integer status;
        /**
         * The pattern formats the date on export and also parses a text cell such as 2001/02/03 on
         * import.
         */
        @Excel(name = "生日", dateFormat = "yyyy/MM/dd")
        private Date birthday;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Goods {
        @HqExcel(name = "名称")
        private String name;
        @HqExcel(name = "数量")
        private Integer count;
        @HqExcel(name = "价格")
        private BigDecimal price;
    }

    @GetMapping("/excel")
    public void exportUsers(HttpServletResponse response) {
        List<User> users = Arrays.asList(new User("张三", 20, 1, new Date()), new User("李四", 31, 0, new Date()));
        // The third argument names the download, so the response carries
        // attachment;fileName=users.xlsx.
        ExcelUtils.getListToExcel(User.class, users, "users");
    }

    @PostMapping("/excel")
    public List<User> importUsers(@RequestParam("file") MultipartFile file) {
        // A null sheet name reads a file exported without a title, such as the one from the GET
        // handler. The list is written as the response body.
        return ExcelUtils.getExcelToList(null, file, User.class);
    }

    @GetMapping("/hq-excel")
    public void exportGoods(HttpServletResponse response) {
        List<Goods> goods = Arrays.asList(new Goods("笔", 3, new BigDecimal("1.5")), new Goods("纸", 10, new BigDecimal("20")));
        // This export also writes goods as a title row in A1 and as that cell's comment, which the
        // importer compares with the sheet name.
        HqExcelUtils.getListToExcel(Goods.class, goods, "goods");
    }

    @PostMapping("/hq-excel")
    public List<Goods> importGoods(@RequestParam("file") MultipartFile file) {
        // A file whose sheet was renamed, so that it no longer matches the A1 comment, is refused
        // with a template error.
        return HqExcelUtils.getExcelToList(null, file, Goods.class);
    }

    /**
     * Fills the uploaded .docx with the request parameters as ${key} values; format=pdf sends a PDF.
     */
    @PostMapping("/word")
    public void fillWord(@RequestParam("file") MultipartFile file, @RequestParam Map<String, String> params,
                         HttpServletResponse response) throws IOException {
        Map<String, Object> parameters = new HashMap<>();
        // Every request parameter, format included, becomes a ${key} entry; for example, name=Ann
        // replaces ${name} in the template with Ann.
        params.forEach((key, value) -> parameters.put("${" + key + "}", value));
        // Comparing from the literal means a missing format cannot throw; any other format, or
        // none at all, sends a .docx.
        if ("pdf".equals(params.get("format"))) {
            WordUtils.exportPdf(file.getInputStream(), parameters, "word");
        } else {
            WordUtils.exportDocx(file.getInputStream(), parameters, "word");
        }
    }
}
