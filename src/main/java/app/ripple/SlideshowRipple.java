/*
 * Draws one texture, or two blended by a progress value for the slideshow, through a shader built
 * from the effects its three flags select. In water mode it also runs a damped wave simulation on
 * a grid of cellSize-pixel cells, fed by touches and random drops, and bends texture lookups by
 * the wave slopes; otherwise the grid is a single quad. resize must run before render, since it
 * creates the grid, height buffers, vertex array and mesh.
 */
package app.ripple;

import com.wallpaper.util.Matrices;
import app.ripple.ShaderSourceBuilder.FragmentEffect;
import app.ripple.ShaderSourceBuilder.VertexEffect;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;

import com.quametor.AppLog;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;

import java.util.Arrays;
import java.util.Random;

public class SlideshowRipple extends Grid implements WallpaperEffect {
	ShaderProgram	shader;
	Texture								texture;
	float[][]							oldHeights;
	float[][]							blendedHeights;
	/**
	 * Multiplies every height once per step; damping alone leaves 0.86^30, about 0.011, after 30
	 * steps.
	 */
	private final float					damping		= 0.86f;
	/**
	 * Depth added at a ripple's centre; applyRipple also uses it and its negation as the clamp
	 * bounds.
	 */
	private final float					maxHeight	= -60;
	private final int					spread		= 2;
	private final float					timeStep	= 1 / 32f;
	private float						accumulator;
	private Random						random		= new Random();
	float								cellSize	= 30;
	private float						progress;				//Transition progress
	private Texture						secondTexture;
	private int							mode		= 0;			//Slideshow modes, 0-normal 1-4
	private Matrix4						color		= Matrices.colorFor(0, false, false);
	boolean								slideshow, colorMode, waterMode;
	ShaderSourceBuilder					config		= new ShaderSourceBuilder();
	private float						rippleTimer	= 0f;
	private float						rippleInterval	= 0f;
	Vector3						rippleCenter	= new Vector3();
	int modeIndex = 0; // Index of the next mode in modeOrder
	int[] modeOrder = {1, 2, 3, 4}; // Slideshow modes to cycle through

	public SlideshowRipple(boolean slideshow, boolean colorMode, boolean waterMode) {
		super();
		this.slideshow = slideshow;
		this.colorMode = colorMode;
		this.waterMode = waterMode;
		if (this.slideshow) this.config.addFragmentEffect(FragmentEffect.SLIDESHOW);
		if (this.colorMode) this.config.addFragmentEffect(FragmentEffect.COLOR);
		if (this.waterMode) {
			this.config.addFragmentEffect(FragmentEffect.WATER);
			this.config.addVertexEffect(VertexEffect.WATER);
		}
		// With pedantic off, setting a uniform the built program lacks does not throw, and the
		// uniforms present depend on the chosen effects.
		ShaderProgram.pedantic = false;
		this.shader = new ShaderProgram(this.config.buildVertexSource(), this.config.buildFragmentSource());
		if (!this.shader.isCompiled()) {
			AppLog.log("Shader: vs ", this.config.buildVertexSource());
			AppLog.log("Shader: fs ", this.config.buildFragmentSource());
			this.shader.dispose();
			throw new IllegalStateException(this.shader.getLog());
		}
	}

	/**
	 * The slideshow branch binds nothing and relies on setTextures having put the pair on units 0
	 * and 1; the other branch binds the single texture to the active unit.
	 */
	private void bindTextures(boolean slideshow) {
		if (slideshow) {
			this.shader.setUniformi("u_texture1", 1);
			this.shader.setUniformi("u_texture0", 0);
			this.shader.setUniformf("u_progress", this.progress);
			this.shader.setUniformi("u_mode", this.mode);
		} else {
			this.texture.bind();
			this.shader.setUniformi("u_texture0", 0);
		}
	}

	/**
	 * After the buffer swap oldHeights holds the newest step and heights the one before, so amount
	 * 1 gives the newest state; the last row and column are never written and stay zero.
	 */
	private void blendHeights(float amount) {
		for (int i = 0; i < this.rows; i++) {
			for (int j = 0; j < this.cols; j++) {
				blendedHeights[j][i] = oldHeights[j][i] * amount + (heights[j][i] * (1 - amount));
			}
		}
	}

