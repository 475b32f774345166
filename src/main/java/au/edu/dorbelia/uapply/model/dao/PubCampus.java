/*
 * Campus record filled in three ways: by Gson from JSON keys id, name, instId, lat, long and
 * address; by parseFromCSV from one split CSV row; or from the pub_campus table, whose schema is
 * CREATE_TABLE and whose column names live in PubCampusEntry. key is the table row id, while
 * campusIdNbr is the external campus id that course rows point to. instKey links the row to a
 * pub_inst row, and inst can hold that institution object once a caller attaches it.
 */
package au.edu.dorbelia.uapply.model.dao;

import android.provider.BaseColumns;

import com.google.gson.annotations.SerializedName;

public class PubCampus {
    private static final String COMMA = ",";

    private Integer key;

    @SerializedName("id")
    private String campusIdNbr;

    @SerializedName("name")
    private String name;

    @SerializedName("instId")
    private String instCode;

    @SerializedName("lat")
    private Double lat;

    @SerializedName("long")
    private Double lon;

    @SerializedName("address")
    private String address;

    /**
     * Table key of the owning institution, written to the inst_id column; getInstId unboxes it to
     * int, so it must be set before that getter is called or a NullPointerException follows.
     */
    private Integer instKey;
    private PubInst inst;

    public PubCampus() {
    }

    public PubCampus(String campusId, int instKey) {
        this.campusIdNbr = campusId;
        this.instKey = instKey;
    }

    /**
     * Expects at least six entries, in the order campus id, institution code, name, address,
     * latitude, longitude; a shorter array throws ArrayIndexOutOfBoundsException. The row id and
     * instKey are left unset for the caller.
     */
    public static PubCampus parseFromCSV(String[] campData) {
        PubCampus camp = new PubCampus();
        camp.campusIdNbr = campData[0];
        camp.instCode = campData[1];
        camp.name = campData[2];
        camp.address = campData[3];

        try {
            camp.lat = Double.parseDouble(campData[4]);
            camp.lon = Double.parseDouble(campData[5]);
        }
        catch (NumberFormatException ex) {
            camp.lat = 0d;
            camp.lon = 0d;
        }

        return camp;
    }

    public Integer getId() {
        return key;
    }

    public String getCampusId() {
        return campusIdNbr;
    }

    public String getInstCode() {
        return instCode;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public Double getLat() {
        return lat;
    }

    public Double getLon() {
        return lon;
    }

    public int getInstId() {
        return instKey;
    }

    public PubInst getInst() {
        return this.inst;
    }

    public void setId(Integer id) {
        this.key = id;
    }

    public void setCampusId(String campusId) {
        this.campusIdNbr = campusId;
    }

    public void setInstCode(String instCode) {
        this.instCode = instCode;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    public void setLon(Double lon) {
        this.lon = lon;
    }

    public void setInstId(int instKey) {
        this.instKey = instKey;
    }

    public void setInst(PubInst inst) {
        this.inst = inst;
    }

    public static final String TBL_NAME = "pub_campus";
    /**
     * campus_id is UNIQUE because pub_course's foreign key points at it, and SQLite requires a
     * parent key to be unique; the cascade removes campuses with their institution only on a
     * connection with foreign keys enabled.
     */
    public static final String CREATE_TABLE =
            "CREATE TABLE " + TBL_NAME + "(" +
                    PubCampusEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    PubCampusEntry.COL_CAMP_ID + " CHARACTER(20) UNIQUE" + COMMA +
                    PubCampusEntry.COL_CAMP_INST_ID + " CHARACTER(10)" + COMMA +
                    PubCampusEntry.COL_CAMP_NAME + " TEXT" + COMMA +
                    PubCampusEntry.COL_CAMP_ADDRESS + " TEXT" + COMMA +
                    PubCampusEntry.COL_CAMP_LAT + " REAL" + COMMA +
                    PubCampusEntry.COL_CAMP_LON + " REAL" + COMMA +
                    PubCampusEntry.COL_CAMP_INST + " INTEGER" + COMMA +
                    "FOREIGN KEY(" + PubCampusEntry.COL_CAMP_INST + ") " +
                    "REFERENCES " + PubInst.TBL_NAME + "(" + PubInst.InstitutionEntry._ID + ") ON DELETE CASCADE" +
                    ");";

    public static abstract class PubCampusEntry implements BaseColumns {
        public static final String COL_CAMP_ID = "campus_id";
        public static final String COL_CAMP_INST_ID = "pub_inst_code";
        public static final String COL_CAMP_NAME = "name";
        public static final String COL_CAMP_ADDRESS = "address";
        public static final String COL_CAMP_LAT = "latitude";
        public static final String COL_CAMP_LON = "longitude";
        public static final String COL_CAMP_INST = "inst_id";
    }
}
