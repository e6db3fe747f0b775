// Stand-in for the neonjs engine's builtins installer, implemented over Rhino: Rhino's standard
// objects (without its own Java access) and the Proxy constructor Rhino lacks.
package dev.mooner.neonjs.builtins;

import dev.mooner.neonjs.runtime.ProxyObject;
import dev.mooner.neonjs.runtime.Realm;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.LambdaConstructor;
import org.mozilla.javascript.ScriptableObject;

public final class Builtins {
    private Builtins() {
    }

    // Needs the realm entered.
    public static void install(Realm realm) {
        var global = (ScriptableObject) realm.getGlobalObject().object;
        Context.getCurrentContext().initSafeStandardObjects(global, false);
        ScriptableObject.defineProperty(global, "Proxy", new LambdaConstructor(global, "Proxy", 2,
                LambdaConstructor.CONSTRUCTOR_NEW, (cx, scope, args) -> ProxyObject.create(args, scope)),
                ScriptableObject.DONTENUM);
    }
}
