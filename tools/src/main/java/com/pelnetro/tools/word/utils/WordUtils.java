package com.pelnetro.tools.word.utils;

import com.pelnetro.tools.common.utils.HttpServletUtils;

import fr.opensagres.poi.xwpf.converter.pdf.PdfConverter;
import fr.opensagres.poi.xwpf.converter.pdf.PdfOptions;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageOutputStream;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

import org.apache.poi.util.Units;
import org.apache.poi.xwpf.usermodel.TableWidthType;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBorder;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcBorders;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STBorder;

public class WordUtils {
    public static final String DOCX = ".docx";
    public static final String PDF = ".pdf";
    /**
     * Computed once when the class loads, so every export in this JVM shares it. It is used as the
     * embedded picture name and as the file deleted after each response export.
     */
    public static String tempFileName = String.valueOf(System.currentTimeMillis());

    private WordUtils() {
    }

    /**
     * 导出word
     *
     * @param input  文件输入流
     * @param outPut 文件输出流
     * @param object 数据
     * @throws IllegalAccessException
     */
    public static void export(InputStream input, OutputStream outPut, Object object) throws IllegalAccessException {
        Map<String, Object> parameters = new HashMap<>();
        // object must not be null, since getClass is called on it.
        getParameters(object, object.getClass(), parameters);
        export(input, outPut, parameters);
    }