	/**
	 * Calculate waves and push results into secondary buffer
	 */
	private void stepWave() {
		// heights holds the state before oldHeights on entry; each interior cell becomes half its
		// four neighbours' sum minus that value, capped at 10, so neighbours 4, 0, 0, 0 with a
		// previous 0 give 2, then 1.72 after damping. Border cells are only damped.
		for (int i = 0; i < this.rows + 1; i++) {
			for (int j = 0; j < this.cols + 1; j++) {
				if ((j > 0) && (j < cols) && (i > 0) && (i < rows)) {
					heights[j][i] = ((oldHeights[j - 1][i] + oldHeights[j + 1][i] + oldHeights[j][i + 1] + oldHeights[j][i - 1]) / 2) - heights[j][i];
					if (heights[j][i] > 10) heights[j][i] = 10;
				}
				heights[j][i] *= damping;
			}
		}
	}

	public void setTexture(Texture texture) {
		this.texture = texture;
		this.texture.bind(0);
	}

	/**
	 * Set the progress for two-stage rendering
	 */
	public void setProgress(float progress) {
		this.progress = progress;
	}

	public void setTextures(Texture texture, Texture secondTexture) {
		this.texture = texture;
		this.secondTexture = secondTexture;
		this.secondTexture.bind(1);
		this.texture.bind(0);
	}

	@Override
	public void resize(int width, int height, Matrix4 projection) {
		super.resize(width, height, projection);
		final VertexAttribute[] attributes;
		if (this.waterMode) {
			// Screen pixels over cellSize, truncated: 1080x1920 with 30-pixel cells gives 36 by
			// 64. If either count is zero, a fixed 26 by 16 grid, turned to suit the orientation,
			// is used.
			cols = (short) (Gdx.graphics.getWidth() / cellSize);
			rows = (short) (Gdx.graphics.getHeight() / cellSize);

			if (cols == 0 || rows == 0) {
				if (Gdx.graphics.getWidth() > Gdx.graphics.getHeight()) {
					cols = 26;
					rows = 16;
				} else {
					cols = 16;
					rows = 26;
				}
			}
			// Six floats per vertex here, matching position plus two texture coordinate sets; four
			// otherwise.
			vertices = new float[(this.cols + 1) * (this.rows + 1) * 6];
			attributes = new VertexAttribute[] { new VertexAttribute(Usage.Position, 2, "a_position"), VertexAttribute.TexCoords(0),
					VertexAttribute.TexCoords(1) };
		} else {
			cols = 1;
			rows = 1;
			vertices = new float[(this.cols + 1) * (this.rows + 1) * 4];
			attributes = new VertexAttribute[] { new VertexAttribute(Usage.Position, 2, "a_position"), VertexAttribute.TexCoords(0) };
		}

		this.oldHeights = new float[this.cols + 1][this.rows + 1];
		this.heights = new float[this.cols + 1][this.rows + 1];
		this.blendedHeights = new float[this.cols + 1][this.rows + 1];

		this.mesh = new Mesh(true, (this.cols + 1) * (this.rows + 1), this.cols * this.rows * 6, attributes);
		updateVertices(this.heights, 0, 0);
		buildIndices();
	}

	/**
	 * Manage overlay color/tint
	 */
	public void setColor(Matrix4 c) {
		color = c;
	}

	@Override
	public void render(float u, float v, float deltaTime) {
		//Waves
		if (this.waterMode) {
			this.rippleTimer += deltaTime;
			// rippleInterval starts at 0, so the first water frame drops a ripple at once; later
			// drops come every 2 to 4 seconds at a random cell.
			if (this.rippleTimer > this.rippleInterval) {
				rippleTimer = 0f;
				rippleInterval = random.nextFloat() * 2f + 2f;
				applyRipple(new Vector3(random.nextInt(this.cols), random.nextInt(this.rows), 0));
			}

			this.accumulator += deltaTime;
			// The strict comparison leaves at most one timeStep over; 0.05 s gives one step and
			// 0.01875 s left, a blend amount of 0.6.
			while (this.accumulator > this.timeStep) {
				stepWave();
				float[][] temp = this.heights;
				this.heights = this.oldHeights;
				this.oldHeights = temp;
				this.accumulator -= this.timeStep;
			}

			blendHeights((this.accumulator) / timeStep);
		}
		//Render
		updateVertices(this.blendedHeights, u, v);
		this.shader.begin();
		this.shader.setUniformMatrix("u_projTrans", this.projection);

		bindTextures(this.slideshow);
		if (this.colorMode) this.shader.setUniformMatrix("u_color", this.color);
		this.mesh.render(this.shader, GL20.GL_TRIANGLES);
		this.shader.end();
	}

