/*
 * Runs an input texture once through a chosen fragment shader into an offscreen frame buffer and
 * returns the result, cached per slot number. The constructor builds a static full-screen quad and
 * sizes the slot arrays. getOutput returns a cached texture or calls renderEffect, which compiles
 * the shader for the current type, draws the quad into a new frame buffer and stores that buffer
 * and its texture in the slot. sourceFor maps each ShaderType to a fragment source, and each
 * source samples u_texture0. dispose frees the mesh, the last program and every cached frame
 * buffer.
 */
package app.ripple;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.utils.Disposable;

public class ShaderEffect  implements Disposable {

    public enum ShaderType {
        NONE, BROKEN, COMICBOOK, CROSSHATCHING, CROSSSTITCHINT, KNITTING, LEGO,
        LICHTENSTEIN, PREDATOR, RAINBOW, SOBEL
    }

    private Mesh mesh;
    private float[] vertices;
    /**
     * Indexed by slot id, in step with frameBuffers; a non-null entry means that slot has already
     * been rendered.
     */
    private Texture[] buffers;
    private FrameBuffer[] frameBuffers;
    /**
     * Pixel size of the offscreen buffers, also passed to the shaders as the resolution uniform;
     * it is truncated to int when the buffer is created.
     */
    private float width;
    private float height;
    private ShaderType type;

    /**
     * Two-tone result: a pixel turns black when the length of its RGB vector is under 1.0 and
     * white otherwise. For example, pure red has length 1.0 and stays white, while mid grey (0.5,
     * 0.5, 0.5) has length about 0.87 and turns black.
     */
    private String comicbookSource =
             "precision highp float;" +
                     "varying vec2 v_texCoord;\n" +
                     " uniform sampler2D u_texture0;\n" +
                     " uniform vec2 resolution;\n" +
                     " void main(){\n" +
                     "   vec4 fragColor = texture2D(u_texture0, v_texCoord);" +
                     "   vec2 vPos = v_texCoord * resolution;" +
                     "   float lum = length(fragColor.rgb);" +
                     "   fragColor  = vec4(1.0, 1.0, 1.0, 1.0);" +
                     "   if (lum < 1.0){" +
                     "        fragColor  = vec4(0.0, 0.0, 0.0, 1.0);" +
                     "    }" +
                     "   if (lum < 0.75){" +
                     "       fragColor  = vec4(0.0, 0.0, 0.0, 1.0);" +
                     "    }" +
                     "   if (lum < 0.5){" +
                     "       fragColor  = vec4(0.0, 0.0, 0.0, 1.0);" +
                     "    }" +
                     "   if (lum < 0.25){" +
                     "       fragColor = vec4(0.0, 0.0, 0.0, 1.0);" +
                     "    }" +
                     "   gl_FragColor = fragColor;}";

    /**
     * Starts from white, then adds diagonal lines in layers as brightness drops. A line covers
     * pixels where floor(x + y) mod 10 is at most 1, so 2 of every 10 diagonal bands. Darker
     * layers use the opposite diagonal, are offset by 5 pixels, and multiply the colour already
     * there, so a pixel on both of the first two line sets becomes 0.8 * 0.6 = 0.48.
     */
    private String crossHatchingSource =
        "precision highp float;"+
        "varying vec2 v_texCoord;\n"+
        " uniform sampler2D u_texture0;\n"+
        " uniform vec2 resolution;\n"+
        " void main(){\n"+
            "      vec4 fragColor = texture2D(u_texture0, v_texCoord);" +
            "      vec2 vPos = v_texCoord * resolution;" +
            "      float lum = length(fragColor.rgb);" +
            "      fragColor  = vec4(1.0, 1.0, 1.0, 1.0);" +
            "       if (lum < 0.8){" +
            "            if (mod(floor(vPos.x + vPos.y), 10.0) <= 1.0){" +
            "               fragColor  = vec4(fragColor.rgb * 0.8, 1.0);" +
            "           }" +
            "       }" +
            "       if (lum < 0.6){" +
            "            if (mod(floor(vPos.x - vPos.y), 10.0) <= 1.0) {" +
            "                fragColor  = vec4(fragColor.rgb * 0.6, 1.0);" +
            "            }" +
            "       }" +
            "       if (lum < 0.3){" +
            "            if (mod(floor(vPos.x + vPos.y - 5.), 10.0) <= 1.0)  {" +
            "                fragColor  = vec4(fragColor.rgb * 0.3, 1.0);" +
            "            }" +
            "       }" +
            "       if (lum < 0.15){" +
            "           if (mod(floor(vPos.x - vPos.y - 5.), 10.0) <= 1.0)  {" +
            "                fragColor = vec4(fragColor.rgb * 0.0, 1.0);" +
            "           }" +
            "       }" +
            "       gl_FragColor = fragColor;}";

