/*
 * Deserializes objects from a stream and resolves each class descriptor by name through a class
 * loader given at construction, rather than through the default lookup.
 */
package eltebex.java_websocket.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

final class ClassLoaderObjectInputStream extends ObjectInputStream {

    final ClassLoader classLoader;

    ClassLoaderObjectInputStream(InputStream in, ClassLoader los) throws IOException {
        super(in);
        this.classLoader = los;
    }

    @Override
    public Class resolveClass(ObjectStreamClass osc) throws IOException, ClassNotFoundException {
        // Passing false loads the class without running its static initializers; they run later,
        // on first use.
        Class clazz = Class.forName(osc.getName(), false, this.classLoader);
        return clazz == null ? super.resolveClass(osc) : clazz;
    }
}
