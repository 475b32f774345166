/*
 * Field-of-study lookup row: a numeric fos_id and a description, read from CSV or the pub_fos
 * table, with id as the local row key.
 */
package au.edu.dorbelia.uapply.model.dao;

import android.provider.BaseColumns;

public class PubFos {
    private static final String COMMA = ",";

    private Integer id;
    private Integer fos_id;
    private String desc;

    public PubFos() {
    }

    /**
     * Takes index 0 as the numeric id and index 2 as the description, skipping index 1; a
     * non-numeric index 0 throws NumberFormatException to the caller, since nothing here catches
     * it.
     */
    public static PubFos parseFromCSV(String[] fosData) {
        PubFos pubFos = new PubFos();
        pubFos.fos_id = Integer.parseInt(fosData[0]);
        pubFos.desc = fosData[2];

        return pubFos;
    }

    public Integer getId() {
        return id;
    }

    public Integer getFosId() {
        return fos_id;
    }

    public String getDesc() {
        return desc;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setFosId(Integer fos_id) {
        this.fos_id = fos_id;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public static final String TBL_NAME = "pub_fos";
    /**
     * fos_id has no UNIQUE constraint, so loading the same CSV twice leaves duplicate rows.
     */
    public static final String CREATE_TABLE =
            "CREATE TABLE " + TBL_NAME + "(" +
                    PubFosEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + COMMA +
                    PubFosEntry.COL_FOS_ID + " INTEGER" + COMMA +
                    PubFosEntry.COL_FOS_DESC + " TEXT" +
                    ");";

    public static abstract class PubFosEntry implements BaseColumns {
        public static final String COL_FOS_ID = "fos_id";
        public static final String COL_FOS_DESC = "desc";
    }
}
