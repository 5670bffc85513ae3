/*
 * Bridges a Flutter app to Android for three jobs: pinning the screen with lock-task mode,
 * reporting device and system facts, and keeping backup files in a user-chosen storage folder.
 * Dart calls reach a static handler per channel, and each handler answers through the Result it is
 * given. The chosen folder lives as a URI string in private preferences, and every folder
 * operation checks it against the permissions the app still holds. Picking a folder spans two
 * calls: the backup handler parks a callback and starts the system picker, and onActivityResult
 * later completes it with the chosen URI or null.
 */
package com.almenix.absplan;

import sorting.BackupEntryComparator;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.collections.MapsKt;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.io.ConstantsKt;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Hosts three method channels (focus lock, system info, backup folder). Each handler answers its
 * Result exactly once on every path, and unknown or null method names get notImplemented.
 */
public final class MainActivity extends FlutterActivity {

    /**
     * Channel names must match the strings the Dart side uses exactly, or calls on that channel
     * never reach these handlers.
     */
    private final String focusLockChannel = "abs_plan/focus_lock";
    private final String systemChannel = "abs_plan/system";
    private final String backupFolderChannel = "abs_plan/backup_folder";
    /**
     * Tags the folder-picker launch so onActivityResult can tell its result apart from any other
     * activity result.
     */
    private final int pickFolderRequestCode = 53440;

    /** Pending result while the system folder picker is open. Completed in onActivityResult. */
    private Function1<Uri, Unit> pendingFolderPick = null;

