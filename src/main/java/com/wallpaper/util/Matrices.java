/*
 * One static builder turns the colour index and the invert and grey switches into a single
 * Matrix4, so one uniform covers identity, tint, grey and invert. The steps always run in this
 * order: identity, then tint or grey on the colour block, then invert.
 */
package com.wallpaper.util;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Matrix4;

/**
 * Colour matrices for the shader's u_color, which the shader applies as fragColor *= u_color. A
 * vec4 times a mat4 gives output channel j as the dot product of (r, g, b, a) with column j, and
 * Matrix4 stores its values column by column, so value 4 * j + i weighs input channel i in output
 * channel j.
 */
public class Matrices {

	/**
	 * Index 0 keeps the colours. Every other index tints towards its own hue, 60 degrees apart: 1
	 * red, 2 yellow, 3 green, 4 cyan, 5 blue, 6 magenta, then again. grey turns the picture grey,
	 * whatever the index. invert then inverts red, green and blue against alpha (1 for an opaque
	 * picture); alpha is kept.
	 */
	public static Matrix4 colorFor(int index, boolean invert, boolean grey) {
		float[] m = new float[16];
		// Indices 0, 5, 10 and 15 form the diagonal, giving the identity. Alpha's own weight at 15
		// is never changed later.
		for (int i = 0; i < 4; i++) m[5 * i] = 1;
		// A negative index fails index > 0, so without grey it keeps the identity.
		if (grey || index > 0) {
			// For example, index 3 gives hue 120, pure green, so t = (0, 1, 0). A white pixel then
			// comes out as red 0.4, green 1.0 and blue 0.4.
			Color tint = grey ? Color.WHITE : new Color().fromHsv(((index - 1) % 6) * 60, 1, 1);
			float[] t = {tint.r, tint.g, tint.b};
			float[] luminance = {0.299f, 0.587f, 0.114f};
			// Grey keeps none of the colour; a tint keeps 40% and puts the tinted luminance over it.
			float keep = grey ? 0 : 0.4f;
			for (int out = 0; out < 3; out++) {
				for (int in = 0; in < 3; in++) {
					m[4 * out + in] = (out == in ? keep : 0) + (1 - keep) * t[out] * luminance[in];
				}
			}
		}
		if (invert) {
			for (int out = 0; out < 3; out++) {
				for (int in = 0; in < 4; in++) {
					m[4 * out + in] = (in == 3 ? 1 : 0) - m[4 * out + in];
				}
			}
		}
		return new Matrix4(m);
	}
}
