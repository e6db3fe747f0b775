// Stand-in for a feature XaeroPlus draws on the map: its id.
package xaeroplus.feature.render;

public interface DrawFeature {
    String id();
}
