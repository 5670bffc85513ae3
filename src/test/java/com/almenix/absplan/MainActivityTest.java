/*
 * Tests MainActivity one channel job at a time: lock task mode, system settings and device facts,
 * and the backup folder's pick, write, list, read and delete. A fresh activity is built before
 * each test. call sends through ChannelsExample.send with the abs_plan/ prefix and reduces each
 * answer to a value, an error code or "not implemented". Folder tests serve a temporary Backups
 * folder and set picked, because send answers every picker with it.
 */
package com.almenix.absplan;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.DocumentsContract;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;

/** Each job through MainActivity, with calls sent through its engine's messenger as Dart sends them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Gives each test a fresh temporary root, which JUnit deletes afterwards; the served Backups
     * folder lives inside it.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private MainActivity activity;
    /** What the folder picker answers; null cancels it. */
    private Uri picked;

    @Before
    public void launch() {
        // setup() runs onCreate, where the stub FlutterActivity creates the engine and calls
        // configureFlutterEngine, before any test sends a call.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The answer's value, its error code, or "not implemented". */
    private Object call(String channel, String method, Object... namesAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        // Arguments come as name and value pairs, so an odd count fails on namesAndValues[i + 1].
        for (int i = 0; i < namesAndValues.length; i += 2) {
            arguments.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        MethodChannel.Result result = ChannelsExample.send(activity, picked, "abs_plan/" + channel, method, arguments);
        // Every call must have its answer once send returns, so a reply that never arrives fails
        // here instead of passing as null.
        assertTrue(result.answered);
        // An error answer reduces to its code alone, so tests compare codes such as NO_FOLDER
        // directly. A success with no value stays null.
        return result.unimplemented ? "not implemented" : result.errorCode != null ? result.errorCode : result.value;
    }

    private int lockState() {
        // Reads the lock state from the system service rather than from the app's reply, so each
        // lock test checks the effect as well as the answer.
        return activity.getSystemService(ActivityManager.class).getLockTaskModeState();
    }

    @Test
    public void startLockTaskEntersTheMode() {
        assertEquals(true, call("focus_lock", "startLockTask"));
        // Any state other than NONE passes, because locked and pinned both count as being in the
        // mode.
        assertTrue(lockState() != ActivityManager.LOCK_TASK_MODE_NONE);
    }

    @Test
    public void stopLockTaskLeavesTheMode() {
        activity.startLockTask();
        assertEquals(true, call("focus_lock", "stopLockTask"));
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, lockState());
    }

    @Test
    public void isLockTaskActiveFollowsTheMode() {
        // A fresh activity starts outside the mode, so the first answer must be false.
        assertEquals(false, call("focus_lock", "isLockTaskActive"));
        activity.startLockTask();
        assertEquals(true, call("focus_lock", "isLockTaskActive"));
    }

    @Test
    public void openBackupSettingsStartsBackupAndReset() {
        assertNull(call("system", "openBackupSettings"));
        assertEquals("android.settings.BACKUP_AND_RESET_SETTINGS",
                shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void openBackupSettingsFallsBackToTheNextScreenThatResolves() {
        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent that
        // nothing resolves. No settings screen resolves yet, so the answer is NO_BACKUP_INTENT.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertEquals("NO_BACKUP_INTENT", call("system", "openBackupSettings"));

        // Only the privacy screen is registered, so the backup intent still fails and the answer
        // must come from the PRIVACY_SETTINGS fallback.
        ResolveInfo privacy = new ResolveInfo();
        privacy.activityInfo = new ActivityInfo();
        privacy.activityInfo.packageName = "com.android.settings";
        privacy.activityInfo.name = "Privacy";
        shadowOf(activity.getPackageManager())
                .addResolveInfoForIntent(new Intent("android.settings.PRIVACY_SETTINGS"), privacy);
        assertNull(call("system", "openBackupSettings"));
        assertEquals("android.settings.PRIVACY_SETTINGS",
                shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void canScheduleExactAlarmsAnswersTheAlarmManager() {
        // Both values are set to show that the answer follows the alarm manager instead of being
        // fixed.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        assertEquals(true, call("system", "canScheduleExactAlarms"));
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        assertEquals(false, call("system", "canScheduleExactAlarms"));
    }

    @Test
    public void deviceFactsAnswerTheBuildWithEmptyForMissingText() {
        ShadowBuild.setManufacturer("Acme");
        // A null model must come back as an empty string, not as null.
        ShadowBuild.setModel(null);
        // 35 must equal the SDK level Robolectric runs this test at, because ShadowBuild does not
        // set it here.
        assertEquals(35, call("system", "getSdkInt"));
        assertEquals("Acme", call("system", "getManufacturer"));
        assertEquals("", call("system", "getModel"));
    }

    @Test
    public void unknownMethodsAreNotImplemented() {
        for (String channel : new String[] {"focus_lock", "system", "backup_folder"}) {
            assertEquals("not implemented", call(channel, "reboot"));
        }
    }

    /** Serves a folder named Backups and picks it; answers the folder on disk. */
    private File pickBackups() throws Exception {
        // The folder is not created here; serveFolder makes it with mkdirs.
        File dir = new File(temp.getRoot(), "Backups");
        picked = ChannelsExample.serveFolder(dir);
        // The answer is ignored. The test relies on the side effect: the pick is stored and its
        // access is persisted.
        call("backup_folder", "pickFolder");
        return dir;
    }

    private Object write(String fileName, String text) {
        return call("backup_folder", "writeFile", "fileName", fileName, "bytes", text.getBytes(UTF_8));
    }

    @Test
    public void pickFolderAnswersTheFolderAndPersistsAccess() throws Exception {
        // This first request is sent directly and left open, so the pickFolder that follows, made
        // while a picker is pending, must answer PICKER_FAILED.
        MethodChannel.Result open = activity.engine.getDartExecutor().getBinaryMessenger().send("abs_plan/backup_folder", "pickFolder", null);
        assertEquals("PICKER_FAILED", call("backup_folder", "pickFolder"));
        // By now the open request has an answer as well, because the next send settled the pending
        // picker and idled the looper.
        assertTrue(open.answered);
        // picked is still null, so the picker is cancelled, and a cancelled pick answers null.
        assertNull(call("backup_folder", "pickFolder"));

        picked = ChannelsExample.serveFolder(new File(temp.getRoot(), "Backups"));
        Map<?, ?> folder = (Map<?, ?>) call("backup_folder", "pickFolder");
        assertEquals(picked.toString(), folder.get("uri"));
        assertEquals("Backups", folder.get("name"));
        // The grant is read at index 0 because this is the only pick taken. Both read and write
        // access must be persisted.
        UriPermission permission = activity.getContentResolver().getPersistedUriPermissions().get(0);
        assertEquals(picked, permission.getUri());
        assertTrue(permission.isReadPermission() && permission.isWritePermission());
    }

    @Test
    public void getCurrentFolderForgetsAFolderWhoseAccessWasLost() throws Exception {
        pickBackups();
        assertEquals("Backups", ((Map<?, ?>) call("backup_folder", "getCurrentFolder")).get("name"));

        // Releasing the grant from outside the app imitates lost access. getCurrentFolder must
        // then answer null and drop folder_uri from the abs_plan_backup preferences.
        activity.getContentResolver().releasePersistableUriPermission(picked,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        assertNull(call("backup_folder", "getCurrentFolder"));
        assertFalse(activity.getSharedPreferences("abs_plan_backup", Context.MODE_PRIVATE).contains("folder_uri"));
    }

    @Test
    public void clearFolderReleasesAndForgetsTheFolder() throws Exception {
        pickBackups();
        // clearFolder must release the persisted grant as well as forget the stored folder.
        assertNull(call("backup_folder", "clearFolder"));
        assertNull(call("backup_folder", "getCurrentFolder"));
        assertTrue(activity.getContentResolver().getPersistedUriPermissions().isEmpty());
    }

    @Test
    public void writeFileWritesAndReplacesTheFile() throws Exception {
        assertEquals("NO_FOLDER", write("abs_plan_backup_1.json", "{}"));
        File dir = pickBackups();
        // A file name of only spaces is refused with BAD_ARGS, and only once a folder is picked,
        // since before that the answer is NO_FOLDER.
        assertEquals("BAD_ARGS", write("  ", "{}"));

        write("abs_plan_backup_1.json", "{\"a\":1}");
        // Writing the same name twice must replace the file, not add a " (1)" copy as the provider
        // would. One file remains, with size 2 for the two bytes of {}.
        Map<?, ?> replaced = (Map<?, ?>) write("abs_plan_backup_1.json", "{}");
        assertEquals("abs_plan_backup_1.json", replaced.get("name"));
        assertEquals(2L, replaced.get("size"));
        assertEquals(1, dir.list().length);
        assertEquals("{}", Files.readString(new File(dir, "abs_plan_backup_1.json").toPath()));

        // A stream that fails on its first byte. It is registered for both the existing name and
        // the name a second copy would get, so the write fails whichever route the app takes.
        OutputStream failing = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("Disk full");
            }
        };
        for (String name : new String[] {"abs_plan_backup_1.json", "abs_plan_backup_1 (1).json"}) {
            shadowOf(activity.getContentResolver()).registerOutputStream(
                    DocumentsContract.buildDocumentUriUsingTree(picked, "Backups/" + name), failing);
        }
        assertEquals("WRITE_FAILED", write("abs_plan_backup_1.json", "{\"b\":2}"));
        // After the failure the folder must still hold only the old file, with its old contents:
        // no partial file and no leftover copy.
        assertArrayEquals(new String[] {"abs_plan_backup_1.json"}, dir.list());
        assertEquals("{}", Files.readString(new File(dir, "abs_plan_backup_1.json").toPath()));
    }

    @Test
    public void listFilesAnswersBackupsNewestFirst() throws Exception {
        // Before any pick, listFiles answers an empty list rather than an error.
        assertEquals(List.of(), call("backup_folder", "listFiles"));
        File dir = pickBackups();
        write("abs_plan_backup_old.json", "{}");
        write("abs_plan_backup_new.json", "{}");
        // notes.json and a .txt file show that only .json names starting with abs_plan_backup are
        // listed.
        write("notes.json", "{}");
        write("abs_plan_backup_new.txt", "{}");
        // Fixed times make the order certain: new at 2,000,000 ms must come before old at
        // 1,000,000 ms.
        new File(dir, "abs_plan_backup_old.json").setLastModified(1_000_000L);
        new File(dir, "abs_plan_backup_new.json").setLastModified(2_000_000L);

        List<Object> names = new ArrayList<>();
        for (Object entry : (List<?>) call("backup_folder", "listFiles")) names.add(((Map<?, ?>) entry).get("name"));
        assertEquals(List.of("abs_plan_backup_new.json", "abs_plan_backup_old.json"), names);
    }

    @Test
    public void readFileAnswersTheBytesWritten() throws Exception {
        pickBackups();
        // The uri in the write answer is the document URI that readFile and deleteFile take.
        Object uri = ((Map<?, ?>) write("abs_plan_backup_1.json", "{\"a\":1}")).get("uri");
        assertArrayEquals("{\"a\":1}".getBytes(UTF_8), (byte[]) call("backup_folder", "readFile", "uri", uri));
    }

    @Test
    public void deleteFileDeletesOnceAndIsRefusedAfter() throws Exception {
        File dir = pickBackups();
        Object uri = ((Map<?, ?>) write("abs_plan_backup_1.json", "{}")).get("uri");
        assertEquals(true, call("backup_folder", "deleteFile", "uri", uri));
        assertEquals(0, dir.list().length);
        // The second delete answers false, not an error, because the file is gone.
        assertEquals(false, call("backup_folder", "deleteFile", "uri", uri));
    }
}
