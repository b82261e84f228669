/*
 * Host side of the stand-ins: the class loader of one plugin jar (or classes folder). Classes come
 * from the host first, as in the real hosts, while resources come from the plugin itself first, so
 * two plugins' config.yml never mix.
 */
package com.belrezo.stub;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;

public final class PluginLoader extends URLClassLoader {
    public PluginLoader(Path jarOrDir, ClassLoader parent) throws MalformedURLException {
        super(new URL[]{jarOrDir.toUri().toURL()}, parent);
    }

    @Override
    public URL getResource(String name) {
        URL own = findResource(name);
        return own != null ? own : super.getResource(name);
    }
}
