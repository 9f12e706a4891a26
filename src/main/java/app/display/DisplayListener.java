/*
 * Callbacks reporting external display connection changes, absent displays and log messages.
 */
package app.display;

public interface DisplayListener {
    public void log(String msg, boolean deep);
    public void onConnected();
    public void onDisconnected();
    public void onNoDisplay();
}
