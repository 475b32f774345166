/*
 * Institution record filled by Gson from JSON keys id, name, active, applyDirect and abbr, or by
 * parseFromCSV, and stored in the pub_inst table that pub_campus and pub_course rows reference by
 * its _id. key is that row id, while instCode is the external institution code kept in the inst_id
 * column.
 */
package au.edu.dorbelia.uapply.model.dao;

import android.provider.BaseColumns;

import com.google.gson.annotations.SerializedName;

public class PubInst {
    public static final String TBL_NAME = "pub_inst";
    private static final String COMMA = ",";
    public static final String CREATE_TABLE =
            "CREATE TABLE " + TBL_NAME + "(" +
                    InstitutionEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + COMMA +
                    InstitutionEntry.COL_INST_ID + " CHARACTER(20)" + COMMA +
                    InstitutionEntry.COL_INST_NAME + " TEXT" + COMMA +
                    InstitutionEntry.COL_APP_DIR + " INTEGER" + COMMA +
                    InstitutionEntry.COL_ABBR + " TEXT" +
                    ");";
    private Integer key;

    @SerializedName("id")
    private String instCode;

    @SerializedName("name")
    private String name;

    /**
     * active is set only by Gson or setActive; the CSV path leaves it false, and CREATE_TABLE has
     * no column for it.
     */
    @SerializedName("active")
    private boolean active;

    @SerializedName("applyDirect")
    private boolean direct;

    @SerializedName("abbr")
    private String abbr;

    public PubInst() {
    }

    /**
     * Sets only the row key and name; instCode, abbr and both flags keep their defaults.
     */
    public PubInst(int keyId, String name) {
        this.key = keyId;
        this.name = name;
    }

    /**
     * Needs at least four entries, in the order code, name, apply-direct flag, abbreviation.
     */
    public static PubInst parseFromCSV(String[] csvData) {
        PubInst pubInst = new PubInst();
        pubInst.instCode = csvData[0];
        pubInst.name = csvData[1];
        // Trimming and lower-casing make " TRUE " count as direct, while any other text, such as
        // "yes" or "1", gives false.
        String d = csvData[2].trim().toLowerCase();
        pubInst.direct = d.equals("true");
        pubInst.abbr = csvData[3];
        return pubInst;
    }

    public Integer getId() {
        return key;
    }

    public String getInstName() {
        return name;
    }

    public String getInstCode() {
        return instCode;
    }

    public boolean isDirect() {
        return direct;
    }

    public boolean isActive() {
        return active;
    }

    public String getAbbr() {
        return abbr;
    }

    public void setId(Integer key) {
        this.key = key;
    }

    public void setInstName(String name) {
        this.name = name;
    }

    public void setInstCode(String instCode) {
        this.instCode = instCode;
    }

    public void setDirect(boolean direct) {
        this.direct = direct;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setAbbr(String abbr) {
        this.abbr = abbr;
    }

    public static abstract class InstitutionEntry implements BaseColumns {
        public static final String COL_INST_ID = "inst_id";
        public static final String COL_INST_NAME = "name";
        public static final String COL_APP_DIR = "apply_dir";
        public static final String COL_ABBR = "abbr";
    }
}