    /**
     * Registers all three channels on the engine's binary messenger, one handler each. Each lambda
     * passes this activity to a static handler, which reads activity state such as
     * pendingFolderPick from there.
     */
    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);

        DartExecutor dartExecutor = flutterEngine.getDartExecutor();
        new MethodChannel(dartExecutor.getBinaryMessenger(), focusLockChannel)
                .setMethodCallHandler((call, result) -> handleFocusLockCall(this, call, result));
        new MethodChannel(dartExecutor.getBinaryMessenger(), systemChannel)
                .setMethodCallHandler((call, result) -> handleSystemCall(this, call, result));
        new MethodChannel(dartExecutor.getBinaryMessenger(), backupFolderChannel)
                .setMethodCallHandler((call, result) -> handleBackupFolderCall(this, call, result));
    }

    /**
     * ACTION_OPEN_DOCUMENT_TREE returns to onActivityResult (not a Dart future). The picked folder's
     * permission is persisted and the parked single-use completion callback is resolved here.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes are left to the superclass call above and never touch
        // the pending pick.
        if (requestCode != pickFolderRequestCode) return;

        android.net.Uri uri = null;
        // A cancelled picker gives a result code other than RESULT_OK, so uri stays null and the
        // parked callback reports a cancel.
        if (resultCode == RESULT_OK && data != null) {
            uri = data.getData();
        }
        if (uri != null) {
            // The permission is made persistable before the URI is saved, because currentFolderDoc
            // and getCurrentFolder later discard any saved URI whose read and write grant is not
            // held.
            try {
                getContentResolver().takePersistableUriPermission(
                        uri,
                        android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                getSharedPreferences("abs_plan_backup", MODE_PRIVATE)
                        .edit().putString("folder_uri", uri.toString()).apply();
            } catch (Throwable error) {
                // A failure here is only logged, and the picked URI is still passed to the
                // callback, so Dart receives the folder even when it was not saved.
                Log.w("ABS Plan", "Could not persist folder URI: " + error.getMessage());
            }
        }

        // The parked callback is single-use. It is invoked with null on cancel or failure, so the
        // Dart call still completes, and it is then cleared so a later result cannot answer the
        // same Result twice.
        if (pendingFolderPick != null) {
            pendingFolderPick.invoke(uri);
        }
        pendingFolderPick = null;
    }

    /** The saved folder as a document, or null if unset or its read/write permission is no longer held. */
    private DocumentFile currentFolderDoc() {
        android.content.SharedPreferences prefs = getSharedPreferences("abs_plan_backup", MODE_PRIVATE);
        String saved = prefs.getString("folder_uri", null);
        if (saved == null) return null;
        android.net.Uri uri = android.net.Uri.parse(saved);
        // A saved URI counts only if one persisted grant has the same URI and holds both read and
        // write. A grant with read alone does not match.
        List<UriPermission> held = getContentResolver().getPersistedUriPermissions();
        boolean granted = false;
        for (UriPermission permission : held) {
            if (Objects.equals(permission.getUri(), uri)
                    && permission.isReadPermission() && permission.isWritePermission()) {
                granted = true;
                break;
            }
        }
        // A saved URI without its grant is removed, so later calls see no folder at all instead of
        // failing on each access.
        if (!granted) {
            prefs.edit().remove("folder_uri").apply();
            return null;
        }
        return DocumentFile.fromTreeUri(this, uri);
    }

    /**
     * Any mode other than LOCK_TASK_MODE_NONE counts as active, so both pinned and fully locked
     * states report true. A missing service reports false.
     */
    private boolean isLockTaskActive() {
        Object service = getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager manager = service instanceof ActivityManager ? (ActivityManager) service : null;
        if (manager == null) return false;
        return manager.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE;
    }
    
    /**
     * Gives a readable folder name when the provider supplies none. The slash step handles nested
     * paths: a last segment of "primary:Docs/Backups" becomes "Docs/Backups" after the colon step
     * and "Backups" after the slash step. A segment of "primary:" leaves nothing after the colon
     * and returns null.
     */
    private String lastPathSegmentOf(Uri uri) {
        String last = uri.getLastPathSegment();
        if (last == null) return null;
        // content://.../tree/primary:Backups -> lastPathSegment "primary:Backups" -> "Backups"
        int colon = last.lastIndexOf(':');
        if (colon >= 0) last = last.substring(colon + 1);
        int slash = last.lastIndexOf('/');
        if (slash >= 0) last = last.substring(slash + 1);
        return last.isEmpty() ? null : last;
    }

    /**
     * Lock-task mode can take effect a moment after it is requested, so the state is checked once
     * now and then rechecked every 200 ms on the main thread. With 30 retries there are up to 31
     * checks, and false is sent after about 6000 ms. Each path either answers once or schedules
     * one more check, so the Result is answered exactly once.
     */
    private void pollLockState(MethodChannel.Result result, int retriesLeft) {
        if (isLockTaskActive()) {
            result.success(true);
            return;
        }
        if (retriesLeft <= 0) {
            result.success(false);
            return;
        }
        new Handler(Looper.getMainLooper()).postDelayed(
                () -> {
                    try {
                        pollLockState(result, retriesLeft - 1);
                    } catch (Throwable error) {
                        result.success(false);
                    }
                },
                200L
        );
    }

    /**
     * A null method name becomes the empty string, which matches no case and falls through to
     * notImplemented.
     */
    private static void handleFocusLockCall(MainActivity activity, MethodCall call, MethodChannel.Result result) {
        switch ((call.method != null) ? call.method : "") {
            case "startLockTask":
                try {
                    // The answer comes from pollLockState and not from startLockTask returning, so
                    // Dart learns whether the mode actually took effect within the polling window.
                    activity.startLockTask();
                    activity.pollLockState(result, 30);
                } catch (Throwable error) {
                    String message = error.getMessage();
                    if (message == null) message = "Could not enter lock-task mode.";
                    result.error("LOCK_FAILED", message, null);
                }
                return;
            case "stopLockTask":
                try {
                    // Stopping is attempted only while the mode is active, so a stop with no
                    // active lock still succeeds with true.
                    if (activity.isLockTaskActive()) {
                        activity.stopLockTask();
                    }
                    result.success(true);
                } catch (Throwable error) {
                    String message = error.getMessage();
                    if (message == null) message = "Could not leave lock-task mode.";
                    result.error("UNLOCK_FAILED", message, null);
                }
                return;
            case "isLockTaskActive":
                result.success(activity.isLockTaskActive());
                return;
            default:
                result.notImplemented();
        }
    }

    /**
     * Device facts are sent as plain values, and nulls from Build become empty strings so Dart
     * always receives a String.
     */
    private static void handleSystemCall(MainActivity activity, MethodCall call, MethodChannel.Result result) {
        switch ((call.method != null) ? call.method : "") {
            case "openBackupSettings": {
                // Candidates are tried in order, from the backup settings screen to privacy
                // settings to this app's details screen. The first one that an activity accepts
                // wins.
                java.util.List<Intent> candidates = CollectionsKt.listOf(
                        new Intent("android.settings.BACKUP_AND_RESET_SETTINGS"),
                        new Intent("android.settings.PRIVACY_SETTINGS"),
                        new Intent("android.settings.APPLICATION_DETAILS_SETTINGS")
                                .setData(android.net.Uri.parse("package:" + activity.getPackageName()))
                );
                for (Intent intent : candidates) {
                    try {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intent);
                        result.success(null);
                        return;
                    } catch (ActivityNotFoundException ignored) {
                        // try the next candidate
                    }
                }
                result.error("NO_BACKUP_INTENT", "No system intent accepted on this device.", null);
                return;
            }
            case "canScheduleExactAlarms": {
                // canScheduleExactAlarms exists only from Android S onward, so earlier versions
                // report true. A missing alarm service reports false.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    Object service = activity.getSystemService(Context.ALARM_SERVICE);
                    AlarmManager alarm = service instanceof AlarmManager ? (AlarmManager) service : null;
                    result.success(alarm != null && alarm.canScheduleExactAlarms());
                } else {
                    result.success(true);
                }
                return;
            }
            case "getSdkInt": {
                result.success(Build.VERSION.SDK_INT);
                return;
            }
            case "getManufacturer": {
                String value = Build.MANUFACTURER;
                result.success(value != null ? value : "");
                return;
            }
            case "getModel": {
                String value = Build.MODEL;
                result.success(value != null ? value : "");
                return;
            }
            default:
                result.notImplemented();
        }
    }

    /** "writeFile", "listFiles", "readFile", "pickFolder", "getCurrentFolder", "deleteFile", "clearFolder".
     *  All file I/O goes through ContentResolver; Dart never sees a path. */
    @SuppressWarnings("deprecation")
    private static void handleBackupFolderCall(MainActivity activity, MethodCall call, MethodChannel.Result result) {
        // Every case returns after answering. File content crosses the channel as a byte array and
        // folders as URI strings.
        switch ((call.method != null) ? call.method : "") {
            case "pickFolder": {
                // One picker at a time: a call while one is open is refused, and the open picker
                // still answers its own call.
                if (activity.pendingFolderPick != null) {
                    result.error("PICKER_FAILED", "Folder picker is already open.", null);
                    return;
                }
                // The callback is parked before the picker starts so onActivityResult can find it.
                // It captures this call's Result, so the answer goes to the Dart call that opened
                // the picker.
                activity.pendingFolderPick = uri -> handlePickedFolder(result, activity, uri);
                try {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                    // The INITIAL_URI extra is only added on Android O and later. A tree URI is
                    // tried first and a plain document URI second for a fixed provider authority.
                    // If both throw, the picker opens at its default location.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        android.net.Uri initial = null;
                        try {
                            initial = android.provider.DocumentsContract.buildTreeDocumentUri(
                                    "com.google.android.apps.docs.storage", "acc=1;doc=root");
                        } catch (Throwable ignored) {
                            try {
                                initial = android.provider.DocumentsContract.buildDocumentUri(
                                        "com.google.android.apps.docs.storage", "acc=1;doc=root");
                            } catch (Throwable ignored2) {}
                        }
                        if (initial != null) {
                            intent.putExtra("android.provider.extra.INITIAL_URI", initial);
                        }
                    }
                    // The intent is narrowed to a fixed package only when that package resolves
                    // it. Otherwise, or if the check throws, the system chooses the picker.
                    try {
                        Intent driveScoped = new Intent(intent).setPackage("com.google.android.documentsui");
                        if (activity.getPackageManager().resolveActivity(driveScoped, 0) != null) {
                            intent.setPackage("com.google.android.documentsui");
                        }
                    } catch (Throwable ignored) {}
                    activity.startActivityForResult(intent, activity.pickFolderRequestCode);
                } catch (Throwable error) {
                    // Clearing the parked callback here keeps a failed launch from blocking every
                    // later pickFolder call with "already open".
                    activity.pendingFolderPick = null;
                    String message = error.getMessage();
                    if (message == null) message = "Could not open folder picker.";
                    result.error("PICKER_FAILED", message, null);
                }
                return;
            }
            // The same grant check as currentFolderDoc is repeated here because this case also
            // needs the saved string and a display name. The answer is either null or a map whose
            // "uri" is the saved string unchanged.
            case "getCurrentFolder": {
                android.content.SharedPreferences prefs = activity.getSharedPreferences("abs_plan_backup", MODE_PRIVATE);
                String saved = prefs.getString("folder_uri", null);
                if (saved == null) { result.success(null); return; }
                android.net.Uri uri = android.net.Uri.parse(saved);
                boolean held = false;
                List<UriPermission> permissions = activity.getContentResolver().getPersistedUriPermissions();
                for (UriPermission permission : permissions) {
                    if (Objects.equals(permission.getUri(), uri)
                            && permission.isReadPermission()
                            && permission.isWritePermission()) { held = true; break; }
                }
                if (!held) {
                    prefs.edit().remove("folder_uri").apply();
                    result.success(null);
                    return;
                }
                // The name falls back in steps: the provider's display name, then the last path
                // segment, then the fixed label "Backup folder".
                String name;
                try {
                    name = DocumentFile.fromTreeUri(activity, uri).getName();
                    if (name == null) name = activity.lastPathSegmentOf(uri);
                } catch (Throwable e) {
                    name = activity.lastPathSegmentOf(uri);
                }
                result.success(MapsKt.mapOf(
                        new Pair<>("uri", saved),
                        new Pair<>("name", name != null ? name : "Backup folder")
                ));
                return;
            }
            case "clearFolder": {
                android.content.SharedPreferences prefs = activity.getSharedPreferences("abs_plan_backup", MODE_PRIVATE);
                String saved = prefs.getString("folder_uri", null);
                // A failed release is ignored, and the saved URI is removed either way. When
                // nothing is saved, the call still succeeds with null.
                if (saved != null) {
                    try {
                        activity.getContentResolver().releasePersistableUriPermission(
                                android.net.Uri.parse(saved),
                                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    } catch (Throwable ignored) {}
                    prefs.edit().remove("folder_uri").apply();
                }
                result.success(null);
                return;
            }
            case "writeFile": {
                String fileName = call.argument("fileName");
                byte[] bytes = call.argument("bytes");
                // A name made only of whitespace, such as "  ", counts as blank and is refused
                // with BAD_ARGS before any folder is touched.
                if (fileName == null || StringsKt.isBlank(fileName) || bytes == null) {
                    result.error("BAD_ARGS", "writeFile needs fileName + bytes", null);
                    return;
                }
                DocumentFile folder = activity.currentFolderDoc();
                if (folder == null) {
                    result.error("NO_FOLDER", "No backup folder set or permission lost.", null);
                    return;
                }
                try {
                    // Replace: an existing file with this exact name is deleted only once the new
                    // one is written, which then takes its name.
                    DocumentFile existing = folder.findFile(fileName);
                    DocumentFile created = folder.createFile("application/octet-stream", fileName);
                    if (created == null) {
                        result.error("CREATE_FAILED", "Could not create file in backup folder.", null);
                        return;
                    }
                    java.io.OutputStream out =
                            activity.getContentResolver().openOutputStream(created.getUri());
                    if (out == null) {
                        // The empty file just created is removed so no zero-byte entry is left
                        // behind when its stream cannot be opened.
                        created.delete();
                        result.error("WRITE_FAILED", "Could not open output stream.", null);
                        return;
                    }
                    // On a write failure the stream is closed with the error attached, the partial
                    // file is deleted, and the error is rethrown to the outer catch, which reports
                    // WRITE_FAILED.
                    try {
                        out.write(bytes);
                        out.flush();
                        out.close();
                    } catch (Throwable writeError) {
                        CloseableKt.closeFinally(out, writeError);
                        created.delete();
                        throw writeError;
                    }
                    // If the old file cannot be deleted, the new file keeps whatever name the
                    // provider gave it, while the reply still reports the requested fileName.
                    if (existing != null && existing.delete()) created.renameTo(fileName);
                    // size and modifiedTime come from the new document after writing, as the
                    // provider reports them.
                    result.success(MapsKt.mapOf(
                            new Pair<>("uri", created.getUri().toString()),
                            new Pair<>("name", fileName),
                            new Pair<>("size", created.length()),
                            new Pair<>("modifiedTime", created.lastModified())
                    ));
                } catch (Throwable error) {
                    String message = error.getMessage();
                    if (message == null) message = "Unknown write failure.";
                    result.error("WRITE_FAILED", message, null);
                }
                return;
            }
            case "listFiles": {
                DocumentFile folder = activity.currentFolderDoc();
                if (folder == null) {
                    // A missing folder or a lost grant gives an empty list here, not an error as
                    // in writeFile.
                    result.success(EmptyList.INSTANCE);
                    return;
                }
                try {
                    ArrayList<DocumentFile> matches = new ArrayList<>();
                    for (DocumentFile child : folder.listFiles()) {
                        String name = child.getName();
                        if (name == null) name = "";
                        // Only names with both the prefix and the .json suffix are listed. For
                        // example, "abs_plan_backup_2.json" is kept, while "abs_plan_backup.txt"
                        // and "notes.json" are skipped. A null name is treated as empty and so
                        // never matches.
                        if (name.startsWith("abs_plan_backup") && name.endsWith(".json")) {
                            matches.add(child);
                        }
                    }
                    // matches is a Collection, so the capacity is its exact size, and the default
                    // of 10 would only apply to other iterables.
                    ArrayList<Object> entries = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(matches, 10));
                    for (DocumentFile child : matches) {
                        String name = child.getName();
                        entries.add(MapsKt.mapOf(
                                new Pair<>("uri", child.getUri().toString()),
                                new Pair<>("name", name != null ? name : ""),
                                new Pair<>("size", child.length()),
                                new Pair<>("modifiedTime", child.lastModified())
                        ));
                    }
                    // The entries are maps, and their order is whatever BackupEntryComparator with
                    // argument 0 gives.
                    java.util.Collections.sort(entries, new BackupEntryComparator(0));
                    result.success(entries);
                } catch (Throwable error) {
                    String message = error.getMessage();
                    if (message == null) message = "Unknown list failure.";
                    result.error("LIST_FAILED", message, null);
                }
                return;
            }
            case "readFile": {
                // Any content URI string is accepted. The read is not limited to the saved folder
                // or to listed backup names.
                String uriString = call.argument("uri");
                if (uriString == null || StringsKt.isBlank(uriString)) {
                    result.error("BAD_ARGS", "readFile needs uri", null);
                    return;
                }
                try {
                    java.io.InputStream in =
                            activity.getContentResolver().openInputStream(android.net.Uri.parse(uriString));
                    byte[] bytes;
                    if (in == null) {
                        bytes = null;
                    } else {
                        try {
                            java.io.ByteArrayOutputStream buffer =
                                    new java.io.ByteArrayOutputStream(Math.max(ConstantsKt.DEFAULT_BUFFER_SIZE, in.available()));
                            ByteStreamsKt.copyTo(in, buffer, ConstantsKt.DEFAULT_BUFFER_SIZE);
                            bytes = buffer.toByteArray();
                        } catch (Throwable readError) {
                            // On a read error the stream is closed with that error attached, and
                            // the error is rethrown so the outer catch reports READ_FAILED.
                            CloseableKt.closeFinally(in, readError);
                            throw readError;
                        }
                        in.close();
                    }
                    // bytes is null only when the resolver returned no stream, which is reported
                    // as a failure to open.
                    if (bytes != null) {
                        result.success(bytes);
                    } else {
                        result.error("READ_FAILED", "Could not open input stream.", null);
                    }
                } catch (Throwable error) {
                    String message = error.getMessage();
                    if (message == null) message = "Unknown read failure.";
                    result.error("READ_FAILED", message, null);
                }
                return;
            }
            case "deleteFile": {
                String uriString = call.argument("uri");
                if (uriString == null || StringsKt.isBlank(uriString)) {
                    result.error("BAD_ARGS", "deleteFile needs uri", null);
                    return;
                }
                try {
                    android.net.Uri uri = android.net.Uri.parse(uriString);
                    boolean deleted = false;
                    // Any Exception thrown while deleting answers false rather than an error.
                    // DELETE_FAILED comes only from a Throwable that is not an Exception, or from
                    // failures outside this inner block.
                    try {
                        deleted = android.provider.DocumentsContract.deleteDocument(
                                activity.getContentResolver(), uri);
                    } catch (Exception ignored) {}
                    result.success(deleted);
                } catch (Throwable error) {
                    String message = error.getMessage();
                    if (message == null) message = "Unknown delete failure.";
                    result.error("DELETE_FAILED", message, null);
                }
                return;
            }
            default:
                result.notImplemented();
        }
    }

    /**
     * Runs only through pendingFolderPick, when onActivityResult delivers the picker's outcome. A
     * null uri means cancel or failure and answers null. Otherwise the answer is a map with the
     * URI and a display name, using the same name fallbacks as getCurrentFolder.
     */
    private static Unit handlePickedFolder(MethodChannel.Result result, MainActivity activity, android.net.Uri uri) {
        if (uri == null) {
            result.success(null); // cancelled
        } else {
            String displayName;
            try {
                displayName = DocumentFile.fromTreeUri(activity, uri).getName();
                if (displayName == null) displayName = activity.lastPathSegmentOf(uri);
            } catch (Throwable e) {
                displayName = activity.lastPathSegmentOf(uri);
            }
            result.success(MapsKt.mapOf(
                    new Pair<>("uri", uri.toString()),
                    new Pair<>("name", displayName != null ? displayName : "Backup folder")
            ));
        }
        // The return value only satisfies the Function1 signature. The answer itself is
        // always sent through result.
        return Unit.INSTANCE;
    }
}
