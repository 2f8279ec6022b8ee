/*
 * Checks WordUtils by filling a .docx template built in code, either from a Form object or from a
 * map of ${key} values, and reading the result back into one string compared with FILLED. Output
 * goes to a given stream or to the thread-bound response as .docx or PDF; one case fails before
 * anything is sent. The template covers a key split across runs, nested and array values, a
 * picture key, and a table whose marked row repeats once per element. The last test loads images
 * from a file and from a local HTTP server.
 */
package com.pelnetro.tools.word.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.servlet.ServletOutputStream;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageSz;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblGrid;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STBorder;
import org.springframework.mock.web.DelegatingServletOutputStream;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

class WordUtilsTest {

    /**
     * Each element of items fills one table row, with a going into ${a} and b into ${b}.
     */
    public static class Item {
        private String a;
        private String b;

        Item(String a, String b) {
            this.a = a;
            this.b = b;
        }
    }

    public static class Address {
        /**
         * A nested object's fields are filled too, so ${city} becomes Paris.
         */
        private String city = "Paris";
    }

    enum Kind { A, B }

    public static class Form {
        private String name = "Ann";
        private Integer age = 30;
        private Item[] items = {new Item("1", "2"), new Item("3", "4")};
        private Address address = new Address();
        /**
         * Holds an image path; its key is replaced by the picture, which leaves that paragraph's
         * text empty.
         */
        private String 图片标记;
        private int[] nums = {1, 2};
        /**
         * A null element prints as null, so ${tags} becomes [x, null].
         */
        private String[] tags = {"x", null};
        private Kind kind = Kind.B;
        /**
         * Left null; the template has no key for it.
         */
        private Form parent;
    }

    @TempDir
    Path dir;

    private MockHttpServletResponse response;

