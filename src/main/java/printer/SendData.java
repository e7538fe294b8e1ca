/*
 * Holds the ordered list of byte arrays, exposed through getData.
 */
package printer;

import java.util.List;

/**
 * {"data":[[27,64],[10]]}: byte arrays sent in order.
 */
public class SendData {
    public List<byte[]> data;

    public List<byte[]> getData() {
        return data;
    }
}
