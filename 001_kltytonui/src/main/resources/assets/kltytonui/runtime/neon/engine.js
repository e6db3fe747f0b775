// Helpers the Java side calls on __kuiEngine to look at script values.
var __kuiEngine = (function () {
    var ids = new WeakMap();
    var nextId = 1;

    return {
        identity: function (value) {
            var id = ids.get(value);
            if (id === undefined) {
                id = nextId++;
                ids.set(value, id);
            }
            return id;
        },
        hasOwn: function (object, key) {
            return Object.prototype.hasOwnProperty.call(object, key);
        },
        isArray: function (value) {
            return Array.isArray(value);
        },
        // Objects other than plain ones are passed to Java as references, not as maps.
        isOpaque: function (value) {
            return Object.prototype.toString.call(value) !== '[object Object]';
        },
        isUndefined: function (value) {
            return value === undefined;
        },
        read: function (object, key) {
            return object[key];
        },
        write: function (object, key, value) {
            'use strict';
            try {
                object[key] = value;
                return true;
            } catch (e) {
                if (e instanceof TypeError) {
                    return false;
                }
                throw e;
            }
        },
        remove: function (object, key) {
            return delete object[key];
        },
        ownNames: function (object) {
            return Object.getOwnPropertyNames(object);
        },
        call: function (object, name) {
            return object[name].apply(object, Array.prototype.slice.call(arguments, 2));
        },
        // Rhino has no WeakRef: the holder keeps its value.
        weak: function (value) {
            return { value: value };
        },
        deref: function (holder) {
            return holder.value;
        }
    };
})();
