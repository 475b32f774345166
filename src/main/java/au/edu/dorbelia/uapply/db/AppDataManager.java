/*
 * Wraps the app's local SQLite database in one shared instance. The read methods query the
 * pub_course, pub_inst, pub_campus, pub_fos and uas tables and copy cursor rows into model objects
 * by column position. The qryUpdate methods upsert fetched lists, each inside one transaction:
 * they read the stored key codes first, then update rows whose code exists and insert the rest.
 * Foreign ids are looked up from rows already stored, so write institutions before campuses,
 * campuses before courses, and uas courses before their offerings. qryFilteredPubCourses relies on
 * whereArgsBuilder and whereArgValues numbering and ordering bind parameters identically.
 */
package au.edu.dorbelia.uapply.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import au.edu.dorbelia.uapply.model.dao.PubCampus;
import au.edu.dorbelia.uapply.model.dao.PubCourse;
import au.edu.dorbelia.uapply.model.dao.PubFos;
import au.edu.dorbelia.uapply.model.dao.PubInst;
import au.edu.dorbelia.uapply.model.dao.UasCourse;
import au.edu.dorbelia.uapply.model.dao.UasCourseOffering;

import java.util.ArrayList;
import java.util.List;

public class AppDataManager {
    /**
     * Log tag used by the upsert methods when they catch an exception and roll back.
     */
    private static final String TAG = "AppDataManager";
    /**
     * Created lazily by get and then returned to every later caller, so all callers share one
     * helper and one database.
     */
    private static AppDataManager sDataManager;
    /**
     * Each method asks this helper for a readable or writable handle per call rather than keeping
     * one in a field.
     */
    private AppDatabaseHelper mDbHelper;

    /**
     * For local database. Singleton design pattern.
     */
    private AppDataManager(Context context) {
        this.mDbHelper = new AppDatabaseHelper(context);
    }

    /**
     * The first call builds the instance from the caller's application context, so a non-null
     * context is required then. Later calls return the same instance and never touch their context
     * argument.
     */
    public static AppDataManager get(Context context) {
        if (sDataManager == null) {
            sDataManager = new AppDataManager(context.getApplicationContext());
        }
        return sDataManager;
    }

