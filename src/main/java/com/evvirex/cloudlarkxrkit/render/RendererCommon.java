/*
 * Converts an android.graphics.Matrix, which is row-major 3x3, into a column-major 4x4 GL matrix
 * for use as a texture matrix in the shader.
 */
package com.evvirex.cloudlarkxrkit.render;

import android.graphics.Matrix;

public class RendererCommon {

    /**
     * The 4x4 column-major GL texture matrix that acts on (u, v, 0, 1) as the 3x3 matrix acts on
     * (u, v, 1).
     */
    public static float[] convertMatrixFromAndroidGraphicsMatrix(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        // Each row here is one GL column. The 3x3 translation column moves to GL's fourth column,
        // and the perspective row moves to GL's fourth row. The z axis passes through unchanged.
        return new float[]{
                values[Matrix.MSCALE_X], values[Matrix.MSKEW_Y], 0, values[Matrix.MPERSP_0],
                values[Matrix.MSKEW_X], values[Matrix.MSCALE_Y], 0, values[Matrix.MPERSP_1],
                0, 0, 1, 0,
                values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y], 0, values[Matrix.MPERSP_2]};
    }
}