    /**
     * 导出word
     *
     * @param input      文件输入流
     * @param outPut     文件输出流
     * @param parameters 数据
     */
    public static void export(InputStream input, OutputStream outPut, Map<String, Object> parameters) {
        try (XWPFDocument document = new XWPFDocument(input)
        ) {
            fillWord(document.getParagraphs(), parameters);
            fillTable(document, parameters);
            document.write(outPut);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * 获取参数
     *
     * @param object     数据
     * @param clazz      当前递归的对象类型
     * @param parameters 参数
     * @throws IllegalAccessException
     */
    private static void getParameters(Object object, Class<?> clazz, Map<String, Object> parameters) throws IllegalAccessException {
        // Only fields declared on clazz are read, not inherited ones. Arrays become lists.
        // Primitives, enums and java-prefixed types are stored under ${fieldName}. Any other
        // object is recursed into, so nested fields land in the same flat map, and a repeated
        // field name overwrites the earlier entry; an absent one adds nothing.
        Field[] fields = clazz.getDeclaredFields();
        for (Field field : fields) {
            field.setAccessible(true);
            Object value = getValue(field, object);
            if (field.getType().isArray()) {
                parsingCollection(field, object, parameters);
            } else if (isCustomObject(field.getType())) {
                parameters.put("${" + field.getName() + "}", value);
            } else if (value != null && value != "") {
                getParameters(value, field.getType(), parameters);
            }
        }
    }

    /**
     * 判定是否为基本类型或JDK自带类型
     *
     * @param clazz 判断类型
     * @return 结果
     */
    private static boolean isCustomObject(Class<?> clazz) {
        // True for primitives, enums and any class whose name starts with "java" (String, boxed
        // numbers, Date, java.util and javax types). Those values are used as they are, not
        // recursed into.
        return clazz.isPrimitive() || clazz.isEnum() || clazz.getName().startsWith("java");
    }

    /**
     * 获取值(用于空指针处理)
     *
     * @param field  对象属性
     * @param object 对象
     * @return 值
     * @throws IllegalAccessException
     */
    private static Object getValue(Field field, Object object) throws IllegalAccessException {
        // A null parent, or the same "" reference handed down from one, yields "" for every field.
        return (object == null || object == "") ? "" : field.get(object);
    }

    /**
     * 解析数组数据
     *
     * @param field      对象属性
     * @param object     对象
     * @param parameters 参数
     * @throws IllegalAccessException
     */
    private static void parsingCollection(Field field, Object object, Map<String, Object> parameters) throws IllegalAccessException {
        Object value = getValue(field, object);
        List<Object> result = new ArrayList<>();
        // A null array still produces an entry, holding an empty list.
        if (value != null && value != "") {
            // Primitive arrays are boxed element by element.
            Object[] values = new Object[Array.getLength(value)];
            for (int i = 0; i < values.length; i++) {
                values[i] = Array.get(value, i);
            }
            for (Object ob : values) {
                // A null element is kept as it is.
                if (ob == null || isCustomObject(ob.getClass())) {
                    result.add(ob);
                } else {
                    // Each element of another type becomes a map keyed ${fieldName}, matching the
                    // column key cells of a fill table. Nested arrays become nested lists; other
                    // fields are stored unflattened.
                    Map<String, Object> map = new HashMap<>();
                    Field[] fs = ob.getClass().getDeclaredFields();
                    for (Field f : fs) {
                        f.setAccessible(true);
                        if (f.getType().isArray()) {
                            parsingCollection(f, ob, map);
                        } else {
                            map.put("${" + f.getName() + "}", getValue(f, ob));
                        }
                    }
                    result.add(map);
                }
            }
        }
        // Stored even when empty, so the matching fill table still has its template rows removed.
        parameters.put("${" + field.getName() + "}", result);
    }


    /**
     * Word often splits one ${key} across several runs. Runs from one starting with $ through one
     * ending with } are cleared and joined into the key, and the value is written into the last
     * run. A key with no entry leaves those runs blank. A $ that is not at the start of a run is
     * not detected.
     */
    private static void fillWord(List<XWPFParagraph> paragraphs, Map<String, Object> parameters) {
        for (XWPFParagraph paragraph : paragraphs) {
            List<XWPFRun> runs = paragraph.getRuns();
            boolean start = false;
            StringBuilder builder = new StringBuilder();
            for (XWPFRun run : runs) {
                String text = run.text();
                if (text.startsWith("$")) {
                    start = true;
                }
                if (start) {
                    run.setText("", 0);
                    builder.append(text);
                }
                if (text.endsWith("}")) {
                    start = false;
                    String key = builder.toString();
                    builder = new StringBuilder();
                    Object value = parameters.get(key);
                    if (value != null) {
                        // This key takes an image path or http URL instead of text.
                        if (key.equals("${图片标记}")) {
                            fillPicture(run, value.toString());
                        } else if (value instanceof List) {
                            // Lists print through toString, e.g. [a, b].
                            run.setText(value.toString());
                        } else {
                            if (key.equals("特殊处理")) {

                            } else {
                                run.setText(parameters.get(key).toString());
                            }

                        }
                    }
                }
            }
        }
    }

    /**
     * 填充图片
     *
     * @param run       文本块
     * @param imagePath 图片路径
     */
    @SneakyThrows
    private static void fillPicture(XWPFRun run, String imagePath) {
        BufferedImage img = getImgByUrl(imagePath);
        if (img == null)
            return;
        int width = img.getWidth();
        int height = img.getHeight();
        InputStream input = getImageStream(img);
        // Always PNG, because getImageStream re-encodes to PNG. Pixel sizes go into Units.toEMU,
        // which converts points: 100 px becomes 100 × 12700 = 1,270,000 EMU.
        run.addPicture(input, XWPFDocument.PICTURE_TYPE_PNG, tempFileName, Units.toEMU(width), Units.toEMU(height));
        input.close();
    }

    /**
     * @param imgPath 本地图片的路径或图片是网络地址路径
     * @return 图片，本地文件不存在时为null
     */
    @SneakyThrows
    public static BufferedImage getImgByUrl(String imgPath){
        BufferedImage src = null;
        // Any path starting with http, https included, is fetched with GET and a 10 s connect
        // timeout.
        if (imgPath.startsWith("http")){     //说明该文件是网络图片
            URL url = new URL(imgPath);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(10000);
            try (InputStream inStream = conn.getInputStream()) {
                // ImageIO.read returns null when no reader handles the format. fillPicture then
                // skips the picture.
                src = ImageIO.read(inStream);
            }
        } else {       //说明该文件是本地图片
            File file = new File(imgPath);
            if (file.exists()){
                src = ImageIO.read(new File(imgPath));
            } else {
                System.err.println("" + imgPath +"   该文件不存在！");
                return null;
            }
        }
        return src;
    }

    /**
     * 将图片转换为InputStream
     * @param bimage
     * @return
     */
    public static InputStream getImageStream(BufferedImage bimage){
        // Returns null if PNG encoding throws IOException.
        InputStream is = null;
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        try {
            try (ImageOutputStream imOut = ImageIO.createImageOutputStream(bs)) {
                ImageIO.write(bimage, "png", imOut);
            }
            is = new ByteArrayInputStream(bs.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return is;
    }





    /**
     * 填充表格
     *
     * @param document   目标文档
     * @param parameters 数据参数
     */
    private static void fillTable(XWPFDocument document, Map<String, Object> parameters) {
        List<XWPFTable> tables = document.getTables();
        for (XWPFTable table : tables) {
                //需要填充的表格
                if (isFillTable(table)) {
                    // Row 1's single cell text, e.g. ${items}, is the key whose value must be a
                    // List.
                    Object values = parameters.get(table.getRow(1).getTableCells().get(0).getText());
                    //获取keys
                    List<String> keys = getTableKeys(table);
                    // getTableKeys has already removed the template rows, even when there is no
                    // data. createRow therefore appends directly after the header row.
                    if (values != null && values != "") {
                        List<Object> obs = (List<Object>) values;
                        // createRow gives each new row as many cells as row 0, so indexes below
                        // cellSize exist.
                        int cellSize = table.getRow(0).getTableCells().size();
                        //循环行
                        for (Object ob : obs) {
                            XWPFTableRow row = table.createRow();
                            List<XWPFTableCell> cells = row.getTableCells();
                            //循环列数组
                            if (ob instanceof List) {
                                List<String> strs = (List<String>) ob;
                                for (int i = 0; i < cellSize; i++) {
                                    // A short list pads with empty cells; surplus entries are
                                    // dropped.
                                    String str = i < strs.size() ? strs.get(i) : "";
                                    cells.get(i).setText(str);
                                }
                            }
                            if (ob instanceof Map) {
                                Map<String, Object> maps = (Map<String, Object>) ob;
                                //列值
                                for (int i = 0; i < cellSize; i++) {
                                    // Columns map by position to the template keys. Missing keys
                                    // or null values show as empty text.
                                    String str = i < keys.size() ? (maps.get(keys.get(i)) == null ? "" : maps.get(keys.get(i)).toString()) : "";
                                    cells.get(i).setText(str);
                                }
                            }
                            // A String element fills every column with the same lowercased text.
                            if (ob instanceof String) {
                                for (int i = 0; i < cellSize; i++)
                                    cells.get(i).setText(ob == null ? "" : ob.toString().toLowerCase());
                            }
                        }
                    }
                    //单元格样式设置
                    setTableCellBorders(table);
                } else {
                    // document.getParagraphs excludes table cells, so ordinary tables get
                    // placeholder replacement here.
                    table.getRows().forEach((row) -> {
                        row.getTableCells().forEach((cell) -> {
                            fillWord(cell.getParagraphs(), parameters);
                        });
                    });
                }
        }
    }

    /**
     * 是否填充
     *
     * @param table 表格
     * @return 判断结果
     */
    private static boolean isFillTable(XWPFTable table) {
        // A fill table has at least two rows, and row 1 is a single cell starting with $.
        if (table.getRows().size() < 2)
            return false;
        List<XWPFTableCell> cells = table.getRows().get(1).getTableCells();
        return (cells.size() == 1) && (cells.get(0).getText().startsWith("$"));
    }

    /**
     * 获取填充值
     *
     * @param table 表格
     * @return 处理结果
     */
    private static List<String> getTableKeys(XWPFTable table) {
        List<String> keys = new ArrayList<>();
        List<XWPFTableRow> rows = table.getRows();
        // With three or more rows, row 2 holds the column keys. With exactly two, the list-key
        // cell doubles as the only column key.
        XWPFTableRow row = rows.size() > 2 ? rows.get(2) : rows.get(1);
        List<XWPFTableCell> cells = row.getTableCells();
        for (XWPFTableCell cell : cells) {
            keys.add(cell.getText());
        }
        // Row 2 is removed before row 1 so that index 2 still points at the key row.
        if (table.getRows().size() > 2) {
            table.removeRow(2);
        }
        table.removeRow(1);
        return keys;
    }

    /**
     * 设置表格样式
     *
     * @param table 表格
     */
    private static void setTableCellBorders(XWPFTable table) {
        table.getRows().forEach(row -> {
            row.getTableCells().forEach(WordUtils::setBorders);
        });
    }

    /**
     * 设置单元格边框样式
     *
     * @param cell 单元格
     */
    private static void setBorders(XWPFTableCell cell) {
        cell.setWidthType(TableWidthType.AUTO);
        CTTcPr tcPr = cell.getCTTc().getTcPr();
        if (tcPr == null) {
            tcPr = cell.getCTTc().addNewTcPr();
        }
        CTTcBorders borders = tcPr.getTcBorders();
        if (borders == null) {
            borders = tcPr.addNewTcBorders();
        }
        // A border the cell already has is changed in place; addNew* would add a second one.
        setBorder(borders.isSetTop() ? borders.getTop() : borders.addNewTop());
        setBorder(borders.isSetBottom() ? borders.getBottom() : borders.addNewBottom());
        setBorder(borders.isSetLeft() ? borders.getLeft() : borders.addNewLeft());
        setBorder(borders.isSetRight() ? borders.getRight() : borders.addNewRight());
    }

    /**
     * 设置边框
     *
     * @param border 边框
     */
    private static void setBorder(CTBorder border) {
        border.setVal(STBorder.SINGLE);
        // w:sz counts eighths of a point, so 2 gives a 0.25 pt line.
        border.setSz(BigInteger.valueOf(2));
        // Hex RGB black.
        border.setColor("000000");
    }

    @SneakyThrows
    public static void exportDocx(String wordPath, Object object, String fileName) {
        Map<String, Object> parameters = new HashMap<>();
        getParameters(object, object.getClass(), parameters);
        export(Files.newInputStream(Paths.get(wordPath)), parameters, fileName);
    }

    @SneakyThrows
    public static void exportDocx(String wordPath, Map<String, Object> parameters, String fileName) {
        export(Files.newInputStream(Paths.get(wordPath)), parameters, fileName);
    }

    public static void exportDocx(InputStream in, Map<String, Object> parameters, String fileName) {
        export(in, parameters, fileName);
    }

    @SneakyThrows
    public static void exportPdf(String wordPath, Map<String, Object> parameters, String fileName) {
        export(Files.newInputStream(Paths.get(wordPath)), parameters, fileName, PDF);
    }

    public static void exportPdf(InputStream in, Map<String, Object> parameters, String fileName) {
        export(in, parameters, fileName, PDF);
    }

    /**
     * 导出word 该方法直接对HttpServletUtils进行了封装方便调用，不适合插件化开发
     *
     * @param input      文件输入流
     * @param parameters 数据
     */
    public static void export(InputStream input, Map<String, Object> parameters, String fileName) {
        // Needs a current servlet request, because the response comes from RequestContextHolder.
        try (XWPFDocument document = new XWPFDocument(input)
        ) {
            fillWord(document.getParagraphs(), parameters);
            fillTable(document, parameters);
            export(fileName, document, HttpServletUtils.getServletResponse());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * 导出word 该方法直接对HttpServletUtils进行了封装方便调用，不适合插件化开发
     *
     * @param input      文件输入流
     * @param parameters 数据
     * @param type       导出类型
     */
    public static void export(InputStream input, Map<String, Object> parameters, String fileName, String type) {
        try (XWPFDocument document = new XWPFDocument(input)
        ) {
            fillWord(document.getParagraphs(), parameters);
            fillTable(document, parameters);
            export(fileName, document, HttpServletUtils.getServletResponse(), type);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * 导出文件 默认导出docx格式
     *
     * @param fileName 导出文件名称(不包含文件后缀)
     * @param document 文件模板
     * @param response 服务输出流
     */
    private static void export(String fileName, XWPFDocument document, HttpServletResponse response) {
        export(fileName, document, response, DOCX);
    }

    /**
     * 导出文件
     *
     * @param fileName 导出文件名称(不包含文件后缀)
     * @param document 文件模板
     * @param response 服务输出流
     * @param type     导出类型（默认值可传 ".docx"）
     */
    private static void export(String fileName, XWPFDocument document, HttpServletResponse response, String type) {
        // The stream is left to the container to close, so that an error before anything is
        // written, such as a failed PDF conversion, leaves the response uncommitted.
        try {
            OutputStream outputStream = response.getOutputStream();
            // 设置导出的文件名
            String name = URLEncoder.encode(fileName + type, "UTF-8");
            // Headers must be set before anything is written to the body. URLEncoder also turns
            // spaces into +.
            response.setHeader("requestType", "file");
            response.setHeader("requestFileName", name);
            // Lets cross-origin browser scripts read the two custom headers.
            response.setHeader("Access-Control-Expose-Headers", "requestType,requestFileName");
            response.setContentType("application/octet-stream;charset=UTF-8");
            response.setHeader("Content-disposition", "attachment;fileName=" + name);
            // Any type other than .docx or .pdf sends the headers but no body.
            if (type.equals(".docx")) {
                document.write(outputStream);
                outputStream.flush();
            } else if (type.equals(".pdf")) {
                // The PDF goes through a temporary file of its own, so exports under the same name
                // do not share it. downloadLocal streams that file, and it is deleted in any case.
                String pdfName = Files.createTempFile(null, PDF).toString();
                try {
                    docConvertPdf(document, pdfName);
                    downloadLocal(document, pdfName, response);
                } finally {
                    Files.deleteIfExists(Paths.get(pdfName));
                }
            }
            // Deletes a working-directory file named tempFileName. delete returns false without
            // error if no such file exists.
            File file = new File(tempFileName);
            file.delete();  //删除临时文件
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 将docx文件转换为pdf文件
     */
    private static void docConvertPdf(XWPFDocument doc, String pdfName) {
        // 将指定的word文件写入到指定的pdf文件中
        PdfOptions options = PdfOptions.create();
        // A conversion error reaches the caller, and nothing is sent as the PDF.
        try (OutputStream outPDF = Files.newOutputStream(Paths.get(pdfName))) {
            //利用pdf转换器转换
            PdfConverter.getInstance().convert(doc, outPDF, options);
            outPDF.close();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 将本地pdf文件写入响应后删除
     *
     * @param doc      xwpf文档对象
     * @param pdfName pdf路径
     */
    private static void downloadLocal(XWPFDocument doc, String pdfName, HttpServletResponse response) {
        // 用该文件创建一个输入流
        InputStream inStream = null;
        try {
            inStream = Files.newInputStream(Paths.get(pdfName));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // 缓冲区
        byte[] b = new byte[1024];
        int len;
        try (InputStream input = inStream) {
            // Copies in 1 KB chunks until read returns -1. The stream is closed in any case, and
            // the caller deletes the file if the copy fails.
            while ((len = inStream.read(b)) > 0) {
                response.getOutputStream().write(b, 0, len);
            }
            inStream.close();
            File file = new File(pdfName);
            file.delete();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

}
