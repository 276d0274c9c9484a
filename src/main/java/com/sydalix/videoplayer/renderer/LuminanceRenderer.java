package com.sydalix.videoplayer.renderer;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.sydalix.videoplayer.util.GLUtil;

import java.nio.FloatBuffer;

/**
 * Draws the luminance of an external (video) texture over the whole viewport, as grey: R, G and B
 * all hold Y, alpha is 1. VideoView draws it into the small offscreen surface that it reads back
 * with glReadPixels for the histogram.
 */
public class LuminanceRenderer {

    public static final String VERTEX_SHADER =
            "attribute vec2 aPosition;\n" +
            "attribute vec2 aTexCoord;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {" +
                    "  gl_Position = vec4(aPosition, 0.0, 1.0);\n" +
                    "  vTexCoord = aTexCoord;\n" +
                    "}";

    /**
     * Y uses the Rec. 601 luma weights.
     */
    public static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
                    "precision mediump float;\n" +
                    "varying vec2 vTexCoord;\n" +
                    "uniform samplerExternalOES uTexture;\n" +
                    "void main() {" +
                    "  vec3 rgb = texture2D(uTexture, vTexCoord).rgb;\n" +
                    "  float y = dot(rgb, vec3(0.299, 0.587, 0.114));\n" +
                    "  gl_FragColor = vec4(y, y, y, 1.0);" +
                    "}";

    /**
     * Two triangles covering the whole viewport. No texture matrix is applied: the histogram
     * does not depend on where a pixel lands, only on its value.
     */
    public static float VERTICES[] =
            {-1.0f, -1.0f,
                    -1.0f, 1.0f,
                    1.0f, -1.0f,
                    -1.0f, 1.0f,
                    1.0f, -1.0f,
                    1.0f, 1.0f};
    public static float TEXCOORDS[] =
            {0.0f, 0.0f,
                    0.0f, 1.0f,
                    1.0f, 0.0f,
                    0.0f, 1.0f,
                    1.0f, 0.0f,
                    1.0f, 1.0f};

    private FloatBuffer vertexBuffer;
    private FloatBuffer texCoordBuffer;

    /**
     * Runs as a field initializer, so a GL context must already be current when the object is
     * constructed.
     */
    private int mProgram = GLUtil.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
    private int mPositionHandle;
    private int mTexCoordHandle;

    public LuminanceRenderer() {
        GLES20.glUseProgram(mProgram);
        mPositionHandle = GLES20.glGetAttribLocation(mProgram, "aPosition");
        mTexCoordHandle = GLES20.glGetAttribLocation(mProgram, "aTexCoord");
        // The sampler reads texture unit 0, where render binds the video texture.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, "uTexture"), 0);

        vertexBuffer = GLUtil.createFloatBuffer(VERTICES);
        texCoordBuffer = GLUtil.createFloatBuffer(TEXCOORDS);
    }

    /**
     * oesTextureId is an external texture, here the render thread's video texture seen through
     * the shared context. The caller sets the viewport to the offscreen surface.
     */
    public void render(int oesTextureId) {
        GLES20.glUseProgram(mProgram);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTextureId);

        GLES20.glEnableVertexAttribArray(mPositionHandle);
        GLES20.glVertexAttribPointer(mPositionHandle, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(mTexCoordHandle);
        GLES20.glVertexAttribPointer(mTexCoordHandle, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);

        GLES20.glDisableVertexAttribArray(mPositionHandle);
        GLES20.glDisableVertexAttribArray(mTexCoordHandle);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
    }
}