    @BeforeEach
    void bindRequest() {
        response = new MockHttpServletResponse();
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(new MockHttpServletRequest(), response));
    }

    @AfterEach
    void unbind() {
        RequestContextHolder.resetRequestAttributes();
    }

    /**
     * A template as a word processor saves it: styles, a page size, and a grid in each table. The
     * name key is split over runs; one ordinary table; one fill table (header, ${items}, column keys).
     */
    private static byte[] template() throws IOException {
        try (XWPFDocument doc = new XWPFDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            doc.createStyles();
            // Page size in twentieths of a point, as a word processor stores it.
            CTPageSz size = doc.getDocument().getBody().addNewSectPr().addNewPgSz();
            size.setW(BigInteger.valueOf(11906));
            size.setH(BigInteger.valueOf(16838));
            XWPFParagraph p = doc.createParagraph();
            p.createRun().setText("Name: ");
            // The key is split over two runs, so the filler must join run text to find ${name};
            // the result reads Name: Ann.
            p.createRun().setText("${na");
            p.createRun().setText("me}");
            XWPFParagraph values = doc.createParagraph();
            // With a Form, these four keys become Paris[1, 2][x, null]B. The map has none of them,
            // and the paragraph comes out empty.
            for (String key : new String[] {"${city}", "${nums}", "${tags}", "${kind}"}) {
                values.createRun().setText(key);
            }
            doc.createParagraph().createRun().setText("${图片标记}");
            XWPFTable plain = doc.createTable(1, 1);
            plain.getRow(0).getCell(0).setText("${age}");
            // Row 0 is the header, row 1 holds ${items} in a single cell after removeCell, and row
            // 2 holds the column keys. Both marked rows are replaced by one row per element.
            XWPFTable fill = doc.createTable(3, 2);
            fill.getRow(0).getCell(0).setText("A");
            // A double top border on the header cell, which read counts to check that it is kept
            // once.
            fill.getRow(0).getCell(0).getCTTc().addNewTcPr().addNewTcBorders().addNewTop().setVal(STBorder.DOUBLE);
            fill.getRow(0).getCell(1).setText("B");
            fill.getRow(1).removeCell(1);
            fill.getRow(1).getCell(0).setText("${items}");
            fill.getRow(2).getCell(0).setText("${a}");
            fill.getRow(2).getCell(1).setText("${b}");
            for (XWPFTable table : doc.getTables()) {
                // One 3000-wide grid column per cell of the first row, as saved templates carry.
                CTTblGrid grid = table.getCTTbl().addNewTblGrid();
                for (int i = 0; i < table.getRow(0).getTableCells().size(); i++) {
                    grid.addNewGridCol().setW(BigInteger.valueOf(3000));
                }
            }
            doc.write(out);
            return out.toByteArray();
        }
    }

    private String png() throws IOException {
        File file = dir.resolve("p.png").toFile();
        // A 20 by 10 PNG in the temp folder, whose path is the picture value.
        ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", file);
        return file.getPath();
    }

    private Map<String, Object> parameters() throws IOException {
        Map<String, Object> items = new HashMap<>();
        items.put("${a}", "1");
        items.put("${b}", "2");
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("${name}", "Ann");
        parameters.put("${age}", 30);
        // Elements may be a map of column keys or a list of values in column order, giving rows 1,
        // 2 and 3, 4 here.
        parameters.put("${items}", Arrays.asList(items, Arrays.asList("3", "4")));
        parameters.put("${图片标记}", png());
        return parameters;
    }

    /** The paragraphs, then each table row, then the number of pictures. */
    private static String read(byte[] docx) throws IOException {
        try (XWPFDocument doc = new XWPFDocument(new ByteArrayInputStream(docx))) {
            List<Object> parts = new ArrayList<>();
            for (XWPFParagraph p : doc.getParagraphs()) {
                parts.add(p.getText());
            }
            for (XWPFTable table : doc.getTables()) {
                for (XWPFTableRow row : table.getRows()) {
                    List<String> cells = new ArrayList<>();
                    row.getTableCells().forEach(cell -> cells.add(cell.getText()));
                    parts.add(cells);
                }
            }
            parts.add(doc.getAllPictures().size());
            // The fill table's first cell had a border of its own; it keeps one of each side.
            parts.add(doc.getTables().get(1).getRow(0).getCell(0).getCTTc().getTcPr().getTcBorders().xmlText().split("<w:top ").length - 1);
            return parts.toString();
        }
    }

    /**
     * The pieces are the name paragraph, the values-paragraph slot, the emptied picture paragraph,
     * the plain table, the fill table's three rows, one picture and one top border.
     */
    private static final String FILLED = "[Name: Ann, %s, , [30], [A, B], [1, 2], [3, 4], 1, 1]";

    private static final String OBJECT = "Paris[1, 2][x, null]B";

    @Test
    void fillsTemplateFromObjectAndFromMap() throws Exception {
        Form form = new Form();
        form.图片标记 = png();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // This overload writes to the given stream and leaves the response untouched.
        WordUtils.export(new ByteArrayInputStream(template()), out, form);
        assertEquals(String.format(FILLED, OBJECT), read(out.toByteArray()));
        out.reset();
        WordUtils.export(new ByteArrayInputStream(template()), out, parameters());
        assertEquals(String.format(FILLED, ""), read(out.toByteArray()));
    }

    @Test
    void sendsFilledTemplateAsDocx() throws Exception {
        Path path = Files.write(dir.resolve("t.docx"), template());
        // The download name gets .docx added in the attachment header.
        WordUtils.exportDocx(new ByteArrayInputStream(template()), parameters(), "report");
        assertEquals("attachment;fileName=report.docx", response.getHeader("Content-disposition"));
        assertEquals(String.format(FILLED, ""), read(response.getContentAsByteArray()));
        bindRequest();
        // The template may also be given as a file path.
        WordUtils.exportDocx(path.toString(), parameters(), "report");
        assertEquals(String.format(FILLED, ""), read(response.getContentAsByteArray()));
        bindRequest();
        Form form = new Form();
        form.图片标记 = png();
        WordUtils.exportDocx(path.toString(), form, "report");
        assertEquals(String.format(FILLED, OBJECT), read(response.getContentAsByteArray()));
        bindRequest();
        // Without a format, this overload sends a .docx, as read shows.
        WordUtils.export(new ByteArrayInputStream(template()), parameters(), "report");
        assertEquals(String.format(FILLED, ""), read(response.getContentAsByteArray()));
    }

    @Test
    void sendsFilledTemplateAsPdf() throws Exception {
        Path path = Files.write(dir.resolve("t.docx"), template());
        WordUtils.exportPdf(new ByteArrayInputStream(template()), parameters(), "report");
        assertEquals("attachment;fileName=report.pdf", response.getHeader("Content-disposition"));
        assertPdf(response.getContentAsByteArray());
        bindRequest();
        WordUtils.exportPdf(path.toString(), parameters(), "report");
        assertPdf(response.getContentAsByteArray());
        bindRequest();
        // A file of the download's name in the working directory is left alone.
        File own = Files.write(new File("report").toPath(), "own".getBytes()).toFile();
        try {
            // PDF selects the conversion in the general export overload.
            WordUtils.export(new ByteArrayInputStream(template()), parameters(), "report", WordUtils.PDF);
            assertPdf(response.getContentAsByteArray());
            assertEquals("own", new String(Files.readAllBytes(own.toPath())));
        } finally {
            own.delete();
        }
        // A document that cannot be converted is an error, and nothing is sent: the response,
        // which commits when its stream is closed as a servlet container's does, stays open.
        response = new MockHttpServletResponse() {
            @Override
            public ServletOutputStream getOutputStream() {
                return new DelegatingServletOutputStream(super.getOutputStream()) {
                    @Override
                    public void close() {
                        setCommitted(true);
                    }
                };
            }
        };
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(new MockHttpServletRequest(), response));
        ByteArrayOutputStream bare = new ByteArrayOutputStream();
        // This bare document lacks what template() adds, and exportPdf must throw on it.
        try (XWPFDocument doc = new XWPFDocument()) {
            doc.createParagraph().createRun().setText("${name}");
            doc.write(bare);
        }
        assertThrows(RuntimeException.class, () -> WordUtils.exportPdf(new ByteArrayInputStream(bare.toByteArray()), parameters(), "report"));
        // The response is neither committed nor written, because the failure comes before any byte
        // reaches it.
        assertEquals(false, response.isCommitted());
        assertEquals(0, response.getContentAsByteArray().length);
    }

    private static void assertPdf(byte[] pdf) {
        // ISO-8859-1 maps every byte to one char, so binary PDF content survives as text for the
        // checks.
        String text = new String(pdf, java.nio.charset.StandardCharsets.ISO_8859_1);
        assertEquals(true, text.startsWith("%PDF"), "not a PDF");
        // The PDF must contain an image object, which comes from the picture key.
        assertEquals(true, text.contains("/Image"), "no picture in the PDF");
    }

    @Test
    void readsImagesFromPathAndHttpAndEncodesPng() throws Exception {
        String path = png();
        assertEquals(20, WordUtils.getImgByUrl(path).getWidth());
        // A missing file yields null rather than an exception.
        assertNull(WordUtils.getImgByUrl(dir.resolve("missing.png").toString()));
        // Port 0 lets the system pick a free port, which is read back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] bytes = Files.readAllBytes(new File(path).toPath());
        server.createContext("/p.png", exchange -> {
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(bytes);
            }
        });
        server.start();
        try {
            BufferedImage image = WordUtils.getImgByUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/p.png");
            assertEquals(10, image.getHeight());
            // getImageStream encodes the image as PNG, and reading it back keeps the 20-pixel
            // width.
            InputStream png = WordUtils.getImageStream(image);
            assertEquals(20, ImageIO.read(png).getWidth());
        } finally {
            // stop(0) shuts the server down without waiting for open exchanges.
            server.stop(0);
        }
    }
}
