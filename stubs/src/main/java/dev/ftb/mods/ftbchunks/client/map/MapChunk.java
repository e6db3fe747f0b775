// Stand-in for FTB Chunks' client map chunk: the team that claims it.
package dev.ftb.mods.ftbchunks.client.map;

import dev.ftb.mods.ftbteams.api.Team;
import java.util.Optional;

public class MapChunk {
    Team team;

    public Optional<Team> getTeam() {
        return Optional.ofNullable(team);
    }
}