    /**
     * Splits the image into 6-pixel cells, with tPos at each cell's lower-left corner. A pixel on
     * the cell's diagonal or anti-diagonal gets a fixed dark stitch colour, because invert is
     * fixed at 1; any other pixel samples the cell corner brightened by 1.4. At (13.5, 8.2), tPos
     * is (12, 6), remX is 1, remY is 2 and 13 - 12 differs from 11 - 8, so the pixel takes the
     * texture colour.
     */
    private String crossStitchSource =
        "precision highp float;"+
        "varying vec2 v_texCoord;\n"+
        " uniform sampler2D u_texture0;\n"+
        " uniform vec2 resolution;\n"+
        " void main(){\n"+
        "       float size = 6.0;" +
        "       int invert = 1;" +
        "       vec4 fragColor;" +

        "       vec2 cPos = v_texCoord * resolution;" +
        "       vec2 tPos = floor(cPos / vec2(size, size));" +
        "       tPos *= size;" +
        "       int remX = int(mod(cPos.x, size));" +
        "       int remY = int(mod(cPos.y, size));" +
        "       if (remX == 0 && remY == 0){" +
        "           tPos = cPos;" +
        "        }" +
        "       vec2 bPos = tPos;" +
        "       bPos.y += (size - 1.0);" +
        "       if ((remX == remY) ||(((int(cPos.x) - int(bPos.x)) == (int(bPos.y) - int(cPos.y))))){" +
        "           if (invert == 1){" +
        "               fragColor = vec4(0.2, 0.15, 0.05, 1.0);" +
        "           }else{" +
        "               fragColor = texture2D(u_texture0, tPos * vec2(1.0/resolution)) * 1.4;" +
        "           }" +
        "       }else{" +
        "           if (invert == 1){" +
        "               fragColor = texture2D(u_texture0, tPos * vec2(1.0/resolution)) * 1.4;" +
        "           }else{" +
        "               fragColor = vec4(0.0, 0.0, 0.0, 1.0);" +
        "           }" +
        "       }" +

        "       gl_FragColor = fragColor;}";

    /**
     * Snaps coordinates to a grid 0.04 * 0.35 = 0.014 wide in texture space and reads the colour
     * there. lum rises as that colour gets darker; it sets a finer grid and how far the final
     * sample shifts toward the coarse grid point, so dark regions are displaced more.
     */
    private String knittingSource =
        "precision highp float;"+
        "varying vec2 v_texCoord;\n"+
        " uniform sampler2D u_texture0;\n"+
        " uniform vec2 resolution;\n"+
        " void main(){\n"+
            "       float x = v_texCoord.x;" +
            "       float y = v_texCoord.y;" +
            "       float strength = 0.35;" +
            "       float psize = 0.04 * strength;" +
            "       float psq = 1.0 / psize;" +
            "       float px = floor(x * psq + 0.5) * psize;" +
            "       float py = floor(y * psq + 0.5) * psize;" +

