/*
 * Models a course record and keeps the SQL that creates its SQLite table. A record is built either
 * from a CSV row or from JSON whose short keys are mapped by Gson annotations. parseFromCSV fills
 * only code, description and status. The id and the offerings list are filled separately,
 * offerings through addOffering or setOffering.
 */
package au.edu.dorbelia.uapply.model.dao;

import android.provider.BaseColumns;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class UasCourse {
    private static final String COMMA = ",";

    /**
     * Stays null until setId is called; parseFromCSV does not set it.
     */
    private Integer id;

    @SerializedName("c")
    private String courseCode;

    @SerializedName("d")
    private String desc;

    @SerializedName("f")
    private String status;

    // Foreign Keys
    private List<UasCourseOffering> offerings = new ArrayList<>();

    /**
     * Expects code, description and status in columns 0 to 2. A shorter row throws
     * ArrayIndexOutOfBoundsException, and any extra columns are ignored.
     */
    public static UasCourse parseFromCSV(String[] courseData) {
        UasCourse ucCourse = new UasCourse();
        ucCourse.courseCode = courseData[0];
        ucCourse.desc = courseData[1];
        ucCourse.status = courseData[2];
        return ucCourse;
    }

    public void addOffering(UasCourseOffering offering) {
        this.offerings.add(offering);
    }

    public Integer getId() {
        return id;
    }

    public String getCourseCode() {
        return courseCode;
    }

    public String getDesc() {
        return desc;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Returns the live list, so anything a caller adds changes this course.
     */
    public List<UasCourseOffering> getOfferings() {
        return this.offerings;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setCourseCode(String courseCode) {
        this.courseCode = courseCode;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Replaces the list outright; passing null makes a later addOffering throw
     * NullPointerException.
     */
    public void setOffering(List<UasCourseOffering> offerings) {
        this.offerings = offerings;
    }

    @Override
    public String toString() {
        return "{" +
                "code: " + courseCode +
                ", desc: " + desc +
                ", status: " + status +
                "}";
    }

    public static final String TBL_NAME = "uas_course";

    /**
     * Gives the table an autoincrement _ID key plus code, description and status columns.
     * Offerings are not stored here; they go in the offering table, which references this _ID.
     */
    public static final String CREATE_TABLE =
            "CREATE TABLE " + TBL_NAME + "(" +
                    UasCourseEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + COMMA +
                    UasCourseEntry.COL_CODE + " CHARACTER(20)" + COMMA +
                    UasCourseEntry.COL_DESC + " TEXT" + COMMA +
                    UasCourseEntry.COL_STAT + " CHARACTER(1)" +
                    ");";

    public static abstract class UasCourseEntry implements BaseColumns {
        public static final String COL_CODE = "course_code";
        public static final String COL_DESC = "description";
        public static final String COL_STAT = "status";
    }
}
