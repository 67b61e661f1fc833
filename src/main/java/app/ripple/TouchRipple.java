/*
 * Erases a texture where the user touches, by drawing touches into an offscreen mask and cutting
 * that mask out of the texture. touch() turns screen pixels into normalized points and queues
 * them. Each render() draws the queued points as round, fading dots into the mask framebuffer,
 * then draws the texture on a one-cell mesh through a shader that subtracts the mask alpha and a
 * shrinking progress value from the texture alpha. The constructor needs a live GL context.
 * resize() must run before render() because it builds the mesh, and setTexture() must be called
 * first because render() binds the texture.
 */
package app.ripple;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.BufferUtils;

import java.nio.FloatBuffer;
import java.util.ArrayDeque;

public class TouchRipple extends Grid implements WallpaperEffect {
    /**
     * Owned by this object: it is bound every frame and disposed in dispose().
     */
    Texture texture;

    /**
     * Diagonal scale set in resize() that shrinks the longer screen axis so dots stay round in
     * normalized coordinates.
     */
    Matrix4 transform = new Matrix4();
    /**
     * Queued touches, oldest first: x and y in [-1, 1], z is the dot alpha, which falls from 1
     * toward 0.
     */
    ArrayDeque<Vector3> touchPoints = new ArrayDeque<>();
    /**
     * Dot diameter in pixels, and the basis for the spacing threshold in touch(); resize()
     * replaces the default.
     */
    float rippleSize = 50;

    ShaderProgram rippleShader;
    ShaderProgram wipeShader;
    FrameBuffer frameBuffer;

    Matrix4 projectionMatrix = new Matrix4();
    /**
     * Subtracted from the texture alpha in the wipe shader, so the layer starts partly transparent
     * and becomes opaque as render() lowers this value.
     */
    float progress = 0.618f;
    float aspectRatio;
    boolean active = false;
    float lastX = 0;
    float lastY = 0;
    int positionAttribute;

