/*
 * Base for full-screen grid meshes. It keeps a cols-by-rows cell grid whose (cols+1)*(rows+1)
 * vertices span -1..1 on both axes, a height field indexed [column][row], and the view size and
 * projection set by resize. Subclasses must create mesh and size vertices before calling
 * updateVertices or buildIndices. updateVertices writes positions and texture coordinates bent by
 * the height slopes, and buildIndices fills two triangles per cell.
 */
package app.ripple;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Mesh;

import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.utils.Disposable;

public abstract class Grid implements Disposable {
	short cols = 1, rows = 1;
	float[][] heights;
	Mesh mesh;
	float viewWidth = 1024, viewHeight = 1024;
	Matrix4 projection = new Matrix4();
	float[] vertices;

	@Override
	public void dispose() {
		if (this.mesh != null) this.mesh.dispose();
	}

	public Grid() {
	}

	public void resize(int width, int height, Matrix4 projection) {
		if (projection != null) this.projection = projection;
		viewWidth = width;
		viewHeight = height;
	}

	/**
	 * Fits the view to the screen by the larger of the two screen-to-view ratios; for a 1080x1920
	 * screen and a 1024 view, c is 1.875*1024 = 1920, so this returns 1 and getScaleX returns
	 * 1080/1920 = 0.5625.
	 */
	public float getScaleY() {
		float a = Gdx.graphics.getWidth() / viewWidth;
		float b = Gdx.graphics.getHeight() / viewHeight;
		float c = 0;
		if (a > b) {
			c = a * viewHeight;
		} else {
			c = b * viewHeight;
		}

		return Gdx.graphics.getHeight() / c;
	}

	public float getScaleX() {
		float a = Gdx.graphics.getWidth() / viewWidth;
		float b = Gdx.graphics.getHeight() / viewHeight;
		float c = 0;
		if (a > b) {
			c = a * viewWidth;
		} else {
			c = b * viewWidth;
		}

		return Gdx.graphics.getWidth() / c;
	}

	/**
	 * c walks the vertices of a row and skips one more at its end, since a row has cols+1
	 * vertices; each cell joins c, c+1 and the two below, c+cols+1 and c+cols+2.
	 */
	public void buildIndices() {
		short[] indices = new short[this.cols * this.rows * 6];
		int i = 0;
		short c = 0;

		for (int y = 0; y < this.rows; y++, c++) {
			for (int x = 0; x < this.cols; x++, c++) {
				indices[i++] = (short) (c + this.cols + 2);
				indices[i++] = (short) (c + this.cols + 1);
				indices[i++] = (short) (c);
				indices[i++] = (short) (c);
				indices[i++] = (short) (c + 1);
				indices[i++] = (short) (c + this.cols + 2);
			}
		}
		this.mesh.setIndices(indices);
	}

	public float rowToY(int row) {
		return 1f - (2f * row) / this.rows;
	}

	public float columnToX(int column) {
		return (2f * column) / this.cols - 1f;
	}

	public float toTextureX(float x) {
		return (x / this.cols - 0.5f) * getScaleX() + 0.5f;
	}

	public float toTextureY(float y) {
		return (y / this.rows - 0.5f) * getScaleY() + 0.5f;
	}

	public void updateVertices(float[][] heights, float translateX, float translateY) {

		int i = 0;
		for (int y = 0; y <= this.rows; ++y) {
			for (int x = 0; x <= this.cols; ++x) {
				float normalX = 0;
				float normalY = 0;

				// Slopes are central differences of neighbouring heights; border vertices keep
				// zero, so the mesh edge samples the texture unbent.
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
				i = i + 4;
			}
		}
		this.mesh.setVertices(vertices);
	}

}
