/*
 * Serializable holder for a name, a folder flag, a URL and a map node, all in public mutable
 * fields.
 */
package org.teldeto.app;

import java.io.Serializable;
import java.util.Map;

public class Entry implements Serializable {
    public String name;
    public boolean isFolder;
    public String url;
    public Map<String,Object> node;

    public Entry(String name, boolean isFolder, String url, Map<String,Object> node) {
        this.name = name; this.isFolder = isFolder; this.url = url; this.node = node;
    }
}
