// Stand-in for the neonjs engine's compiled script, holding Rhino's compiled script.
package dev.mooner.neonjs.compiler;

import org.mozilla.javascript.Script;

public final class CodeBlock {
    public final Script script;

    public CodeBlock(Script script) {
        this.script = script;
    }
}
