package com.sydalix.videoplayer.renderer;

import android.opengl.GLES20;

import com.sydalix.videoplayer.util.GLUtil;

import java.nio.FloatBuffer;

/**
 * Draws a GL_TEXTURE_2D (a bitmap uploaded with GLUtil.loadTexture) over the whole viewport.
 * VideoView uses it for the no-preview image while a lens has no stream.
 */
public class ImageRenderer {

    public static final String VERTEX_SHADER =
            "attribute vec2 aPosition;\n" +
            "attribute vec2 aTexCoord;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {" +
                    "  gl_Position = vec4(aPosition, 0.0, 1.0);\n" +
                    "  vTexCoord = aTexCoord;\n" +
                    "}";

    public static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
                    "varying vec2 vTexCoord;\n" +
                    "uniform sampler2D uTexture;\n" +
                    "void main() {" +
                    "  gl_FragColor = texture2D(uTexture, vTexCoord);" +
                    "}";

    public static float VERTICES[] =
            {-1.0f, -1.0f,
                    -1.0f, 1.0f,
                    1.0f, -1.0f,
                    -1.0f, 1.0f,
                    1.0f, -1.0f,
                    1.0f, 1.0f};
    /**
     * One pair per vertex, in the same order as VERTICES. t is flipped: a bitmap's top row is
     * uploaded at t = 0, and it has to land at the top of the viewport (y = 1).
     */
    public static float TEXCOORDS[] =
            {0.0f, 1.0f,
                    0.0f, 0.0f,
                    1.0f, 1.0f,
                    0.0f, 0.0f,
                    1.0f, 1.0f,
                    1.0f, 0.0f};

    private FloatBuffer vertexBuffer;
    private FloatBuffer texCoordBuffer;

    /**
     * Runs as a field initializer, so a GL context must already be current when the object is
     * constructed.
     */
    private int mProgram = GLUtil.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
    private int mPositionHandle;
    private int mTexCoordHandle;

    public ImageRenderer() {
        GLES20.glUseProgram(mProgram);
        mPositionHandle = GLES20.glGetAttribLocation(mProgram, "aPosition");
        mTexCoordHandle = GLES20.glGetAttribLocation(mProgram, "aTexCoord");
        // The sampler reads texture unit 0, where render binds the image.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, "uTexture"), 0);

        vertexBuffer = GLUtil.createFloatBuffer(VERTICES);
        texCoordBuffer = GLUtil.createFloatBuffer(TEXCOORDS);
    }

    /**
     * textureId is a GL_TEXTURE_2D. The image is stretched over the current viewport, so the
     * caller's viewport sets its place and size.
     */
    public void render(int textureId) {
        GLES20.glUseProgram(mProgram);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);

        GLES20.glEnableVertexAttribArray(mPositionHandle);
        GLES20.glVertexAttribPointer(mPositionHandle, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(mTexCoordHandle);
        GLES20.glVertexAttribPointer(mTexCoordHandle, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);

        GLES20.glDisableVertexAttribArray(mPositionHandle);
        GLES20.glDisableVertexAttribArray(mTexCoordHandle);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }
}
