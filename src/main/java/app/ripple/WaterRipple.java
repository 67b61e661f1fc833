/*
 * Always-on wave effect: one texture drawn through a water shader over a grid of cellSize-pixel
 * cells, with lookups offset by the slopes of a damped height field. resize builds the grid, three
 * height buffers, six-float vertices and the mesh, and must precede render and touch; setTexture
 * must precede render. Each render may add a random drop, advances the simulation in 1/32 s steps,
 * interpolates the last two states and redraws.
 */
package app.ripple;

import app.ripple.ShaderSourceBuilder.FragmentEffect;
import app.ripple.ShaderSourceBuilder.VertexEffect;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;

import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;

import java.util.Random;

public class WaterRipple extends Grid implements WallpaperEffect {
	ShaderProgram	shader;
	Texture								texture;
	float[][]							oldHeights;
	float[][]							blendedHeights;
	private final float					damping		= 0.86f;
	private final float					maxHeight	= -60;
	private final int					spread		= 2;
	private final float					timeStep	= 1 / 32f;
	private float						accumulator;
	private Random						random		= new Random();
	float								cellSize	= 30;
	private float						rippleTimer	= 0f;
	private float						rippleInterval	= 0f;
	Vector3						rippleCenter= new Vector3();

	public WaterRipple() {
		super();
		final ShaderSourceBuilder config = new ShaderSourceBuilder();
		config.addVertexEffect(VertexEffect.WATER);
		config.addFragmentEffect(FragmentEffect.WATER);
		ShaderProgram.pedantic = false;
		this.shader = new ShaderProgram(config.buildVertexSource(), config.buildFragmentSource());
		if (!this.shader.isCompiled()) throw new IllegalStateException(this.shader.getLog());
	}

	/**
	 * amount is the leftover fraction of a step: 1 yields oldHeights, the newest state after the
	 * swap, and 0 the one before.
	 */
	private void blendHeights(float amount) {
		for (int i = 0; i < this.rows; i++) {
			for (int j = 0; j < this.cols; j++) {
				blendedHeights[j][i] = oldHeights[j][i] * amount + (heights[j][i] * (1 - amount));
			}
		}
	}

	/**
	 * Each interior cell becomes half its neighbours' sum in oldHeights minus its own older value,
	 * capped at 10; neighbours 2, 2, 0, 0 with older value 1 give 1, then 0.86 after damping.
	 * Border cells are only damped.
	 */
	private void stepWave() {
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
	}

	@Override
	public void resize(int width, int height, Matrix4 projection) {
		super.resize(width, height, projection);
		// 1080x1920 at 30 pixels per cell gives 36 by 64; a zero count falls back to 26 by 16 or
		// 16 by 26 by orientation.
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
		this.oldHeights = new float[this.cols + 1][this.rows + 1];
		this.heights = new float[this.cols + 1][this.rows + 1];
		this.blendedHeights = new float[this.cols + 1][this.rows + 1];

		//Position, Texture, Speed
		this.mesh = new Mesh(true, (this.cols + 1) * (this.rows + 1), this.cols * this.rows * 6, new VertexAttribute(Usage.Position, 2,
				"a_position"), VertexAttribute.TexCoords(0), VertexAttribute.TexCoords(1));
		// Six floats per vertex for the mesh's three two-component attributes; updateVertices
		// needs this array and buildIndices the mesh.
		vertices = new float[(this.cols + 1) * (this.rows + 1) * 6];
		updateVertices(this.heights, 0, 0);
		buildIndices();
	}

	@Override
	public void render(float u, float v, float deltaTime) {
		// Generate new random droplets from deltaTime
		this.rippleTimer += deltaTime;
		// The interval starts at 0, so the first frame drops a ripple at once; later ones come
		// every 2 to 4 seconds.
		if (this.rippleTimer > this.rippleInterval) {
			rippleTimer = 0f;
			rippleInterval = random.nextFloat() * 2f + 2f;
			applyRipple(new Vector3(random.nextInt(this.cols), random.nextInt(this.rows), 0));
		}

		this.accumulator += deltaTime;
		// Each pass writes a new state into heights and then swaps, leaving the newest in
		// oldHeights and at most one timeStep in the accumulator.
		while (this.accumulator > this.timeStep) {
			stepWave();
			float[][] temp = this.heights;
			this.heights = this.oldHeights;
			this.oldHeights = temp;
			this.accumulator -= this.timeStep;
		}

		blendHeights((this.accumulator) / timeStep);

		updateVertices(this.blendedHeights, u, v);
		this.shader.begin();
		// Bound every frame, since setTexture only stores the texture.
		this.texture.bind();
		this.shader.setUniformMatrix("u_projTrans", this.projection);
		this.shader.setUniformi("u_texture0", 0);
		this.mesh.render(this.shader, GL20.GL_TRIANGLES);
		this.shader.end();
	}

	@Override
	public void updateVertices(float[][] heights, float translateX, float translateY) {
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
	}

	public void setCellSize(float[] objects) {
		cellSize = objects[0] * Math.min(Gdx.graphics.getWidth(), Gdx.graphics.getHeight()) / 1080f;
	}

	@Override
	public void touch(float x, float y) {
		// y counts from the top, as rowToY puts row 0 at the top edge.
		rippleCenter.set(x / cellSize, y / cellSize, 0f);
		applyRipple(rippleCenter);
	}

	private void applyRipple(Vector3 mousePosition) {
		// Cells from centre-2 to centre+1 per axis within the grid gain -60*cos(d*pi/4) for
		// distance d, about -42.4 at d=1, then are clamped to -60..60.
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

	@Override
	public void dispose() {
		super.dispose();
		if (this.shader != null) this.shader.dispose();
		if (texture != null) {
			this.texture.dispose();
		}
	}

}