            "       vec4 colSnap = texture2D(u_texture0, vec2(px,py));" +
            "       float lum = pow(1.0 - (colSnap.r + colSnap.g + colSnap.b) / 3.0, strength);" +
            "       float qsize = psize * lum;" +
            "       float qsq = 1.0 / qsize;" +
            "       float qx = floor( x * qsq + 0.5) * qsize;" +
            "       float qy = floor( y * qsq + 0.5) * qsize;" +
            "       float rx = (px - qx) * lum + x;" +
            "       float ry = (py - qy) * lum + y;" +

            "       gl_FragColor = texture2D(u_texture0, vec2(rx,ry)); }";

    /**
     * c = 0.05 makes 20-pixel bricks, each coloured by the texel at its centre. Pixels 5.5 to 6.5
     * pixels from the centre form a ring that is shaded by their direction from the centre. Pixels
     * more than 9 pixels from the centre along x or y are darkened to 80%.
     */
    private String legoSource =
        "precision highp float;"+
        "varying vec2 v_texCoord;\n"+
        " uniform sampler2D u_texture0;\n"+
        " uniform vec2 resolution;\n"+
        " void main(){\n"+
            "       float c = 0.05;" +
            "       vec2 vPos = v_texCoord * resolution;" +
            "       vec2 middle = floor(vPos*c+0.5)/c;" +

            "       vec3 color = texture2D(u_texture0, middle/resolution).rgb;" +
            "       float dis = distance(vPos,middle)*c*2.0;" +
            "       if(dis<0.65&&dis>0.55){" +
            "           color *=dot(vec2(0.707),normalize(middle-vPos))*0.5+1.0;" +
            "       }" +
            "       vec2 delta = abs(vPos - middle)*c*2.0;" +
            "       float sdis = max(delta.x,delta.y);" +
            "       if(sdis>0.9){" +
            "           color *=0.8;" +
            "       }" +
            "       gl_FragColor = vec4(color,1.0);}";

    /**
     * Uses 10-pixel cells, each coloured from the texel at its lower-left corner. Pixels more than
     * 5 pixels from the cell centre become a flat 0.25 grey, which leaves a round dot in each
     * cell.
     */
    private String lichtensteinSource =
        "precision highp float;"+
        "varying vec2 v_texCoord;\n"+
        " uniform sampler2D u_texture0;\n"+
        " uniform vec2 resolution;\n"+
        " void main(){\n"+
            "       vec2 vPos = v_texCoord * resolution;" +
            "       float size = 10.0;" +
            "       float radius = size * 0.5;" +

            "       vec2 quadPos = floor(vPos/size)*size;" +
            "       vec2 quad = quadPos/resolution;" +
            "       vec2 quadCenter = (quadPos +size/2.0);" +
            "       float dist = length(quadCenter - vPos);" +

            "       vec4 color = texture2D(u_texture0, quad);" +

            "       if(dist > radius){" +
            "           gl_FragColor = vec4(0.25);" +
            "       }else{" +
            "           gl_FragColor = color;" +
            "       }}";

    /**
     * Maps weighted luminance onto a ramp: below 0.5 it blends blue to yellow, and from 0.5 up it
     * blends yellow to red. For example, lum 0.25 gives ix 0 and a blend factor of 0.5, which is
     * (0.5, 0.5, 1.0) mixed halfway toward (1, 1, 0), so (0.5, 0.5, 0.5).
     */
    private String predatorSource =
            "precision highp float;"+
            "varying vec2 v_texCoord;\n"+
            " uniform sampler2D u_texture0;\n"+
            " uniform vec2 resolution;\n"+
            " void main(){\n"+
            "       vec4 fragColor = texture2D(u_texture0, v_texCoord);" +

