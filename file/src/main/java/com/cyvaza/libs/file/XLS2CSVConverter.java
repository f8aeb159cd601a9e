/*
 * Converts a spreadsheet to CSV by generating a VBScript that drives Excel and running it with
 * cscript. The constructor writes the script to the given directory as fileID.vbs. Each convert
 * call rebuilds the script text from the current separator, working sheet, column number formats
 * and range replacements, overwrites the file, runs it on the origin and destination paths, and
 * echoes its standard output. The setters therefore take effect only at the next convert.
 */
package com.cyvaza.libs.file;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class XLS2CSVConverter {

    /**
     * The two values setSeparator accepts; fillScript turns each into the Excel format code passed
     * to SaveAs.
     */
    public static final String CSV_COMMA_SEPARATOR = "CSV_COMMA_SEPARATOR";
    public static final String CSV_TAB_SEPARATOR = "CSV_TAB_SEPARATOR";
    private static final String VB_COMMA_SEPARATOR = "6";
    private static final String VB_TAB_SEPARATOR = "-4158";
    private static final String EXT = "vbs";
    /**
     * Each key goes inside Columns("...") and each value becomes that column's NumberFormat, both
     * inserted verbatim between quotes.
     */
    private HashMap<String, String> numberFormatColumns;
    /**
     * Keys and values are written unquoted as the two arguments of oRange.Replace, so they must
     * already be VBScript expressions, such as quoted strings.
     */
    private HashMap<String, String> templateStringReplacements;
    private String fileID;
    private String script;
    private String scriptLocation;
    private String separator;
    /**
     * Holds a VBScript expression, not a plain name: an index such as 2, or a quoted, escaped
     * sheet name.
     */
    private String workingSheet;
    private boolean deleteAfterConvert;

    public XLS2CSVConverter(String fileID, String generatedScriptLocation) {
        this(fileID, generatedScriptLocation, null, null);
    }

    public XLS2CSVConverter(String fileID, String generatedScriptLocation, HashMap numberFormatColumns, HashMap templateStringReplacements) {
        this.fileID = fileID;
        // The path is built by string concatenation, and the trailing + "" turns the File back
        // into its path string.
        this.scriptLocation = new File(generatedScriptLocation + "/" + fileID + "." + EXT) + "";
        this.numberFormatColumns = numberFormatColumns;
        this.templateStringReplacements = templateStringReplacements;
        this.separator = CSV_TAB_SEPARATOR;
        this.workingSheet = "1";
        // The script is written here from the tab separator and sheet "1" set above, and written
        // again by each convert from the settings of that moment.
        fillScript();
        writeVBS();
    }

    // Builds the VBScript that opens the workbook in Excel and saves it as CSV.
    private void fillScript() {
        String columnsNumberFormatAux = "";
        String stringReplacements = "";
        this.script = "";
        // A null map adds no lines, so the script just opens the workbook and saves it.
        if (numberFormatColumns != null) {
            Iterator i = numberFormatColumns.entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry e = (Map.Entry) i.next();
                columnsNumberFormatAux += "oBook.Worksheets(" + workingSheet + ").Columns(\"" + e.getKey() + "\").NumberFormat = \"" + e.getValue() + "\"\n";
            }
        }
        if (templateStringReplacements != null) {
            Iterator i = templateStringReplacements.entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry e = (Map.Entry) i.next();
                stringReplacements += "oRange.Replace " + e.getKey() + ", " + e.getValue() + "\n";
            }
        }
        // The script quits unless given two arguments: the source workbook and the CSV target, in
        // that order, as supplied by convert's command array.
        this.script += "if WScript.Arguments.Count < 2 Then\n" + "    Wscript.Quit\n" + "End If\n" + "Dim oExcel\n" + "Set oExcel = CreateObject(\"Excel.Application\")\n" + "oExcel.DisplayAlerts = False\n" + "Dim oBook\n" + "Set oBook = oExcel.Workbooks.Open(Wscript.Arguments.Item(0))\n" + "oBook.Worksheets(" + workingSheet + ").Activate\n" + "Set oRange = oBook.Worksheets(" + workingSheet + ").UsedRange\n";
        // Replacements are placed before the number formats and act on the working sheet's
        // UsedRange.
        this.script += stringReplacements;
        this.script += columnsNumberFormatAux;
        // Only the comma constant selects VB_COMMA_SEPARATOR; every other value writes
        // VB_TAB_SEPARATOR.
        this.script += "oBook.SaveAs WScript.Arguments.Item(1), " + (separator.equals(CSV_COMMA_SEPARATOR) ? VB_COMMA_SEPARATOR : VB_TAB_SEPARATOR) + "\n" + "oExcel.DisplayAlerts = True\n" + "oBook.Close False\n" + "oExcel.Quit";
    }

    private void writeVBS() {
        File scriptFile = new File(this.scriptLocation);
        try {
            FileWriter fw = new FileWriter(scriptFile);
            fw.write(script);
            fw.close();
        } catch (IOException ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
            // Rethrown unchecked, so the constructor and convert can fail with
            // UncheckedIOException when the directory is missing or not writable.
            throw new UncheckedIOException(ex);
        }
    }

    public void convert(File origin, File destination) throws IOException {
        fillScript();
        writeVBS();
        // The array form passes each path as a single argument, so paths with spaces need no
        // quotes; the quoted string on the next line is only printed.
        String[] command = {"cscript", scriptLocation, origin.toString(), destination.toString()};
        String line = "cscript " + scriptLocation + " \"" + origin + "\" \"" + destination + "\"";
        System.out.println(line);
        BufferedReader br;

        Process p = Runtime.getRuntime().exec(command);
        br = new BufferedReader(new InputStreamReader(p.getInputStream()));

        System.out.println("[" + scriptLocation + "]");
        System.out.println("Comenzando conversi\u00f3n a csv...");
        System.out.println(origin);
        System.out.println("---->");
        System.out.println(destination);
        try {
            // Reading until end of stream means the method returns only after the script has
            // closed its output.
            while ((line = br.readLine()) != null) {
                System.out.println(line);
            }
        } finally {
            br.close();
            p.getErrorStream().close();
            p.getOutputStream().close();
        }
        System.out.println("Terminada la conversi\u00f3n...");
        // This deletes the generated script, not the CSV; a later convert writes it again.
        if (deleteAfterConvert) {
            System.out.println("Eliminando el archivo generado...");
            File f = new File(this.scriptLocation);
            try {
                if (!f.delete()) {
                    System.out.println("ERROR... HUBO UN ERROR AL INTENTAR ELIMINAR EL ARCHIVO... ELIMINARLO MANUALMENTE");
                }
            } catch (Exception e) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, "ERROR... HUBO UNA EXCEPCI\u00d3N AL INTENTAR ELIMINAR EL ARCHIVO... ELIMINARLO MANUALMENTE", e);
            }
        }

    }

    public String getSeparator() {
        return separator;
    }

    public void setSeparator(String separator) {
        this.separator = separator;
        // Any value other than the two constants falls back to tab; a null value throws
        // NullPointerException at equals.
        if (!this.separator.equals(CSV_COMMA_SEPARATOR) && !this.separator.equals(CSV_TAB_SEPARATOR)) {
            this.separator = CSV_TAB_SEPARATOR;
        }
    }

    public void setWorkingSheetIndex(int index) {
        // For example, index 2 becomes "2", giving Worksheets(2) in the script.
        this.workingSheet = index + "";
    }

    public void setWorkingSheetName(String name) {
        // Embedded quotes are doubled per VBScript string rules: the name My"Sheet becomes
        // "My""Sheet".
        this.workingSheet = "\"" + name.replace("\"", "\"\"") + "\"";
    }

    public String getWorkingSheet() {
        return this.workingSheet;
    }

    /**
     * Defaults to false, so the script file is kept unless this is set.
     */
    public void setDeleteFileAfterConvert(boolean delete) {
        this.deleteAfterConvert = delete;
    }
}
