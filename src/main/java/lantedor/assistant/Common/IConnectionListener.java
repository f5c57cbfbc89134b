/*
 * Receives scan results: found, listed and removed items, and scanning status.
 */
package lantedor.assistant.Common;

public interface IConnectionListener {
    public void ItemFound(String deviceInfo);
    public void SetScanningStatus(boolean start);
    public void ItemList(String name);
    public void ItemRemove(String name);
}
