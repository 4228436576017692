/*
 * Abstract strategy that maps an album name to the directory where captured photos are stored.
 */
package com.obnenix.general.camera;

import java.io.File;

abstract class AlbumStorageDirFactory {
    public abstract File getAlbumStorageDir(String albumName);
}
