/*
 * Holds one text field carrying the byte array as JSON.
 */
package printer;

/**
 * data: a JSON array of byte values as text, such as "[27,64]".
 */
public class DataPayload {
    public String data;
}
