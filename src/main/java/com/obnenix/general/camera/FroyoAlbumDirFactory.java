package com.obnenix.general.camera;

import android.os.Environment;

import java.io.File;

/**
 * Album directory under the public pictures directory (Froyo and later).
 */
final class FroyoAlbumDirFactory extends AlbumStorageDirFactory {

	@Override
	public File getAlbumStorageDir(String albumName) {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), albumName);
	}
}