    // Method to deal with any custom query to local prepopulated database
    public List<PubCourse> queryPubCourses() {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        // With p.*, i.*, c* selected, positions follow table order. The reads below assume
        // pub_course fills columns 0–15, pub_inst 16–20 and pub_campus from 21, so adding or
        // reordering a column in any of these tables shifts every index. The inner joins drop any
        // course whose campus or institution row is missing.
        String sql = "SELECT p.*, i.*, c.* FROM pub_course AS p " +
                "INNER JOIN pub_campus AS c ON p.pub_campus_id = c.campus_id " +
                "INNER JOIN pub_inst AS i ON p.uni_id = i._id";
        Cursor cursor = db.rawQuery(sql, null);
        List<PubCourse> courses = new ArrayList<>();

        // moveToFirst returns false on an empty result, so the do-while never reads a missing row
        // and an empty list is returned.
        if (cursor.moveToFirst()) {
            do {
                PubCourse pubCourse = new PubCourse();
                pubCourse.setId(cursor.getInt(0));
                pubCourse.setCode(cursor.getString(1));
                pubCourse.setTitle(cursor.getString(2));
                pubCourse.setGroupCode(cursor.getString(3));
                // Only some course columns are copied: code and title from 1–2, group code 3,
                // campus code 10, uas id 11 and keywords 7. Indexes 4–6, 8, 9, 12, 13 and 15 are
                // not read here; qryUrl reads 4 separately.
                pubCourse.setCampusId(cursor.getString(10));
                pubCourse.setUasCode(cursor.getInt(11));
                pubCourse.setKeywords(cursor.getString(7));
                // Index 14 is the favourite flag that qrySetFavourite writes; only a stored 1
                // counts as favourite, and any other value gives false.
                if (cursor.getInt(14) == 1) {
                    pubCourse.setFavourite(true);
                } else {
                    pubCourse.setFavourite(false);
                }

                PubInst inst = new PubInst();
                // Institution columns start at 16, matching qryInstitutions' 0–4 shifted by 16.
                // Index 19 is therefore the column qryInstitutions reads at 3 for the direct flag.
                inst.setId(cursor.getInt(16));
                inst.setInstCode(cursor.getString(17));
                inst.setInstName(cursor.getString(18));
                if (cursor.getInt(19) == 1) {
                    inst.setDirect(true);
                } else {
                    inst.setDirect(false);
                }
                inst.setAbbr(cursor.getString(20));
                pubCourse.setInst(inst);

                PubCampus campus = new PubCampus();
                // Campus fields come from 21–25. Latitude and longitude are not copied here, so
                // only qryCampuses, qryCampus and qryCampusJoinInst fill them.
                campus.setId(cursor.getInt(21));
                campus.setCampusId(cursor.getString(22));
                campus.setInstCode(cursor.getString(23));
                campus.setName(cursor.getString(24));
                campus.setAddress(cursor.getString(25));
                pubCourse.setCampus(campus);

                courses.add(pubCourse);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return courses;
    }

    // Query PubCourses which are courses participating in UAC direct apply system
    public List<PubCourse> qryParticipatingCourses(boolean flag) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        String sql;
        if (flag) {
            // The uas_course join adds no selected columns because only p, i and c are selected,
            // so every index below matches queryPubCourses.
            sql = "SELECT p.*, i.*, c.* FROM pub_course AS p " +
                    "INNER JOIN pub_campus AS c ON p.pub_campus_id = c.campus_id " +
                    "INNER JOIN pub_inst AS i ON p.uni_id = i._id " +
                    "INNER JOIN uas_course AS u ON p.uas_id = u._id " +
                    "WHERE favourite = 1 " +
                    "AND p.status = 'C' " +
                    "AND uni_id IN (SELECT _id FROM pub_inst WHERE apply_dir = 0)";
        } else {
            sql = "SELECT p.*, i.*, c.* FROM pub_course AS p " +
                    "INNER JOIN pub_campus AS c ON p.pub_campus_id = c.campus_id " +
                    "INNER JOIN pub_inst AS i ON p.uni_id = i._id " +
                    "INNER JOIN uas_course AS u ON p.uas_id = u._id " +
                    "WHERE p.status = 'C' " +
                    "AND uni_id IN (SELECT _id FROM pub_inst WHERE apply_dir = 0)";
        }
        Cursor cursor = db.rawQuery(sql, null);
        List<PubCourse> courses = new ArrayList<>();

        if(cursor.moveToFirst()){
            do{
                PubCourse pubCourse = new PubCourse();
                pubCourse.setId(cursor.getInt(0));
                pubCourse.setCode(cursor.getString(1));
                pubCourse.setTitle(cursor.getString(2));
                pubCourse.setGroupCode(cursor.getString(3));
                pubCourse.setCampusId(cursor.getString(10));
                pubCourse.setUasCode(cursor.getInt(11));
                pubCourse.setKeywords(cursor.getString(7));
                pubCourse.setFavourite(cursor.getInt(14) == 1);

                PubInst inst = new PubInst();
                inst.setId(cursor.getInt(16));
                inst.setInstCode(cursor.getString(17));
                inst.setInstName(cursor.getString(18));
                inst.setDirect(cursor.getInt(19) == 1);
                inst.setAbbr(cursor.getString(20));
                pubCourse.setInst(inst);

                PubCampus campus = new PubCampus();
                campus.setId(cursor.getInt(21));
                campus.setCampusId(cursor.getString(22));
                campus.setInstCode(cursor.getString(23));
                campus.setName(cursor.getString(24));
                campus.setAddress(cursor.getString(25));
                pubCourse.setCampus(campus);

                courses.add(pubCourse);
            }while (cursor.moveToNext());
        }
        cursor.close();

        return courses;
    }

    // Query Institutions
    public List<PubInst> qryInstitutions () {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor cursor = db.query("pub_inst", null, null, null, null, null, "apply_dir ASC");
        List<PubInst> list = new ArrayList<>();

        if (cursor.moveToNext()) {
            do {
                PubInst inst = new PubInst();
                inst.setId(cursor.getInt(0));
                inst.setInstCode(cursor.getString(1));
                inst.setInstName(cursor.getString(2));
                if (cursor.getInt(3) == 1) {
                    inst.setDirect(true);
                } else {
                    inst.setDirect(false);
                }
                inst.setAbbr(cursor.getString(4));
                list.add(inst);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return list;
    }

    // Query to set favourite
    public void qrySetFavourite(String id, int num) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("favourite", num);
        db.update("pub_course", values, "_id = ?", new String[]{id});
    }

    // Query to get favourite records
    public List<PubCourse> qryFavouriteCourses() {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        String sql = "SELECT p.*, i.*, c.* FROM pub_course AS p " +
                "INNER JOIN pub_campus AS c ON p.pub_campus_id = c.campus_id " +
                "INNER JOIN pub_inst AS i ON p.uni_id = i._id " +
                "WHERE favourite = 1";
        Cursor cursor = db.rawQuery(sql, null);
        List<PubCourse> courses = new ArrayList<>();

        if (cursor.moveToFirst()) {
            do {
                PubCourse pubCourse = new PubCourse();
                pubCourse.setId(cursor.getInt(0));
                pubCourse.setCode(cursor.getString(1));
                pubCourse.setTitle(cursor.getString(2));
                pubCourse.setGroupCode(cursor.getString(3));
                pubCourse.setCampusId(cursor.getString(10));
                pubCourse.setUasCode(cursor.getInt(11));
                pubCourse.setFavourite(true);

                PubInst inst = new PubInst();
                inst.setId(cursor.getInt(16));
                inst.setInstCode(cursor.getString(17));
                inst.setInstName(cursor.getString(18));
                if (cursor.getInt(19) == 1) {
                    inst.setDirect(true);
                } else {
                    inst.setDirect(false);
                }
                inst.setAbbr(cursor.getString(20));
                pubCourse.setInst(inst);

                PubCampus campus = new PubCampus();
                campus.setId(cursor.getInt(21));
                campus.setCampusId(cursor.getString(22));
                campus.setInstCode(cursor.getString(23));
                campus.setName(cursor.getString(24));
                campus.setAddress(cursor.getString(25));
                pubCourse.setCampus(campus);

                courses.add(pubCourse);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return courses;
    }

    // Query to get FOS
    public List<PubFos> qryFos () {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor cursor = db.query("pub_fos", null, null, null, null, null, "desc ASC");
        List<PubFos> list = new ArrayList<>();

        while (cursor.moveToNext()) {
            PubFos fos = new PubFos();
            fos.setId(cursor.getInt(0));
            fos.setFosId(cursor.getInt(1));
            fos.setDesc(cursor.getString(2));
            list.add(fos);
        }

        cursor.close();
        return list;
    }

    // Method to get course URL
    public String qryUrl (String id) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor cursor = db.query("pub_course", null, "_id = ?", new String[] {id}, null, null, null);
        String url = "";

        if (cursor.moveToFirst()) {
            url = cursor.getString(4);
        }
        cursor.close();

        // replaceAll takes a regex, but neither pattern holds metacharacters, so both match
        // literally. Every > in the value is removed, not only the one closing the tag.
        url = url.replaceAll("<a href=", "");
        url = url.replaceAll(">", "");
        return  url;
    }

    // Method to get campus
    public List<PubCampus> qryCampuses () {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor cursor = db.query("pub_campus", null, null, null, null, null, null);
        List<PubCampus> list = new ArrayList<>();

        while (cursor.moveToNext()) {
            PubCampus campus = new PubCampus();
            campus.setId(cursor.getInt(0));
            campus.setCampusId(cursor.getString(1));
            campus.setInstCode(cursor.getString(2));
            campus.setName(cursor.getString(3));
            campus.setAddress(cursor.getString(4));
            campus.setLat(cursor.getDouble(5));
            campus.setLon(cursor.getDouble(6));
            list.add(campus);
        }

        cursor.close();
        return list;
    }


    /**
     * Loads every uas_course row. The upsert methods use the list as an in-memory lookup from
     * course code to _id, taken once before their transactions start.
     */
    private List<UasCourse> qryUasCourse () {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor cursor = db.query("uas_course", null, null, null, null, null, null);
        List<UasCourse> list = new ArrayList<>();

        while (cursor.moveToNext()) {
            UasCourse uasCourse = new UasCourse();
            uasCourse.setId(cursor.getInt(0));
            uasCourse.setCourseCode(cursor.getString(1));
            uasCourse.setDesc(cursor.getString(2));
            uasCourse.setStatus(cursor.getString(3));
            list.add(uasCourse);
        }

        cursor.close();
        return list;
    }

    // Method to query corresponding UasCourse using courseCode
    public UasCourse qryUasCourseByCode(String code) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor cursor = db.query("uas_course", null, "course_code = ?", new String[] {code}, null, null, null);
        UasCourse uasCourse = new UasCourse();

        if (cursor.moveToFirst()) {
            uasCourse.setId(cursor.getInt(0));
            uasCourse.setCourseCode(cursor.getString(1));
            uasCourse.setDesc(cursor.getString(2));
            uasCourse.setStatus(cursor.getString(3));
        }

        cursor.close();
        return uasCourse;
    }

    // Method to get UasCourseOffering using couseCode
    public List<UasCourseOffering> qryUasOfferingByCode(String code) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor cursor = db.query("uas_course_offering", null, "course_code = ?", new String[] {code}, null, null, null);
        List<UasCourseOffering> list = new ArrayList<>();

        while(cursor.moveToNext()) {
            UasCourseOffering off = new UasCourseOffering();
            off.setId(cursor.getInt(0));
            off.setOffCode(cursor.getString(1));
            off.setCourseCode(cursor.getString(2));
            off.setSelectable(cursor.getInt(3) == 1);
            off.setCommDate(cursor.getString(4));
            off.setCloseNew(cursor.getString(5));
            off.setCloseDoc(cursor.getString(6));
            off.setCloseChg(cursor.getString(7));
            list.add(off);
        }

        cursor.close();
        return list;
    }

    // Method to query all campuses joining with inst
    public List<PubCampus> qryCampusJoinInst() {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        String sql = "SELECT c.*, i.apply_dir, i.name " +
                "FROM pub_campus AS c " +
                "INNER JOIN pub_inst AS i ON c.inst_id = i._id";
        Cursor cursor = db.rawQuery(sql, null);
        List<PubCampus> campuses = new ArrayList<>();

        while(cursor.moveToNext()) {
            PubCampus campus = new PubCampus();
            campus.setId(cursor.getInt(0));
            campus.setCampusId(cursor.getString(1));
            campus.setInstCode(cursor.getString(2));
            campus.setName(cursor.getString(3));
            campus.setAddress(cursor.getString(4));
            campus.setLat(cursor.getDouble(5));
            campus.setLon(cursor.getDouble(6));

            PubInst inst = new PubInst();
            if (cursor.getInt(8) == 1) {
                inst.setDirect(true);
            } else {
                inst.setDirect(false);
            }
            inst.setInstName(cursor.getString(9));
            campus.setInst(inst);

            campuses.add(campus);
        }

        cursor.close();
        return campuses;
    }

    // Method to query PubCampus
    public List<PubCampus> qryCampus(String id) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor cursor = db.query("pub_campus", null, "inst_id = ?", new String[] {id}, null, null, null);
        List<PubCampus> campuses = new ArrayList<>();

        while (cursor.moveToNext()) {
            PubCampus campus = new PubCampus();
            campus.setId(cursor.getInt(0));
            campus.setCampusId(cursor.getString(1));
            campus.setInstCode(cursor.getString(2));
            campus.setName(cursor.getString(3));
            campus.setAddress(cursor.getString(4));
            campus.setLat(cursor.getDouble(5));
            campus.setLon(cursor.getDouble(6));
            campuses.add(campus);
        }

        cursor.close();
        return campuses;
    }

