/*
 * Drives MainActivity under Robolectric from a script and prints the outcome instead of asserting
 * it. run parses each line into a channel, a method and an argument map, then hands them to send.
 * send delivers the call through the stub messenger, settles any folder picker with the URI from
 * serveFolder, and idles the main looper. When -Dfolder is set, run calls serveFolder before
 * building the activity, so every picker gets that tree URI.
 */
package com.almenix.absplan;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;

import documents.FolderDocumentsProvider;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start: plays the app's Dart side against MainActivity. Reads the file named by -Dcalls, one
 * call a line, CHANNEL METHOD [NAME=VALUE]..., and prints each answer and the activities that the
 * app asked the system to start. With -Dfolder=DIR the storage stand-in serves DIR and the folder
 * picker answers with it; without, the picker is cancelled.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelsExample {
    /**
     * serveFolder registers FolderDocumentsProvider under this authority and builds the tree URI
     * from it, so the document URIs the app derives from the pick reach that provider.
     */
    static final String AUTHORITY = "com.almenix.absplan.stub.documents";

    @Test
    public void run() throws IOException {
        String folder = System.getProperty("folder");
        Uri picked = folder == null ? null : serveFolder(new File(folder));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            // Splitting on whitespace means a value cannot hold spaces. A blank line gives an
            // empty first word, which is skipped below along with lines starting with #.
            String[] words = line.trim().split("\\s+");
            if (words[0].isEmpty() || words[0].startsWith("#")) continue;
            Map<String, Object> arguments = new HashMap<>();
            for (int i = 2; i < words.length; i++) {
                // The limit of 2 keeps any later '=' inside the value, so a=b=c gives name a and
                // value b=c. The argument named bytes is sent as UTF-8 bytes rather than as text.
                String[] pair = words[i].split("=", 2);
                arguments.put(pair[0], pair[0].equals("bytes") ? pair[1].getBytes(UTF_8) : pair[1]);
            }
            MethodChannel.Result result = send(activity, picked, words[0], words[1], arguments);
            // A handler that has not replied even after the looper idled prints no answer. A
            // byte[] value is decoded as UTF-8, and anything else goes through String.valueOf, so
            // a null value prints as null.
            String answer = !result.answered ? "no answer"
                    : result.unimplemented ? "not implemented"
                    : result.errorCode != null ? "error " + result.errorCode + ": " + result.errorMessage
                    : result.value instanceof byte[] ? new String((byte[]) result.value, UTF_8)
                    : String.valueOf(result.value);
            System.out.println(words[0] + " " + words[1] + " -> " + answer);
            // Drains every activity the call started, such as a settings screen, so each call's
            // output lists only its own.
            for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
                System.out.println("  started " + started.getAction() + " " + started.getData());
            }
        }
    }

    /** Registers the storage stand-in serving dir (made when missing); answers its tree URI. */
    static Uri serveFolder(File dir) {
        // The path is made absolute because the provider resolves every document id against
        // root.getParentFile(), and a one-part relative path has no parent.
        dir = dir.getAbsoluteFile();
        dir.mkdirs();
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        // create(info) attaches the provider under AUTHORITY before root is assigned, so root is
        // still null during onCreate, which only returns true.
        Robolectric.buildContentProvider(FolderDocumentsProvider.class).create(info).get().root = dir;
        // The top document's id is the folder's own name, so /tmp/x/Backups gets the id Backups,
        // the same id that queryRoots reports.
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, dir.getName());
    }

    /**
     * Sends one call through the activity's engine as the Dart side does, answers a folder picker
     * that it opens with picked (cancels it when null), and runs what is due on the main looper.
     */
    static MethodChannel.Result send(MainActivity activity, Uri picked, String channel, String method,
            Map<String, Object> arguments) {
        // A handler may answer at once or later, from work posted to the looper. The result object
        // is returned either way, and whatever the looper runs below still fills it in.
        MethodChannel.Result result = activity.engine.getDartExecutor().getBinaryMessenger().send(channel, method, arguments);
        // At most one picker is settled per call: RESULT_OK with the tree URI as its data when
        // picked is set, otherwise RESULT_CANCELED with no data.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        if (picker != null) {
            shadowOf(activity).receiveResult(picker.intent,
                    picked != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                    picked != null ? new Intent().setData(picked) : null);
        }
        // Runs the main-looper work that falls due within seven seconds, so replies made through
        // posted or delayed tasks land before send returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        return result;
    }
}
