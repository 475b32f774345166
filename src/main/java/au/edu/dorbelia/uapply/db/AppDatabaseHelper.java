/*
 * Builds and maintains the app's local SQLite database of institutions, campuses, fields of study,
 * courses and course offerings, loading all six tables from CSV files in the app's assets. On a
 * fresh install, or whenever VERSION rises, onCreate creates each table inside its own transaction
 * and fills it row by row from the parsed CSV. It then runs four linking passes that fill the key
 * columns left NULL at insert time, by matching code columns between tables. The order matters:
 * campuses must be linked to institutions before courses can inherit an institution, and the uas
 * tables must be loaded before anything is linked to them. A failure inside a step's transaction
 * is logged, the step's work is not committed, and the build moves on to the next step.
 */
package au.edu.dorbelia.uapply.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import au.edu.dorbelia.uapply.model.CSVDataHelper;
import au.edu.dorbelia.uapply.model.dao.PubCampus;
import au.edu.dorbelia.uapply.model.dao.PubCourse;
import au.edu.dorbelia.uapply.model.dao.PubFos;
import au.edu.dorbelia.uapply.model.dao.PubInst;
import au.edu.dorbelia.uapply.model.dao.UasCourse;
import au.edu.dorbelia.uapply.model.dao.UasCourseOffering;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class AppDatabaseHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "uapply20.sqlite";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on devices holding an older file,
     * and onUpgrade rebuilds every table from the assets. The CSVs are read only during create or
     * upgrade, so changed assets reach existing installs only after a bump.
     */
    private static final int VERSION = 8;
    private static final String TAG = "AppDBHelper";

    /**
     * Used only to open the CSV assets while the tables are populated.
     */
    private final Context mAppContext;

    public AppDatabaseHelper(Context appContext) {
        super(appContext, DB_NAME, null, VERSION);
        mAppContext = appContext;

        // Opening the database here makes onCreate or onUpgrade run during construction, on the
        // calling thread, so the whole CSV import finishes before the constructor returns. The
        // returned database object is not kept.
        this.getReadableDatabase();
    }

    /**
     * The step order follows the data each step reads. The linking passes read tables loaded
     * earlier, and setCourseInstRelationship joins on pub_campus.inst_id, which only
     * setCampusInstRelationship fills.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Create and populate pub_inst table
        initInstTable(db);

        // Create and populate pub_course table
        initPubCourseTable(db);

        // Create and populate pub_campus table
        initPubCampusTable(db);

        // Create and populate pub_fos table
        initPubFosTable(db);

        // Set campus > inst relationship
        setCampusInstRelationship(db);

        // Set course > inst relationship
        setCourseInstRelationship(db);

        // Create and populate uas_course table
        initUasCourseTable(db);

        // Create and populate uas_course_offering
        initUasCourseOffTable(db);

        // Set pub_course > uas_course relationship
        setPubCourseToUasCourseRelationship(db);

        // Set uas_course > offering relationship
        setOfferingToUasCourseRelationship(db);
    }

    /**
     * oldVersion and newVersion are ignored: any version change drops all six tables and rebuilds
     * them from the assets, so per-row state such as pub_course.favourite goes back to 0.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // IF EXISTS lets each drop succeed even when a table was never created, for example after
        // its create step failed.
        db.execSQL("DROP TABLE IF EXISTS " + "pub_course");
        db.execSQL("DROP TABLE IF EXISTS " + "pub_inst");
        db.execSQL("DROP TABLE IF EXISTS " + "pub_campus");
        db.execSQL("DROP TABLE IF EXISTS " + "pub_fos");
        db.execSQL("DROP TABLE IF EXISTS " + "uas_course");
        db.execSQL("DROP TABLE IF EXISTS " + "uas_course_offering");

        onCreate(db);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        if (!db.isReadOnly()) {
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

    /**
     * Initializes the database with data from pub-courses.csv
     */
    private void initPubCourseTable(SQLiteDatabase db) {
        // The CREATE TABLE runs inside the transaction, so a failure anywhere below commits
        // neither the table nor any of its rows. uni_id and uas_id stay NULL here and are filled
        // by later linking passes. uas_course does not exist yet, which SQLite accepts because it
        // does not require the referenced table to exist when the child table is created.
        try {
            db.beginTransaction();

            // Create table
            db.execSQL("CREATE TABLE pub_course(" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "code CHARACTER(20)," +
                    "name TEXT," +
                    "group_code TEXT," +
                    "pattern TEXT," +
                    "status TEXT," +
                    "offerings TEXT," +
                    "keywords TEXT," +
                    "cutoff REAL," +
                    "cutoff_note TEXT," +
                    "pub_campus_id CHARACTER(20)," +
                    "uas_code INTEGER," +
                    "fos_id INTEGER," +
                    "uni_id TEXT," +
                    "favourite INTEGER," +
                    "uas_id TEXT," +
                    "FOREIGN KEY(uni_id) REFERENCES pub_inst(_id) ON DELETE CASCADE," +
                    "FOREIGN KEY(uas_id) REFERENCES uas_course(_id)," +
                    "FOREIGN KEY(pub_campus_id) REFERENCES pub_campus(campus_id)" +
                    ");");

            // Open CSV file
            InputStreamReader isr = new InputStreamReader(mAppContext.getAssets().open("pub-courses.csv"));


            // Each String[] from the parser becomes one pub_course row. How the row's fields map
            // to values is left to PubCourse.parseFromCSV.
            List<String[]> data = CSVDataHelper.parseReader(isr);
            for (String[] line : data) {
                // Convert courses to objects
                PubCourse pubCourse = PubCourse.parseFromCSV(line);

                // Create database entry
                ContentValues values = new ContentValues();
                // Only CSV-derived columns and defaults are set. _id comes from AUTOINCREMENT.
                values.put("code", pubCourse.getCode());
                values.put("name", pubCourse.getTitle());
                values.put("group_code", pubCourse.getGroupCode());
                values.put("pattern", pubCourse.getAttendancePattern());
                values.put("status", pubCourse.getStatus());
                values.put("offerings", pubCourse.getOfferings());
                values.put("cutoff", "");
                values.put("cutoff_note", "");
                values.put("pub_campus_id", pubCourse.getCampusId());
                values.put("fos_id", pubCourse.getFosId());
                values.put("keywords", pubCourse.getKeywords());
                values.put("uas_code", pubCourse.getUasCode());
                values.put("favourite", 0); // Default not fav

                // insert signals a rejected row by returning -1 rather than throwing, so that row
                // is skipped and the loop continues.
                db.insert("pub_course", null, values);
            }

            // The transaction is marked successful before the reader is closed. If close throws,
            // the catch only logs the error and endTransaction still commits the rows.
            db.setTransactionSuccessful();
            isr.close();


        } catch (Exception e) {
            Log.e(TAG, "Error populating PubCourse data", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Creates and populates the pub_inst table from pub-inst.csv
     */
    private void initInstTable(SQLiteDatabase db) {
        // Column order here matters: setCampusInstRelationship reads this table with all columns
        // and takes _id from index 0 and inst_id from index 1. If opening, parsing or any
        // statement throws, setTransactionSuccessful is skipped and nothing from this step is
        // committed.
        try {
            db.beginTransaction();

            // Create table
            db.execSQL("CREATE TABLE pub_inst(" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "inst_id CHARACTER(20)," +
                    "name TEXT," +
                    "apply_dir INTEGER," +
                    "abbr TEXT" +
                    ");");

            // Open CSV file
            InputStreamReader isr = new InputStreamReader(mAppContext.getAssets().open("pub-inst.csv"));

            List<String[]> data = CSVDataHelper.parseReader(isr);

            for (String[] line : data) {
                PubInst pubInst = PubInst.parseFromCSV(line);

                ContentValues values = new ContentValues();
                values.put("inst_id", pubInst.getInstCode());
                values.put("name", pubInst.getInstName());
                // SQLite has no boolean type, so the direct-apply flag is stored as 1 or 0.
                values.put("apply_dir", pubInst.isDirect() ? 1 : 0);
                values.put("abbr", pubInst.getAbbr());

                db.insert("pub_inst", null, values);
            }

            db.setTransactionSuccessful();
            isr.close();
        } catch (Exception e) {
            Log.e(TAG, "Error populating PubInst data", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Creates and populates the pub_campus table from pub-campuses.csv
     */
    private void initPubCampusTable(SQLiteDatabase db) {
        // The UNIQUE constraint on campus_id lets it serve as the parent key of pub_course's
        // foreign key, because SQLite requires a parent key to be unique. A CSV row that repeats a
        // campus_id fails its insert and is dropped, so the first row with that id is kept.
        // inst_id stays NULL until setCampusInstRelationship runs, and that method reads
        // pub_inst_code by its position, index 2.
        try {
            db.beginTransaction();

            // Create table
            db.execSQL("CREATE TABLE pub_campus(" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "campus_id CHARACTER(20) UNIQUE," +
                    "pub_inst_code CHARACTER(10)," +
                    "name TEXT," +
                    "address TEXT," +
                    "latitude REAL," +
                    "longitude REAL," +
                    "inst_id INTEGER," +
                    "FOREIGN KEY(inst_id) REFERENCES pub_inst(_id) ON DELETE CASCADE" +
                    ");");

            // Open CSV file
            InputStreamReader isr = new InputStreamReader(mAppContext.getAssets().open("pub-campuses.csv"));

            List<String[]> data = CSVDataHelper.parseReader(isr);

            for (String[] lineAttrs : data) {
                PubCampus pubCampus = PubCampus.parseFromCSV(lineAttrs);

                ContentValues values = new ContentValues();
                values.put("campus_id", pubCampus.getCampusId());
                values.put("pub_inst_code", pubCampus.getInstCode());
                values.put("name", pubCampus.getName());
                values.put("address", pubCampus.getAddress());
                values.put("latitude", pubCampus.getLat());
                values.put("longitude", pubCampus.getLon());

                db.insert("pub_campus", null, values);
            }

            db.setTransactionSuccessful();
            isr.close();
        } catch (Exception e) {
            Log.e(TAG, "Error populating PubCampus data", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Creates and populates the pub_fos table from pub-fos.csv
     */
    private void initPubFosTable(SQLiteDatabase db) {
        // No linking pass touches this table, and pub_course.fos_id has no REFERENCES clause, so
        // nothing enforces that a course's fos_id exists here.
        try {
            db.beginTransaction();

            // Create table
            db.execSQL("CREATE TABLE pub_fos(" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "fos_id INTEGER," +
                    "desc TEXT" +
                    ");");

            // Open CSV file
            InputStreamReader isr = new InputStreamReader(mAppContext.getAssets().open("pub-fos.csv"));

            List<String[]> data = CSVDataHelper.parseReader(isr);
            for (String[] line : data) {
                PubFos pubFos = PubFos.parseFromCSV(line);

                ContentValues values = new ContentValues();
                values.put("fos_id", pubFos.getFosId());
                values.put("desc", pubFos.getDesc());

                db.insert("pub_fos", null, values);
            }

            db.setTransactionSuccessful();
            isr.close();
        } catch (Exception e) {
            Log.e(TAG, "Error populating PubFos data", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Creates and populates the uas_course table from uas_courses.csv
     */
    private void initUasCourseTable(SQLiteDatabase db) {
        // course_code is the value that both uas linking passes match against. Duplicates are not
        // prevented, and when several rows share a code, each pass keeps the _id of the last
        // matching row in list order.
        try {
            db.beginTransaction();

            // Create table
            db.execSQL("CREATE TABLE uas_course(" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "course_code CHARACTER(20)," +
                    "description TEXT," +
                    "status CHARACTER(1)" +
                    ");");

            // Open CSV file
            InputStreamReader isr = new InputStreamReader(mAppContext.getAssets().open("uas_courses.csv"));

            List<String[]> data = CSVDataHelper.parseReader(isr);
            for (String[] line : data) {
                UasCourse uasCourse = UasCourse.parseFromCSV(line);

                ContentValues values = new ContentValues();
                values.put("course_code", uasCourse.getCourseCode());
                values.put("description", uasCourse.getDesc());
                values.put("status", uasCourse.getStatus());

                db.insert("uas_course", null, values);
            }

            db.setTransactionSuccessful();
            isr.close();
        } catch (Exception e) {
            Log.e(TAG, "Error populating UasCourse data", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Creates and populates the uas_course_offering table from uas_course_offerings.csv
     */
    private void initUasCourseOffTable(SQLiteDatabase db) {
        // uas_course stays NULL at insert and is filled by setOfferingToUasCourseRelationship.
        // course_code is stored so that pass can find the parent row. Once foreign keys are on,
        // deleting a uas_course row removes its linked offerings.
        try {
            db.beginTransaction();

            // Create table
            db.execSQL("CREATE TABLE uas_course_offering(" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "offering_code CHARACTER(20)," +
                    "course_code CHARACTER(20)," +
                    "selectable INTEGER," +
                    "commencement_date TEXT," +
                    "closing_date_new TEXT," +
                    "closing_date_doc TEXT," +
                    "closing_date_changes TEXT," +
                    "uas_course TEXT," +
                    "FOREIGN KEY(uas_course) REFERENCES " +
                    "uas_course(_id) ON DELETE CASCADE" +
                    ");");

            // Open CSV file
            InputStreamReader isr = new InputStreamReader(mAppContext.getAssets().open("uas_course_offerings.csv"));

            List<String[]> data = CSVDataHelper.parseReader(isr);
            for (String[] line : data) {
                UasCourseOffering uasCourseOffering = UasCourseOffering.parseFromCSV(line);

                ContentValues values = new ContentValues();
                values.put("offering_code", uasCourseOffering.getOffCode());
                values.put("course_code", uasCourseOffering.getCourseCode());
                // Stored as 1 or 0 for the same reason as apply_dir.
                values.put("selectable", uasCourseOffering.isSelectable() ? 1 : 0);
                values.put("commencement_date", uasCourseOffering.getCommDate());
                values.put("closing_date_new", uasCourseOffering.getCloseNew());
                values.put("closing_date_doc", uasCourseOffering.getCloseDoc());
                values.put("closing_date_changes", uasCourseOffering.getCloseChg());

                db.insert("uas_course_offering", null, values);
            }

            db.setTransactionSuccessful();
            isr.close();
        } catch (Exception e) {
            Log.e(TAG, "Error populating UasCourseOffering data", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Populate the PubCampus table's relationship with the PubInst table.
     * (I.e. populate the inst_id field in pub_campus, based on the pub_inst_code field)
     */
    private void setCampusInstRelationship(SQLiteDatabase db) {
        // Get institution entries
        Cursor cursor = db.query("pub_inst",
                null,
                null,
                null,
                null,
                null,
                null);

        // Passing null as the column list returns every column in table order, so index 0 is _id
        // and index 1 is inst_id, following the CREATE TABLE in initInstTable; reordering that
        // schema would change these reads. The queries in this method run before and outside the
        // try, so a failing query propagates out of onCreate instead of being logged.
        List<PubInst> insts = new ArrayList<>();
        while (cursor.moveToNext()) {
            int id = cursor.getInt(0);
            String instCode = cursor.getString(1);

            PubInst inst = new PubInst();
            inst.setId(id);
            inst.setInstCode(instCode);

            insts.add(inst);
        }

        cursor.close();

        // Get campuses entries
        cursor = db.query("pub_campus",
                null,
                null,
                null,
                null,
                null,
                null);

        List<PubCampus> campuses = new ArrayList<>();
        while (cursor.moveToNext()) {
            int id = cursor.getInt(0);
            // Index 2 is pub_inst_code in pub_campus's column order (_id, campus_id,
            // pub_inst_code, ...).
            String instCode = cursor.getString(2);

            PubCampus campus = new PubCampus();
            campus.setId(id);
            campus.setInstCode(instCode);

            campuses.add(campus);
        }

        cursor.close();

        // Set relationships
        try {
            // Both lists are fully read and their cursors closed before any update runs.
            db.beginTransaction();

            ContentValues values = new ContentValues();

            // The nested scan compares every campus with every institution, which costs campuses ×
            // institutions comparisons. Each match issues its own update, so if two institutions
            // share a code, the later one in list order wins. Example: a campus with pub_inst_code
            // A1, and an institution at _id 3 whose inst_id is A1, gives that campus inst_id 3. A
            // campus with no match keeps inst_id NULL.
            for (int i = 0; i < campuses.size(); i++) {
                for (int j = 0; j < insts.size(); j++) {
                    if (campuses.get(i).getInstCode().equals(insts.get(j).getInstCode())) {
                        values.put("inst_id", insts.get(j).getId());

                        db.update("pub_campus", values,
                                "_id = ?",
                                new String[]{campuses.get(i).getId().toString()});

                        // One ContentValues serves every update and is emptied after each, so it
                        // never holds more than the single column being set.
                        values.clear();
                    }
                }
            }

            // All link updates commit together here; an exception in the loop means none of them
            // are committed.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "Error setting campus > inst relationship", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Populate PubCourse table's relationship with PubInst
     * (I.e. populate the uni_id field in pub_course with the institution of its campus)
     */
    private void setCourseInstRelationship(SQLiteDatabase db) {
        // Get campus entries
        Cursor cursor = db.rawQuery("SELECT c.campus_id, i._id" +
                        " FROM pub_campus AS c " +
                        "INNER JOIN pub_inst AS i " +
                        "ON c.inst_id = i._id"
                , null);

        // The INNER JOIN returns only campuses whose inst_id was set by setCampusInstRelationship,
        // so this pass depends on that one having run. Courses on an unlinked campus keep uni_id
        // NULL. Because the join condition makes i._id equal c.inst_id, the second column is the
        // campus's institution id.
        List<PubCampus> campuses = new ArrayList<>();
        while (cursor.moveToNext()) {
            String campusId = cursor.getString(0);
            int instId = cursor.getInt(1);
            campuses.add(new PubCampus(campusId, instId));
        }

        cursor.close();

        // Get course entries
        cursor = db.rawQuery("SELECT _id, pub_campus_id FROM pub_course", null);

        // pub_campus_id holds the campus code text taken from the CSV, not pub_campus._id, so
        // courses are matched to campuses by code.
        List<PubCourse> courses = new ArrayList<>();
        while (cursor.moveToNext()) {
            int id = cursor.getInt(0);
            String campusCode = cursor.getString(1);
            courses.add(new PubCourse(id, campusCode));
        }

        cursor.close();

        // Set relationship
        try {
            db.beginTransaction();

            ContentValues values = new ContentValues();

            // Example: a course whose pub_campus_id is C1, where campus C1 links to institution
            // _id 4, gets uni_id 4. This uses the same all-pairs scan and last-match-wins rule as
            // the campus pass.
            for (int i = 0; i < courses.size(); i++) {
                for (int j = 0; j < campuses.size(); j++) {
                    if (courses.get(i).getCampusId().equals(campuses.get(j).getCampusId())) {
                        values.put("uni_id", campuses.get(j).getInstId());

                        db.update("pub_course", values,
                                "_id = ?",
                                new String[]{courses.get(i).getId().toString()});

                        values.clear();
                    }
                }
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "Error setting course > campus relationship", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Populates the pub_course relationship with uas_course (sets the uas_id field of pub_course by
     * matching its code field with the course_code field of uas_course)
     */
    private void setPubCourseToUasCourseRelationship(SQLiteDatabase db) {

        // Get UasCourses
        Cursor cursor = db.query("uas_course",
                new String[]{
                        "_id",
                        "course_code"
                },
                null,
                null,
                null,
                null,
                null);

        // Only _id and course_code are requested, so indexes 0 and 1 follow this projection rather
        // than the table's column order.
        List<UasCourse> uasCourses = new ArrayList<>();

        while (cursor.moveToNext()) {
            UasCourse uasCourse = new UasCourse();
            uasCourse.setId(cursor.getInt(0));
            uasCourse.setCourseCode(cursor.getString(1));

            uasCourses.add(uasCourse);
        }

        cursor.close();

        // Get PubCourses
        cursor = db.query("pub_course",
                new String[]{
                        "_id",
                        "code"
                },
                null,
                null,
                null,
                null,
                null);

        List<PubCourse> pubCourses = new ArrayList<>();
        while (cursor.moveToNext()) {
            PubCourse pubCourse = new PubCourse();
            pubCourse.setId(cursor.getInt(0));
            pubCourse.setCode(cursor.getString(1));

            pubCourses.add(pubCourse);
        }

        cursor.close();

        // Set relationship
        try {
            db.beginTransaction();

            ContentValues values = new ContentValues();

            // pub_course.code is matched against uas_course.course_code. Example: a pub_course
            // with code 1234, and a uas_course row at _id 7 whose course_code is 1234, gets uas_id
            // 7. Unmatched courses keep uas_id NULL.
            for (int i = 0; i < pubCourses.size(); i++) {
                for (int j = 0; j < uasCourses.size(); j++) {
                    if (pubCourses.get(i).getCode().equals(uasCourses.get(j).getCourseCode())) {
                        values.put("uas_id", uasCourses.get(j).getId());

                        db.update("pub_course", values,
                                "_id = ?",
                                new String[]{pubCourses.get(i).getId().toString()});

                        values.clear();
                    }
                }
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "Error setting pub_course > uas_course relationship", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Sets the uas_course field of each uas_course_offering by matching course codes
     */
    private void setOfferingToUasCourseRelationship(SQLiteDatabase db) {
        // Get UasCourses
        Cursor cursor = db.query("uas_course",
                new String[]{
                        "_id",
                        "course_code"
                },
                null,
                null,
                null,
                null,
                null);

        List<UasCourse> uasCourses = new ArrayList<>();

        while (cursor.moveToNext()) {
            UasCourse uasCourse = new UasCourse();
            uasCourse.setId(cursor.getInt(0));
            uasCourse.setCourseCode(cursor.getString(1));

            uasCourses.add(uasCourse);
        }

        cursor.close();

        // Get UasCourseOfferings
        cursor = db.query("uas_course_offering",
                new String[]{
                        "_id",
                        "course_code"
                },
                null,
                null,
                null,
                null,
                null);

        // Offerings hold only the plain course_code from the CSV, and this pass turns it into the
        // matching uas_course _id.
        List<UasCourseOffering> uasCourseOfferings = new ArrayList<>();

        while (cursor.moveToNext()) {
            UasCourseOffering uasCourseOffering = new UasCourseOffering();
            uasCourseOffering.setId(cursor.getInt(0));
            uasCourseOffering.setCourseCode(cursor.getString(1));

            uasCourseOfferings.add(uasCourseOffering);
        }

        cursor.close();

        // Set relationship
        try {
            db.beginTransaction();

            ContentValues values = new ContentValues();

            // Example: every offering whose course_code is 1234 gets the _id of the uas_course row
            // with that code, say 7. An offering whose course_code matches no row keeps uas_course
            // NULL, so a cascading delete never reaches it.
            for (int i = 0; i < uasCourseOfferings.size(); i++) {
                for (int j = 0; j < uasCourses.size(); j++) {
                    if (uasCourseOfferings.get(i).getCourseCode().equals(uasCourses.get(j).getCourseCode())) {
                        values.put("uas_course", uasCourses.get(j).getId());

                        db.update("uas_course_offering", values,
                                "_id = ?",
                                new String[]{uasCourseOfferings.get(i).getId().toString()});

                        values.clear();
                    }
                }
            }

            // All offering links commit together; any exception in the loop leaves none of them
            // committed.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "Error setting course > offering relationship", e);
        } finally {
            db.endTransaction();
        }
    }
}
