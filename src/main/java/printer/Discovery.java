/*
 * Holds the single port type that a discovery request names.
 */
package printer;

/**
 * portType: USB, Bluetooth or Ethernet.
 */
public class Discovery {
    public String portType;
}
