/*
 * Fetches a user list as CSV text from a URL into a temporary file in the app's files directory,
 * copies it to a destination path, and parses its rows into User objects. downloadFileTo chains
 * downloadFile and copy. loadUsersFromCSV checks that the file exists, then runs
 * createUsersFromCsv, which appends to the users list that getUsers returns. Copying, deleting and
 * existence checks are plain java.io file operations.
 */
package com.ixberio.roomdisplay.v5.library.helper;

import android.content.Context;
import android.content.IntentFilter;
import android.util.Log;
import android.widget.Toast;

import com.ixberio.roomdisplay.v4.library.User;
import com.ixberio.v4.library.R;
import com.opencsv.CSVReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class CSVHelper {

    /**
     * Accumulates across loads and is never cleared here, so loading the same file twice appends
     * its rows again; setUsers replaces the whole list.
     */
    private ArrayList<User> users= new ArrayList<User>();
    private IntentFilter filter;
    private Context m_context = null;

    public CSVHelper( Context context) {
        this.m_context = context;
    }

    /**
     * Final location of the user CSV in internal app storage.
     */
    public String getRFIDFilePath() {
        return m_context.getFilesDir() + "/gogetcsv.csv";
    }

    /**
     * Download target; downloadFileTo writes here before copying onward.
     */
    public String getRFIDTemporaryPath() {
      return m_context.getFilesDir() + "/gogetcsv.gg";
    }

    private boolean fileExists(String path) {
        File file = new File(path);

        boolean exists = file.exists();

        if (!exists) {
            return false;
        }
        return true;
    }

    public boolean loadUsersFromCSV(String csvFile) {
        // A missing file returns false without touching users; any exception while parsing also
        // returns false.
        if (!fileExists(csvFile)) return false;
        try{
            createUsersFromCsv(csvFile);
            return true;
        } catch (Exception e) {
            System.out.println(e);
        }
        return false;
    }

    public boolean deleteFile(String filePath) {

        // Stays false when the file is missing or when delete fails.
        boolean deleted = false;
        File file = new File(filePath);

        boolean exists = file.exists();

        if (exists) {
            file.setWritable(true);

            try {
                File fileDir = file.getAbsoluteFile();
                deleted = fileDir.delete();
            } catch (Exception e)  {
                System.out.println(e);
            }
        }

        return deleted;
    }

    public static void copy(String from, String to) throws IOException {
        File src = new File(from);
        File dst = new File(to);
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at the end of the stream, which ends the loop; each write copies
                // only the len bytes just read.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                // The nested finally blocks close the output first and then the input, even if a
                // write fails.
                out.close();
            }
        } finally {
            in.close();
        }
    }

    public void downloadFile(String locationURL, String fileLocation) throws IOException {
        URL url = null;

        try {
            url = new URL(locationURL);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        // Text is read line by line using the platform default charset.
        BufferedReader br = new BufferedReader(new InputStreamReader(url.openStream()));
        String inputLine = null;

        File csvFile = new File(fileLocation);
        csvFile.createNewFile();
        csvFile.setWritable(true);

        // FileWriter truncates an existing file, so each download replaces the earlier contents.
        FileWriter fw = new FileWriter(csvFile);

        while ((inputLine = br.readLine()) != null)
        {
            // Every line, including a last line without a terminator, is written with the platform
            // line separator, so line endings may differ from the source.
            fw.write(inputLine + System.getProperty("line.separator"));
        }

        fw.flush();
        fw.close();
        br.close();
    }

    public boolean downloadFileTo(String urlPath, String directoryPath) throws IOException {
        try {
            // Errors from the download or the copy are shown as a toast and logged, not rethrown.
            downloadFile(urlPath, getRFIDTemporaryPath());
            copy(getRFIDTemporaryPath(), directoryPath);
        } catch (Exception e) {
            Toast.makeText(m_context, m_context.getString(R.string.rfid_error_message), Toast.LENGTH_LONG).show();
            Log.d("Exception:", "Exception e: DownloadFileTo() URL:  " + urlPath);
        }

        // The result only reports whether the temporary file exists, so a temporary file left by
        // an earlier download also yields true.
        return fileExists(getRFIDTemporaryPath());
    }

    // Skips the header row; each row's first cell holds the fields separated by ',' or ';'
    protected ArrayList<User> createUsersFromCsv(String url) {
        try {
            CSVReader reader = new CSVReader(new FileReader(url));
            List<String[]> csvContents = reader.readAll();

            // Starting at index 1 skips the header row.
            for (int i = 1 ; i < csvContents.size() ; i++) {
                // Example: the cell "Ann;1234;42" gives name "Ann", pin "1234" and id "42", with
                // empty group, role and password because the array has only three entries.
                String[] c = csvContents.get(i)[0].replace(",", ";").split(";");
                String name = (c[0] != null) ? c[0] : "";
                String pin = (c.length >= 2 && c[1] != null) ? c[1] : "";
                String id = (c.length >= 3 && c[2] != null) ? c[2] : "";
                String group = (c.length >= 4 && c[3] != null) ? c[3] : "";
                String role = (c.length >= 5 && c[4] != null) ? c[4] : "";
                String password = (c.length >= 6 && c[5] != null) ? c[5] : "";
                // The constructor takes id, group, name, pin, role, password, an order that
                // differs from the column order.
                User theUser = new User(id, group, name, pin, role, password);
                users.add(theUser);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return users;
    }

    public ArrayList<User> getUsers() {
        return users;
    }

    public void setUsers(ArrayList<User> users) {
        this.users = users;
    }

    public IntentFilter getFilter() {
        return filter;
    }
}
