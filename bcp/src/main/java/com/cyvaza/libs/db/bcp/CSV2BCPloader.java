/*
 * Bulk-loads a data file into a database table by running bcp.exe with a trusted connection (-T),
 * a chosen character mode and code page, and an error file named after the input file plus
 * ".errors.txt". loadDataFile builds the command, echoes it and bcp's standard output to the
 * console, and treats any output line containing "Error" as a failed load, which it logs and then
 * throws.
 */
package com.cyvaza.libs.db.bcp;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CSV2BCPloader {

    public static final String NATIVE_CHARACTER_TYPE = "N";
    public static final String CHARACTER_TYPE = "c";
    public static final String WIDE_CHARACTER_TYPE = "W";
    private final File file;
    private final String db;
    private final String tableName;
    private final String charType;
    private final String codePage;

    public CSV2BCPloader(File file, String db, String tableName) {
        // Defaults to character mode "c" with code page 28591.
        this(file, db, tableName, CHARACTER_TYPE, "28591");
    }

    public CSV2BCPloader(File file, String db, String tableName, String charType, String codePage) {
        this.file = file;
        this.db = db;
        this.tableName = tableName;
        this.charType = charType;
        this.codePage = codePage;
    }

    public void loadDataFile() throws IOException {
        boolean fileSuccessfullyLoaded = true;
        // For example, file data.csv, db "sales" and table "t" give: bcp.exe  sales.t IN
        // "data.csv" -c -C28591 -T -e "data.csv.errors.txt".
        String command = "bcp.exe  " + this.db + "." + this.tableName + " IN \"" + this.file + "\" -" + this.charType + " -C" + this.codePage + " -T -e \"" + this.file + ".errors.txt\"";
        System.out.println(command);
        Process p = Runtime.getRuntime().exec(command);

        // Only standard output is read.
        BufferedReader stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));

        String line = null;

        // Any output line from bcp containing "Error" marks the load as failed
        try {
            while ((line = stdInput.readLine()) != null) {
                System.out.println(line);
                if (line.contains("Error")) {
                    fileSuccessfullyLoaded = false;
                }
            }
        } finally {
            stdInput.close();
            p.getErrorStream().close();
            p.getOutputStream().close();
        }

        // Success is judged only from the output text, not from the process exit code.
        if (!fileSuccessfullyLoaded) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Error fatal:\n"
                    + "Al intentar ejecutar bcp.exe para la tabla '" + this.db + "." + this.tableName + "', el numero de registros cargados en la tabla no coincide con los del archivo CSV (revisar el CSV y el archivo de errores <{0}, {1}.errors.txt>), posiblemente mal estructurado el archivo o no se pudo establecer la conexión con la base de datos.", new Object[]{this.file, this.file});
            // The exception message is empty, so the details are only in the log entry above.
            throw new RuntimeException("");
        }
    }
}
