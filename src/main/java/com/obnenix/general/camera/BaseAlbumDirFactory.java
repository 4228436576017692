package com.obnenix.general.camera;

import android.os.Environment;

import java.io.File;

/**
 * Album directory for platforms before Froyo, which have no public pictures directory.
 */
final class BaseAlbumDirFactory extends AlbumStorageDirFactory {

	// Standard storage location for digital camera files
	private static final String CAMERA_DIR = "/dcim/";

	@Override
	public File getAlbumStorageDir(String albumName) {
		return new File(Environment.getExternalStorageDirectory() + CAMERA_DIR + albumName);
	}
}
