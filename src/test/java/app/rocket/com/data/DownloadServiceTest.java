/*
 * Checks the master download in two parts. One path runs DownloadService against a stub server and
 * reads the result back through MastersDatabase and the broadcasts it sends. A second path runs
 * DownloadService.processDatabase on a hand-built 7z archive that must be rejected, leaving the
 * old database bytes in place. A third part unpacks a zip through DownloadJob.unzipDatabase. Each
 * service is built with Robolectric and its work method is called directly, so the assertions run
 * only after that work has finished.
 */
package app.rocket.com.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import app.api.DprDatabaseHelper;
import app.api.MastersDatabase;
import app.api.MastersDatabaseHelper;
import app.api.Prefs;
import app.rocket.com.util.NotificationToMain;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.server.Market;
import stub.server.StubServer;

/** The daily master file (Masters3-1.7z) replaces Masters3.DB, or leaves it when the archive is bad. */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    /**
     * Robolectric gives each test a new application, so this field, and every file path taken from
     * it, belongs to the test now running.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void newProcess() {
        // Cleared before each test so the helpers are built again for this test's application
        // instead of being reused from an earlier test.
        MastersDatabaseHelper.instance = null; // one per process: this test's app
        DprDatabaseHelper.instance = null;
    }

    @Test
    public void archiveFromTheServerBecomesTheMastersDatabase() throws Exception {
        // try-with-resources closes the stub server even when an assertion below fails.
        try (StubServer stub = StubServer.start(0)) {
            Prefs.putString(app, "SETDBURL", stub.baseUrl()); // the dburl of the login data
            // onHandleIntent is called on the test thread, so the whole download and unpack is
            // finished before the first assertion; an empty Intent is enough here.
            Robolectric.buildIntentService(DownloadService.class).create().get().onHandleIntent(new Intent());

            assertEquals("FINISHED", Prefs.getString2(app, "FILE_DOWNLOADED_STARTED"));
            // get() throws if the stub lists no NSE instrument, which would fail the test before
            // the search.
            Market.Instrument equity = stub.market.instruments.stream().filter(in -> in.seg.equals("NSE")).findFirst().get();
            // The id of the first search hit for the symbol must be the stub's id, which proves
            // the new database holds the server's master data.
            assertEquals(equity.id, new MastersDatabase(app).searchSecurities(equity.symbol).getJSONObject(0).getString("id"));
            // Robolectric records every broadcast sent, and the last one must be the
            // watchlist-update notice to the main screen.
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            assertEquals(NotificationToMain.notificationAction, sent.get(sent.size() - 1).getAction());
            assertEquals("UPDATE_WATCH_DB", sent.get(sent.size() - 1).getStringExtra("UPDATE_WATCH_DB"));
        }
    }

    @Test
    public void archiveWithoutMasterDataKeepsTheOldDatabase() throws Exception {
        // A fresh test app may have no databases folder yet, so its parent is created before the
        // old file is written.
        File old = app.getDatabasePath("Masters3.DB");
        old.getParentFile().mkdirs();
        Files.write(old.toPath(), "old masters".getBytes());
        // a well-formed 7z over the 500 KB floor whose one entry is not a masters database
        try (SevenZOutputFile out = new SevenZOutputFile(new File(app.getFilesDir(), "DB_BSE_NSE.7z"))) {
            SevenZArchiveEntry entry = new SevenZArchiveEntry();
            entry.setName("Masters3.DB");
            out.putArchiveEntry(entry);
            // 600 KB of zero bytes puts the archive over the size floor, so the rejection has to
            // come from its content.
            out.write(new byte[600 * 1024]);
            out.closeArchiveEntry();
        }
        // Only processDatabase runs here, on the archive the test just wrote; no download is made.
        Robolectric.buildIntentService(DownloadService.class).create().get().processDatabase();

        assertEquals("FAILED", Prefs.getString2(app, "FILE_DOWNLOADED_STARTED"));
        // The old file must be byte for byte unchanged after the failed replace.
        assertArrayEquals("old masters".getBytes(), Files.readAllBytes(old.toPath()));
    }

    /** The job's zip (DB_BSE_NSE.zip) unpacks into the files folder under each entry's name. */
    @Test
    public void jobUnzipsIntoTheFilesFolder() throws Exception {
        DownloadJob job = Robolectric.buildService(DownloadJob.class).create().get();
        // Closing the stream at the end of the try writes the zip's directory, which unzipDatabase
        // needs before it can read the entry.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(job.getFilesDir(), "DB_BSE_NSE.zip")))) {
            zip.putNextEntry(new ZipEntry("Masters3.DB"));
            zip.write("masters".getBytes());
        }
        job.unzipDatabase();
        assertArrayEquals("masters".getBytes(), Files.readAllBytes(new File(job.getFilesDir(), "Masters3.DB").toPath()));
    }
}