	@Override
	public void updateVertices(float[][] heights, float translateX, float translateY) {
		if (this.waterMode) {
			int i = 0;
			for (int y = 0; y <= this.rows; ++y) {
				for (int x = 0; x <= this.cols; ++x) {
					float normalX = 0;
					float normalY = 0;

					if (x > 0 && x < this.cols && y > 0 && y < this.rows) {
						normalX = heights[x - 1][y] - heights[x + 1][y];
						normalY = heights[x][y - 1] - heights[x][y + 1];
					}
					//Position
					this.vertices[i] = columnToX(x);
					this.vertices[i + 1] = rowToY(y);
					//Texture
					this.vertices[i + 2] = (toTextureX(x + normalX)) - translateX;
					this.vertices[i + 3] = (toTextureY(y + normalY)) + translateY;
					//Speed
					this.vertices[i + 4] = normalX / this.cols;
					this.vertices[i + 5] = normalY / this.rows;
					i = i + 6;
				}
			}
			this.mesh.setVertices(vertices);
		} else {
			super.updateVertices(heights, translateX, translateY);
		}
	}

	@Override
	public void touch(float x, float y) {
		if (this.waterMode) {
			// Pixel coordinates become cell coordinates; y is not flipped, matching rowToY, whose
			// row 0 is the top.
			rippleCenter.set(x / cellSize, y / cellSize, 0f);
			applyRipple(rippleCenter);
		}
	}

	private void applyRipple(Vector3 mousePosition) {
		// Covers cells from centre-2 to centre+1 on each axis, clipped to the grid, adding
		// 60*cos(d*pi/4) of depth at distance d: 60 at the centre, about 42.4 at d=1, 0 at d=2.
		for (int row = Math.max(0, (int) (mousePosition.y) - this.spread); row < Math.min(rows, (int) (mousePosition.y) + this.spread); row++) {
			for (int col = Math.max(0, (int) (mousePosition.x) - this.spread); col < Math.min(cols, (int) (mousePosition.x) + this.spread); col++) {
				float distanceSquared = mousePosition.dst2(col, row, 0);
				float scale = (float) Math.max(0, Math.cos((Math.sqrt(distanceSquared) * (Math.PI / 2.0)) / spread));
				float newHeight = heights[col][row] + (scale * maxHeight);
				if (newHeight < maxHeight) {
					newHeight = maxHeight;
				} else if (newHeight > -maxHeight) {
					newHeight = -maxHeight;
				}
				heights[col][row] = newHeight;
			}
		}
	}

	/**
	 * true takes the next of modes 1 to 4 and restarts at 1 after the fourth; false sets mode 0
	 * and keeps the place in the cycle.
	 */
	public void cycleMode(boolean b) {
		if(b) {
		// Start over once every mode has been used
		if (modeIndex >= modeOrder.length) {
			Arrays.sort(modeOrder);
			modeIndex = 0;
		}

		// Set the current mode and increment the index
		this.mode = modeOrder[modeIndex];
		modeIndex++;
		} else {
			this.mode = 0;
		}
	}

	public void setCellSize(float[] objects) {
		// Scales objects[0] by the short screen side over 1080, so 30 becomes 40 at 1440 pixels;
		// the size is used from the next resize.
		cellSize = objects[0] * Math.min(Gdx.graphics.getWidth(), Gdx.graphics.getHeight()) / 1080f;
	}

	@Override
	public void dispose() {
		super.dispose();
		if (this.shader != null) this.shader.dispose();
		if (texture != null) {
			this.texture.dispose();
		}
		if (secondTexture != null) {
			this.secondTexture.dispose();
		}
	}
}