    /**
     * Key list for qryUpdateWcmsInst's update-or-insert choice. In pub_inst the inst_id column
     * holds the institution code, while pub_campus.inst_id holds an institution _id.
     */
    private List<String> qryInstCode () {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor cursor = db.query("pub_inst", new String[] {"inst_id"}, null, null, null, null, null);
        List<String> list = new ArrayList<>();

        while (cursor.moveToNext()) {
            list.add(cursor.getString(0));
        }
        cursor.close();

        return list;
    }

    /**
     * Every stored campus_id; qryUpdateWcmsCampus checks incoming campuses against it to choose
     * update or insert.
     */
    public List<String> qryCampusCode () {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor cursor = db.query("pub_campus", new String[] {"campus_id"}, null, null, null, null, null);
        List<String> list = new ArrayList<>();

        while (cursor.moveToNext()) {
            list.add(cursor.getString(0));
        }
        cursor.close();

        return list;
    }

    /**
     * Every stored course code; qryUpdateWcmsCourse checks incoming courses against it to choose
     * update or insert.
     */
    public List<String> qryPubCourseCode () {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor cursor = db.query("pub_course", new String[] {"code"}, null, null, null, null, null);
        List<String> list = new ArrayList<>();

        while (cursor.moveToNext()) {
            list.add(cursor.getString(0));
        }
        cursor.close();

        return list;
    }

