/*
 * Course record built by Gson from JSON keys such as code, name, gCode, poa, startDates, campus,
 * fos and uasCourseId, by parseFromCSV from one split CSV row, or from the pub_course table
 * defined by CREATE_TABLE and PubCourseEntry. Scalar fields mirror table columns, while inst,
 * mCampus, mFos and uasCourse hold related objects that callers attach through setters after
 * loading. preference and distance have no column in CREATE_TABLE. The favourite flag goes into an
 * INTEGER column because SQLite has no boolean type.
 */
package au.edu.dorbelia.uapply.model.dao;

import android.provider.BaseColumns;

import com.google.gson.annotations.SerializedName;

public class PubCourse {
    private static final String COMMA = ",";

    private Integer id;

    @SerializedName("code")
    private String code;

    @SerializedName("name")
    private String title;

    @SerializedName("gCode")
    private String groupCode;

    @SerializedName("poa")
    private String pattern;

    @SerializedName("status")
    private String status;

    @SerializedName("startDates")
    private String offerings;

    @SerializedName("campus")
    private String campusId;

    @SerializedName("fos")
    private Integer fosId;

    @SerializedName("uasCourseId")
    private Integer uasCode;
    private String keywords;
    private boolean favourite;

    // Foreign Keys
    private PubInst inst;
    /**
     * These related objects are not written by parseFromCSV or the constructors; they stay null
     * until a setter attaches them.
     */
    private PubCampus mCampus;
    private PubFos mFos;
    private UasCourse uasCourse;

    // Additional Fields
    private boolean preference;
    private String distance;
    private String instId;

    public PubCourse() {
    }

    /**
     * Sets only the row id and campus id; every other field keeps its default, null for objects
     * and false for the flags.
     */
    public PubCourse(Integer id, String campusId) {
        this.id = id;
        this.campusId = campusId;
    }

    /**
     * Reads indices 1 to 8 and 25, skipping index 0 and 9 to 24, so the row needs at least 26
     * entries or ArrayIndexOutOfBoundsException is thrown.
     */
    public static PubCourse parseFromCSV(String[] courDesc) {
        PubCourse course = new PubCourse();
        course.code = courDesc[1];
        course.title = courDesc[2];
        course.groupCode = courDesc[3];
        course.pattern = courDesc[4];
        course.status = courDesc[5];
        course.offerings = courDesc[6];
        course.campusId = courDesc[7];
        course.keywords = courDesc[25];

        // uasCode is derived from the course code text: code "123456" gives 123456, while "AB123"
        // or an empty code fails to parse and gives 0.
        try {
            course.uasCode = Integer.parseInt(course.code);
        }
        catch (Exception ex) {
            course.uasCode = 0;
        }

        // The field-of-study id comes from index 8 with the same fallback: a non-numeric value
        // stores 0, kept as a value and not as null.
        try {
            course.fosId = Integer.parseInt(courDesc[8]);
        }
        catch (Exception ex) {
            course.fosId = 0;
        }

        return course;
    }

    public Integer getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public String getTitle() {
        return title;
    }

    public String getGroupCode() {
        return groupCode;
    }

    public String getAttendancePattern() {
        return pattern;
    }

    public String getStatus() {
        return status;
    }

    public String getOfferings() {
        return offerings;
    }

    public String getCampusId() {
        return campusId;
    }

    public Integer getFosId() {
        return fosId;
    }

    public String getKeywords() {
        return keywords;
    }

    public Integer getUasCode() {
        return uasCode;
    }

    public boolean isFavourite() {
        return favourite;
    }

    public PubFos getFos() {
        return mFos;
    }

    public UasCourse getUasCourse() {
        return uasCourse;
    }

    public PubInst getInst() {
        return inst;
    }

    public boolean isPreference() {
        return preference;
    }

    public String getDistance() {
        return distance;
    }

    public String getInstId() {
        return instId;
    }

