package au.edu.dorbelia.uapply.properties;

/**
 * Stores static variables for the app
 */
public class UaProperty {
    public static final int ADMISSION_YEAR = 2020;
}
