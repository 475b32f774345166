/*
 * Models one offering of a course and keeps the SQL for its SQLite table. An offering is built
 * from a CSV row or from JSON whose short keys are mapped by Gson annotations. parseFromCSV reads
 * seven columns in a fixed order and turns the selectable flag into a boolean, leaving id null.
 * The table declares a foreign key from each offering to a course row's _ID, with cascading
 * delete.
 */
package au.edu.dorbelia.uapply.model.dao;

import android.provider.BaseColumns;

import com.google.gson.annotations.SerializedName;

public class UasCourseOffering {
    private static final String COMMA = ",";

    /**
     * Stays null until setId is called, since parseFromCSV never sets it.
     */
    private Integer id;

    @SerializedName("co")
    private String offCode;

    @SerializedName("c")
    private String courseCode;

    /**
     * Gson reads key f straight into this boolean, while parseFromCSV derives it from text.
     */
    @SerializedName("f")
    private boolean isSelectable;

    @SerializedName("s")
    private String commDate;

    @SerializedName("cd")
    private String closeNew;

    @SerializedName("cdd")
    private String closeDoc;

    @SerializedName("cdc")
    private String closeChg;

    /**
     * Needs at least seven columns: offering code, course code, selectable flag, commencement
     * date, then the values for closeNew, closeDoc and closeChg. A shorter row throws
     * ArrayIndexOutOfBoundsException.
     */
    public static UasCourseOffering parseFromCSV(String[] uasOff) {
        UasCourseOffering ucOffering = new UasCourseOffering();
        ucOffering.offCode = uasOff[0];
        ucOffering.courseCode = uasOff[1];
        // Only an exact "Y" gives true, so "y", "Yes" and " Y" all give false; a null column
        // throws NullPointerException.
        ucOffering.isSelectable = uasOff[2].equals("Y");
        ucOffering.commDate = uasOff[3];
        ucOffering.closeNew = uasOff[4];
        ucOffering.closeDoc = uasOff[5];
        ucOffering.closeChg = uasOff[6];
        return ucOffering;
    }

    public Integer getId() {
        return id;
    }

    public String getOffCode() {
        return offCode;
    }

    public String getCourseCode() {
        return courseCode;
    }

    public boolean isSelectable() {
        return isSelectable;
    }

    public String getCommDate() {
        return commDate;
    }

    public String getCloseNew() {
        return closeNew;
    }

    public String getCloseDoc() {
        return closeDoc;
    }

    public String getCloseChg() {
        return closeChg;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setOffCode(String offCode) {
        this.offCode = offCode;
    }

    public void setCourseCode(String courseCode) {
        this.courseCode = courseCode;
    }

    public void setSelectable(boolean selectable) {
        isSelectable = selectable;
    }

    public void setCommDate(String commDate) {
        this.commDate = commDate;
    }

    public void setCloseNew(String closeNew) {
        this.closeNew = closeNew;
    }

    public void setCloseDoc(String closeDoc) {
        this.closeDoc = closeDoc;
    }

    public void setCloseChg(String closeChg) {
        this.closeChg = closeChg;
    }

    public static final String TBL_NAME = "uas_course_offering";

    /**
     * COL_SELECT is INTEGER because SQLite has no boolean type. The foreign key is COL_UAS_COURSE
     * alone; course_code is stored alongside it but is not part of the key.
     */
    public static final String CREATE_TABLE =
            "CREATE TABLE " + TBL_NAME + "(" +
                    UasCourseOffEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + COMMA +
                    UasCourseOffEntry.COL_OFF_CODE + " CHARACTER(20)" + COMMA +
                    UasCourseOffEntry.COL_COURSE_CODE + " CHARACTER(20)" + COMMA +
                    UasCourseOffEntry.COL_SELECT + " INTEGER" + COMMA +
                    UasCourseOffEntry.COL_COMM_DATE + " TEXT" + COMMA +
                    UasCourseOffEntry.COL_CLOSE_NEW + " TEXT" + COMMA +
                    UasCourseOffEntry.COL_CLOSE_DOC + " TEXT" + COMMA +
                    UasCourseOffEntry.COL_CLOSE_CHG + " TEXT" + COMMA +
                    UasCourseOffEntry.COL_UAS_COURSE + " TEXT" + COMMA +
                    "FOREIGN KEY(" + UasCourseOffEntry.COL_UAS_COURSE + ") " +
                    "REFERENCES " + UasCourse.TBL_NAME + "(" + UasCourse.UasCourseEntry._ID + ") ON DELETE CASCADE" +
                    ");";

    /**
     * Names the columns used by CREATE_TABLE; _ID is inherited from BaseColumns, as in
     * UasCourseEntry.
     */
    public static abstract class UasCourseOffEntry implements BaseColumns {
        public static final String COL_OFF_CODE = "offering_code";
        public static final String COL_COURSE_CODE = "course_code";
        public static final String COL_SELECT = "selectable";
        public static final String COL_COMM_DATE = "commencement_date";
        public static final String COL_CLOSE_NEW = "closing_date_new";
        public static final String COL_CLOSE_DOC = "closing_date_doc";
        public static final String COL_CLOSE_CHG = "closing_date_changes";
        public static final String COL_UAS_COURSE = "uas_course";
    }
}
