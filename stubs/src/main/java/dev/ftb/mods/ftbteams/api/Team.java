// Stand-in for FTB Teams' team: its id and its name in the team's colour.
package dev.ftb.mods.ftbteams.api;

import java.util.UUID;
import net.minecraft.network.chat.Component;

public interface Team {
    UUID getId();

    Component getColoredName();
}
