// Stand-in for Xaero's Minimap links to its sibling mods: the World Map's.
package xaero.common.mods;

public class SupportMods {
    public final SupportXaeroWorldmap worldmapSupport = new SupportXaeroWorldmap();
}
