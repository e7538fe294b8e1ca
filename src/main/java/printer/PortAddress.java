/*
 * Holds a single address string as a public field.
 */
package printer;

public class PortAddress {
    public String address;
}