            "       vec3 colors[3];" +
            "       colors[0] = vec3(0.,0.,1.);" +
            "       colors[1] = vec3(1.,1.,0.);" +
            "       colors[2] = vec3(1.,0.,0.);" +
            "       float lum = dot(vec3(0.30, 0.59, 0.11), fragColor.rgb);" +
            "       int ix = (lum < 0.5)? 0:1;" +
            "       fragColor.rgb = mix(colors[ix],colors[ix+1],(lum-float(ix)*0.5)/0.5);" +

            "       gl_FragColor = fragColor;}";

    /**
     * Keeps green in place and samples red and blue shifted along the line from the image centre,
     * in opposite directions. The shift grows with the square of the distance from the centre. At
     * the right edge dir is (0.5, 0), so value is (175, 0), and with resolution.x = 1000 red is
     * read 0.175 to the left.
     */
    private String rainbowSource =
        "precision highp float;"+
        "varying vec2 v_texCoord;\n"+
        " uniform sampler2D u_texture0;\n"+
        " uniform vec2 resolution;\n"+
        " void main(){\n"+
            "       float factor = 1000.;" +

            "       vec2 dir = v_texCoord - vec2(.5);" +
            "       float d = .7 * length(dir);" +
            "       normalize(dir);" +
            "       vec2 value = d * dir* factor;" +

            "       vec4 c1 = texture2D(u_texture0, v_texCoord - value / resolution.x);" +
            "       vec4 c2 = texture2D(u_texture0, v_texCoord);" +
            "       vec4 c3 = texture2D(u_texture0, v_texCoord + value / resolution.y);" +

            "       gl_FragColor = vec4(c1.r, c2.g, c3.b, c1.a + c2.a + c3.b);}";

    /**
     * Reads the eight neighbours one texel away and applies horizontal and vertical Sobel kernels
     * to each channel separately. The output is the gradient magnitude, so flat areas go black and
     * edges light up.
     */
    private String sobelSource =
            "precision highp float;"+
            "varying vec2 v_texCoord;\n"+
            " uniform sampler2D u_texture0;\n"+
            " uniform vec2 resolution;\n"+
            " void main(){\n"+
            "       vec4 color  = vec4(1.0);" +
            "       vec2 vPos = v_texCoord * resolution;" +

            "       vec3 TL = texture2D(u_texture0, v_texCoord + vec2(-1, 1)/ resolution).rgb;" +
            "       vec3 TM = texture2D(u_texture0, v_texCoord + vec2(0, 1)/ resolution).rgb;" +
            "       vec3 TR = texture2D(u_texture0, v_texCoord + vec2(1, 1)/ resolution).rgb;" +
            "       vec3 ML = texture2D(u_texture0, v_texCoord + vec2(-1, 0)/ resolution).rgb;" +
            "       vec3 MR = texture2D(u_texture0, v_texCoord + vec2(1, 0)/ resolution).rgb;" +
            "       vec3 BL = texture2D(u_texture0, v_texCoord + vec2(-1, -1)/ resolution).rgb;" +
            "       vec3 BM = texture2D(u_texture0, v_texCoord + vec2(0, -1)/ resolution).rgb;" +
            "       vec3 BR = texture2D(u_texture0, v_texCoord + vec2(1, -1)/ resolution).rgb;" +

            "       vec3 GradX = -TL + TR - 2.0 * ML + 2.0 * MR - BL + BR;" +
            "       vec3 GradY = TL + 2.0 * TM + TR - BL - 2.0 * BM - BR;" +

            "       color.r = length(vec2(GradX.r, GradY.r));" +
            "       color.g = length(vec2(GradX.g, GradY.g));" +
            "       color.b = length(vec2(GradX.b, GradY.b));" +

            "       gl_FragColor = color;}";

    /**
     * Holds only the most recently compiled program; each render disposes it and replaces it.
     */
    private ShaderProgram program;

