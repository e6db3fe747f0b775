/*
 * Determines once per class, through ClassValue, whether the class has a public instance get(key)
 * or set(key, value) whose first parameter is String or Object, skipping methods marked
 * HideFromScript. NeonDocumentBindings.wrap passes the two flags to the script bridge.
 */
package io.github.lanlara.kltytonui.script.neon.host;

import io.github.lanlara.kltytonui.script.host.HideFromScript;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

record NeonHostProperties(boolean genericGetter, boolean genericSetter) {
    private static final ClassValue<NeonHostProperties> CACHE =
            new ClassValue<>() {
                @Override
                protected NeonHostProperties computeValue(Class<?> type) {
                    boolean getter = false;
                    boolean setter = false;
                    for (Method method : type.getMethods()) {
                        if (Modifier.isStatic(method.getModifiers()) ||
                                method.isAnnotationPresent(HideFromScript.class)) {
                            continue;
                        }
                        Class<?>[] parameters = method.getParameterTypes();
                        // For example, get(String) sets getter while get(int) and get() do not;
                        // set(Object, Object) sets setter, whereas set(String) alone does not.
                        if (parameters.length == 0 ||
                                parameters[0] != String.class && parameters[0] != Object.class) {
                            continue;
                        }
                        getter |= method.getName().equals("get") && parameters.length == 1;
                        setter |= method.getName().equals("set") && parameters.length == 2;
                    }
                    return new NeonHostProperties(getter, setter);
                }
            };

    static NeonHostProperties of(Object host) {
        // A Class host always reports both flags false, whatever methods the class itself
        // declares.
        return host instanceof Class<?>
                ? new NeonHostProperties(false, false)
                : CACHE.get(host.getClass());
    }
}
