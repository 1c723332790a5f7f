/*
 * Job service that fetches the masters archive from the server URL, saves it as DB_BSE_NSE.zip in
 * the app's files directory and extracts each zip entry next to it. Download and extraction run on
 * a worker thread started in onStartJob. jobFinished is called once that thread ends, whether or
 * not it succeeded. After a full extraction, the FILE_DOWNLOADED preference is set to the current
 * time in milliseconds.
 */
package app.rocket.com.data;

import android.app.job.JobParameters;
import android.app.job.JobService;

import app.api.Prefs;
import app.config.ServerConfig;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DownloadJob extends JobService {

    @Override
    public boolean onStartJob(final JobParameters params) {
        // Job callbacks come on the main thread, so the download runs on a thread of its own.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    //*********   Accessing URL and its contents  ***********
                    String url = ServerConfig.mastersArchiveUrl;
                    File file = new File(getFilesDir().getAbsolutePath() + "/DB_BSE_NSE.zip");
                    URL u = new URL(url);
                    int len = u.openConnection().getContentLength();
                    // Connects to URL
                    DataInputStream dis = new DataInputStream(u.openStream());
                    // The whole body is held in one array sized by the reported content length and
                    // read with readFully, so the file is written only once every byte has
                    // arrived.
                    byte[] fileData = new byte[len];
                    //Reading contents of files into array of type byte
                    dis.readFully(fileData);
                    dis.close();
                    DataOutputStream dos = new DataOutputStream(new FileOutputStream(file));
                    // Writes to the file
                    dos.write(fileData);
                    dos.flush();
                    dos.close();
                    unzipDatabase();
                } catch (IOException e) {

                }
                // Reached after success or after an IOException; false asks the scheduler not to
                // retry.
                jobFinished(params, false);
            }
        }).start();
        // True tells the scheduler that the work goes on in the background until jobFinished is
        // called.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // False means a job stopped early is not rescheduled.
        return false;
    }

    public final boolean unzipDatabase() {
        try {
            int BUFFER = 1024;
            String filePath = getFilesDir().getAbsolutePath();
            FileInputStream inputStream = new FileInputStream(filePath + "/DB_BSE_NSE.zip");
            ZipInputStream zipStream = new ZipInputStream(new BufferedInputStream(inputStream));
            ZipEntry zEntry;
            byte[] buffer = new byte[BUFFER];
            while ((zEntry = zipStream.getNextEntry()) != null) {
                String fileName=zEntry.getName();
                File outFile = new File(filePath, fileName);
                // Canonical paths resolve .. segments, so an entry named like ../x resolves
                // outside the files directory and throws, which ends extraction with false.
                if (!outFile.getCanonicalPath().startsWith(new File(filePath).getCanonicalPath() + File.separator)) {
                    throw new IOException("Entry is outside of the target dir: " + fileName);
                }
                try {
                    // A file of the same name in the database directory is deleted first; failures
                    // here are only printed and extraction goes on.
                    File fileExt = new File(getDatabasePath(fileName).getAbsolutePath());
                    if (fileExt.exists())
                        fileExt.delete();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                FileOutputStream fileOutputStream= new FileOutputStream(outFile);
                int count;
                while ((count = zipStream.read(buffer)) != -1) {
                    fileOutputStream.write(buffer, 0, count);
                }
                fileOutputStream.close();
                zipStream.closeEntry();
            }
            zipStream.close();
            // Only reached when every entry was written.
            Prefs.putString(DownloadJob.this, "FILE_DOWNLOADED", "" + System.currentTimeMillis());
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

}
