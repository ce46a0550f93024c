/*
 * Starts one background thread that copies each Lucene index folder under the old indices path
 * into the Elasticsearch store, one live document at a time, and then drops a "migrated" file into
 * that folder. The shared INTERRUPTED flag and the thread handle let interruptMigration stop the
 * work between indices and between documents. A stopped or failed index gets no marker, so the
 * next call copies it again from its first document. Both public methods lock the class, so the
 * thread handle is not replaced while it is being interrupted.
 */
package com.zoho.za.dae.migration;

import com.zoho.za.dae.elastic.LogIndexer;
import com.zoho.za.dae.utils.DAEUtils;

import java.io.File;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Bits;
import org.json.JSONObject;

/**
 * Moves the logs of the older Lucene store (the path of IndexConfigurations indexPath) into the
 * Elasticsearch store after an upgrade: each Lucene index under that path, document by document
 * (its stored fields), in the background; a moved index gets a "migrated" marker.
 */
public class LuceneToESManager {

    private static final Logger LOGGER = Logger.getLogger(LuceneToESManager.class.getName());
    private static final AtomicBoolean INTERRUPTED = new AtomicBoolean(false);
    private static Thread migration;

    public static synchronized void manageForAfterPPM() {
        String oldPath = DAEUtils.getOldIndicesPath();
        // listFiles gives null when the path is not a readable folder, and the filter takes only
        // subfolders as indices.
        File[] indices = oldPath == null ? null : new File(oldPath).listFiles(File::isDirectory);
        if (indices == null || indices.length == 0) {
            return;
        }
        // Cleared before the new thread starts, so an interrupt from an earlier run does not stop
        // this one.
        INTERRUPTED.set(false);
        migration = new Thread(() -> {
            for (File index : indices) {
                if (INTERRUPTED.get()) {
                    return;
                }
                // The marker makes a finished index be skipped on every later run.
                if (!new File(index, "migrated").exists()) {
                    migrate(index);
                }
            }
        }, "lucene-to-es-migration");
        migration.start();
    }

    private static void migrate(File index) {
        try (FSDirectory directory = FSDirectory.open(Paths.get(index.getPath()));
             DirectoryReader reader = DirectoryReader.open(directory)) {
            // A null live-docs set means the index has no deletions; otherwise the deleted slots
            // are skipped below.
            Bits live = MultiFields.getLiveDocs(reader);
            for (int doc = 0; doc < reader.maxDoc() && !INTERRUPTED.get(); doc++) {
                if (live != null && !live.get(doc)) {
                    continue;
                }
                Document document = reader.document(doc);
                JSONObject record = new JSONObject();
                for (IndexableField field : document.getFields()) {
                    Number number = field.numericValue();
                    // Numeric fields keep their number type and all others are stored as text.
                    // When a name repeats, put overwrites it, so the last field wins.
                    record.put(field.name(), number != null ? number : field.stringValue());
                }
                LogIndexer.indexRecord(record);
            }
            // The marker is written only after a full pass that was not interrupted.
            if (!INTERRUPTED.get()) {
                new File(index, "migrated").createNewFile();
                LOGGER.log(Level.INFO, "Lucene index {0} moved to the store", index);
            }
        } catch (Exception e) {
            // The failure is logged and the thread goes on to the next index, leaving this one
            // unmarked.
            LOGGER.log(Level.SEVERE, "Unable to move the Lucene index " + index, e);
        }
    }

    public static synchronized void interruptMigration() {
        INTERRUPTED.set(true);
        if (migration != null) {
            // The copy loops check the flag, not the thread's interrupt status.
            migration.interrupt();
        }
    }
}