    public TouchRipple() {
        super();
        // Turned off so that setting a uniform or attribute the compiler stripped out does not
        // throw.
        ShaderProgram.pedantic = false;
        String vertexShader = "precision mediump float;\n"
                + "attribute vec4 a_position;\n"
                + "attribute vec2 a_texCoord0;\n"
                + "varying float v_alpha;\n"
                + "uniform mat4 u_pointjTrans;\n"
                + "uniform float u_size;\n"
                + "void main() {\n"
                + "   v_alpha = a_position.z;\n"
                + "   gl_PointSize = u_size;\n"
                + "   gl_Position = a_position * u_pointjTrans ;\n"
                + "}";
        // Draws each point as a disc: fragments within 0.5 of the point-sprite centre get black
        // with the point's alpha, and the rest of the square is fully transparent.
        String fragmentShader = "precision mediump float;\n"
                + "varying float v_alpha;\n"
                + "varying vec2 v_texCoords;\n"
                + "void main() {\n"
                + "   float dist = distance(gl_PointCoord.xy, vec2(0.5,0.5));\n"
                + "   if (dist<0.5) gl_FragColor = vec4(0.0,0.0,0.0,v_alpha);\n"
                + "   else gl_FragColor = vec4(0.0,0.0,0.0,0.0);"
                + "}";
        rippleShader = new ShaderProgram(vertexShader, fragmentShader);
        positionAttribute = rippleShader.getAttributeLocation("a_position");

        vertexShader = "precision mediump float;\n"
                + "attribute vec4 a_position;\n"
                + "attribute vec2 a_texCoord0;\n"
                + "varying vec2 v_texCoord;\n"
                + "uniform mat4 u_projTrans;\n"
                + "void main(){\n"
                + "   v_texCoord = a_texCoord0;\n"
                + "   gl_Position = u_projTrans * a_position;\n"
                + "}";
        // Final alpha is texture alpha times (1 - mask alpha) minus progress. For example, texture
        // alpha 1, mask alpha 0.5 and progress 0.2 give 0.3.
        fragmentShader = "precision mediump float;\n"
                + "varying vec2 v_texCoord;\n"
                + "uniform sampler2D u_texture0;\n"
                + "uniform sampler2D u_texture1;\n"
                + "uniform float u_progress;\n"
                + "void main() {\n"
                + "\tvec4 texColor0 = texture2D(u_texture0, v_texCoord);\n"
                + "\tfloat alpha =1.0 - texture2D(u_texture1, v_texCoord).a;\n"
                + "\ttexColor0.a =  texColor0.a * alpha - u_progress;\n"
                + "\tgl_FragColor = texColor0;\n"
                + "}";
        wipeShader = new ShaderProgram(vertexShader, fragmentShader);
        int bufferSize = Math.max(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        // The mask is square, with its side equal to the longer screen side. RGBA4444 keeps only 4
        // bits of alpha, so the mask has 16 alpha levels.
        frameBuffer = new FrameBuffer(Pixmap.Format.RGBA4444, bufferSize, bufferSize, false);

    }

    public void setTexture(Texture texture) {
        this.texture = texture;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }


    @Override
    public void resize(int width, int height, Matrix4 proj) {
        super.resize(width, height, proj);
        // Example: a 1080x1920 portrait screen gives aspectRatio 0.5625, so x is scaled by 0.5625
        // and the dots stay round.
        int maxDim = Math.max(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        int minDim = Math.min(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        aspectRatio = (float) minDim / (float) maxDim;
        if (Gdx.graphics.getWidth() < Gdx.graphics.getHeight()) {
            transform.set(new float[] { aspectRatio, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 });
        } else {
            transform.set(new float[] { 1, 0, 0, 0, 0, aspectRatio, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 });
        }
        // Example: 1920 * 0.126 = 241.92 px diameter.
        rippleSize = maxDim * 0.126f;
        //subdvide
        cols = rows = 1;
        heights = new float[cols + 1][rows + 1];
        mesh = new Mesh(true, (cols + 1) * (rows + 1), cols * rows * 6, new VertexAttribute(Usage.Position, 2, "a_position"), VertexAttribute.TexCoords(0));
        vertices = new float[(cols + 1) * (rows + 1) * 4];
        updateVertices(heights, 0, 0);
        buildIndices();
    }

    @Override
    public void render(float x, float y, float delta) {
        // The value falls by one unit every 6 seconds. From 0.618 it reaches 0 after about 3.7 s,
        // and the shader upload clamps it there.
        progress -= delta / 6.0f;

        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);

        // With no queued points the mask is left untouched, so earlier dots still cut through the
        // texture.
        if (touchPoints.size() > 0) {
            // draw the touch points as fading dots into the mask buffer
            frameBuffer.begin();
            rippleShader.begin();
            int count = touchPoints.size();
            // Three floats per point: x, y and alpha.
            FloatBuffer points = BufferUtils.newFloatBuffer(count * 3);
            for (Vector3 point : touchPoints) {
                // The fade is per frame, not per second: alpha drops from 1 to 0 in 500 frames.
                point.add(0, 0, -0.002f);//fade time
                if (point.z <= 0)
                    point.z = 0;
                points.put(new float[] { point.x, point.y, point.z });
                if (point.z <= 0)
                    touchPoints.removeFirst();
            }
            points.position(0);

            rippleShader.setUniformf("u_size", rippleSize);
            rippleShader.setUniformMatrix("u_pointjTrans" , transform);
            Gdx.gl.glEnableVertexAttribArray(positionAttribute);
            // Each vertex is 3 floats, so the shader reads the alpha as a_position.z.
            Gdx.gl.glVertexAttribPointer(positionAttribute, 3, GL20.GL_FLOAT, false, 0, points);
            // The count is taken before the loop, so it covers every point that was written into
            // the buffer.
            Gdx.gl.glDrawArrays(GL20.GL_POINTS, 0, count);
            Gdx.gl.glDisableVertexAttribArray(positionAttribute);
            rippleShader.end();
            frameBuffer.end();
        }

        // draw the texture with the mask cut out of it
        wipeShader.begin();
        // projectionMatrix is never changed in this class, so this uploads the identity matrix.
        wipeShader.setUniformMatrix("u_projTrans", projectionMatrix);
        frameBuffer.getColorBufferTexture().bind(1);
        // The mask goes on unit 1 and the texture on unit 0. Binding unit 0 last leaves it as the
        // active unit.
        texture.bind(0);
        wipeShader.setUniformi("u_texture0", 0);
        wipeShader.setUniformi("u_texture1", 1);
        wipeShader.setUniformf("u_progress", progress > 0 ? progress : 0);
        mesh.render(wipeShader, GL20.GL_TRIANGLES);
        wipeShader.end();
    }

    @Override
    public void touch(float touchX, float touchY) {
        float dx = Math.abs(touchX - lastX);
        float dy = Math.abs(touchY - lastY);
        // A new point is queued only when the touch has moved more than a quarter of the dot size
        // on either axis from the last queued point. With a 241.92 px dot that is about 60.5 px.
        if (dx > rippleSize * 0.25f || dy > rippleSize * 0.25f) {
            // Maps pixels to [-1, 1]. For example, x = 540 on a screen 1080 px wide maps to 0.
            float x = touchX * 2.0f / Gdx.graphics.getWidth() - 1;
            float y = (2 * touchY / (float) Gdx.graphics.getHeight()) - 1;
            // A new point starts at full alpha.
            touchPoints.addLast(new Vector3(x, y, 1.0f));
            lastX = touchX;
            lastY = touchY;
        }
    }

    @Override
    public void dispose() {
        // The texture given to setTexture() is disposed here, so the caller must not dispose it as
        // well.
        super.dispose();
        if (rippleShader != null)
            rippleShader.dispose();
        if (frameBuffer != null)
            frameBuffer.dispose();
        if (wipeShader != null)
            wipeShader.dispose();
        if (texture != null)
            texture.dispose();
    }
}
