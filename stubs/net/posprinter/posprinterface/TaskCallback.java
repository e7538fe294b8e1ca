// Replacement for the printer SDK's TaskCallback: how a binder task reports its outcome.
package net.posprinter.posprinterface;

public interface TaskCallback {
    void OnSucceed();

    void OnFailed();
}
