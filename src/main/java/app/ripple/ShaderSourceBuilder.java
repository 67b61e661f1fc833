/*
 * Builds GLSL source for one vertex and one fragment shader from selected effects. Each add call
 * appends an effect's declarations to the header string and its statements to the body string, so
 * declarations always come before main whatever order effects are added in. Effects run in the
 * order they were added, each changing fragColor after the base texture sample. The build methods
 * only join header, body and closing brace, so they can be called at any time. Adding the same
 * effect twice repeats its declarations.
 */
package app.ripple;

// Combines shader source snippets of the selected effects into one vertex and one fragment shader.

public class ShaderSourceBuilder {

    public enum VertexEffect
    {
        WATER
    }

    public enum FragmentEffect
    {
        WATER,
        SLIDESHOW,
        COLOR
    }

    private String vertexHeader =
        "attribute vec4 a_position;\n" +
        "attribute vec2 a_texCoord0;\n" +
        "varying vec2 v_texCoord;\n" +
        "uniform mat4 u_projTrans;\n";

    private String vertexMain =
            "void main(){\n" +
            "   v_texCoord = a_texCoord0;\n" +
            "   gl_Position = u_projTrans * a_position;\n";

    private String vertexFooter =
            "}";

    private String fragmentHeader =
        "precision mediump float;" +
        "varying vec2 v_texCoord;" +
        "uniform sampler2D u_texture0;" +
        "float rnd(vec2 s){" +
        "   return 1.-2.*fract(sin(s.x*253.13+s.y*341.41)*589.19);" +
        "}";

    /**
     * Every fragment effect starts from the u_texture0 sample at v_texCoord, and the footer writes
     * whatever fragColor holds at the end.
     */
    private String fragmentMain =
            "void main(){" +
            "    vec4 fragColor;" +
            "   fragColor = texture2D(u_texture0, v_texCoord);";

    private String fragmentFooter =
            "gl_FragColor = fragColor;}";

    private String waterVertexDeclarations =
        "attribute vec2 a_texCoord1;\n" +
        "varying float v_light;";

    /**
     * Brightness from the second texture coordinate's y: 4y - (3y)^2, clamped to -0.2..1. For
     * example, y = 0.2 gives 0.8 - 0.36 = 0.44, and y = 0.5 gives 2 - 2.25 = -0.25, which is
     * clamped to -0.2. The mesh must supply a_texCoord1.
     */
    private String waterVertexMain =
        "   v_light = (a_texCoord1.y * 4.0) - pow(a_texCoord1.y * 3.0, 2.0); \n" +
        "   v_light = v_light < -0.2 ? -0.2 : v_light > 1.0 ? 1.0 : v_light; \n";

    private String waterFragmentDeclarations =
        "varying float v_light;";

    /**
     * Adds the light to all four channels, alpha included. v_light is only declared here, so it
     * depends on the vertex WATER effect to write it.
     */
    private String waterFragmentMain =
        "fragColor += v_light;";

    private String slideshowFragmentDeclarations =
            "uniform sampler2D u_texture1;"+
            "uniform float u_progress;\n"+
            "uniform int u_mode;"+
            "const vec2 min_d = vec2(0.0, 0.0);\n" +
            "const vec2 max_d = vec2(1.0, 1.0);\n" +
            "\n" +
            "bool checkBound (vec2 p) {\n"+
            "  return all(lessThan(min_d, p)) && all(lessThan(p, max_d)); }\n"+
            "const vec2 GRID = vec2(10.,15.);"+
            "const float TIME = 0.1;"+
            "float rand(vec2 co) {"+
            "   return fract(sin(dot(co.xy, vec2(12.9898, 78.233)))); }";

    /**
     * Blends u_texture0 into u_texture1 as u_progress rises, with the style chosen by u_mode. Mode
     * 1 slides both halves of the first image outward from the centre; at progress 0.5, x = 0.6
     * falls out of bounds and shows the second image. Mode 2 switches each of the 10 by 15 grid
     * cells at a pseudo-random point, mode 4 shows u_texture0 only where x >= progress, and any
     * other mode cross-fades.
     */
    private String slideshowFragmentMain=
                    "   if(u_mode == 1){"+
                    "       vec2 f_texCoord = vec2(-1.);\n" +
                    "       float middle = 2.0 * abs(v_texCoord.x-0.5) - u_progress;\n" +
                    "       if (middle > 0.0) {\n" +
                    "           f_texCoord = v_texCoord + (v_texCoord.x > 0.5 ? -1.0 : 1.0) * vec2(0.5*u_progress, 0.0);\n" +
                    "       }\n" +
                    "       vec4 to = texture2D(u_texture1, v_texCoord);\n" +
                    "       vec4 from = texture2D(u_texture0, f_texCoord);\n" +
                    "       fragColor  = mix (from, to, checkBound(f_texCoord) ? 0. : 1.);"+
                    "}else if(u_mode == 2){"+
                    "       float r = rand(floor(v_texCoord * GRID));\n" +
                    "       vec4 from = texture2D(u_texture0, v_texCoord);\n" +
                    "       vec4 to = texture2D(u_texture1, v_texCoord);\n" +
                    "       fragColor = mix(from, to, smoothstep(0.0, -TIME, r - (u_progress*(1.0 + TIME))));\n" +
                    "}else if(u_mode == 3){"+
                    "       vec4 from = texture2D(u_texture0, v_texCoord);\n" +
                    "       vec4 to = texture2D(u_texture1, v_texCoord);\n" +
                    "       fragColor = mix(from , to, smoothstep(0., v_texCoord.x, u_progress));\n" +
                    "}else if(u_mode == 4){"+
                    "       vec4 from = texture2D(u_texture1, v_texCoord);\n" +
                    "       vec4 to = texture2D(u_texture0, v_texCoord);\n" +
                    "       fragColor  = mix (from, to, step(0.,v_texCoord.x -u_progress ));\n" +
                    "   }else{" +
                    "       vec4 from = texture2D(u_texture0, v_texCoord);\n" +
                    "       vec4 to = texture2D(u_texture1, v_texCoord);\n" +
                    "       fragColor = mix(from,to,u_progress); \n" +
                    "   }\n";

    private String colorFragmentDeclarations =
        "uniform mat4 u_color;\n";

    /**
     * Transforms the colour by a 4 by 4 matrix, so channels can be mixed as well as scaled.
     */
    private String colorFragmentMain =
        "fragColor *= u_color; \n";


    /**
     * These start as the fixed header and main text and grow with each added effect.
     */
    private String vertexSource = vertexHeader;
    private String vertexBody = vertexMain;
    private String fragmentSource = fragmentHeader;
    private String fragmentBody = fragmentMain;

    public void addVertexEffect(VertexEffect effect){
        switch(effect)
        {
            case WATER:
                vertexSource += waterVertexDeclarations;
                vertexBody += waterVertexMain;
                break;
        }
    }

    public String buildVertexSource(){
        return vertexSource + vertexBody + vertexFooter;
    }

    public void addFragmentEffect(FragmentEffect effect){
        switch(effect)
        {
            case WATER:
                fragmentSource += waterFragmentDeclarations;
                fragmentBody += waterFragmentMain;
                break;
            case SLIDESHOW:
                fragmentSource += slideshowFragmentDeclarations;
                fragmentBody += slideshowFragmentMain;
                break;
            case COLOR:
                fragmentSource += colorFragmentDeclarations;
                fragmentBody += colorFragmentMain;
                break;
        }
    }

    public String buildFragmentSource(){
        return fragmentSource + fragmentBody + fragmentFooter;
    }
}
