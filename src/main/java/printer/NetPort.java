/*
 * Holds a network address and a port number as public fields.
 */
package printer;

public class NetPort {
    public String address;
    public int port;
}
