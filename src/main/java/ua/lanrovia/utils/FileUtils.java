package ua.lanrovia.utils;

import android.database.Cursor;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

/**
 * Utility class for handling with files
 */

public class FileUtils {

    private final static String EXCEL_FILE_NAME = "AssistantReport.xls";

    /**
     * Copies src byte for byte into dst, overwriting dst. Both streams are closed even when
     * reading or writing fails.
     */
    public static void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at end of stream, which ends the loop.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Writes every remaining cursor row to the "Report" sheet of AssistantReport.xls under
     * TeacherAssistantReports on external storage, replacing any earlier file. Errors are only
     * printed, and callers get no failure signal.
     */
    public static void exportToExcel(Cursor csvCursor) {

        // create a new folder
        File exportDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/TeacherAssistantReports");
        if (!exportDir.isDirectory()) {
            exportDir.mkdirs();
        }

        // create a new file
        File file = new File(exportDir, EXCEL_FILE_NAME);
        WorkbookSettings workbookSettings = new WorkbookSettings();
        workbookSettings.setLocale(new Locale("en", "EN"));

        try {
            // create Excel Work Book
            WritableWorkbook writableWorkbook = Workbook.createWorkbook(file, workbookSettings);
            // create an Excel sheet
            WritableSheet writableSheet = writableWorkbook.createSheet("Report", 0);

            // row 0 holds the field names, records start at row 1
            int rowCount = 1;

            // write record & field names in Excel format
            try {
                String[] columnNames = csvCursor.getColumnNames();

                // import records for fields
                while (csvCursor.moveToNext()) {
                    // Each cursor column maps to the sheet column with the same index, and
                    // rowCount gives the row.
                    for (int column = 0; column < csvCursor.getColumnCount(); column++) {
                        String columnRecord = csvCursor.getString(column);
                        writableSheet.addCell(new Label(column, rowCount, columnRecord));
                    }
                    rowCount++;
                }
                // import field names
                for (int i = 0; i < columnNames.length; i++) {
                    String columnName = columnNames[i];
                    // Row 0 is kept free for the header. Cells are addressed by position, so
                    // writing the header after the records still puts it on top.
                    writableSheet.addCell(new Label(i, 0, columnName));
                }
            } catch (WriteException e) {
                e.printStackTrace();
            }
            // write data to the Excel sheet
            writableWorkbook.write();
            // close Excel Work Book
            try {
                writableWorkbook.close();
            } catch (WriteException e) {
                e.printStackTrace();
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The cursor is consumed and closed here, even when writing fails, so callers must
            // not reuse it.
            csvCursor.close();
        }
    }

    /**
     * This fixed path matches the exportToExcel target only where external storage is mounted at
     * /storage/emulated/0.
     */
    public static String getExcelFilePath() {
        return "/storage/emulated/0/TeacherAssistantReports/AssistantReport.xls";
    }
}