    /**
     * Every stored uas course_code; qryUpdateUasCourse checks against it and back-links pub_course
     * only for codes not in it.
     */
    public List<String> qryUasCourseCode () {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor cursor = db.query("uas_course", new String[] {"course_code"}, null, null, null, null, null);
        List<String> list = new ArrayList<>();

        while (cursor.moveToNext()) {
            list.add(cursor.getString(0));
        }
        cursor.close();

        return list;
    }

    /**
     * Every stored offering_code; qryUpdateUasCourseOffering checks against it to choose update or
     * insert.
     */
    public List<String> qryUasOfferingsCode () {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor cursor = db.query("uas_course_offering", new String[] {"offering_code"}, null, null, null, null, null);
        List<String> list = new ArrayList<>();

        while (cursor.moveToNext()) {
            list.add(cursor.getString(0));
        }
        cursor.close();

        return list;
    }

    /**
     * Upserts institutions keyed by code. A code already in pub_inst is updated in place, so its
     * _id and campus links survive; a new code is inserted. The code list is read once before the
     * loop and does not see rows this call inserts. Any exception is logged,
     * setTransactionSuccessful is skipped, and endTransaction rolls back every row of the call
     * without telling the caller.
     */
    public void qryUpdateWcmsInst (List<PubInst> list) {
        List<String> instCodeList = qryInstCode();
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        try {
            db.beginTransaction();
            for (int i = 0; i < list.size(); i++) {
                ContentValues cv = new ContentValues();
                cv.put("inst_id", list.get(i).getInstCode());
                cv.put("name", list.get(i).getInstName());
                // Direct is stored as 1 or 0, matching the == 1 checks in every reader.
                cv.put("apply_dir", list.get(i).isDirect() ? 1 : 0);
                cv.put("abbr", list.get(i).getAbbr());
                if (instCodeList.contains(list.get(i).getInstCode())) {
                    db.update("pub_inst", cv, "inst_id = ?", new String[] {list.get(i).getInstCode()});
                } else {
                    db.insert("pub_inst", null, cv);
                }
                cv.clear();
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "Error updating pubInst data", e);
        } finally {
            db.endTransaction();
        }

    }

