/*
 * Holds one course preference as strings, flags and two numbers, and turns it into a JSON object
 * string. The two numeric fields are set from text and parsed to int, so their setters throw
 * NumberFormatException on non-numeric text. toJsonString writes the numbers and the boolean
 * unquoted, while each string field goes through Gson so it comes out quoted.
 */
package au.edu.dorbelia.uapply.model;

import com.google.gson.Gson;

public class CoursePreference {
    private String ackText;
    private String commencementDate;
    private String courseCode;
    private String courseName;
    private String courseOfferingCode;
    private String docUploadClosingDate;
    private boolean docsRequired;
    private String[] documents;
    private int prefNum;
    private String refNum;
    private int setNum;
    private String status;
    /**
     * Starts true, so a preference counts as valid until setValid(false) is called.
     */
    private boolean valid = true;

    public String getAckText() {
        return ackText;
    }

    public String getCommencementDate() {
        return commencementDate;
    }

    public String getCourseCode() {
        return courseCode;
    }

    public String getCourseName() {
        return courseName;
    }

    public String getCourseOfferingCode() {
        return courseOfferingCode;
    }

    public String getDocUploadClosingDate() {
        return docUploadClosingDate;
    }

    public boolean isDocsRequired() {
        return docsRequired;
    }

    /**
     * Returns the stored array itself, so changes made by the caller show up in this object.
     */
    public String[] getDocuments() {
        return documents;
    }

    public int getPrefNum() {
        return prefNum;
    }

    public String getRefNum() {
        return refNum;
    }

    public int getSetNum() {
        return setNum;
    }

    public String getStatus() {
        return status;
    }

    public boolean isValid() {
        return valid;
    }

    public void setAckText(String ackText) {
        this.ackText = ackText;
    }

    public void setCommencementDate(String commencementDate) {
        this.commencementDate = commencementDate;
    }

    public void setCourseCode(String courseCode) {
        this.courseCode = courseCode;
    }

    public void setCourseName(String courseName) {
        this.courseName = courseName;
    }

    public void setCourseOfferingCode(String courseOfferingCode) {
        this.courseOfferingCode = courseOfferingCode;
    }

    public void setDocUploadClosingDate(String docUploadClosingDate) {
        this.docUploadClosingDate = docUploadClosingDate;
    }

    public void setDocsRequired(boolean docsRequired) {
        this.docsRequired = docsRequired;
    }

    public void setDocuments(String[] documents) {
        this.documents = documents;
    }

    /**
     * Parses the text, so "2" gives 2; null or "two" throws NumberFormatException and leaves
     * prefNum unchanged.
     */
    public void setPrefNum(String prefNumber) {
        prefNum = Integer.parseInt(prefNumber);
    }

    public void setRefNum(String refNum) {
        this.refNum = refNum;
    }

    /**
     * Same parsing rule as setPrefNum: " 1" with a space also throws, because Integer.parseInt
     * does not trim.
     */
    public void setSetNum(String setNumber) {
        setNum = Integer.parseInt(setNumber);
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public String toJsonString() {
        // Strings are quoted and escaped, null as null
        Gson gson = new Gson();
        // Builds the JSON by hand in a fixed key order, and documents and valid are not written.
        // For example, docsRequired true, prefNum 3 and setNum 1 appear as "docsRequired":true,
        // "prefNum":3 and "setNum":1, with no quotes around the values.
        return "{\"ackText\":" + gson.toJson(ackText) +
                ",\"commencementDate\":" + gson.toJson(commencementDate) +
                ",\"courseCode\":" + gson.toJson(courseCode) +
                ",\"courseName\":" + gson.toJson(courseName) +
                ",\"courseOfferingCode\":" + gson.toJson(courseOfferingCode) +
                ",\"docUploadClosingDate\":" + gson.toJson(docUploadClosingDate) +
                ",\"docsRequired\":" + docsRequired +
                ",\"prefNum\":" + prefNum +
                ",\"refNum\":" + gson.toJson(refNum) +
                ",\"setNum\":" + setNum +
                ",\"status\":" + gson.toJson(status) +
                "}";
    }
}
