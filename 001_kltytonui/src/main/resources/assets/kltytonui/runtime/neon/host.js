// The host side of __kuiEngine: unwrap, and createBridge for each document realm. Java adds
// loadClass after this script runs.
(function (api) {
    var targets = new WeakMap();

    function define(object, key, value) {
        Object.defineProperty(object, key, { value: value, writable: true, configurable: true });
    }

    function isIndex(key) {
        return /^(0|[1-9][0-9]*)$/.test(key);
    }

    api.unwrap = function (value) {
        return targets.get(value);
    };

    api.createBridge = function (enter, global) {
        var retained = [];
        var roots = null;
        var parents = new WeakMap();

        return {
            install: function () {
                var Document = api.loadClass('io.github.lanlara.kltytonui.init.Document');
                define(global, 'document', enter(function () {
                    return Document.getContextDocument();
                }));
                define(global, 'Java', {
                    type: function (name) {
                        return api.loadClass(name);
                    }
                });
            },

            // Java members come first; lists add indexes and length, maps and hosts with a
            // generic get or set take other names.
            wrap: function (target, scriptHost, map, window, callback, list, type, set,
                            iterable, iterator, getter, setter, element, reflection) {
                if (type) {
                    define(target, 'class', reflection);
                }
                if (iterable) {
                    define(target, Symbol.iterator, function () {
                        var it = target.iterator();
                        return {
                            next: function () {
                                return it.hasNext()
                                    ? { value: it.next(), done: false }
                                    : { value: undefined, done: true };
                            }
                        };
                    });
                }
                var proxy = new Proxy(target, {
                    get: function (t, key) {
                        if (key in t) {
                            return t[key];
                        }
                        if (list && isIndex(key)) {
                            return t.get(Number(key));
                        }
                        if (list && key === 'length') {
                            return t.size();
                        }
                        return getter ? t.get(key) : undefined;
                    },
                    set: function (t, key, value) {
                        if (key in t) {
                            t[key] = value;
                        } else if (list && isIndex(key)) {
                            t.set(Number(key), value);
                        } else if (map) {
                            t.put(key, value);
                        } else if (setter) {
                            t.set(key, value);
                        } else {
                            t[key] = value;
                        }
                        return true;
                    }
                });
                targets.set(proxy, target);
                return proxy;
            },

            link: function (wrapper, name, value) {
                define(targets.get(wrapper), name, value);
            },
            // Ownership only: a node's wrapper keeps its parent's alive. Scripts read parentNode
            // from the node itself.
            setParent: function (wrapper, parent) {
                parents.set(wrapper, parent);
            },
            // Keeps the document's script roots and retained hosts alive with the realm.
            setRoots: function (document, scriptRoots) {
                roots = [document, scriptRoots];
            },
            retainHost: function (wrapper) {
                retained.push(wrapper);
            },

            invoke: function (fn, self, argument, hasArgument) {
                return hasArgument ? fn.call(self, argument) : fn.call(self);
            },
            invokeArgs: function (fn, self, args) {
                return fn.apply(self, Array.prototype.slice.call(args));
            },

            releaseRealm: function () {
                retained = [];
                roots = null;
                parents = new WeakMap();
            }
        };
    };
})(__kuiEngine);
