/*
 * Buffers events while offline, writes each batch as one file under the app's files directory, and
 * hands back the oldest file as a JSON array. addEvent tags each event and queues it in
 * pendingEvents. When the queue reaches batchSize, flushPendingEvents serializes it and schedules
 * saveEvents, which trims the file count, passes the text through the logger's encrypt call and
 * writes a file named by the current time. readEvents passes the oldest file's text through
 * decrypt and parses it, and deleteOldestFile removes that same file. Removal of expired, surplus
 * or all files runs on new threads.
 */
package app.promo;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.TimeZone;

import abbi.io.abbisdk.ActivityTracker;
import abbi.io.abbisdk.SdkFacade;
import abbi.io.abbisdk.SdkLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfflineEventStore {

    /**
     * File count above which trimToMaxSize removes the oldest file; zero turns the store off in
     * the constructor.
     */
    public int maxFiles;
    /**
     * Whole UTC days a file may age before deleteExpiredFiles removes it; a file exactly this many
     * days old is kept.
     */
    public int maxAgeDays;
    /**
     * Shared by every instance and set to the current time just before each use in saveEvents and
     * isExpired.
     */
    public static final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    /**
     * Static, so every instance uses the same directory; it keeps an earlier instance's value when
     * the constructor finds no context, and while it is null or empty the file methods return
     * early.
     */
    public static String eventsDir;

    /**
     * Events waiting for a full batch; read and changed only inside synchronized methods.
     */
    public ArrayList<JSONObject> pendingEvents;
    public int batchSize;
    public AdLogger logger;
    /**
     * Set when maxFiles or batchSize is zero; addEvent then drops every event.
     */
    public boolean disabled;

    public OfflineEventStore(int maxAgeDays, int maxFiles, int batchSize) {
        // Prefers the application context and falls back to the current activity; with neither,
        // logger stays null, so saveEvents writes nothing and readEvents returns null.
        Context context = SdkFacade.getApplication();
        if (context != null) {
            context = context.getApplicationContext();
        } else {
            context = ActivityTracker.getInstance().getCurrentActivity();
        }

        if (context != null) {
            this.logger = new AdLogger(context);
            eventsDir = context.getFilesDir().toString() + "/events";
        }

        this.pendingEvents = new ArrayList<>();
        this.maxAgeDays = maxAgeDays;
        this.maxFiles = maxFiles;
        this.batchSize = batchSize;

        // Zero in either limit turns the store off and empties the directory on a background
        // thread; otherwise only files past maxAgeDays are removed, also in the background.
        if (maxFiles == 0 || batchSize == 0) {
            this.deleteAllFiles();
            this.disabled = true;
        } else {
            this.deleteExpiredFiles();
        }
    }

    public final String jsonify(ArrayList<JSONObject> events) {
        // Each queued JSONObject becomes one element, so three events give a three-element array
        // string.
        JSONArray array = new JSONArray(events);
        return array.toString();
    }

    public final void deleteAllFiles() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkLog.info("Offline - feature flag - delete all files");
                    File[] files = listSortedFiles();
                    if (files == null || files.length == 0) {
                        return;
                    }

                    for (File file : files) {
                        file.delete();
                    }
                } catch (Exception e) {
                    SdkLog.error("Couldn't delete event file: " + e.getLocalizedMessage());
                }
            }
        }).start();
    }

    public final void saveEvents(String events) {
        // Null or empty input is ignored before any trimming starts.
        if (TextUtils.isEmpty(events)) {
            return;
        }

        // Starts a separate thread before the write; each call removes at most one file and only
        // when more than maxFiles exist, so with maxFiles 5 a store of five files grows to six,
        // and a later save trims one before adding another.
        this.trimToMaxSize();

        try {
            if (TextUtils.isEmpty(eventsDir)) {
                return;
            }

            File dir = new File(eventsDir);
            // Its result is ignored; if the directory is still missing, the write below logs an
            // error instead.
            dir.mkdirs();

            // Files are named by the current time in milliseconds, moved past a name already
            // taken, so each save gets its own file.
            calendar.setTime(new Date());
            long stamp = calendar.getTimeInMillis();
            while (new File(eventsDir + "/" + stamp).exists()) stamp++;
            String filename = Long.toString(stamp);
            String encrypted;
            // Without a logger nothing is written, and an empty encrypt result is skipped as well.
            if (logger != null) {
                encrypted = logger.encrypt(events);
            } else {
                return;
            }
            if (!TextUtils.isEmpty(encrypted)) {
                writeToFile(eventsDir + "/" + filename, encrypted);
            }
        } catch (JSONException e) {
            SdkLog.error("Couldn't create events directory: " + e.getLocalizedMessage());
        } catch (Exception e) {
            SdkLog.error("Couldn't encrypt events file: " + e.getLocalizedMessage());
        }
    }

    public final synchronized void writeToFile(String filename, String content) {
        BufferedWriter writer = null;
        try {
            // FileWriter creates the file or replaces whatever it held.
            writer = new BufferedWriter(new FileWriter(filename));
            writer.write(content);
            writer.close();
            SdkLog.info("Offline - flushed events to file successfully");
        } catch (Exception e) {
            SdkLog.error("Couldn't write events to file: " + e.getLocalizedMessage());
        } finally {
            // Closes the writer when write threw before the close above; a second close after
            // success has no effect.
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception e) {
                }
            }
        }
    }

    public synchronized void addEvent(JSONObject event) {
        try {
            if (this.disabled) {
                return;
            }

            // Marks the caller's own JSONObject, with the string "1" as the value.
            event.put("offline", "1");
            this.pendingEvents.add(event);

            SdkLog.info("Offline - added event of type: " + event.optString("type"));

            // With batchSize 3, the third event triggers a flush, which empties the queue.
            if (this.pendingEvents.size() == this.batchSize) {
                this.flushPendingEvents();
            }
        } catch (Exception e) {
            SdkLog.error("Could not add offline event: " + e.getLocalizedMessage());
        }
    }

    public final boolean isExpired(File file) {
        // lastModified gives 0 for a missing file, so such a file counts as very old.
        Date fileDate = new Date(file.lastModified());

        // Calculate date difference in UTC time:
        calendar.setTime(new Date());
        Date currentDate = calendar.getTime();
        // Compares whole days since the epoch (86,400,000 ms each), not elapsed time: a file
        // written at 23:59 UTC is one day old at 00:01 UTC, and with maxAgeDays 7 it is deleted
        // once 8 day boundaries have passed.
        int days = (int) (currentDate.getTime() / (1000 * 60 * 60 * 24)) - (int) (fileDate.getTime() / (1000 * 60 * 60 * 24));
        return days > this.maxAgeDays;
    }

    /**
     * Runs on the caller's thread, so a read that follows sees the next file, not this one.
     */
    public void deleteOldestFile() {
        new Runnable() {
            @Override
            public void run() {
                try {
                    File[] files = listSortedFiles();
                    if (files == null || files.length == 0) {
                        return;
                    }

                    // Index 0 of the same sort is the file readEvents returns, so this removes the
                    // batch just read.
                    files[0].delete();
                } catch (Exception e) {
                    SdkLog.error("Couldn't delete event file: " + e.getLocalizedMessage());
                }
            }
        }.run();
    }

    public final void deleteExpiredFiles() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    File[] files = listSortedFiles();
                    if (files == null || files.length == 0) {
                        return;
                    }

                    for (File file : files) {
                        // Each file is tested on its own, so expired files anywhere in the list
                        // are removed, not just a leading run.
                        if (isExpired(file)) {
                            file.delete();
                            SdkLog.info("Offline - deleted a file older than max days allowed");
                        }
                    }
                } catch (Exception e) {
                    SdkLog.error("Couldn't delete event file: " + e.getLocalizedMessage());
                }
            }
        }).start();
    }

    public final synchronized void trimToMaxSize() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!exceedsMaxFiles()) {
                        return;
                    }

                    File[] files = listSortedFiles();
                    if (files == null || files.length <= 0) {
                        return;
                    }

                    files[0].delete();
                    SdkLog.info("Offline - deleted a file after reaching max size allowed");
                } catch (Exception e) {
                    SdkLog.error("Couldn't delete event file: " + e.getLocalizedMessage());
                }
            }
        }).start();
    }

    public final boolean exceedsMaxFiles() {
        File[] files = listSortedFiles();
        if (files == null) {
            return false;
        }
        // An empty or missing directory also gives null here, so it counts as not exceeding the
        // limit.
        return files.length > this.maxFiles;
    }

    public synchronized void flushPendingEvents() {
        if (this.pendingEvents.size() <= 0) {
            return;
        }

        // Serializes and clears under the lock, so events added after this point go into the next
        // batch while this string is saved later through TaskExecutors.executeSerial.
        final String data = jsonify(this.pendingEvents);
        this.pendingEvents.clear();
        TaskExecutors.executeSerial(new Runnable() {
            @Override
            public void run() {
                saveEvents(data);
            }
        });
    }

    public final File[] listSortedFiles() {
        if (TextUtils.isEmpty(eventsDir)) {
            return null;
        }

        // listFiles returns null when the directory does not exist or cannot be read; that case
        // and an empty listing both produce null.
        File[] files = new File(eventsDir).listFiles();

        if (files != null && files.length != 0) {
            // Oldest first by last-modified time, not by the numeric file name; files with equal
            // times keep the order listFiles gave, since the object sort is stable.
            Arrays.sort(files, new Comparator<File>() {
                public int compare(final File object1, final File object2) {
                    return Long.valueOf(object1.lastModified()).compareTo(object2.lastModified());
                }
            });
            return files;
        }

        return null;
    }

    public JSONArray readEvents() {
        FileInputStream inputStream = null;
        try {
            File[] files = listSortedFiles();

            if (files == null || files.length == 0) {
                return null;
            }

            if (TextUtils.isEmpty(eventsDir)) {
                return null;
            }

            // Only the oldest file is read, and it stays on disk, so a repeat call returns the
            // same batch until that file is deleted.
            final File dataFile = files[0];
            final String dataPath = dataFile.getName();
            int size = (int) dataFile.length();
            byte[] bytes = new byte[size];

            inputStream = new FileInputStream(eventsDir + "/" + dataPath);
            inputStream.read(bytes);

            // Decoded with the platform default charset, the same default the FileWriter in
            // writeToFile uses.
            String data = new String(bytes, Charset.defaultCharset());

            if (logger == null) {
                return null;
            }

            String decrypted = logger.decrypt(data);

            JSONArray jsonArray = new JSONArray(decrypted);
            return jsonArray;
        } catch (IOException | JSONException e) {
            SdkLog.error("Couldn't read events from file: " + e.getLocalizedMessage());
        } catch (Exception e) {
            SdkLog.error("Couldn't decrypt events file: " + e.getLocalizedMessage());
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    SdkLog.error("failed to close inputStream " + e.getMessage());
                }
            }
        }

        return null;
    }
}
