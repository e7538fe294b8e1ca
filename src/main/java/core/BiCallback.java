/*
 * Callback with two results; HostActivity uses it to answer permission requests with two Booleans.
 */
package core;

public interface BiCallback<A, B> {
    void onResult(A a, B b);
}
