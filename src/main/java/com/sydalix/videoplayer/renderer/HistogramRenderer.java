package com.sydalix.videoplayer.renderer;

import android.opengl.GLES20;

import com.sydalix.videoplayer.util.GLUtil;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

/**
 * The luminance histogram overlay. update bins a read-back luminance image on the luminance
 * thread; render draws the latest bins on the render thread. The two threads meet only at
 * mBins, which update replaces with a new array and never changes afterwards.
 */
public class HistogramRenderer {

    /**
     * One bin per 8-bit luminance value.
     */
    static final int BIN_COUNT = 256;

    public static final String VERTEX_SHADER =
            "attribute vec2 aPosition;\n" +
            "attribute vec2 aTexCoord;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {" +
                    "  gl_Position = vec4(aPosition, 0.0, 1.0);\n" +
                    "  vTexCoord = aTexCoord;\n" +
                    "}";

    /**
     * uHistogram is a BIN_COUNT x 1 texture of bar heights (0 to 1). A fragment belongs to a bar
     * when it lies below its bin's height; the rest of the box is the background.
     */
    public static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
                    "varying vec2 vTexCoord;\n" +
                    "uniform sampler2D uHistogram;\n" +
                    "uniform vec4 uBarColor;\n" +
                    "uniform vec4 uBackgroundColor;\n" +
                    "void main() {" +
                    "  float level = texture2D(uHistogram, vec2(vTexCoord.x, 0.5)).r;\n" +
                    "  gl_FragColor = vTexCoord.y < level ? uBarColor : uBackgroundColor;" +
                    "}";

    /**
     * The caller draws with glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA): the half-clear black
     * background leaves the video under the box darker, the white bars come out bright over it.
     */
    private static final float[] BAR_COLOR = {1.0f, 1.0f, 1.0f, 0.8f};
    private static final float[] BACKGROUND_COLOR = {0.0f, 0.0f, 0.0f, 0.5f};

    /**
     * Two triangles covering the whole viewport, which the caller sets to the histogram box.
     * s runs over the bins from dark (left) to bright (right), t from the box's bottom to its top.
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

    /**
     * Pixel count per luminance value of the last image given to update. Written only by update,
     * which publishes a fresh array each time.
     */
    volatile int[] mBins = new int[BIN_COUNT];
    // render thread only: the bins last uploaded and their heights as texture bytes
    private int[] mUploadedBins = null;
    private ByteBuffer mLevelBuffer;

    private FloatBuffer vertexBuffer;
    private FloatBuffer texCoordBuffer;

    /**
     * Runs as a field initializer, so a GL context must already be current when the object is
     * constructed.
     */
    private int mProgram = GLUtil.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
    private int mPositionHandle;
    private int mTexCoordHandle;
    private int mBarColorHandle;
    private int mBackgroundColorHandle;
    private int mHistogramTextureId;

    public HistogramRenderer() {
        GLES20.glUseProgram(mProgram);
        mPositionHandle = GLES20.glGetAttribLocation(mProgram, "aPosition");
        mTexCoordHandle = GLES20.glGetAttribLocation(mProgram, "aTexCoord");
        mBarColorHandle = GLES20.glGetUniformLocation(mProgram, "uBarColor");
        mBackgroundColorHandle = GLES20.glGetUniformLocation(mProgram, "uBackgroundColor");
        // The sampler reads texture unit 0, where render binds the level texture.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, "uHistogram"), 0);

        vertexBuffer = GLUtil.createFloatBuffer(VERTICES);
        texCoordBuffer = GLUtil.createFloatBuffer(TEXCOORDS);

        // All levels start at 0, so the box shows only its background until the first update.
        mLevelBuffer = ByteBuffer.allocateDirect(BIN_COUNT);
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        mHistogramTextureId = textures[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mHistogramTextureId);
        // NEAREST keeps each bin a flat-topped bar instead of blending it into its neighbours.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, BIN_COUNT, 1, 0,
                GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, mLevelBuffer);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /**
     * rgbaBuffer holds RGBA pixels from glReadPixels of the luminance image, 4 bytes per pixel
     * from index 0 to its limit; R carries the luminance. The buffer is read with absolute gets,
     * so its position stays where it was for the next glReadPixels. Safe to call while render
     * runs on another thread.
     */
    public void update(ByteBuffer rgbaBuffer) {
        int[] bins = new int[BIN_COUNT];
        int end = rgbaBuffer.limit() - 3;
        for (int i = 0; i < end; i += 4) {
            bins[rgbaBuffer.get(i) & 0xFF]++;
        }
        mBins = bins;
    }

    /**
     * Draws the bins over the current viewport, each bar's height relative to the fullest bin.
     * The caller sets the viewport and the blending.
     */
    public void render() {
        GLES20.glUseProgram(mProgram);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mHistogramTextureId);

        int[] bins = mBins;
        if (bins != mUploadedBins) {
            int max = 0;
            for (int i = 0; i < BIN_COUNT; i++) {
                if (bins[i] > max) {
                    max = bins[i];
                }
            }
            for (int i = 0; i < BIN_COUNT; i++) {
                mLevelBuffer.put(i, (byte) (max == 0 ? 0 : (long) bins[i] * 255 / max));
            }
            GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, BIN_COUNT, 1,
                    GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, mLevelBuffer);
            mUploadedBins = bins;
        }

        GLES20.glUniform4fv(mBarColorHandle, 1, BAR_COLOR, 0);
        GLES20.glUniform4fv(mBackgroundColorHandle, 1, BACKGROUND_COLOR, 0);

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
