// Stand-in for the neonjs engine's script evaluator, implemented over Rhino: a script compiles once
// and runs in any realm's global scope.
package dev.mooner.neonjs.vm;

import dev.mooner.neonjs.NeonException;
import dev.mooner.neonjs.compiler.CodeBlock;
import dev.mooner.neonjs.runtime.JSObject;
import dev.mooner.neonjs.runtime.Realm;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;

public final class Evaluator {
    private Evaluator() {
    }

    public static CodeBlock compileScript(Realm realm, String source, String sourceName) {
        return realm.enter(() -> {
            try {
                return new CodeBlock(Context.getCurrentContext().compileString(source, sourceName, 1, null));
            } catch (RhinoException failure) {
                throw NeonException.of(failure);
            }
        });
    }

    public static Object runScript(Realm realm, CodeBlock code) {
        return realm.enter(() -> {
            try {
                return JSObject.toRaw(code.script.exec(Context.getCurrentContext(), realm.getGlobalObject().object));
            } catch (RhinoException failure) {
                throw NeonException.of(failure);
            }
        });
    }
}