    public PubCampus getCampus() {
        return mCampus;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setGroupCode(String groupCode) {
        this.groupCode = groupCode;
    }

    public void setAttendancePattern(String pattern) {
        this.pattern = pattern;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setOfferings(String offerings) {
        this.offerings = offerings;
    }

    public void setCampusId(String campusId) {
        this.campusId = campusId;
    }

    public void setFosId(Integer fosId) {
        this.fosId = fosId;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public void setUasCode(Integer uasCode) {
        this.uasCode = uasCode;
    }

    public void setFavourite(boolean favourite) {
        this.favourite = favourite;
    }

    public void setFos(PubFos fos) {
        this.mFos = fos;
    }

    public void setUasCourse(UasCourse uasCourse) {
        this.uasCourse = uasCourse;
    }

    public void setInst(PubInst inst) {
        this.inst = inst;
    }

    public void setPreference(boolean preference) {
        this.preference = preference;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public void setInstId(String institutionId) {
        this.instId = institutionId;
    }

    public void setCampus(PubCampus mCampus) {
        this.mCampus = mCampus;
    }

    public static final String TBL_NAME = "pub_course";
    /**
     * code has no UNIQUE constraint, so several rows can share one course code. pub_campus_id
     * references campus_id rather than pub_campus._id, so it holds the external campus string, not
     * a row key. Only the uni_id foreign key cascades; the UAS course and campus links use
     * SQLite's default NO ACTION when foreign keys are enabled.
     */
    public static final String CREATE_TABLE =
            "CREATE TABLE " + TBL_NAME + "(" +
                    PubCourseEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + COMMA +
                    PubCourseEntry.COL_CODE + " CHARACTER(20)" + COMMA +
                    PubCourseEntry.COL_NAME + " TEXT" + COMMA +
                    PubCourseEntry.COL_GROUP + " TEXT" + COMMA +
                    PubCourseEntry.COL_PATTERN + " TEXT" + COMMA +
                    PubCourseEntry.COL_STATUS + " TEXT" + COMMA +
                    PubCourseEntry.COL_OFF + " TEXT" + COMMA +
                    PubCourseEntry.COL_KEYWORDS + " TEXT" + COMMA +
                    PubCourseEntry.COL_CUTOFF + " REAL" + COMMA +
                    PubCourseEntry.COL_CUT_NOTE + " TEXT" + COMMA +
                    PubCourseEntry.COL_CAMPUS_ID + " CHARACTER(20)" + COMMA +
                    PubCourseEntry.COL_UAS_CODE + " INTEGER" + COMMA +
                    PubCourseEntry.COL_FOS_ID + " INTEGER" + COMMA +
                    PubCourseEntry.COL_UNI_ID + " TEXT" + COMMA +
                    PubCourseEntry.COL_FAV_FLAG + " INTEGER" + COMMA +
                    PubCourseEntry.COL_UAS_ID + " TEXT" + COMMA +
                    "FOREIGN KEY(" + PubCourseEntry.COL_UNI_ID + ") " +
                    "REFERENCES " + PubInst.TBL_NAME + "(" + PubInst.InstitutionEntry._ID + ") ON DELETE CASCADE" + COMMA +
                    "FOREIGN KEY(" + PubCourseEntry.COL_UAS_ID + ") " +
                    "REFERENCES " + UasCourse.TBL_NAME + "(" + UasCourse.UasCourseEntry._ID + ")" + COMMA +
                    "FOREIGN KEY(" + PubCourseEntry.COL_CAMPUS_ID + ") " +
                    "REFERENCES " + PubCampus.TBL_NAME + "(" + PubCampus.PubCampusEntry.COL_CAMP_ID + ")" +
                    ");";

    /**
     * Column names shared by CREATE_TABLE and any code that reads or writes pub_course;
     * BaseColumns supplies _ID as "_id".
     */
    public static abstract class PubCourseEntry implements BaseColumns {
        public static final String COL_CODE = "code";
        public static final String COL_NAME = "name";
        public static final String COL_GROUP = "group_code";
        public static final String COL_PATTERN = "pattern";
        public static final String COL_STATUS = "status";
        public static final String COL_OFF = "offerings";
        public static final String COL_CAMPUS_ID = "pub_campus_id";
        public static final String COL_FOS_ID = "fos_id";
        public static final String COL_KEYWORDS = "keywords";
        public static final String COL_CUTOFF = "cutoff";
        public static final String COL_CUT_NOTE = "cutoff_note";
        /**
         * uas_code holds the numeric course code parsed in parseFromCSV, while uas_id is the TEXT
         * link to a UasCourse row.
         */
        public static final String COL_UAS_CODE = "uas_code";
        public static final String COL_FAV_FLAG = "favourite";
        public static final String COL_UNI_ID = "uni_id";
        public static final String COL_UAS_ID = "uas_id";
    }
}
