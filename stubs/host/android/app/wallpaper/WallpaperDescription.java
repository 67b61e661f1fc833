// Host stand-in (for runs here, not app code): android-all 35 lacks this API-36 class, which Robolectric's ShadowWallpaperManager names.
package android.app.wallpaper;

/** Only the type: Robolectric 4.18.1's WallpaperManager shadow declares members of it; android-all 35 has no such class. */
public final class WallpaperDescription {
}