    // full-screen quad: x, y, u, v per corner
    private void uploadVertices(){
        // Positions are already in clip space, because the vertex shader in renderEffect passes
        // a_position through unchanged. Corners run bottom-left, top-left, top-right,
        // bottom-right, with texture coordinates 0 to 1, so the quad maps the whole input onto the
        // whole buffer.
        vertices[0] = -1;
        vertices[1] = -1;
        vertices[2] = 0f;
        vertices[3] = 0f;
        vertices[4] = -1;
        vertices[5] = 1;
        vertices[6] = 0f;
        vertices[7] = 1f;
        vertices[8] = 1;
        vertices[9] = 1;
        vertices[10] = 1f;
        vertices[11] = 1f;
        vertices[12] = 1;
        vertices[13] = -1;
        vertices[14] = 1f;
        vertices[15] = 0f;
        mesh.setVertices(vertices);
    }

    private String sourceFor(ShaderType type){
        switch(type) {
            // Maps pixels to coordinates where x spans -1 to 1, then places 15 pseudo-random
            // points around centre. For each pixel it keeps the nearest point in v and the second
            // nearest in v2. col grows large near the boundary between the two, where the texture
            // is inverted, so the image looks cracked along those boundaries. Values of col under
            // 0.3 are dropped, and each region's sample is nudged slightly by its point.
            case BROKEN: return "precision highp float;"+
                    "varying vec2 v_texCoord;\n"+
                    " uniform sampler2D u_texture0;\n"+
                    " uniform vec2 resolution;\n"+
                    "float rnd(vec2 s){"+
                    "   return 1.-2.*fract(sin(s.x*253.13+s.y*341.41)*589.19);"+
                    "} "+
                    "void main(){\n" +
                    "     vec2 vPos = v_texCoord * resolution;" +
                    "     vec2 p=(vPos*2.-resolution)/resolution.x;" +
                    "     vec2 v=vec2(1E3);" +
                    "     vec2 v2=vec2(1E4);" +
                    "     vec2 center=vec2(-.5,.1);" +
                    "     for(int c=0;c<15;c++){" +
                    "    float angle=floor(rnd(vec2(float(c),387.44))*16.)*3.14*.4-.5;" +
                    "    float dist=pow(rnd(vec2(float(c),78.21)),2.)*.5;" +
                    "           vec2 vc=vec2(center.x+cos(angle)*dist+rnd(vec2(float(c),349.3))*7E-3,"+
                    "                     center.y+sin(angle)*dist+rnd(vec2(float(c),912.7))*7E-3);" +
                    "           if(length(vc-p)<length(v-p)){" +
                    "                   v2=v;" +
                    "                   v=vc;" +
                    "           }else if(length(vc-p)<length(v2-p)){" +
                    "                   v2=vc;" +
                    "           }" +
                    "      }" +
                    "      float col=abs(length(dot(p-v,normalize(v-v2)))-length(dot(p-v2,normalize(v-v2))))+.0002*length(p-center);" +
                    "      col=7E-4/col;"+
                    "      if(length(v-v2)<4E-3)col=0.;" +
                    "       if(col<.3)col=0.;" +
                    "       vec4 texture =texture2D(u_texture0,vPos/resolution+rnd(v)*.002);" +
                    "       gl_FragColor=col*vec4(vec3(1.-texture.xyz),1.)+(1.-col)*texture; }";

            case COMICBOOK: return comicbookSource;

            case CROSSHATCHING: return crossHatchingSource;

            case CROSSSTITCHINT: return crossStitchSource;

            case KNITTING: return knittingSource;

            case LEGO: return legoSource;

            case LICHTENSTEIN: return lichtensteinSource;

            case PREDATOR: return predatorSource;

            case RAINBOW: return rainbowSource;

            case SOBEL: return sobelSource;

            // Pass-through copy, also used for any unlisted type. It declares no resolution
            // uniform, which renderEffect still sets.
            case NONE:
            default: return "precision mediump float;varying vec2 v_texCoord;\n"+
                    "uniform sampler2D u_texture0;\n "+
                    "\n"+
                    "void main()\n"+
                    "{\n"+
                    "     gl_FragColor = texture2D(u_texture0, v_texCoord);\n"+
                    "}";
        }
    }

