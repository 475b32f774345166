/*
 * Reads every CSV record from a Reader into a list of string arrays, one array per row in file
 * order, and closes the Reader in a finally block whether parsing succeeds or fails.
 */
package au.edu.dorbelia.uapply.model;

import com.opencsv.CSVReader;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

public final class CSVDataHelper {
    private CSVDataHelper() {}

    public static List<String[]> parseReader(Reader reader) throws IOException {
        List<String[]> dataList = new ArrayList<>();
        CSVReader csvReader = new CSVReader(reader);
        String[] nextLine;

        try {
            while ((nextLine = csvReader.readNext()) != null) {
                dataList.add(nextLine);
            }
        }
        catch (IOException ex) {
            ex.printStackTrace();
            // A partial list is no list: the caller's load fails
            throw ex;
        }
        finally {
            try {
                // Callers must not reuse the Reader after this; a failed close is only printed, so
                // rows already parsed are still returned.
                reader.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        return dataList;
    }
}
