/*
 * Stores the apps to notify about and a list of active entries, each holding a package, a counter
 * and an id, in one SQLite database shared through a single helper instance. getInstance counts
 * callers and close only really closes the helper once every getInstance call has been matched by
 * a close. Removing an app also clears its active entries. incrementActiveCounts ages every active
 * entry by one and drops those that reached the given limit.
 */
package de.prinomex.vibrationNotifier;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * SQLiteOpenHelper to hold the list of apps to notify about
 */
public class AppDatabase extends SQLiteOpenHelper {

    /**
     * Single helper shared by all callers; created lazily in getInstance.
     */
    private static AppDatabase instance;
    /**
     * Number of getInstance calls not yet matched by close; the underlying database stays open
     * while it is above zero.
     */
    private static final AtomicInteger openCount = new AtomicInteger();

    private AppDatabase(final Context context) {
        super(context, "apps", null, 4);
    }

    /**
     * Synchronized so two threads cannot each build a helper; the application context is kept so
     * the singleton holds no activity.
     */
    public static synchronized AppDatabase getInstance(final Context c) {
        if (instance == null) {
            instance = new AppDatabase(c.getApplicationContext());
        }
        openCount.incrementAndGet();
        return instance;
    }

    @Override
    public void close() {
        // For example two getInstance calls followed by one close leave the count at 1 and the
        // database open; the second close brings it to 0 and closes it.
        int cl = openCount.decrementAndGet();
        if (cl == 0) super.close();
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        db.execSQL("CREATE TABLE apps (name TEXT, package TEXT);");
        db.execSQL("CREATE TABLE active (package TEXT, count INTEGER, id INTEGER);");
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // A version 1 database gets the active table without id and then falls into the next
        // branch, which adds the id column; a version 3 database needs no change.
        if (oldVersion == 1)
            db.execSQL("CREATE TABLE active (package TEXT, count INTEGER);");
        if (oldVersion <= 2)
            db.execSQL("ALTER TABLE active ADD COLUMN id INTEGER;");
    }

    public boolean isAppAdded(final String packageName) {
        final Cursor c = getReadableDatabase().rawQuery("SELECT package FROM apps WHERE package = ?",
                new String[]{packageName});
        boolean r = c.getCount() > 0;
        c.close();
        return r;
    }

    public long addApp(final String name, final String packageName) {
        // Duplicate packages are not inserted; -1 is the same value insert returns on failure.
        if (isAppAdded(packageName)) return -1;

        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("package", packageName);
        return getWritableDatabase().insert("apps", null, values);
    }

    public Cursor queryApps(String[] columns, String selection, String[] selectionArgs,
                            String groupBy, String having, String orderBy) {
        return getReadableDatabase().query("apps", columns, selection, selectionArgs, groupBy, having, orderBy);

    }

    public void removeApp(String app) {
        getWritableDatabase().delete("apps", "package = ?", new String[]{app});
        // A null id removes every active entry of the package, not just one.
        removeActive(app, null);
    }

    void addActive(String app, int id) {
        final ContentValues values = new ContentValues();
        values.put("package", app);
        values.put("count", 0);
        values.put("id", id);
        getWritableDatabase().insert("active", null, values);
    }

    /**
     * A null app clears the whole active table and ignores id; a null id clears all entries of
     * that package.
     */
    int removeActive(String app, Integer id) {
        if (app == null) {
            return getWritableDatabase().delete("active", null, null);
        } else if (id == null) {
            return getWritableDatabase().delete("active", "package = ?",
                    new String[]{app});
        } else {
            return getWritableDatabase().delete("active", "package = ? AND id = ?",
                    new String[]{app, id.toString()});
        }
    }

    boolean hasActive() {
        Cursor c = getReadableDatabase().query("active", null, null, null, null, null, null);
        boolean r = c.getCount() > 0;
        c.close();
        return r;
    }

    void incrementActiveCounts(int maxCount) {
        // Every row gains one per call; with maxCount 5 an entry added at 0 is deleted on the
        // fifth call, when its count reaches 5. A maxCount of zero or less keeps all rows.
        getWritableDatabase().execSQL("UPDATE active SET count = count + '1'");
        if (maxCount > 0)
            getWritableDatabase().delete("active", "count >= ?",
                    new String[]{String.valueOf(maxCount)});
    }
}
