/*
 * Generic callback that receives one result of type T.
 */
package core;

public interface ResultCallback<T> {
    void onResult(T result);
}
