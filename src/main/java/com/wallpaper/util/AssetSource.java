/*
 * Overrides read and length so libGDX gets its bytes from the Android AssetManager rather than its
 * own lookup. Both open a fresh stream from path() on each call. A missing asset makes read throw
 * GdxRuntimeException, and length passes that exception on.
 */
package com.wallpaper.util;

import android.content.Context;

import com.badlogic.gdx.Files.FileType;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.GdxRuntimeException;

import java.io.IOException;
import java.io.InputStream;

/**
 * A libGDX file handle on an asset of the app, read through the Context's AssetManager, so it can
 * be passed to new Texture(FileHandle). The bytes are handed on as they are stored.
 */
public class AssetSource extends FileHandle {
	Context context;
	/** Kept as the caller passes it; nothing here reads it. */
	int key;

	public AssetSource(String assetPath, Context context, int key) {
		super(assetPath, FileType.Internal);
		this.context = context;
		this.key = key;
	}

	@Override
	public InputStream read() {
		try {
			return context.getAssets().open(path());
		} catch (IOException ex) {
			throw new GdxRuntimeException("Error reading asset: " + path(), ex);
		}
	}

	@Override
	public long length() {
		InputStream input = read();
		try {
			// The size is whatever available() reports on a just-opened stream. A read error gives
			// 0, and the stream is closed either way.
			return input.available();
		} catch (IOException ex) {
			return 0;
		} finally {
			try {
				input.close();
			} catch (IOException ignored) {
			}
		}
	}
}
