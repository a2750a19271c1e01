package app.common;

/**
 * Settings of the certificate API, set by the app.
 */
public class ApiConfig {
    /** Root of the API, ending in "/". */
    public static String baseUrl = "http://localhost:8080/";

    /** Locality (L=) of a new identity's subject. */
    public static String location = "Colombo";
}
