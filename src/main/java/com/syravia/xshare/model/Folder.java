package com.syravia.xshare.model;

import java.util.List;

/**
 * An image folder; two folders are the same when their paths are.
 */
public class Folder {
    public String name;
    public String path;
    public Image cover;
    public List<Image> images;

    /**
     * Equal by path only. A folder with a null path equals nothing, not even itself; hashCode
     * agrees with this.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Folder && path != null && path.equals(((Folder) o).path);
    }

    @Override
    public int hashCode() {
        return path == null ? 0 : path.hashCode();
    }
}
