/*
 * Runs a libGDX live wallpaper that stacks a slideshow of background images with touch ripples,
 * optional falling items, particles, an ice frame, a foreground layer, colour filters and sounds.
 * onSharedPreferenceChanged copies settings from the default SharedPreferences into fields and
 * marks the scene dirty. The layers themselves are rebuilt only in setupScene, which only resize
 * calls, so a change takes effect on the next resize. render draws the layers each frame in a
 * fixed order (slideshow, items, particles, ice frame, foreground), advances the slideshow and
 * throttles the frame rate. The gesture callbacks move a scroller actor that snaps between
 * precomputed points, and they pass touches on to the layers.
 */
package com.ixvaro.alpha;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.preference.PreferenceManager;

import app.ripple.EffectRenderer;
import app.ripple.ParticleLayer;
import app.ripple.ShaderEffect;
import app.ripple.ShaderEffect.ShaderType;
import app.ripple.SlideshowRipple;
import app.ripple.TouchRipple;
import app.ripple.WeatherEffect;
import app.ripple.WeatherEffect.WeatherType;
import com.wallpaper.util.AssetSource;
import com.wallpaper.util.Layout;
import com.wallpaper.util.Matrices;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.input.GestureDetector.GestureListener;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RippleWallpaperRenderer implements ApplicationListener, OnSharedPreferenceChangeListener, GestureListener {
	/**
	 * Static, so every instance shares it; setupScene passes it to layout.load together with
	 * iconIds, imageExtension and zoom.
	 */
	public static String texturePath = "texture/a";
	public static String imageExtension = ".jpg";
	/**
	 * Static, so only the first resize across all instances reads every preference before the
	 * scene is built; after that, the change listener keeps the fields current.
	 */
	public static boolean needsPrefsLoad = true;
	
	Context context;
	private long lastFrameTime;
	SharedPreferences prefs;
	final String listenerTag = "Listener";
	/**
	 * Scale matrix rebuilt whenever the parallax setting is read, and handed to the slideshow in
	 * setupScene.
	 */
	Matrix4 projection = new Matrix4();
	Layout layout;
	SlideshowRipple slideshow;
	WeatherEffect itemLayer;
	TouchRipple foregroundLayer;
	EffectRenderer iceLayer;
	ParticleLayer particleSystem;
	ShaderEffect filterEffect;
	/**
	 * Set by every preference change and by a change of surface size; only resize clears it, after
	 * setupScene has rebuilt the layers.
	 */
	boolean dirty;
	/**
	 * Output texture size for the filter effect; setupScene recomputes it from the layout and the
	 * quality setting, so 1024 holds only until then.
	 */
	int texWidth = 1024;
	int texHeight = 1024;
	
	// View related variables
	boolean scrollEnabled, parallaxEnabled, rippleEnabled, itemsEnabled, particleEnabled, soundEnabled, foregroundEnabled,
    iceFrameEnabled, invertColor, scrollBounded = true, customEnabled;
	int rippleSoundIndex, colorSelect;
	String itemType;
	/**
	 * Sorted ids of the selected images, as strings; the constructor's single "0" lasts until the
	 * preferences load.
	 */
	String[] iconIds;
	String currentIcon;
	/**
	 * Ids from "0" to "9" that are not selected, passed to layout.setExcluded; null when all ten
	 * are selected.
	 */
	String[] missingIcons;
	String slideshowMode, hdQuality = "low";
	/**
	 * These flags make setupScene recreate the item, foreground and ice layers only when their
	 * setting was read again; otherwise the existing layer is just resized.
	 */
	boolean itemsDirty, foregroundDirty, iceFrameDirty;
	ShaderType filterType;
	/**
	 * True when invert is on or a nonzero colour is chosen; it makes render give the slideshow a
	 * colour matrix.
	 */
	boolean needsFilterPass;
	String soundSelect;
	float rippleSize, itemQuantity, itemSize, itemSpeed;
	int viewWidth, viewHeight;
	float zoom;
	/**
	 * Position of the shown image in layout.textureNames; render wraps it and resets it to 0 when
	 * that image is not ready.
	 */
	int iconIndex;
	/**
	 * Starting at -1 keeps the clamped transition progress at 0 for about 149 frames (1 / 0.0067)
	 * before it starts to rise.
	 */
	float slideTimer = -1.0f;
	
	Sound ambientSound;
	Sound rippleSound;
	Sound[] tapSounds;
	/**
	 * smoothX and smoothY are low-pass filtered accelerometer readings; offsetX and offsetY are
	 * the parallax shifts derived from them.
	 */
	float touchStartX, scrollStartX, smoothX, smoothY, offsetX, offsetY;
	/**
	 * Actor used only to hold a position that can be animated: pan sets its x, fling adds snap
	 * actions, and render reads x and y to shift the slideshow and items.
	 */
	Actor scroller = new Actor();
	/**
	 * Scroll positions a fling settles on, symmetric around 0; the three initial zeros stay until
	 * setupScene fills real points.
	 */
	int[] scrollSnapPoints = new int[3];
	
	/**
	 * Delta of the last frame in seconds; it also scales snap durations, so 0.02 is used only
	 * before the first render.
	 */
	float frameDelta = 0.02f;
    /**
     * One timer shared by the periodic tap sounds and the delay before the ambient loop starts.
     */
    float soundTimer = 0;
    boolean ambientPlayed = false;
	
	/**
	 * Blends each new accelerometer reading in at 10%, then turns it into a parallax shift scaled
	 * by the layout margins. In portrait, X tilt drives the horizontal shift and the Y reading the
	 * vertical one; landscape swaps the axes. The vertical shift is (10 - |reading|) tenths of
	 * verticalMargin: a reading of 10 gives 0, a reading of 0 gives the whole margin.
	 */
	private void updateOffsets() {
		smoothX = 0.9f*smoothX + 0.1f*Gdx.input.getAccelerometerX();
		smoothY = 0.9f*smoothY + 0.1f*Gdx.input.getAccelerometerY();
		
		if (Gdx.graphics.getWidth() < Gdx.graphics.getHeight()) {
			offsetX = smoothX*layout.horizontalMargin*0.1f;
    		offsetY = (10-Math.abs(smoothY))*layout.verticalMargin*0.1f;
		}
		else {
			offsetX = smoothY*layout.horizontalMargin*0.1f;
    		offsetY = (10-Math.abs(smoothX))*layout.verticalMargin*0.1f;
		}
	}
	
	/**
	 * Sets the values used before the preferences load and registers this object for changes;
	 * dispose unregisters it.
	 */
	RippleWallpaperRenderer (Context c) {
		iconIds = new String[]{"0"};
		missingIcons = null;
		iconIndex = 0;
		currentIcon = "0";
		zoom = 1.0f;
		
		context = c;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void resize(int width, int height) {
		Gdx.gl.glViewport(0, 0, width, height);
		
		// load the preferences on the first resize
		if (needsPrefsLoad) {
			// An empty key makes onSharedPreferenceChanged read every setting.
			this.onSharedPreferenceChanged(prefs, "");
			needsPrefsLoad = false;
		}
		
		// check if layer needs to be dirtied for a resize (rotation)
		if (viewWidth!=width || viewHeight!=height) {
			dirty = true;
		    viewWidth = width;
		    viewHeight = height;
		}
		// dirty may also have been set by a preference change since the last resize, so a settings
		// change rebuilds the scene here even when the size is the same.
		if (dirty) {
			setupScene(width, height);
			dirty = false;
		}
	}
	
	@Override
	public void create() {
		// only run under the expected package name
		if (context.getPackageName().length()!=23) return;
		// layout is only created here, and render, setupScene and pan all read it.
		layout = new Layout(context, context.getPackageName().length());
        // Reads all settings so the fields hold values before the first resize builds the scene.
        onSharedPreferenceChanged(prefs, "");
        
        Gdx.gl.glEnable(GL20.GL_TEXTURE_2D);
		Gdx.gl.glEnable(GL20.GL_CULL_FACE);
		Gdx.gl.glCullFace(GL20.GL_FRONT);
		
		// Input goes to the GestureListener methods below, and each of them returns false.
		Gdx.input.setInputProcessor(new GestureDetector(this));
	}

	@Override
	public void render() {
	    Gdx.gl.glClearColor(0, 0, 0, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        
        // Caps the loop at about 50 frames per second by sleeping until 20 ms have passed since
        // the previous frame.
        throttleFrame(20);
        
        frameDelta = Gdx.graphics.getDeltaTime();
        // Snap animations added in fling advance only here, and only while scrolling is possible.
        if (scrollEnabled && scrollBounded) scroller.act(frameDelta);
        if (parallaxEnabled) updateOffsets();
        
        if (slideshow != null) {
        	if (layout.textureNames.length > 1) {
        		// The timer grows per frame, not per second: the 0-to-1 transition takes about 150
        		// frames, and an image switch happens once the timer passes 3, about 448 frames
        		// after the last one.
        		slideTimer += 0.0067f;
        		
        		// manage slideshow stage
        		if (layout.isReady((iconIndex+1)%layout.textureNames.length) && 
        		    layout.isReady((iconIndex+2)%layout.textureNames.length)) {
        			// The slideshow advances only when the next two images are loaded; until then
        			// the timer keeps growing, so the switch happens as soon as they are ready.
        			if (slideTimer > 3) {
            			slideTimer = 0;
            			iconIndex = (iconIndex+1)%layout.textureNames.length;
            			slideshow.cycleMode(slideshowMode.equals("multiple"));
            		}
        		}
        		// This also catches an index left past the end when textureNames gets shorter.
        		if (iconIndex >= layout.textureNames.length || !layout.isReady(iconIndex)) {
        			iconIndex = 0; // current image is unavailable, restart from the first one
        		}
        		
        		// load next slideshow stage
        		int nextStage = iconIndex;
        		// When the next image is not ready, the current one is used for both textures, so
        		// the transition blends the image into itself.
        		if (layout.isReady((iconIndex+1)%layout.textureNames.length)) {
        			nextStage = (iconIndex+1)%layout.textureNames.length;
    			}
        		currentIcon = layout.textureNames[iconIndex];
        		// filterEffect returns filtered textures keyed by image index.
        		if (filterType != ShaderType.NONE && filterEffect != null) {
        			Texture t0 = layout.textureAt(iconIndex);
					t0 = filterEffect.getOutput(t0, iconIndex);
					Texture t1 = layout.textureAt(nextStage);
					t1 = filterEffect.getOutput(t1, nextStage);
					slideshow.setTextures(t0, t1);
        		}
        		else {
        			Texture t0 = layout.textureAt(iconIndex);
					Texture t1 = layout.textureAt(nextStage);
					slideshow.setTextures(t0, t1);
        		}
        		// Progress is clamped to [0,1]: a timer of -1 gives 0, 0.5 gives 0.5, and anything
        		// from 1 up to the switch at 3 holds the finished transition.
        		slideshow.setProgress(slideTimer > 1 ? 1 : (slideTimer < 0 ? 0 : slideTimer));
        	}
        	else { // only one image used for slideshow
        		currentIcon = layout.textureNames[0];
        		// With a single image the timer stays at 0, so progress is always 0.
        		slideTimer = 0;
        		if (filterType != ShaderType.NONE && filterEffect != null) {
        			Texture texture = layout.textureAt(0);
    				texture = filterEffect.getOutput(texture, 0);
    				slideshow.setTexture(texture);
        		}
        		else {
        			slideshow.setTexture(layout.textureAt(0));
        		}
        		slideshow.setProgress(slideTimer);
        	}
        	if (needsFilterPass) slideshow.setColor(Matrices.colorFor(colorSelect, invertColor, colorSelect==6));
        	// Scroll and parallax offsets are passed as fractions of a tile; for example, scroller
        	// x 340 plus offset 10 with tileWidth 1400 gives 0.25.
        	slideshow.render((scroller.getX() + offsetX) / layout.tileWidth, 
        			         (scroller.getY() + offsetY) / layout.tileHeight, frameDelta);
        }
        if (itemLayer != null)
        	itemLayer.render(-scroller.getX() + offsetX, -scroller.getY() + offsetY, frameDelta);
        // These layers are drawn at a fixed place and do not scroll.
        if (particleSystem != null) particleSystem.render(0, 0, frameDelta);
        if (iceLayer != null) iceLayer.render(0, 0, frameDelta);
        if (foregroundLayer != null) foregroundLayer.render(0, 0, frameDelta);
        
        // play sounds
		if (tapSounds != null && soundSelect.equals("play")) {
			// In "play" mode a random tap sound plays every 5 seconds; MathUtils.random(3) returns
			// 0 to 3 inclusive, which matches the four entries.
			soundTimer += frameDelta;
			if (soundTimer > 5) {
				soundTimer = 0;
				int s = MathUtils.random(3);
				tapSounds[s].play();
			}
		}
		// The ambient loop starts once, about a second after setupScene loads it; ambientPlayed is
		// reset whenever the sounds are reloaded or freed.
		if (ambientSound != null && !ambientPlayed) {
			soundTimer += frameDelta;
			if (soundTimer > 1) {
				soundTimer = 0;
				ambientSound.loop();
				ambientPlayed = true;
			}
		}
	}

	@Override
	public void pause() {
		
	}

	@Override
	public void resume() {
		if (foregroundLayer != null) foregroundLayer.setProgress(0.618f);
	}
	
	/**
	 * Rebuilds every layer from the current settings and the surface size. Each layer is disposed
	 * before its field is replaced, or disposed and set to null when its setting is off. The item,
	 * ice and foreground layers are recreated only while their dirty flag is set.
	 */
	public void setupScene(int width, int height) {
		
        // Scrolling restarts from the centre, and any running snap animation is dropped.
        scroller.clearActions();
        scroller.setPosition(0, 0);
		layout.load(texturePath, iconIds, imageExtension, zoom);
		layout.setExcluded(missingIcons);
		
		// setup scrolling
		if (layout.contentWidth - layout.horizontalMargin > width) scrollBounded = true;
		else scrollBounded = false;
		// determine scrolling snap points
		if (scrollEnabled && scrollBounded) {
			// Example: content 1500, margin 100 and width 720 leave 680 to scroll; (int)(680/720)
			// is 0, so there are 2 pages, a step of 340 and points -340, 0, 340. The page count is
			// always even, so the middle point is 0.
			int numScrollPages = 
					2*((int)((layout.contentWidth - layout.horizontalMargin - width)/width) + 1);
			float scrollButtonWidth = (layout.contentWidth - layout.horizontalMargin - width)/(float)numScrollPages;
			scrollSnapPoints = new int[numScrollPages + 1];
			for (int i=scrollSnapPoints.length-1; i>=0; i--) {
				// (length-1)/2 is the middle index under integer division, so index i maps to step
				// * (i - middle).
				scrollSnapPoints[i] = (int)(scrollButtonWidth*(i-(scrollSnapPoints.length-1)/2));
			}
		}
		
		// load new components
		if (slideshow != null) slideshow.dispose();
		slideshow = new SlideshowRipple(iconIds.length > 1, needsFilterPass, rippleEnabled);
		slideshow.setTexture(layout.textureAt(0));
		if (rippleEnabled) slideshow.setCellSize(new float[]{rippleSize});
		slideshow.resize(layout.sourceWidth, layout.sourceHeight, projection);
		// adjust texture quality based on image size
		if (layout.contentHeight > layout.sourceHeight) {
			if (hdQuality.equals("high")) {
				texWidth = (int)layout.contentWidth;
				texHeight = (int)layout.contentHeight;
			}
			else {
				texWidth = (int)(layout.contentWidth/2);
				texHeight = (int)(layout.contentHeight/2);
			}
		}
		else {
			if (hdQuality.equals("high")) {
				texWidth = layout.sourceWidth;
				texHeight = layout.sourceHeight;
			}
			else {
				texWidth = (int)(layout.sourceWidth/2.0f);
				texHeight = (int)(layout.sourceHeight/2.0f);
			}
		}
		// use larger output textures on large screens
		if (hdQuality.equals("high")) {
			if (Math.max(Gdx.graphics.getWidth(), Gdx.graphics.getHeight()) > 1024) {
				texWidth = (int)layout.contentWidth;
				texHeight = (int)layout.contentHeight;
			}
		}
		else {
			if (Math.max(Gdx.graphics.getWidth(), Gdx.graphics.getHeight()) > 1024) {
				texWidth = layout.sourceWidth;
				texHeight = layout.sourceHeight;
			}
		}
		
		if (filterEffect != null) filterEffect.dispose();
		if (filterType != ShaderType.NONE) {
			filterEffect = new ShaderEffect(filterType, texWidth, texHeight, iconIds.length);
		}
		else {
			filterEffect = null;
		}
		if (itemsEnabled) {
			if (itemsDirty) {
				Texture itemSheet = null;
				TextureRegion[] i = null;
				WeatherType itemType;
				
				// Any item type other than the four named ones falls back to light.
				switch (this.itemType) {
				default: 
					itemSheet = new Texture(new AssetSource("item/light.png", context, 17));
					itemSheet.setFilter(TextureFilter.Linear, TextureFilter.Linear);
					itemType = WeatherType.LIGHT;
					break;
				case "rain":
					itemSheet = new Texture(new AssetSource("item/rain.png", context, 17));
					itemSheet.setFilter(TextureFilter.Linear, TextureFilter.Linear);
					itemType = WeatherType.RAIN;
					break;
				case "snow":
					itemSheet = new Texture(new AssetSource("item/snow.png", context, 17));
					itemSheet.setFilter(TextureFilter.Linear, TextureFilter.Linear);
					itemType = WeatherType.SNOW;
					break;
				case "star":
					itemSheet = new Texture(new AssetSource("item/star.png", context, 0));
					itemSheet.setFilter(TextureFilter.Linear, TextureFilter.Linear);
					itemType = WeatherType.STAR;
					break;
				case "flower":
					itemSheet = new Texture(new AssetSource("item/flower.png", context, 17));
					itemSheet.setFilter(TextureFilter.Linear, TextureFilter.Linear);
					// The flower sheet is cut into a 3x3 grid of 32-pixel cells at index
					// col*3+row, so i[5] is column 1, row 2, at (32, 64).
					i = new TextureRegion[9];
					for (int col=0; col<3; col++) {
				        for (int row=0; row<3; row++) {
					        i[col*3 + row] = new TextureRegion(itemSheet, col*32, row*32, 32, 32);
			            }
			        }
					itemType = WeatherType.FLOWER;
					break;
				}
				
				if (itemLayer != null) itemLayer.dispose();
				itemLayer = new WeatherEffect(itemType, zoom);
				if (i != null) itemLayer.setTextures(i);
				else itemLayer.setTexture(itemSheet);
				itemsDirty = false;
			}
	        // Tuning and size are applied again on every rebuild, even when the layer is kept.
	        itemLayer.setTuning(new float[]{itemQuantity, itemSize, itemSpeed});
	        itemLayer.resize((int)layout.tileWidth, (int)layout.tileHeight, null);
		}
		else {
			if (itemLayer != null) itemLayer.dispose();
			itemLayer = null;
		}
		
		// The old sounds are stopped and freed before their fields are replaced.
		disposeSounds();
		if (soundEnabled) {
			ambientPlayed = false;
			ambientSound = Gdx.audio.newSound(Gdx.files.internal("sound/w1.ogg"));
		}
		else {
			ambientSound = null;
		}
		// Tap sounds are loaded for any mode other than "mute"; render plays them in "play" mode
		// and touchDown in "tap" mode.
		if (!soundSelect.equals("mute")) {
			tapSounds = new Sound[4];
			tapSounds[0] = Gdx.audio.newSound(Gdx.files.internal("sound/t1.ogg"));
			tapSounds[1] = Gdx.audio.newSound(Gdx.files.internal("sound/t2.ogg"));
			tapSounds[2] = Gdx.audio.newSound(Gdx.files.internal("sound/t3.ogg"));
			tapSounds[3] = Gdx.audio.newSound(Gdx.files.internal("sound/t4.ogg"));
		}
		else {
			tapSounds = null;
		}
		if (rippleEnabled) {
			// Index from the settings: 1, 2 and 3 each pick a sound, and any other value leaves no
			// ripple sound.
			switch (rippleSoundIndex) {
			case 1:
				rippleSound = Gdx.audio.newSound(Gdx.files.internal("sound/drop1.ogg"));
				break;
			case 2:
				rippleSound = Gdx.audio.newSound(Gdx.files.internal("sound/drop2.ogg"));
				break;
			case 3: 
				rippleSound = Gdx.audio.newSound(Gdx.files.internal("sound/pan.ogg"));
				break;
			default:
				rippleSound = null;
			}
		}
		else {
			rippleSound = null;
		}
		if (particleSystem != null) particleSystem.dispose();
		// The particle layer is recreated on every rebuild while enabled, sized to the surface.
		if (particleEnabled) {
			particleSystem = new ParticleLayer();
			particleSystem.resize(width, height, null);
		}
		else {
			particleSystem = null;
		}
		if (iceFrameEnabled) {
			if (iceFrameDirty) {
				if (iceLayer != null) iceLayer.dispose();
				Texture t = new Texture(new AssetSource("texture/ice.png", context, 17));
				iceLayer = new EffectRenderer();
				iceLayer.setTexture(t);
				iceFrameDirty = false;
			}
			iceLayer.resize(0, 0, null);
		}
		else {
			if (iceLayer != null) iceLayer.dispose();
			iceLayer = null;
		}
		if (foregroundEnabled) {
			if (foregroundDirty) {
				if (foregroundLayer != null) foregroundLayer.dispose();
				Texture fg = new Texture(new AssetSource("texture/g.png", context, 17));
				fg.setFilter(TextureFilter.Linear, TextureFilter.Linear);
				foregroundLayer = new TouchRipple();
				foregroundLayer.setTexture(fg);
				foregroundDirty = false;
			}
			foregroundLayer.resize(1024, 1024, null);
		}
		else {
			if (foregroundLayer != null) foregroundLayer.dispose();
			foregroundLayer = null;
		}
	}
	
	/**
	 * Sleeps for whatever is left of the target time since the end of the previous call; for
	 * example, 12 ms after the last frame it sleeps 8 ms. lastFrameTime starts at 0, so the first
	 * call never sleeps.
	 */
	private void throttleFrame(final long targetIdealFrameTime) {
    	final long maximumFrameTimeBeforeSleep = targetIdealFrameTime;

    	long currentFrameTime = System.currentTimeMillis() - lastFrameTime;
    	if (maximumFrameTimeBeforeSleep > currentFrameTime) {
    		// target to waste this much time ...
			final long sleepFor = maximumFrameTimeBeforeSleep - currentFrameTime;
			try {
				Thread.sleep(sleepFor);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
    	}
    	lastFrameTime = System.currentTimeMillis();
    }

	/**
	 * Stops the ambient loop before freeing it and clears ambientPlayed, so the loop starts again
	 * after the next setupScene.
	 */
	private void disposeSounds() {
		if (rippleSound != null) rippleSound.dispose();
    	if (tapSounds != null) for (Sound s : tapSounds) s.dispose();
    	if (ambientSound != null) {
    		ambientSound.stop();
    		ambientSound.dispose();
    		ambientPlayed = false;
    	}
	}

	@Override
	public void dispose() {
		// Unregistering first means later preference changes no longer reach this object while it
		// is torn down.
		if (prefs != null) prefs.unregisterOnSharedPreferenceChangeListener(this);
		disposeSounds();
    	if (layout != null) layout.dispose();
    	if (itemLayer != null) itemLayer.dispose();
    	if (foregroundLayer != null) foregroundLayer.dispose();
    	if (iceLayer != null) iceLayer.dispose();
    	if (filterEffect != null) filterEffect.dispose();
    	if (particleSystem != null) particleSystem.dispose();
    	if (slideshow != null) slideshow.dispose();
	}

	/**
	 * Copies settings into fields: an empty key reads every group, while any other key reads only
	 * its matching group. It always sets dirty, so the change is applied by setupScene on the next
	 * resize.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs,
			String key) {
		
		boolean processAll = key.equals("");
		dirty = true;
		
		if (processAll || key.equals("settings_scroll_key")) {
			scrollEnabled = prefs.getBoolean("settings_scroll_key", true);
		}
		
		if (processAll || key.equals("settings_parallax_key")) {
			parallaxEnabled = prefs.getBoolean("settings_parallax_key", true);
			if (parallaxEnabled) {
				// zoom scales x and y in the projection (a diagonal matrix with z set to 0) and
				// also divides the touch coordinates in touchDown and pan.
				zoom = 1.1f;
				
				projection.set(new float[] {zoom,0,0,0,0,zoom,0,0,0,0,0,0,0,0,0,1});
			}
			else {
				// Offsets are zeroed because render stops calling updateOffsets.
				offsetX = 0;
				offsetY = 0;
				zoom = 1;
			    
			    projection.set(new float[] {zoom,0,0,0,0,zoom,0,0,0,0,0,0,0,0,0,1});
			}
		}
		
		if (processAll || key.equals("settings_ripple_key")) {
			rippleEnabled = prefs.getBoolean("settings_ripple_key", true);
		}
		
		// Ripple size and sound are read again on every change while ripples are on, whatever the
		// key.
		if (rippleEnabled) {
			try {
				// Text that is not a number falls back to the default in the catch.
				rippleSize = Float.parseFloat(prefs.getString("settings_ripple_size_key", "30"));
			} catch (NumberFormatException ex) {rippleSize = 30;}
			try {
				rippleSoundIndex = Integer.parseInt(prefs.getString("settings_ripple_sound_select", "0"));
			} catch (NumberFormatException ex) {rippleSoundIndex = 0;}
		}
		
		if (processAll || key.equals("settings_items_key") || key.equals("settings_items_type")) {
			itemsEnabled = prefs.getBoolean("settings_items_key", true);
			// A change to either items key forces setupScene to rebuild the item layer.
			itemsDirty = true;
		}
		
		// Item settings are read again on every change while items are on, whatever the key.
		if (itemsEnabled) {
			try {
				itemType = prefs.getString("settings_items_type", "light");
			} catch (NumberFormatException ex) {itemType = "light";}
			try {
				itemQuantity = Float.parseFloat(prefs.getString("settings_items_quantity", "200"));
			} catch (NumberFormatException ex) {itemQuantity = 200;}
			try {
				itemSize = Float.parseFloat(prefs.getString("settings_items_size", "1.0"));
			} catch (NumberFormatException ex) {itemSize = 1.0f;}
			try {
				itemSpeed = Float.parseFloat(prefs.getString("settings_items_speed", "1.0"));
			} catch (NumberFormatException ex) {itemSpeed = 1.0f;}
		}
		
		if (processAll || key.equals("settings_particle_key")) {
			particleEnabled = prefs.getBoolean("settings_particle_key", true);
		}
		
		if (processAll || key.equals("settings_sound_key")) {
			soundEnabled = prefs.getBoolean("settings_sound_key", false);
		}
		
		if (processAll || key.equals("settings_fg_key")) {
			foregroundEnabled = prefs.getBoolean("settings_fg_key", false);
			// A change to this key, or the ice frame key below, makes the next setupScene reload
			// that texture.
			foregroundDirty = true;
		}
		
		if (processAll || key.equals("settings_ice_frame_key")) {
			iceFrameEnabled = prefs.getBoolean("settings_ice_frame_key", false);
			iceFrameDirty = true;
		}
		
		if (processAll || key.equals("settings_invert_color_key")) {
			invertColor = prefs.getBoolean("settings_invert_color_key", false);
		}
		
		if (processAll || key.equals("settings_color_select_key")) {
			// colorize
			try {
				colorSelect = Integer.parseInt(prefs.getString("settings_color_select_key", "0"));
			} catch (NumberFormatException ex) {colorSelect = 0;}
		}
		
		if (processAll || key.equals("settings_sound_select")) {
			try {
				soundSelect = prefs.getString("settings_sound_select", "mute");
			} catch (NumberFormatException ex) {soundSelect = "mute";}
		}
		
		if (processAll || key.equals("settings_custom_key")) {
			customEnabled = prefs.getBoolean("settings_custom_key", false);
		}
		
		if (processAll || key.equals("settings_slideshow_select")) {
			try {
				slideshowMode = prefs.getString("settings_slideshow_select", "fade");
			} catch (NumberFormatException ex) {slideshowMode = "fade";}
		}
		
		if (processAll || key.equals("settings_filter_hd_select")) {
			try {
				hdQuality = prefs.getString("settings_filter_hd_select", "low");
			} catch (NumberFormatException ex) {hdQuality = "low";}
		}
		
		if (processAll || key.equals("settings_filters_select")) {
			// The name is mapped to an index and then to a ShaderType; an unknown name keeps -1
			// and gives NONE, which setupScene treats as no filter.
			String f = prefs.getString("settings_filters_select", "none");
			int mode = -1;
			switch (f) {
			case "broken":
				mode = 0;
				break;
			case "comicbook":
				mode = 1;
				break;
			case "crosshatching":
				mode = 2;
				break;
			case "crossstitching":
				mode = 3;
				break;
			case "knitting":
				mode = 4;
				break;
			case "lego":
				mode = 5;
				break;
			case "lichtensteinesque":
				mode = 6;
				break;
			case "predator":
				mode = 7;
				break;
			case "rainbow":
				mode = 8;
				break;
			case "sobel":
				mode = 9;
				break;
			}
			switch(mode) {
			case 0:
				filterType = ShaderType.BROKEN;
				break;
			case 1:
				filterType = ShaderType.COMICBOOK;
				break;
			case 2:
				filterType = ShaderType.CROSSHATCHING;
				break;
			case 3:
				filterType = ShaderType.CROSSSTITCHINT;
				break;
			case 4:
				filterType = ShaderType.KNITTING;
				break;
			case 5:
				filterType = ShaderType.LEGO;
				break;
			case 6:
				filterType = ShaderType.LICHTENSTEIN;
				break;
			case 7:
				filterType = ShaderType.PREDATOR;
				break;
			case 8:
				filterType = ShaderType.RAINBOW;
				break;
			case 9:
				filterType = ShaderType.SOBEL;
				break;
			default:
				filterType = ShaderType.NONE;
				break;
			}
		}
		
		if (processAll || key.equals("settings_bg_iconselect_key")) {
			// Comma-separated ids, sorted as strings.
			iconIds = prefs.getString("settings_bg_iconselect_key", "").split(",");
			Arrays.sort(iconIds);
			
			if (iconIds[0].equals("") ||  //  no icons selected
			    iconIds.length>10 ||  //  too many icons selected
			    Integer.parseInt(iconIds[iconIds.length-1])>=10) { //  icon index out of range
				// Fallback selects all ten ids, "0" to "9".
				iconIds = new String[10];
				for (int k=0; k<10; k++)
					iconIds[k] = Integer.toString(k);
			}
			if (iconIds.length < 10) {
				String[] availIcons = new String[10];
				for (int k=0; k<10; k++)
					availIcons[k] = Integer.toString(k);
				// Missing ids are the ten minus the selection; for example, "3,1" sorts to
				// ["1","3"], leaving 0, 2 and 4 to 9.
				missingIcons = subtract(iconIds, availIcons);
			}
			else {
				// we have all the icons we could have
				missingIcons = null;
			}
			
			// keep showing the current image if it is still selected
			iconIndex = 0; // set to first by default
			// Keeps the shown image: currentIcon "3" in ["1","3"] gives index 1, and if it was
			// deselected the index stays 0.
			for (int k=0; k<iconIds.length; k++) {
				if (currentIcon.equals(iconIds[k])) {
					iconIndex = k;
					break;
				}
			}
		}
		
		// Recomputed on every call, since either setting can change it.
		needsFilterPass = invertColor || colorSelect!=0;
	}
	
	/**
	 * Returns input without duplicates and without any value in exclude, keeping the order in
	 * which values first appear in input; for example, excluding ["1","3"] from "0" to "9" leaves
	 * 0, 2 and 4 to 9.
	 */
	public String[] subtract(String[] exclude, String[] input) {
	    List<String> result = new ArrayList<String>();
	    
	    // unique it
	    for(String s : input){
	       if(!result.contains(s))
	          result.add(s);
	    }
	    
	    // remove whatever we must
	    for(String s : exclude){
	       if(result.contains(s))
	          result.remove(s);
	    }

	    return result.toArray(new String[]{});
	}

	@Override
	public boolean touchDown(float x, float y, int pointer, int button) {
		// Start points that pan measures its drag from.
		touchStartX = x;
		if (scrollEnabled && scrollBounded) {
			scrollStartX = scroller.getX();
		    // A touch stops any running snap, so the scroller follows the finger from where it is.
		    scroller.clearActions();
		}
		// Maps the touch into the zoomed image around the screen centre: width 1000, zoom 1.1 and
		// x 1000 give 1000 * (0.5/1.1 + 0.5), about 954.5.
		float x0 = Gdx.graphics.getWidth() * ((x / Gdx.graphics.getWidth() - 0.5f) / zoom + 0.5f);
		float y0 = Gdx.graphics.getHeight() * ((y / Gdx.graphics.getHeight() - 0.5f) / zoom + 0.5f);
		if (slideshow != null) slideshow.touch(x0, y0);
		if (itemLayer != null) itemLayer.touch(x, y);
		if (foregroundLayer != null) foregroundLayer.touch(x, y);
		if (rippleSound != null) rippleSound.play();
		if (tapSounds != null && soundSelect.equals("tap")) {
			int s = MathUtils.random(3);
			tapSounds[s].play();
		}
		
		// Returning false leaves the event unconsumed.
		return false;
	}

	@Override
	public boolean tap(float x, float y, int count, int button) {
		return false;
	}

	@Override
	public boolean panStop(float x, float y, int pointer, int button) {
		return false;
	}

	@Override
	public boolean longPress(float x, float y) {
		return false;
	}

	@Override
	public boolean zoom(float initialDistance, float distance) {
		return false;
	}

	/**
	 * Animates the scroller to a snap point: a fast fling to the right goes to the next point, a
	 * fast fling to the left to the previous one, and a slower fling to whichever of the two is
	 * nearer.
	 */
	@Override
	public boolean fling(float velocityX, float velocityY, int button) {
		if (scrollEnabled && scrollBounded) {
			// last snap point left of the scroller and the one after it
			int prevIndex = 0;
	        for (int k=0; k<scrollSnapPoints.length; k++) {
	        	// Ends at the last point strictly left of x, and stays 0 when x is at or left of
	        	// the first point; with points -340, 0, 340 and x 100 this gives 1, so next is 2.
	        	if (scroller.getX() > scrollSnapPoints[k]) prevIndex = k;
	        }
	        int nextIndex = prevIndex + 1;
	        // At the rightmost point, next stays on the same point.
	        if (nextIndex >= scrollSnapPoints.length) nextIndex = prevIndex;
	        
	        if (velocityX > 1200) {
	        	// above a certain threshold, we will always scroll to the next snap point
	        	float xpos = scroller.getX();
	        	float duration = snapDuration(xpos, scrollSnapPoints[nextIndex], scrollSnapPoints[1] - scrollSnapPoints[0]);
	        	scroller.addAction(Actions.moveTo(scrollSnapPoints[nextIndex], 0, duration, Interpolation.pow3OutInverse));
	        }
	        else if (velocityX < -1200){
	        	// above a certain threshold, we will always scroll to the previous snap point
	        	float xpos = scroller.getX();
	        	float duration = snapDuration(xpos, scrollSnapPoints[prevIndex], scrollSnapPoints[1] - scrollSnapPoints[0]);
	        	scroller.addAction(Actions.moveTo(scrollSnapPoints[prevIndex], 0, duration, Interpolation.pow3OutInverse));
	        }
	        else {
	        	// snap to the nearer of the two points
	        	int sindex;
	        	// With x 100, the distance is 100 to point 0 and 240 to point 340, so the scroller
	        	// snaps to 0.
	        	if (Math.abs(scroller.getX() - scrollSnapPoints[prevIndex]) < 
	        			   Math.abs(scroller.getX() - scrollSnapPoints[nextIndex])) {
	        		sindex = prevIndex;
	        	}
	        	else {
	        		sindex = nextIndex;
	        	}
	        	
	        	float xpos = scroller.getX();
	    		
	        	// Moving 100 with a step of 340 and frameDelta 0.02 lasts 30 * 0.02 * 100 / 340,
	        	// about 0.18 s.
	        	float duration = snapDuration(xpos, scrollSnapPoints[sindex], scrollSnapPoints[1] - scrollSnapPoints[0]);
	    		scroller.addAction(Actions.moveTo(scrollSnapPoints[sindex], 0, duration, Interpolation.pow3OutInverse));
	        }
	        
		}
		return false;
	}
	
	/**
	 * Duration grows with the distance as a fraction of one snap step, scaled by 30 frame deltas;
	 * a zero step, as with the initial points, gives an instant move.
	 */
	private float snapDuration(float xpos, int targetXpos, int marginWidth) {
		if (marginWidth == 0) return 0;
		else return 30*frameDelta*Math.abs(xpos - targetXpos)/marginWidth;
	}

	@Override
	public boolean pan(float x, float y, float deltaX, float deltaY) {
		if (scrollEnabled & scrollBounded) {
			// The scroller moves half as far as the finger, measured from where it was at
			// touchDown.
			float newX = scrollStartX + (x - touchStartX)/2;
			
			// don't place scroller beyond margin
			if (Math.abs(newX) <= ((layout.contentWidth - layout.horizontalMargin)-
					               Gdx.graphics.getWidth())/2) {
				// The limit is half the scrollable width, the same as the outer snap points; a
				// move past it is dropped, not clamped.
				scroller.setPosition(newX, 0);
			}
		}
    	// Same centre-based zoom mapping as in touchDown.
    	float x0 = Gdx.graphics.getWidth() * ((x / Gdx.graphics.getWidth() - 0.5f) / zoom + 0.5f);
		float y0 = Gdx.graphics.getHeight() * ((y / Gdx.graphics.getHeight() - 0.5f) / zoom + 0.5f);
    	if (slideshow != null) slideshow.touch(x0, y0);
    	// Particles respond only to drags, and items only to touchDown.
    	if (particleSystem != null) particleSystem.touch(x, y);
    	if (foregroundLayer != null) foregroundLayer.touch(x, y);
		return false;
	}

	@Override
	public boolean pinch(Vector2 initialFirstPointer, Vector2 initialSecondPointer,
			Vector2 firstPointer, Vector2 secondPointer) {
		return false;
	}

	@Override
	public void pinchStop() {
	}

}
