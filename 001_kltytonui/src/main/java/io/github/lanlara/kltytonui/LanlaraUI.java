/*
 * Registers the kltytonui mod with Forge and holds the logger that other classes share.
 */
package io.github.lanlara.kltytonui;

import com.mojang.logging.LogUtils;

import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

@Mod("kltytonui")
public final class LanlaraUI {
    public static final Logger LOGGER = LogUtils.getLogger();
}
