// Stand-in for XaeroPlus's draw manager: the features it draws on the map.
package xaeroplus.feature.render;

import java.util.ArrayList;
import java.util.List;

public class DrawManager {
    private final List<DrawFeature> features = new ArrayList<>();

    public List<DrawFeature> registry() {
        return features;
    }
}
