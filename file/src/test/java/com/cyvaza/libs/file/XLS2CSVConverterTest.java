/*
 * Checks XLS2CSVConverter against a two-sheet workbook built with POI in a temporary directory.
 * The constructor writes a script named from its first argument, e.g. book.vbs, into the directory
 * given as the second. convert then exports the chosen sheet to a text file, which is read back as
 * windows-1252. The tests cover the script's step order, separator handling, choosing a sheet by
 * name or index after construction, and deleting the script after each convert.
 */
package com.cyvaza.libs.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XLS2CSVConverterTest {

    @TempDir
    Path dir;

    private File workbook() throws IOException {
        File file = dir.resolve("book.xlsx").toFile();
        try (XSSFWorkbook book = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            Sheet first = book.createSheet("Hoja1");
            // 3.14159 shows the effect of the "0.00" column format: formatted it becomes 3.14,
            // unformatted it stays 3.14159.
            row(first, 0, "ana", 3.14159);
            row(first, 1, "Luis", 10);
            // The quotes in this sheet name exercise quoting: getWorkingSheet doubles each quote
            // and wraps the whole name.
            Sheet second = book.createSheet("Ventas \"2026\"");
            // The comma in "a,b" makes comma output quote the field, while tab output leaves it
            // bare.
            row(second, 0, "a,b", 5);
            row(second, 1, "x", 2.5);
            book.write(out);
        }
        return file;
    }

    private static void row(Sheet sheet, int index, String text, double number) {
        Row row = sheet.createRow(index);
        row.createCell(0).setCellValue(text);
        row.createCell(1).setCellValue(number);
    }

    private static String read(File file) throws IOException {
        return Files.readString(file.toPath(), Charset.forName("windows-1252"));
    }

    private XLS2CSVConverter converterWithReplacementAndFormat() {
        HashMap<String, String> formats = new HashMap<>();
        formats.put("B", "0.00");
        HashMap<String, String> replacements = new HashMap<>();
        // Key and value carry their own quotes as script literals. The expected output shows that
        // "ANA" also replaces the cell "ana".
        replacements.put("\"ANA\"", "\"Eva\"");
        return new XLS2CSVConverter("book", dir.toString(), formats, replacements);
    }

    @Test
    void constructorWritesScriptForFirstSheetWithReplacementsBeforeFormatsAndTabSave() throws IOException {
        converterWithReplacementAndFormat();
        String script = read(dir.resolve("book.vbs").toFile());
        // Finding each line by index and requiring increasing positions checks the order: activate
        // sheet, replace, format, save.
        int sheet = script.indexOf("oBook.Worksheets(1).Activate\n");
        int replace = script.indexOf("oRange.Replace \"ANA\", \"Eva\"\n");
        int format = script.indexOf("oBook.Worksheets(1).Columns(\"B\").NumberFormat = \"0.00\"\n");
        int save = script.indexOf("oBook.SaveAs WScript.Arguments.Item(1), -4158\n");
        assertTrue(script.startsWith("if WScript.Arguments.Count < 2 Then\n"), script);
        assertTrue(0 < sheet && sheet < replace && replace < format && format < save, script);
    }

    @Test
    void convertsToTabSeparatedTextWithReplacementAndNumberFormat() throws IOException {
        XLS2CSVConverter converter = converterWithReplacementAndFormat();
        converter.setSeparator(XLS2CSVConverter.CSV_COMMA_SEPARATOR);
        // An unrecognised name resets the separator to tab, even though comma was set just before.
        converter.setSeparator("SEMICOLON");
        assertEquals(XLS2CSVConverter.CSV_TAB_SEPARATOR, converter.getSeparator());
        File target = dir.resolve("out.txt").toFile();
        converter.convert(workbook(), target);
        // "ana" becomes "Eva", and column B is formatted, so 3.14159 becomes 3.14 and 10 becomes
        // 10.00.
        assertEquals("Eva\t3.14\r\nLuis\t10.00\r\n", read(target));
    }

    @Test
    void convertsSheetChosenByNameAfterConstructionToCommaSeparatedText() throws IOException {
        XLS2CSVConverter converter = new XLS2CSVConverter("book", dir.toString());
        converter.setSeparator(XLS2CSVConverter.CSV_COMMA_SEPARATOR);
        // The sheet name is set after the constructor has written the script, yet convert still
        // exports that sheet.
        converter.setWorkingSheetName("Ventas \"2026\"");
        assertEquals("\"Ventas \"\"2026\"\"\"", converter.getWorkingSheet());
        File target = dir.resolve("out.csv").toFile();
        converter.convert(workbook(), target);
        assertEquals("\"a,b\",5\r\nx,2.5\r\n", read(target));
    }

    @Test
    void deletesScriptAfterConvertAndConvertsAgain() throws IOException {
        XLS2CSVConverter converter = new XLS2CSVConverter("book", dir.toString());
        // With this flag the script file is gone after each convert, yet a later convert still
        // works, as checked below.
        converter.setDeleteFileAfterConvert(true);
        File book = workbook();
        File first = dir.resolve("first.txt").toFile();
        converter.convert(book, first);
        assertFalse(dir.resolve("book.vbs").toFile().exists());
        // Index 2 picks the second sheet, since index 1 is the one written as Worksheets(1).
        converter.setWorkingSheetIndex(2);
        File second = dir.resolve("second.txt").toFile();
        converter.convert(book, second);
        assertFalse(dir.resolve("book.vbs").toFile().exists());
        // With no formats or replacements, values keep their raw form: "ana" stays, and 3.14159
        // and 10 are unformatted.
        assertEquals("ana\t3.14159\r\nLuis\t10\r\n", read(first));
        assertEquals("a,b\t5\r\nx\t2.5\r\n", read(second));
    }
}
