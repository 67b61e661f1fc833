/*
 * Owns libGDX textures keyed by picture id and recomputes the cover-the-screen measures whenever
 * that set changes. load replaces everything, freeing all textures first so none carry over.
 * setExcluded filters the same ids and reuses textures already loaded, creating only the newly
 * shown ones. Both need libGDX running, since they call new Texture and read Gdx.graphics, and
 * dispose must be called when the layout is dropped.
 */
package com.wallpaper.util;

import android.content.Context;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.utils.Disposable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The wallpaper's pictures, assets pathPrefix + id + extension loaded as textures through
 * AssetSource, and the measures of the first one, fitted as ImageWallpaperRenderer.setupLayout fits
 * its picture. All sizes but the source size are in screen pixels.
 */
public class Layout implements Disposable {
	/** Ids of the loaded pictures; textureAt(i) is the picture of textureNames[i]. */
	public String[] textureNames = new String[0];
	/** Size of the first picture's image. */
	public int sourceWidth, sourceHeight;
	/** The first picture scaled, keeping its aspect, to just cover the screen. */
	public float contentWidth, contentHeight;
	/**
	 * The content scaled by zoom: the size the picture is drawn at, so a texture offset of 1 moves
	 * it by this many pixels.
	 */
	public float tileWidth, tileHeight;
	/** What the zoom adds to the content on each side, (tile - content) / 2. */
	public float horizontalMargin, verticalMargin;

	Context context;
	int key;
	/**
	 * Parallel to textureNames; update and dispose always replace both together.
	 */
	Texture[] textures = new Texture[0];
	String[] ids = new String[0];
	String[] excluded;
	String pathPrefix, extension;
	float zoom = 1;

	public Layout(Context context, int key) {
		this.context = context;
		this.key = key;
	}

	/**
	 * Frees the pictures of the last load and loads those of ids that are not excluded.
	 */
	public void load(String pathPrefix, String[] ids, String extension, float zoom) {
		// Freeing first leaves textureNames empty, so update loads every id again.
		dispose();
		this.pathPrefix = pathPrefix;
		this.ids = ids;
		this.extension = extension;
		this.zoom = zoom;
		update();
	}

	/**
	 * Ids not to show (null for none). Applies at once to the ids of the last load, so a picture
	 * excluded earlier and selected again is loaded now.
	 */
	public void setExcluded(String[] names) {
		excluded = names;
		update();
	}

	public boolean isReady(int index) {
		return index >= 0 && index < textures.length;
	}

	/**
	 * There is no bounds check here; isReady tells whether an index is in range.
	 */
	public Texture textureAt(int index) {
		return textures[index];
	}

	/**
	 * Keeps the textures already loaded for ids still shown, loads the missing ones, frees the rest
	 * and measures the first picture.
	 */
	private void update() {
		List<String> names = new ArrayList<String>();
		List<Texture> loaded = new ArrayList<Texture>();
		for (String id : ids) {
			// An excluded id is skipped, so it gets neither a texture nor an index.
			if (excluded != null && Arrays.asList(excluded).contains(id)) continue;
			int k = Arrays.asList(textureNames).indexOf(id);
			// A texture is reused when its id appears in the previous textureNames. Otherwise it
			// is loaded from pathPrefix + id + extension, so "tex/", "3" and ".png" give
			// tex/3.png.
			loaded.add(k >= 0 ? textures[k] : new Texture(new AssetSource(pathPrefix + id + extension, context, key)));
			names.add(id);
		}
		// Only textures not carried into the new list are disposed, so reused ones stay valid.
		for (Texture t : textures) {
			if (!loaded.contains(t)) t.dispose();
		}
		textureNames = names.toArray(new String[0]);
		textures = loaded.toArray(new Texture[0]);
		// With nothing to show, the measures keep their earlier values.
		if (textures.length == 0) return;

		sourceWidth = textures[0].getWidth();
		sourceHeight = textures[0].getHeight();
		// The larger ratio covers the screen in both directions, e.g. 1024x1024 on 1080x1920 gives
		// 1920x1920.
		float ratio = Math.max((float) Gdx.graphics.getWidth() / sourceWidth, (float) Gdx.graphics.getHeight() / sourceHeight);
		contentWidth = ratio * sourceWidth;
		contentHeight = ratio * sourceHeight;
		tileWidth = contentWidth * zoom;
		tileHeight = contentHeight * zoom;
		// For example, content of 1920x1920 at zoom 1.2 gives a tile of 2304x2304 and a margin of
		// 192 on each side.
		horizontalMargin = contentWidth * (zoom - 1) * 0.5f;
		verticalMargin = contentHeight * (zoom - 1) * 0.5f;
	}

	@Override
	public void dispose() {
		// After dispose, isReady is false for every index until the next load, while the measures
		// keep their last values.
		for (Texture t : textures) t.dispose();
		textures = new Texture[0];
		textureNames = new String[0];
	}
}
