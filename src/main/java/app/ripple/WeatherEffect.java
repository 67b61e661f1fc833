/*
 * Animates a weather overlay of snow, rain, petals, glowing lights or stars as scene2d Images on a
 * Group. Call setTuning() and setTexture() or setTextures() before resize(). resize() then builds
 * a new Group and a ParticleBatch, which gives every Image endless move, scale, rotate or fade
 * actions chosen by the weather type. render() shifts the group by the x/y offset it is given,
 * advances the actions, sends particles that have left the area back to a start position, and
 * draws everything with its own SpriteBatch. render() relies on the Group that resize() creates,
 * and the SpriteBatch field needs a GL context when the object is constructed.
 */
package app.ripple;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.utils.Disposable;

public class WeatherEffect implements WallpaperEffect, Disposable {

    public enum WeatherType { SNOW, LIGHT, RAIN, FLOWER, STAR }

    Group scene;
    float areaWidth, areaHeight;
    ParticleBatch particleSystem;
    float lastDelta;
    Texture texture = null;
    /**
     * When set, these regions are used instead of the single texture.
     */
    TextureRegion[] textures = null;
    WeatherType type;

    int particleCount;
    float speed;
    float wind;
    /**
     * Stretches the vertical ranges used when particles are placed again. At 1.0 they span exactly
     * the longer screen side.
     */
    float scale = 1.0f;

    @Override
    public void touch(float x, float y) {
    }

    // Every fifth frame, particles that left the screen are moved back to a start position
    private void updateParticles() {
        // The counter runs 0 to 5, so the recycling pass happens on every sixth call.
        if (frameCounter >= 5) {
            frameCounter = 0;
            for (Image particle : particleSystem.particles) {
                switch (type) {
                    case LIGHT:
                        // Lights rise, so they are recycled once they pass the top of the area,
                        // either just below the screen or off the left edge.
                        if (particle.getY() > areaHeight) {
                            if (MathUtils.random() < 0.5f) {
                                driftParticle(particle);
                            } else {
                                placeLeftOfScreen(particle);
                            }
                        }
                        break;
                    case STAR:
                        // Falling types are recycled once they are 30 px below the bottom.
                        if (particle.getY() < -30) {
                            placeAboveScreen(particle);
                        }
                        break;
                    case FLOWER:
                        if (particle.getY() < -30) {
                            if (MathUtils.random() < 0.5f) {
                                placeAboveScreen(particle);
                            } else {
                                placeLeftOfScreen(particle);
                            }
                        }
                        break;
                    case SNOW:
                        if (particle.getY() < -30) {
                            if (MathUtils.random() < 0.5f) {
                                placeAboveScreen(particle);
                            } else {
                                placeLeftOfScreen(particle);
                            }
                        }
                        break;
                    case RAIN:
                        if (particle.getY() < -30) {
                            placeAboveScreen(particle);
                        }
                        break;
                    default:
                        if (particle.getY() < -30) {
                            placeAboveScreen(particle);
                        }
                        break;
                }
            }
        } else {
            frameCounter++;
        }
    }

    public void setTexture(Texture texture) {
        this.texture = texture;
    }