    // renders the input texture through the effect shader into an offscreen buffer and caches the result
    private Texture renderEffect(Texture in, int id){
        // A static, global setting for every ShaderProgram. With it off, setting a uniform the
        // shader lacks, such as resolution for NONE, is ignored instead of throwing.
        ShaderProgram.pedantic = false;
        if (program != null) program.dispose();
        program = new ShaderProgram(
                "attribute vec4 a_position;\n"+
                        "attribute vec2 a_texCoord0;\n"+
                        "varying vec2 v_texCoord;\n"+
                        " \n"+
                        "void main()\n"+
                        "{\n"+
                        "    v_texCoord = a_texCoord0;\n"+
                        "    gl_Position = a_position;\n"+
                        "}",

                sourceFor(type));


        // On a compile or link failure nothing is cached, and the exception carries the shader
        // log.
        if (!program.isCompiled()) {
            throw new IllegalStateException(program.getLog());
        }

        // A new RGB565 buffer without a depth attachment, so the result keeps no alpha. It is
        // cleared to opaque black before drawing.
        FrameBuffer buffer = new FrameBuffer(Pixmap.Format.RGB565, (int)width, (int)height, false);
        buffer.begin();
        Gdx.gl.glClearColor(0, 0, 0, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        program.begin();
        in.bind(0);
        program.setUniformi("u_texture0", 0);
        program.setUniformf("resolution", width, height);
        // The six indices set in the constructor draw two triangles that cover the buffer.
        mesh.render(program, GL20.GL_TRIANGLES);
        program.end();

        buffer.end();

        // The frame buffer is stored so that dispose can free it. The returned texture belongs to
        // that frame buffer and stays valid only until the buffer is disposed.
        frameBuffers[id] = buffer;
        buffers[id] = buffer.getColorBufferTexture();

        return buffers[id];
    }

    /**
     * The cache is keyed only by id: once a slot is filled, later calls return the same texture
     * even if a different input is passed. id must lie between 0 and number - 1, or the array
     * access throws.
     */
    public Texture getOutput(Texture in, int id){
        if(buffers[id] != null){
            return buffers[id];
        }
        return renderEffect(in, id);
    }

    public ShaderEffect(ShaderType t, float width, float height, int number){
        // A static mesh with room for 4 vertices and 6 indices, holding 2 floats of position and 2
        // of texture coordinates per vertex. It uses a VAO-backed buffer when GL 3.0 is available
        // and a plain vertex array otherwise.
        mesh = new Mesh(Gdx.gl30 != null ? Mesh.VertexDataType.VertexBufferObjectWithVAO : Mesh.VertexDataType.VertexArray,true,4,6,
                new VertexAttribute(VertexAttributes.Usage.Position, 2, "a_position"),
                new VertexAttribute(VertexAttributes.Usage.TextureCoordinates, 2, "a_texCoord0")
        );

        // Allocated before uploadVertices, which writes all 16 entries into it.
        vertices = new float[4*4];

        // updates the vertices
        uploadVertices();
        mesh.setIndices(new short[]{0, 1, 2, 2, 3, 0});
        this.width = width;
        this.height = height;
        type = t;
        // number fixes how many cached outputs can exist; both arrays start with every slot null.
        buffers = new Texture[number];
        frameBuffers = new FrameBuffer[number];
    }


    @Override
    public void dispose(){
        if(mesh != null){
            mesh.dispose();
        }
        if(program != null){
            program.dispose();
        }
        // Each cached output is the colour texture of its frame buffer, freed with it.
        for(FrameBuffer frameBuffer : frameBuffers){
            if(frameBuffer != null){
                frameBuffer.dispose();
            }
        }
    }
}
