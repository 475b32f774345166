package au.edu.dorbelia.uapply;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import admissions.AdmissionsServer;

import au.edu.dorbelia.uapply.db.AppDataManager;
import au.edu.dorbelia.uapply.util.helper.AesEncryptionHelper;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Shared by the tests: the admissions stand-in on a copy of its data folder, and a fresh start
 * of the app's own singletons for each test.
 */
public final class AppTestSupport {

    private static AdmissionsServer sServer;
    private static File sDataDir;

    private AppTestSupport() {}

    /** The stand-in server, running on 127.0.0.1:443 with a fresh copy of stubs/data */
    public static synchronized AdmissionsServer server() throws Exception {
        // The server starts once for the whole run on port 443; later calls recopy the data and
        // reload, so each test sees the default data again.
        if (sServer == null) {
            // The temporary folder is made once and reused. Copying overwrites files by name, so a
            // file only a test added stays behind.
            if (sDataDir == null)
                sDataDir = Files.createTempDirectory("stub-data").toFile();
            copyData();
            sServer = new AdmissionsServer(sDataDir);
            sServer.start(443);
        } else {
            copyData();
            sServer.reload();
        }
        return sServer;
    }

    /** Stops the server: the app finds nothing listening until the next server() call */
    public static synchronized void stopServer() {
        if (sServer != null) {
            sServer.stop();
            // Cleared so that the next server() call starts a new server instead of reloading a
            // stopped one.
            sServer = null;
        }
    }

    /** A file of the server's data folder, for a test to change */
    public static Path dataFile(String name) {
        // Before the first server() call the folder is null and the name resolves against the
        // working directory.
        return new File(sDataDir, name).toPath();
    }

    private static void copyData() throws IOException {
        File[] files = AdmissionsServer.defaultDataDir().listFiles();
        for (File file : files) {
            Files.copy(file.toPath(), new File(sDataDir, file.getName()).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Stores the credentials as the user section does after a sign-in */
    public static void signedInAs(String refNum, String pin) {
        // Each call makes a fresh salt, and the PIN is stored encrypted with it under the keys the
        // app reads.
        String salt = AesEncryptionHelper.doGenerateSalt();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("ref_num", refNum).putString("salt", salt)
                .putString("pin", AesEncryptionHelper.doEncryptPin(pin, salt)).commit();
    }

    /** Forgets the singletons that a previous test's application left behind */
    public static void resetApp() throws Exception {
        // Clearing the private static makes AppDataManager.get build a new manager on this test's
        // application; the static course fragment is dropped for the same reason.
        Field manager = AppDataManager.class.getDeclaredField("sDataManager");
        manager.setAccessible(true);
        manager.set(null, null);
        MainActivityMat.mCourseFragment = null;
    }

    /** Runs the main looper and its clock until the condition holds, letting background work finish */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Twenty seconds of real time at most. Each round moves the looper clock on by 20 ms and
        // sleeps 10 ms, so background threads can post their results.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("Timed out waiting");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    /** Waits for the Courses section to show its list */
    public static void waitForCourses(Activity main) throws Exception {
        // The first idle lets loading start and show the progress bar; waiting at once could see
        // it still gone from before the load. The last idle lets the list fill.
        idleFor(300);
        waitFor(() -> main.findViewById(R.id.prog_bar_container).getVisibility() == View.GONE);
        idleFor(100);
    }

    /** Runs the main looper through the given delay */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