    public void placeLeftOfScreen(Image particle) {
        // Example: with h = 1920 and scale 1.2, x falls in [-192, 0] and y in [-384, 2304].
        float h = Math.max(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        particle.setPosition(MathUtils.random(-h * 0.1f, 0f), MathUtils.random(0 - h * (scale - 1), h * scale));
    }

    public void placeAboveScreen(Image particle) {
        float h = Math.max(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        // Example: with h = 1920 and scale 1, y falls in [1920, 2112], just above the screen.
        particle.setPosition(MathUtils.random(-areaWidth * 0.1f, areaWidth * 0.9f), MathUtils.random(h * scale, h * 1.1f * scale));
    }

    public void setTextures(TextureRegion[] textures) {
        this.textures = textures;
    }

    public WeatherEffect(WeatherType type, float scale) {
        this.type = type;
        this.scale = scale;
    }

    /**
     * Expects at least three values: tuning[0] is the count, tuning[1] is passed to spawn() as
     * speed, where it scales particle size, and tuning[2] is passed as wind, where it scales the
     * drift steps.
     */
    public void setTuning(float[] tuning) {
        particleCount = (int) tuning[0];
        speed = tuning[1];
        wind = tuning[2];
    }

    float offsetX = 0;
    float offsetY = 0;

    @Override
    public void resize(int width, int height, Matrix4 matrix4) {
        areaWidth = width;
        areaHeight = height;
        // Each resize() throws away the old particles and spawns a new set for the new area size.
        scene = new Group();
        if (textures != null) {
            particleSystem = new ParticleBatch(textures);
            particleSystem.spawn(scene, particleCount, speed, wind);
        } else {
            particleSystem = new ParticleBatch(texture);
            particleSystem.spawn(scene, particleCount, speed, wind);
        }
        // Centres the area on the screen. Example: a screen 1080 px wide and an area 1280 px wide
        // give offsetX = -100.
        offsetX = (Gdx.graphics.getWidth() - width) / 2.0f;
        offsetY = (Gdx.graphics.getHeight() - height) / 2.0f;
        spriteBatch.getProjectionMatrix().setToOrtho2D(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
    }

    private int frameCounter = 0;

    SpriteBatch spriteBatch = new SpriteBatch();

    @Override
    public void render(float x, float y, float delta) {
        lastDelta = delta;
        // Subtracting x and y moves the whole group opposite to the offset passed in.
        scene.setPosition(offsetX - x, offsetY - y);
        scene.act(delta);
        updateParticles();
        spriteBatch.begin();
        scene.draw(spriteBatch, 1);
        spriteBatch.end();
    }

    public void driftParticle(Image particle) {
        float h = Math.max(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        // Places a particle below the bottom edge for the rising lights. Example: with h = 1920
        // and scale 1, y falls in [-192, 0].
        particle.setPosition(MathUtils.random(-areaWidth * 0.1f, areaWidth * 0.9f), MathUtils.random(-h * 0.1f * scale, 0 - h * (scale - 1)));
    }

    @Override
    public void dispose() {
        if (texture != null)
            texture.dispose();
        if (textures != null)
            textures[0].getTexture().dispose();
        spriteBatch.dispose();
    }

    /**
     * Creates the particle Images and attaches their actions. It reads the outer type and area
     * size, so the area must be set before spawn() is called.
     */
    class ParticleBatch implements Disposable {
        public Image[] particles;
        private Texture texture = null;
        private TextureRegion[] textures = null;

        public ParticleBatch(Texture texture) {
            this.texture = texture;
        }

        public ParticleBatch(TextureRegion[] textures) {
            this.textures = textures;
        }

        public void spawn(Group scene, int count, float speed, float wind) {
            float sc = 1.0f;
            // SNOW falls through into FLOWER, so snow gets both 1.25 times the count and the 1.2
            // size factor. Example: a count of 40 gives 50 snowflakes, 40 petals or 400 raindrops.
            switch (type) {
                case SNOW:
                    count = (int) (count * 1.25f);
                case FLOWER:
                    sc = 1.2f;
                    break;
                case RAIN:
                    count = count * 10;
                    break;
                case STAR:
                    break;
                case LIGHT:
                    break;
                default:
                    break;
            }
            particles = new Image[count];
            if (texture != null) {
                for (int i = 0; i < count; ++i) {
                    particles[i] = new Image(texture);
                }
            } else if (textures != null) {
                for (int i = 0; i < count; ++i) {
                    // Each particle takes a randomly chosen region.
                    particles[i] = new Image(textures[MathUtils.random(textures.length-1)]);
                }
            }

            // Both values are scaled by screen density, so sizes and steps stay similar in
            // physical units.
            float baseSize = Gdx.graphics.getDensity() * speed;
            float fallSpeed = Gdx.graphics.getDensity() * wind;
            int frameStride = 8;
            for (int i = 0; i < particles.length; ++i) {
                float weight = 0f;
                float sx = 0f;
                float sy = 0f;
                // The index modulo 8 picks a tier. Indices 0 to 3 are small and slow, 4 to 6 are
                // larger and faster, and 7 is full size with the widest drift. The sy values are
                // always negative, which means downward.
                switch (i % frameStride) {
                    case 0:
                        weight = MathUtils.random(0.2f, 0.3f) * baseSize * sc;
                        sx = MathUtils.random(-0.2f, 0.5f);
                        sy = MathUtils.random(-1f, -1.5f);
                        break;
                    case 1:
                        weight = MathUtils.random(0.2f, 0.3f) * baseSize * sc;
                        sx = MathUtils.random(-0.2f, 0.5f);
                        sy = MathUtils.random(-1f, -1.5f);
                        break;
                    case 2:
                        weight = MathUtils.random(0.3f, 0.4f) * baseSize * sc;
                        sx = MathUtils.random(-0.2f, 0.5f);
                        sy = MathUtils.random(-1f, -1.5f);
                        break;
                    case 3:
                        weight = MathUtils.random(0.3f, 0.4f) * baseSize * sc;
                        sx = MathUtils.random(-0.2f, 0.5f);
                        sy = MathUtils.random(-1f, -1.5f);
                        break;

                    case 4:
                        weight = MathUtils.random(0.4f, 0.5f) * baseSize * sc;
                        sx = MathUtils.random(-0.5f, 1.0f);
                        sy = MathUtils.random(-1.5f, -2.0f);
                        break;
                    case 5:
                        weight = MathUtils.random(0.5f, 0.6f) * baseSize * sc;
                        sx = MathUtils.random(-0.5f, 1.0f);
                        sy = MathUtils.random(-1.5f, -2.0f);
                        break;
                    case 6:
                        weight = MathUtils.random(0.5f, 0.6f) * baseSize * sc;
                        sx = MathUtils.random(-0.5f, 1.0f);
                        sy = MathUtils.random(-1.5f, -2.0f);
                        break;
                    default:
                        weight = baseSize;
                        sx = MathUtils.random(-1.0f, 1.5f);
                        sy = MathUtils.random(-3.0f, -3.5f);
                        break;
                }
                // A centred origin makes scaling and rotation pivot around the middle of the
                // image.
                particles[i].setOrigin(particles[i].getWidth() / 2, particles[i].getHeight() / 2);
                switch (type){
                    case FLOWER:
                        particles[i].setScale(weight * 0.6f);
                        float duration = MathUtils.random(2.0f,4.0f);
                        // Squeezes the petal to 0.2 on one axis and then the other, each step
                        // lasting 2 to 4 s, which makes it look like it is flipping.
                        particles[i].addAction(Actions.forever(Actions.sequence(
                                Actions.scaleTo(0.2f , weight * 0.6f, duration),
                                Actions.scaleTo(weight * 0.6f , weight * 0.6f, duration),
                                Actions.scaleTo(weight * 0.6f , 0.2f, duration),
                                Actions.scaleTo(weight * 0.6f , weight * 0.6f, duration)
                        )));
                        particles[i].addAction(Actions.forever(Actions.moveBy(sx * fallSpeed + wind, sy * fallSpeed * 0.5f, 0.01f)));
                        // The rotateBy has no duration, so each repetition turns the petal by a
                        // whole number of degrees between -2 and 2; when 0 is picked, the petal
                        // does not spin.
                        particles[i].addAction(Actions.forever(Actions.rotateBy(MathUtils.random(-2,2))));
                        break;
                    case SNOW:
                        // Flakes are 1.3 times taller than wide. In the following rotation, the sign
                        // comes from sx.
                        particles[i].setScale(weight * 0.3f, weight * 0.3f * 1.3f);
                        // tilt the flake along its direction of movement
                        particles[i].setRotation(Math.abs(sx) / sx * (float) Math.atan(Math.abs(sx / sy)) * MathUtils.radiansToDegrees);
                        particles[i].addAction(Actions.forever(Actions.moveBy((sx * fallSpeed + wind * 2f), sy * fallSpeed, 0.01f)));
                        break;
                    case RAIN:
                        particles[i].setColor(240, 222, 91, 1);
                        particles[i].setScale(weight * 0.1f, weight * 0.2f);
                        // Rain ignores sx. It moves sideways only by twice the wind and falls four
                        // times as fast as sy * fallSpeed alone.
                        particles[i].addAction(Actions.forever(Actions.moveBy((wind * 2f + 0f), sy * fallSpeed * 2f * 2f, 0.01f)));
                        break;
                    case LIGHT:
                        particles[i].setScale(weight);
                        particles[i].addAction(Actions.forever(Actions.sequence(Actions.fadeOut(MathUtils.random(0.5f, 1.5f)), Actions.fadeIn(MathUtils.random(0.5f, 1.5f)))));
                        // Multiplying the negative sy by -0.5 makes lights rise, which is why
                        // updateParticles() checks them against the top edge.
                        particles[i].addAction(Actions.forever(Actions.moveBy((sx * fallSpeed * 0.5f + wind * 2f), sy * fallSpeed * -0.5f, 0.01f)));
                        break;
                    case STAR:
                        particles[i].setScale(weight);
                        particles[i].addAction(Actions.forever(Actions.sequence(Actions.fadeOut(MathUtils.random(0.5f, 1.5f)), Actions.fadeIn(MathUtils.random(0.5f, 1.5f)))));
                        // Stars fall straight down with no sideways drift.
                        particles[i].addAction(Actions.forever(Actions.moveBy(0, sy * fallSpeed, 0.01f)));
                        break;
                }
                // The first positions are spread over the whole area. Later placements come from
                // updateParticles().
                particles[i].setPosition(MathUtils.random(0f, areaWidth), MathUtils.random(0f, areaHeight));
                scene.addActor(particles[i]);
            }
        }

        @Override
        public void dispose() {
            if (texture != null)
                texture.dispose();
        }
    }

}
