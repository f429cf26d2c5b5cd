/*
 * Buffers log lines in memory and appends them in batches to a text file in the app's files
 * directory. Each log call queues work on one worker thread that stores the entry's text in a
 * fixed array. When the array fills, or a broadcast reports the app went to the background while
 * logging is enabled, the array goes to a background task and is replaced by an empty one. One
 * static semaphore serializes the append task, the delete in clear and the tail copy in
 * getLogFile, so only one of them works on the file at a time.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import app.promo.LogEntry;
import app.promo.WorkerThread;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

public class FileLogger implements EventBus.BusListener {

    /**
     * Single permit shared by every instance, so appends, deletes and copies of the log file run
     * one at a time.
     */
    public static Semaphore writeLock = new Semaphore(1);
    public static String LOG_FILE_NAME = "WMLogger.txt";

    /**
     * Capacity of the in-memory buffer; the array is sized from it, so a change takes effect only
     * when the buffer is next reallocated.
     */
    public int maxEntries = 200;
    /**
     * Next free slot in entries and the number of entries buffered; reset to zero whenever the
     * buffer is swapped out.
     */
    public AtomicInteger entryCount = new AtomicInteger(0);
    public String[] entries;
    public long maxFileSize = 5000000L;
    public WorkerThread logHandler = null;

    public FileLogger() {
        entries = new String[maxEntries];
        EventBus.getInstance().register(this, "walkme.sdk.IS_APP_FOREGROUND");
    }

    public void log(final LogEntry entry) {
        // Created lazily on the first call; later entries are all stored on that one thread, in
        // the order they were posted.
        if(logHandler == null)
            logHandler = new WorkerThread("FileLogger");
        logHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // getAndIncrement returns the slot and advances the count in one step; the
                    // 200th entry lands in slot 199 and leaves the count at 200, which triggers
                    // the flush below.
                    entries[entryCount.getAndIncrement()] = entry.toString();
                    if(entryCount.get() == maxEntries) {
                        saveAllEntries();
                    }
                } catch (Exception e) {
                    SdkLog.error(e.getMessage());
                }
            }
        });
    }

    /**
     * Copies the last maxFileSize bytes of source into target, overwriting target; a
     * 5,200,000-byte source is read from offset 200,000 and 5,000,000 bytes are copied, while a
     * smaller file is copied whole from offset 0.
     */
    public final void copyTail(File source, File target){
        RandomAccessFile raf = null;
        FileOutputStream out = null;
        try
        {
            raf = new RandomAccessFile( source, "r" );

            // Seek so that at most maxFileSize bytes are copied
            long pos= (raf.length() - maxFileSize)>0?(raf.length() - maxFileSize):0 ;
            raf.seek( pos );

            // now read and write the data
            out = new FileOutputStream(target);
            byte[] buffer = new byte[1024];
            int bytesRead = raf.read(buffer);
            // read returns -1 at end of file, which ends the loop; data moves in 1024-byte chunks.
            while(bytesRead > 0){
                out.write(buffer, 0, bytesRead);
                bytesRead = raf.read(buffer);
            }
            // close the files
            out.close();
            raf.close();
        }
        catch ( Exception e )
        {
            Log.e("GuideKit", "Problem on copying log file: " + e.getMessage() );
        }
        finally
        {
            if(out != null) {
                try {
                    out.close();
                }catch(Exception e){ /* nothing */ }
            }
            if(raf != null) {
                try {
                    raf.close();
                }catch(Exception e){ /* nothing */ }
            }
        }
    }

    @Override
    public void onBroadcast(String s, Bundle bundle) {
        if (s.equals("walkme.sdk.IS_APP_FOREGROUND")) {
            // A bundle without the flag counts as foreground, so nothing is flushed.
            boolean foreground = bundle.getBoolean("walkme.sdk.IS_APP_FOREGROUND", true);
            if(!foreground && SdkLog.enabled) {
                try {
                    saveAllEntries();
                } catch (Exception e) {
                    Log.e("GuideKit", "Problem on saveAllEntries: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Deletes the log file and empties the buffer under the write lock; with no current activity
     * neither happens.
     */
    public void clear() {
        try {
            getWriteLock().acquire();
            Context context = ActivityTracker.getInstance().getCurrentActivity();
            if (context != null) {
                File currentFile = new File(context.getFilesDir(), LOG_FILE_NAME);
                currentFile.delete();
                entries = new String[maxEntries];
                entryCount.set(0);
            }
        } catch(Exception e) {
            Log.e("GuideKit", "Problem on getting log file: "+ e.getMessage());
        } finally {
            getWriteLock().release();
        }
    }

    /**
     * Writes the buffer out, then returns a copy of the log file's tail; returns null when no
     * activity is current or an exception occurs before the copy's file is chosen.
     */
    public File getLogFile() {
        File copyFile = null;
        try {
            // Writes the buffered entries on this thread, so the copy holds them.
            new LogWriteTask().doInBackground(entries);
            entries = new String[maxEntries];
            entryCount.set(0);
            // Taken only after the write above, which acquires and releases the same semaphore
            // itself; with a single permit, holding it first would block that write for good.
            getWriteLock().acquire();
            Context context = ActivityTracker.getInstance().getCurrentActivity();
            if (context != null) {
                File currentFile = new File(context.getFilesDir(), LOG_FILE_NAME);
                copyFile = new File(context.getFilesDir(), "copy_" + LOG_FILE_NAME);
                copyTail(currentFile, copyFile);
            }
        } catch(Exception e) {
            Log.e("GuideKit", "Problem on getting log file: "+ e.getMessage());
        } finally {
            getWriteLock().release();
        }
        return copyFile;
    }

    /**
     * Hands the current array to an AsyncTask and at once replaces the field, so the task writes
     * the old array while new entries go into a fresh one.
     */
    public final void saveAllEntries() {
        new LogWriteTask().execute(entries);
        entries = new String[maxEntries];
        entryCount.set(0);
    }

    /**
     * Appends each non-null string of the given array, one per line, to the log file, holding the
     * shared write lock for the whole write.
     */
    public static class LogWriteTask extends AsyncTask<String[], Void, Void> {
        @Override
        public Void doInBackground(String[]... params) {
            FileOutputStream outputStream = null;
            OutputStreamWriter outputWriter = null;
            // Records that acquire succeeded, so the finally block releases only a permit this
            // call took.
            boolean locked = false;
            String[] values = params[0];
            if(values == null)
                return null;
            Context context = SdkCore.getOrCreateApplication();
            if (context != null) {
                try {
                    getWriteLock().acquire();
                    locked = true;
                    File targetFile = new File(context.getFilesDir(), LOG_FILE_NAME);
                    if(!targetFile.exists())
                        targetFile.createNewFile();
                    // Opened in append mode, so batches accumulate across flushes.
                    outputStream = new FileOutputStream(targetFile, true);
                    outputWriter = new OutputStreamWriter(outputStream, Charset.defaultCharset());
                    for(String entry:values){
                        if(entry == null)
                            continue;
                        outputWriter.append(entry);
                        outputWriter.append("\n");
                    }
                    outputWriter.close();
                    outputStream.close();
                } catch (Exception e) {
                    Log.e("GuideKit", "Problem on writing to log file: " + e.getMessage());
                } finally {
                    if(outputWriter != null) {
                        try {
                            outputWriter.close();
                        }catch(Exception e){ /* nothing */}
                    }
                    if(outputStream != null) {
                        try {
                            outputStream.close();
                        }catch(Exception e){ /* nothing */}
                    }
                    if(locked)
                        getWriteLock().release();
                }
            }
            return null;
        }
    }


    public static Semaphore getWriteLock() {
        return writeLock;
    }
}