    /**
     * Upserts campuses keyed by campus_id. Each campus is linked by matching its institution code
     * with pub_inst rows read before the transaction, so run qryUpdateWcmsInst first for new
     * institutions. With no match, inst_id stays out of cv: an update keeps the old link, and an
     * insert leaves the column to its table default. If codes repeat, the last match in apply_dir
     * order wins.
     */
    public void qryUpdateWcmsCampus(List<PubCampus> pubCampuses) {
        List<String> campusCode = qryCampusCode();
        List<PubInst> insts = qryInstitutions();
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        try {
            db.beginTransaction();
            for (int i = 0; i < pubCampuses.size(); i++) {
                ContentValues cv = new ContentValues();
                cv.put("campus_id", pubCampuses.get(i).getCampusId());
                cv.put("pub_inst_code", pubCampuses.get(i).getInstCode());
                cv.put("name", pubCampuses.get(i).getName());
                cv.put("address", pubCampuses.get(i).getAddress());
                // Latitude and longitude land in the columns that qryCampuses and qryCampus read
                // back at 5 and 6.
                cv.put("latitude", pubCampuses.get(i).getLat());
                cv.put("longitude", pubCampuses.get(i).getLon());
                for (int j = 0; j < insts.size(); j++) {
                    // getInstCode must be non-null here. A null throws, and the catch logs it and
                    // rolls back the whole batch.
                    if (pubCampuses.get(i).getInstCode().equals(insts.get(j).getInstCode())) {
                        cv.put("inst_id", insts.get(j).getId());
                    }
                }
                if (campusCode.contains(pubCampuses.get(i).getCampusId())) {
                    db.update("pub_campus", cv, "campus_id = ?", new String[] {pubCampuses.get(i).getCampusId()});
                } else {
                    db.insert("pub_campus", null, cv);
                }
                cv.clear();
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "Error updating pubCampus data", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Upserts courses keyed by code. uas_id comes from the uas_course list read before the
     * transaction. pub_campus_id and uni_id come from the stored pub_campus row with the course's
     * campus code, so campuses must be written first, and a missing campus leaves both columns
     * out. Columns not put in cv, such as favourite, keep their stored values on update, so a
     * refresh keeps favourites.
     */
    public void qryUpdateWcmsCourse(List<PubCourse> pubCourses) {
        List<String> pubCourseCode = qryPubCourseCode();
        List<UasCourse> uasCourses = qryUasCourse();
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        try {
            db.beginTransaction();
            for (int i = 0; i < pubCourses.size(); i++) {
                ContentValues cv = new ContentValues();
                cv.put("code", pubCourses.get(i).getCode());
                cv.put("name", pubCourses.get(i).getTitle());
                cv.put("group_code", pubCourses.get(i).getGroupCode());
                cv.put("pattern", pubCourses.get(i).getAttendancePattern());
                cv.put("status", pubCourses.get(i).getStatus());
                cv.put("offerings", pubCourses.get(i).getOfferings());
                cv.put("fos_id", pubCourses.get(i).getFosId());
                for (int j = 0; j < uasCourses.size(); j++) {
                    // The last uas course with an equal code wins. Without a match, uas_id is
                    // omitted, and qryUpdateUasCourse can fill it in later.
                    if (pubCourses.get(i).getCode().equals(uasCourses.get(j).getCourseCode())) {
                        cv.put("uas_id", uasCourses.get(j).getId());
                    }
                }
                // query to get PubCampus.campus_id
                String sql1 = "SELECT campus_id FROM pub_campus WHERE campus_id = ?";
                // This lookup returns the same code it searches for, so it only confirms that the
                // campus exists; pub_campus_id is set only when it does.
                Cursor cursor1 = mDbHelper.getReadableDatabase().rawQuery(sql1, new String[] {pubCourses.get(i).getCampusId()});
                if (cursor1.moveToFirst()) {
                    cv.put("pub_campus_id", cursor1.getString(0));
                }
                cursor1.close();
                // query PubCampus.inst_id
                String sql2 = "SELECT inst_id FROM pub_campus WHERE campus_id = ?";
                // uni_id takes pub_campus.inst_id, the institution _id written by
                // qryUpdateWcmsCampus. The readers' joins compare it with pub_inst._id.
                Cursor cursor2 = mDbHelper.getReadableDatabase().rawQuery(sql2, new String[] {pubCourses.get(i).getCampusId()});
                if (cursor2.moveToFirst()) {
                    cv.put("uni_id", cursor2.getInt(0));
                }
                cursor2.close();

                if (pubCourseCode.contains(pubCourses.get(i).getCode())) {
                    db.update("pub_course", cv, "code = ?", new String[] {pubCourses.get(i).getCode()});
                } else {
                    db.insert("pub_course", null, cv);
                }
                cv.clear();
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "Error updating pubCourse data", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Upserts uas courses keyed by course_code. For each newly inserted one, it reads back the
     * generated _id and writes it into uas_id of the pub_course with the same code. Pub courses
     * stored before their uas course thus get linked, while existing uas courses are only updated,
     * not relinked.
     */
    public void qryUpdateUasCourse(List<UasCourse> uasCourses) {
        List<String> uasCourseCode = qryUasCourseCode();
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        try {
            db.beginTransaction();
            for (int i = 0; i < uasCourses.size(); i++) {
                ContentValues cv = new ContentValues();
                cv.put("course_code", uasCourses.get(i).getCourseCode());
                cv.put("description", uasCourses.get(i).getDesc());
                cv.put("status", uasCourses.get(i).getStatus());
                if (uasCourseCode.contains(uasCourses.get(i).getCourseCode())) {
                    db.update("uas_course", cv, "course_code = ?", new String[] {uasCourses.get(i).getCourseCode()});
                } else {
                    db.insert("uas_course", null, cv);
                    // cv is emptied so that the pub_course update below writes only uas_id and not
                    // the uas_course columns.
                    cv.clear();
                    // new added uasCourse, need to set the corresponding pubCourse
                    String sql = "SELECT _id FROM uas_course WHERE course_code = ?";
                    Cursor cursor = mDbHelper.getReadableDatabase().rawQuery(sql, new String[] {uasCourses.get(i).getCourseCode()});
                    if (cursor.moveToFirst()) {
                        cv.put("uas_id", cursor.getInt(0));
                        // The update matches pub_course.code against the uas course_code, the same
                        // pairing qryUpdateWcmsCourse uses when it sets uas_id.
                        db.update("pub_course", cv, "code = ?", new String[]{uasCourses.get(i).getCourseCode()});
                    }
                    cursor.close();
                }
                cv.clear();
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "Error updating uasCourse data", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Upserts offerings keyed by offering_code. Existing rows get their columns refreshed but keep
     * their uas_course link. Only new rows are linked, by matching course_code against the
     * uas_course list read before the transaction, so run qryUpdateUasCourse first. Without a
     * match, the link column is left out of the insert.
     */
    public void qryUpdateUasCourseOffering(List<UasCourseOffering> uasCourseOfferings) {
        List<String> uasCourseOffCode = qryUasOfferingsCode();
        List<UasCourse> uasCourses = qryUasCourse();
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        try {
            db.beginTransaction();
            for (int i = 0; i < uasCourseOfferings.size(); i++) {
                ContentValues cv = new ContentValues();
                cv.put("course_code", uasCourseOfferings.get(i).getCourseCode());
                cv.put("offering_code", uasCourseOfferings.get(i).getOffCode());
                // Selectable is stored as 1 or 0, matching the == 1 check in qryUasOfferingByCode.
                cv.put("selectable", uasCourseOfferings.get(i).isSelectable() ? 1 : 0);
                cv.put("commencement_date", uasCourseOfferings.get(i).getCommDate());
                cv.put("closing_date_new", uasCourseOfferings.get(i).getCloseNew());
                cv.put("closing_date_doc", uasCourseOfferings.get(i).getCloseDoc());
                cv.put("closing_date_changes", uasCourseOfferings.get(i).getCloseChg());
                if (uasCourseOffCode.contains(uasCourseOfferings.get(i).getOffCode())) {
                    db.update("uas_course_offering", cv, "offering_code = ?", new String[] {uasCourseOfferings.get(i).getOffCode()});
                } else {
                    // link the new offering to its UasCourse
                    for (int j = 0; j < uasCourses.size(); j++) {
                        if (uasCourseOfferings.get(i).getCourseCode().equals(uasCourses.get(j).getCourseCode())) {
                            cv.put("uas_course", uasCourses.get(j).getId());
                        }
                    }
                    db.insert("uas_course_offering", null, cv);
                }
                cv.clear();
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "Error updating uasCourseOffering data", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Each array holds the selected values for one filter, and an empty array applies no
     * restriction from it. With everything empty, the result is the same set of rows as
     * queryPubCourses, without keywords. Filter values reach SQLite only as bound parameters; the
     * SQL text itself holds just fixed words and numbered placeholders.
     */
    public List<PubCourse> qryFilteredPubCourses(CharSequence[] fos, CharSequence[] inst, CharSequence[] attend, CharSequence[] offer, CharSequence[] cmpNLoc) {
        // split cmpNLoc array into campus_id array and loc array
        CharSequence[] cmp = new CharSequence[cmpNLoc.length];
        CharSequence[] loc = new CharSequence[cmpNLoc.length];
        if (cmpNLoc.length != 0) {
            for (int i = 0; i < cmpNLoc.length; i++) {
                // Each entry must be a campus code, a comma and a distance: C1,2.5 gives cmp C1
                // and loc 2.5. An entry without a comma throws ArrayIndexOutOfBoundsException, and
                // text after a second comma is dropped.
                String[] campusAndDistance = cmpNLoc[i].toString().split(",");
                cmp[i] = campusAndDistance[0];
                loc[i] = campusAndDistance[1];
            }
        }

        // Both helpers must get the same arrays in the same roles, because each numbered ?n in the
        // SQL takes the n-th value of the array whereArgValues builds.
        String whereArgs = whereArgsBuilder(fos, inst, attend, offer, cmp);
        String sql;
        // Stays null when there is no WHERE clause, since that SQL has no placeholders to bind.
        String[] selectionArgs = null;
        if (!whereArgs.equals("")) {
            selectionArgs = whereArgValues(fos, inst, attend, offer, cmp);
            sql = "SELECT p.*, i.*, c.* FROM pub_course AS p " +
                    "INNER JOIN pub_campus AS c ON p.pub_campus_id = c.campus_id " +
                    "INNER JOIN pub_inst AS i ON p.uni_id = i._id " +
                    "WHERE " + whereArgs;
        } else {
            sql = "SELECT p.*, i.*, c.* FROM pub_course AS p " +
                    "INNER JOIN pub_campus AS c ON p.pub_campus_id = c.campus_id " +
                    "INNER JOIN pub_inst AS i ON p.uni_id = i._id";
        }

        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, selectionArgs);
        List<PubCourse> courses = new ArrayList<>();

        if (cursor.moveToFirst()) {
            do {
                PubCourse pubCourse = new PubCourse();
                pubCourse.setId(cursor.getInt(0));
                pubCourse.setCode(cursor.getString(1));
                pubCourse.setTitle(cursor.getString(2));
                pubCourse.setGroupCode(cursor.getString(3));
                pubCourse.setCampusId(cursor.getString(10));
                pubCourse.setUasCode(cursor.getInt(11));
                if (cursor.getInt(14) == 1) {
                    pubCourse.setFavourite(true);
                } else {
                    pubCourse.setFavourite(false);
                }
                // set the campus distance from user
                for(int j = 0; j < cmp.length; j++){
                    if (cmp[j].toString().equals(pubCourse.getCampusId())) {
                        pubCourse.setDistance(loc[j].toString());
                    }
                }

                PubInst inst1 = new PubInst();
                inst1.setId(cursor.getInt(16));
                inst1.setInstCode(cursor.getString(17));
                inst1.setInstName(cursor.getString(18));
                if (cursor.getInt(19) == 1) {
                    inst1.setDirect(true);
                } else {
                    inst1.setDirect(false);
                }
                inst1.setAbbr(cursor.getString(20));
                pubCourse.setInst(inst1);

                PubCampus campus = new PubCampus();
                campus.setId(cursor.getInt(21));
                campus.setCampusId(cursor.getString(22));
                campus.setInstCode(cursor.getString(23));
                campus.setName(cursor.getString(24));
                campus.setAddress(cursor.getString(25));
                pubCourse.setCampus(campus);

                courses.add(pubCourse);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return courses;
    }

    // Bind values for the numbered parameters produced by whereArgsBuilder, in the same order
    private String[] whereArgValues(CharSequence[] fos, CharSequence[] inst, CharSequence[] attend, CharSequence[] offer, CharSequence[] campuses) {
        // Values are added in the order fos, inst, campuses, attend, offer, the order in which
        // whereArgsBuilder hands out ?1, ?2 and so on, so the k-th value binds to ?k.
        List<String> values = new ArrayList<>();
        for (CharSequence f : fos) {
            values.add(f.toString());
        }
        for (CharSequence in : inst) {
            values.add(in.toString());
        }
        for (CharSequence c : campuses) {
            values.add(c.toString());
        }
        // Attend values are skipped exactly when whereArgsBuilder drops the pattern clause for
        // three entries, so the numbers of the offer values stay aligned.
        if (attend.length != 3) {
            for (CharSequence a : attend) {
                // Wrapped in % so that LIKE matches the value anywhere in the column: X becomes
                // %X%.
                values.add("%" + a + "%");
            }
        }
        for (CharSequence o : offer) {
            values.add("%" + o + "%");
        }
        return values.toArray(new String[0]);
    }

    /**
     * Builds WHERE text with numbered parameters assigned in the order fos, inst, campuses,
     * attend, offer, and joins the clauses of non-empty arrays with AND. Example: fos {A,B},
     * attend {X}, campuses {C1}, others empty gives fos_id IN (?1, ?2) AND (pattern LIKE ?4) AND
     * pub_campus_id IN (?3), bound to A, B, C1, %X%.
     */
    private String whereArgsBuilder(CharSequence[] fos, CharSequence[] inst, CharSequence[] attend, CharSequence[] offer, CharSequence[] campuses) {
        // Shared by every loop below, so each placeholder number is unique across the whole clause
        // and counts up with the values whereArgValues lists.
        int index = 0;
        String fosArg = "fos_id IN (";
        String instArg = "uni_id IN (";
        String attendArg = "(pattern LIKE ";
        String offerArg = "(offerings LIKE ";
        String campusArg = "pub_campus_id IN (";
        String resultArg = "";

        if(fos.length != 0) {
            for (int i = 0; i < fos.length; i++) {
                // Every element but the last adds a comma separator and the last closes the
                // parenthesis, so one element gives fos_id IN (?1).
                if (i != fos.length -1) {
                    fosArg += "?" + (++index) + ", ";
                } else {
                    fosArg += "?" + (++index) + ")";
                }
            }
        }
        if (inst.length != 0) {
            for (int i = 0; i < inst.length; i++) {
                if (i != inst.length - 1) {
                    instArg += "?" + (++index) + ", ";
                } else {
                    instArg += "?" + (++index) + ")";
                }
            }
        }
        if(campuses.length != 0) {
            for (int i = 0; i < campuses.length; i++) {
                if (i != campuses.length - 1) {
                    campusArg += "?" + (++index) + ", ";
                } else {
                    campusArg += "?" + (++index) + ")";
                }
            }
        }
        if (attend.length != 0) {
            // if all pattern types are selected, no need to add it in where arg
            if (attend.length == 3) {
                // No number is consumed in this case, which keeps later placeholders in step with
                // whereArgValues.
                attendArg = "";
            } else {
                for (int i = 0; i < attend.length; i++) {
                    if (i != attend.length - 1) {
                        // Alternatives are ORed inside one parenthesis, so two entries give
                        // (pattern LIKE ?n OR pattern LIKE ?m) with m one above n.
                        attendArg += "?" + (++index) + " OR pattern LIKE ";
                    } else {
                        attendArg += "?" + (++index) + ")";
                    }
                }
            }

        }

        if(offer.length != 0) {
            for (int i = 0; i < offer.length; i++) {
                if (i != offer.length - 1) {
                    offerArg += "?" + (++index) + " OR offerings LIKE ";
                } else {
                    // The fixed '%any%' alternative lets a course whose offerings text contains
                    // the word any pass every offer filter; it adds no bind value.
                    offerArg += "?" + (++index) + " OR offerings LIKE '%any%')";
                }
            }
        }

        // The chain covers every mix of empty and non-empty fos, inst, attend and offer except all
        // four empty, which leaves resultArg empty. When attend has three entries its clause text
        // is empty and is skipped, so attend alone then adds no condition.
        if (fos.length == 0 && inst.length == 0 && attend.length == 0 && offer.length != 0) {
            resultArg = offerArg;
        } else if (fos.length == 0 && inst.length == 0 && attend.length != 0 && offer.length == 0) {
            resultArg = attendArg;
        } else if (fos.length == 0 && inst.length == 0 && attend.length != 0 && offer.length != 0) {
            if (attendArg.equals("")) {
                resultArg = offerArg;
            } else {
                resultArg = offerArg + " AND " + attendArg;
            }
        } else if (fos.length == 0 && inst.length != 0 && attend.length == 0 && offer.length == 0) {
            resultArg = instArg;
        } else if (fos.length == 0 && inst.length != 0 && attend.length == 0 && offer.length != 0) {
            resultArg = instArg + " AND " + offerArg;
        } else if (fos.length == 0 && inst.length != 0 && attend.length != 0 && offer.length == 0) {
            if (attendArg.equals("")){
                resultArg = instArg;
            } else {
                resultArg = instArg + " AND " + attendArg;
            }
        } else if (fos.length == 0 && inst.length != 0 && attend.length != 0 && offer.length != 0) {
            if (attendArg.equals("")) {
                resultArg = instArg + " AND " + offerArg;
            } else {
                resultArg = instArg + " AND " + attendArg + " AND " + offerArg;
            }
        } else if (fos.length != 0 && inst.length == 0 && attend.length == 0 && offer.length == 0) {
            resultArg = fosArg;
        } else if (fos.length != 0 && inst.length == 0 && attend.length == 0 && offer.length != 0) {
            resultArg = fosArg + " AND " + offerArg;
        } else if (fos.length != 0 && inst.length == 0 && attend.length != 0 && offer.length == 0) {
            if (attendArg.equals("")) {
                resultArg = fosArg;
            } else {
                resultArg = fosArg + " AND " + attendArg;
            }
        } else if (fos.length != 0 && inst.length == 0 && attend.length != 0 && offer.length != 0) {
            if (attendArg.equals("")) {
                resultArg = fosArg + " AND " + offerArg;
            } else {
                resultArg = fosArg + " AND " + attendArg + " AND " + offerArg;
            }
        } else if (fos.length != 0 && inst.length != 0 && attend.length == 0 && offer.length == 0) {
            resultArg = fosArg + " AND " + instArg;
        } else if (fos.length != 0 && inst.length != 0 && attend.length == 0 && offer.length != 0) {
            resultArg = fosArg + " AND " + instArg +  " AND " + offerArg;
        } else if (fos.length != 0 && inst.length != 0 && attend.length != 0 && offer.length == 0) {
            if (attendArg.equals("")) {
                resultArg = fosArg + " AND " + instArg;
            } else {
                resultArg = fosArg + " AND " + instArg + " AND " + attendArg;
            }
        } else if (fos.length != 0 && inst.length != 0 && attend.length != 0 && offer.length != 0) {
            if (attendArg.equals("")) {
                resultArg = fosArg + " AND " + instArg + " AND " + offerArg;
            } else {
                resultArg = fosArg + " AND " + instArg + " AND " + attendArg + " AND " + offerArg;
            }
        }

        // The campus clause is added after the chain, either alone or joined with AND. It comes
        // last in the text though its numbers come before attend's, which is harmless because
        // parameters bind by number.
        if (resultArg.equals("") && campuses.length != 0) {
            resultArg = campusArg;
        } else if (!resultArg.equals("") && campuses.length != 0) {
            resultArg += " AND " + campusArg;
        }
        // An empty string tells qryFilteredPubCourses to omit WHERE and bind nothing.
        return resultArg;
    }
}
