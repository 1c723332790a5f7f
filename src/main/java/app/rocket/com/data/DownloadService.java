/*
 * Intent service that downloads the masters database as a 7z archive, extracts it to
 * Masters3_new.DB, and swaps it in as Masters3.DB only when the new data passes the helper's
 * check. onHandleIntent picks the URL, follows plain-HTTP redirects itself and streams the body to
 * DB_BSE_NSE.7z. An https redirect goes to downloadFile instead, and either path ends in
 * processDatabase. Download and processing times are logged through DprDatabaseHelper using the
 * shared startTime field. The result is recorded in Prefs and announced by broadcast.
 */
package app.rocket.com.data;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import app.api.DprDatabaseHelper;
import app.api.MastersDatabaseHelper;
import app.api.Prefs;
import app.config.ServerConfig;
import app.rocket.com.util.NotificationToMain;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

public class DownloadService extends IntentService {

    /**
     * Start of the step being timed: set before the download, reset before processing, and read by
     * both log entries.
     */
    public long startTime;
    public DownloadService() {
        super("DownloadService");
    }

    @Override
    public void onHandleIntent(Intent intent) {
        String url = Prefs.getString2(this, "SETDBURL");
        if (url.isEmpty()) {
            url = ServerConfig.mastersArchiveUrl;
        } else {
            if (!url.contains("7z")) {
                String extraSlash = "";
                if (url.lastIndexOf("/") != url.length() - 1) {
                    extraSlash = "/";
                }
                url = url + extraSlash + "Masters3-1.7z";
            }
        }
        String filePath = getFilesDir().getAbsolutePath();
        URL webURL;
        HttpURLConnection conection = null;
        OutputStream output = null;
        InputStream fis = null;
        startTime = System.currentTimeMillis();
        try {
            webURL = new URL(url);   // URL class is used to connect to the HTTP
            // Opening this stream creates or empties DB_BSE_NSE.7z before the connection is made.
            output = new BufferedOutputStream(new FileOutputStream(filePath + "/DB_BSE_NSE.7z"));
            conection = (HttpURLConnection) webURL.openConnection();   //Open connection
            try {
                boolean redirect = false;
                do {
                    // Only 301 and 302 count as redirects; any other status, error codes included,
                    // ends the loop, and the body is read from the current connection.
                    int status = conection.getResponseCode();
                    if (status != HttpURLConnection.HTTP_MOVED_PERM
                            && status != HttpURLConnection.HTTP_MOVED_TEMP) {
                        redirect = false;
                        System.out.println("no redirect.");
                    } else {
                        String newUrl = conection.getHeaderField("Location");
                        // An https target is fetched by downloadFile, which also runs
                        // processDatabase. The return therefore skips the download log and the
                        // second processDatabase below, while the finally block still closes the
                        // streams opened here.
                        if (newUrl.startsWith("https")) {
                            System.out.println("redirect Successfully. " + newUrl);
                            downloadFile(newUrl);
                            return;
                        } else {
                            // A non-https target gets a new connection, and the loop checks its
                            // status again with no limit on the number of hops.
                            webURL = new URL(newUrl);   // URL class is used to connect to the HTTP
                            conection = (HttpURLConnection) webURL.openConnection();   //Open connection
                            System.out.println("redirect Successfully. " + newUrl);
                            redirect = true;
                        }
                    }
                } while (redirect);

                if (conection != null) {
                    fis = conection.getInputStream();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (conection != null) {
                byte[] buffer = new byte[8192];
                int n = -1;
                int noOfByte = 0;
                while ((n = fis.read(buffer)) != -1) {
                    output.write(buffer, 0, n);
                    noOfByte += n;
                    System.out.println("No ofbytes :" + noOfByte);
                }
                System.out.println("Downloaded Successfully.");
                System.out.println("File name:\"" + "DB_BSE_NSE.7z" + "\"\nNo ofbytes :" + noOfByte);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
                if (output != null) {
                    output.close();
                }
            } catch (Exception e) {

            }
        }
        try {
            // The log stores the start as month/day/year and time to milliseconds, with the
            // duration in milliseconds.
            Date now = new Date(startTime);
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy' 'HH:mm:ss:SSS");
            long duration = System.currentTimeMillis() - startTime;
            DprDatabaseHelper.getInstance(this).insertApiLog("Download database", 1, sdf.format(now), duration, "", "");
        } catch (Exception iex) {
            iex.printStackTrace();
        }
        // Restarted here so the processing log measures processing alone.
        startTime = System.currentTimeMillis();
        processDatabase();
    }

    public void downloadFile(String downloadUrl) {
        DataInputStream dis = null;
        DataOutputStream dos = null;
        try {
            // On this path the processing log's duration runs from here, so it covers both
            // download and extraction.
            startTime = System.currentTimeMillis();
            File file = new File(getFilesDir().getAbsolutePath() + "/DB_BSE_NSE.7z");
            URL u = new URL(downloadUrl);
            // The length is only printed; the body is streamed until end of stream rather than
            // sized by it.
            int len = u.openConnection().getContentLength();
            System.out.println("Downloaded started . " + len);
            // Connects to URL
            dis = new DataInputStream(u.openStream());
            byte[] fileData = new byte[8192];
            //Reading contents of files into array of type byte
            int bytesRead = 0;
            int noOfByte = 0;
            dos = new DataOutputStream(new FileOutputStream(file));
            while ((bytesRead = dis.read(fileData)) != -1) {
                dos.write(fileData, 0, bytesRead);
                noOfByte += bytesRead;
                System.out.println("No of bytes :" + noOfByte);
            }
            // Writes to the file
            dis.close();
            dos.flush();
            dos.close();
            processDatabase();
        } catch (FileNotFoundException fe) {
            System.out.println("Downloaded failed.");
        } catch (IOException fe) {
            System.out.println("Downloaded io failed");
        } finally {
            try {
                if (dis != null) {
                    dis.close();
                }
            } catch (IOException e) {
            }
            try {
                if (dos != null) {
                    dos.close();
                }
            } catch (IOException e) {
            }
        }
    }

    public final void processDatabase() {
        try {
            File file = new File(getFilesDir().getAbsolutePath() + "/DB_BSE_NSE.7z");
            SevenZFile sevenZFile = null;
            FileOutputStream fos = null;
            try {
                long length = file.length();
                // Integer division in KiB means the archive must be at least 501 KiB (513,024
                // bytes) to be unpacked; for example, 512,000 bytes gives 500 and is marked
                // FAILED.
                if (length / 1024 > 500) {
                    sevenZFile = new SevenZFile(file);
                    SevenZArchiveEntry entry = null;
                    while ((entry = sevenZFile.getNextEntry()) != null) {
                        System.out.println(entry.getName());

                        // Every entry reopens and truncates Masters3_new.DB, so with several
                        // entries the file holds the last one.
                        fos = new FileOutputStream(getDatabasePath("Masters3_new.DB"));
                        // Each entry is read whole into memory. The loop fills the buffer until it
                        // is full or the stream ends, and only the bytes read are written.
                        byte[] buffer = new byte[(int) entry.getSize()];
                        int off = 0;
                        int r;
                        while (off < buffer.length && (r = sevenZFile.read(buffer, off, buffer.length - off)) != -1) {
                            off += r;
                        }

                        fos.write(buffer, 0, off);

                        // close this "file" (which is actually an output
                        // stream)
                        fos.flush();
                        fos.close();
                    } // next archive content "file"
                    sevenZFile.close();
                    try {
                        // A shared helper instance is created if absent, and its writable database
                        // is opened and closed before the data check; an error here is only
                        // printed.
                        if (MastersDatabaseHelper.instance == null) {
                            MastersDatabaseHelper.instance = new MastersDatabaseHelper(DownloadService.this);
                        }
                        MastersDatabaseHelper.instance.getWritableDatabase().close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    if (MastersDatabaseHelper.instance == null) {
                        MastersDatabaseHelper.instance = new MastersDatabaseHelper(DownloadService.this);
                    }
                    // The live Masters3.DB is replaced only when hasMasterData reports data;
                    // otherwise the new file is dropped and the old one kept.
                    boolean hasMastersData = MastersDatabaseHelper.instance.hasMasterData();
                    if (hasMastersData) {
                        file = getDatabasePath("Masters3.DB");
                        if (file.exists()) {
                            if (file.delete())
                                System.out.println("file Deleted :" + file);
                            else
                                System.out.println("file not Deleted :" + file);
                        }

                        // The delete's outcome is only printed, and the rename follows either way.
                        getDatabasePath("Masters3_new.DB").renameTo(getDatabasePath("Masters3.DB"));
                        Prefs.putString(DownloadService.this, "FILE_DOWNLOADED_STARTED", "FINISHED");
                    } else {
                        getDatabasePath("Masters3_new.DB").delete();
                        Prefs.putString(DownloadService.this, "FILE_DOWNLOADED_STARTED", "FAILED");
                    }
                } else {
                    Prefs.putString(DownloadService.this, "FILE_DOWNLOADED_STARTED", "FAILED");
                }
                // Stored on both the FINISHED and FAILED paths, so it marks the last attempt
                // rather than the last success.
                Prefs.putString(DownloadService.this, "FILE_DOWNLOADED", "" + System.currentTimeMillis());
                try {
                    Date now = new Date(startTime);
                    SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy' 'HH:mm:ss:SSS");
                    long duration = System.currentTimeMillis() - startTime;
                    DprDatabaseHelper.getInstance(DownloadService.this).insertApiLog("Database processing", 1, sdf.format(now), duration, "", "");
                    // Listeners for NotificationToMain.notificationAction get an UPDATE_WATCH_DB
                    // extra. It is sent after the log inside the same try, so a logging error also
                    // skips the broadcast.
                    Intent intent = new Intent(NotificationToMain.notificationAction);
                    Bundle bundle = new Bundle();
                    bundle.putString("UPDATE_WATCH_DB", "UPDATE_WATCH_DB");
                    intent.putExtras(bundle);
                    sendBroadcast(intent);
                } catch (Exception iex) {
                    iex.printStackTrace();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Closes whatever the loop left open when an exception cut it short; on the normal
                // path these are already closed, and an error on the repeat close is ignored.
                try {
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException e) {
                }
                try {
                    if (sevenZFile != null) {
                        sevenZFile.close();
                    }
                } catch (IOException e) {
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
