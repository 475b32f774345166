/*
 * Plain mutable record of one course offer: an integer course code plus a display code, a
 * description, a brochure link, two notes, free text, three long-valued dates, a response code
 * with its own date, and a flag for online acceptance. It has no behaviour beyond paired getters
 * and setters, so nothing checks that the fields agree with each other.
 */
package au.edu.dorbelia.uapply.model;

public class CourseOffer {
    /**
     * Fields are package-private, so code in this package can write them directly without going
     * through the setters.
     */
    boolean acceptOnline;
    String brochureLink;
    /**
     * courseCode and displayedCourseCode are set independently, and nothing here keeps the string
     * in step with the integer.
     */
    int courseCode;
    String courseDesc;
    /**
     * Unset long and int fields read 0 and unset String fields read null, so an offer built field
     * by field can be only partly filled.
     */
    long date;
    String displayedCourseCode;
    String note1;
    String note2;
    int refNum;
    String responseCode;
    long responseDate;
    long startDate;
    String text;

    public boolean canAcceptOnline() {
        return acceptOnline;
    }

    public String getBrochureLink() {
        return brochureLink;
    }

    public int getCourseCode() {
        return courseCode;
    }

    public String getCourseDesc() {
        return courseDesc;
    }

    public long getDate() {
        return date;
    }

    public String getDisplayedCourseCode() {
        return displayedCourseCode;
    }

    public String getNote1() {
        return note1;
    }

    public String getNote2() {
        return note2;
    }

    public int getRefNum() {
        return refNum;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public long getResponseDate() {
        return responseDate;
    }

    public long getStartDate() {
        return startDate;
    }

    public String getText() {
        return text;
    }

    public void setAcceptOnline(boolean acceptOnline) {
        this.acceptOnline = acceptOnline;
    }

    public void setBrochureLink(String brochureLink) {
        this.brochureLink = brochureLink;
    }

    public void setCourseCode(int courseCode) {
        this.courseCode = courseCode;
    }

    public void setCourseDesc(String courseDesc) {
        this.courseDesc = courseDesc;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setDisplayedCourseCode(String displayedCourseCode) {
        this.displayedCourseCode = displayedCourseCode;
    }

    public void setNote1(String note1) {
        this.note1 = note1;
    }

    public void setNote2(String note2) {
        this.note2 = note2;
    }

    public void setRefNum(int refNum) {
        this.refNum = refNum;
    }

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    public void setResponseDate(long responseDate) {
        this.responseDate = responseDate;
    }

    public void setStartDate(long startDate) {
        this.startDate = startDate;
    }

    public void setText(String text) {
        this.text = text;
    }

}
