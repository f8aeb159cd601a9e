import com.cyvaza.libs.db.bcp.CSV2BCPloader;
import com.cyvaza.libs.file.XLS2CSVConverter;
import java.io.File;
import java.nio.file.Files;

/** Converts the first sheet of a workbook to tab-separated text and loads it into a table: WORKBOOK DB TABLE. */
public class XlsToTable {

    public static void main(String[] args) throws Exception {
        File dir = Files.createTempDirectory("xlstotable").toFile();
        File data = new File(dir, "datos.txt");
        XLS2CSVConverter converter = new XLS2CSVConverter("xlstotable", dir.toString());
        converter.setDeleteFileAfterConvert(true);
        converter.convert(new File(args[0]), data);
        new CSV2BCPloader(data, args[1], args[2]).loadDataFile();
        System.out.println("Filas cargadas en la tabla " + args[1] + "." + args[2]);
    }
}
