// Stand-in for xaero.lib's settings screen entry.
package xaero.lib.client.gui;

public interface ISettingEntry {
}
