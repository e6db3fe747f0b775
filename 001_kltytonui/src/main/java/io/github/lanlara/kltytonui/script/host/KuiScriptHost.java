package io.github.lanlara.kltytonui.script.host;

/** Marks a Java object made to be handed to page scripts. */
public interface KuiScriptHost {
}
