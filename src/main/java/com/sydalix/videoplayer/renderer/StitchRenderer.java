/*
 * Draws six external video textures as one blended image, either laid flat (equirectangular mode)
 * or wrapped on a sphere viewed from inside. init builds the GL program and direct buffers for a
 * 60-by-60 grid, and has the native generateCoords fill in positions, per-lens texture coordinates
 * and blend weights. setRenderSize, rotate, setOrientation and setMode each rebuild the shared
 * mMVPMatrix, which render uploads on every draw. init must run with a current GL context before
 * render, and render does nothing until it has.
 */
package com.sydalix.videoplayer.renderer;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.sydalix.videoplayer.util.GLUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class StitchRenderer {
    static {
        // Loads the native library that implements generateCoords when the class is first loaded,
        // so a missing library fails at that point.
        System.loadLibrary("videoplayer-jni");
    }

    public static final int MODE_EQUIRECTANGULAR = 0;

    public static final int MODE_SPHERE = 1;

    public static final int ORIENTATION_PORTRAIT = 0;

    public static final int ORIENTATION_LANDSCAPE_LEFT = 1;
    public static final int ORIENTATION_LANDSCAPE_RIGHT = 3;

    private static final String TAG = "StitchRenderer";

    /**
     * The shaders take their array sizes from this constant, but the six aTexCoord attributes and
     * the six-term sum are written out by hand, so changing it means editing both shaders.
     */
    public static final int LENS_COUNT = 6;

    private int mProgram = -1;

    private int mVPHandle;
    private int mPositionHandle;
    private int mTexCoordHandles[] = new int[LENS_COUNT];
    private int mAlphaHandle;
    private int mAlpha1Handle;

    private FloatBuffer vertexBuffer;
    private FloatBuffer sphereVertexBuffer;
    private FloatBuffer texCoordBuffers[] = new FloatBuffer[LENS_COUNT];
    private FloatBuffer alphaBuffer;
    private FloatBuffer alpha1Buffer;

    private float[] mMVPMatrix = new float[16];

    private int vCount = 0;

    private boolean mInit = false;

    private int mMode = MODE_EQUIRECTANGULAR;
    private int mOrientation = ORIENTATION_PORTRAIT;
    public static final String VERTEX_SHADER =
            "        uniform mat4 uVPMatrix;\n" +
                    "attribute vec3 aPosition;" +
                    "attribute vec2 aTexCoord0;" +
                    "attribute vec2 aTexCoord1;" +
                    "attribute vec2 aTexCoord2;" +
                    "attribute vec2 aTexCoord3;" +
                    "attribute vec2 aTexCoord4;" +
                    "attribute vec2 aTexCoord5;" +
                    "attribute vec3 aAlpha;" +
                    "attribute vec3 aAlpha1;" +
                    "varying vec2 vTexCoord[" + LENS_COUNT + "];\n" +
                    "varying vec3 vAlpha;\n" +
                    "varying vec3 vAlpha1;\n" +
                    "void main() {" +
                    "   gl_Position = uVPMatrix * vec4(aPosition, 1.0);" +
                    "   vTexCoord[0] = aTexCoord0;\n" +
                    "   vTexCoord[1] = aTexCoord1;\n" +
                    "   vTexCoord[2] = aTexCoord2;\n" +
                    "   vTexCoord[3] = aTexCoord3;\n" +
                    "   vTexCoord[4] = aTexCoord4;\n" +
                    "   vTexCoord[5] = aTexCoord5;\n" +
                    "   vAlpha = aAlpha;\n" +
                    "   vAlpha1 = aAlpha1;\n" +
                    "}";
    /**
     * Each pixel is a weighted sum of six lens samples. vAlpha.x/y/z weight lenses 0 to 2,
     * vAlpha1.x/y/z weight lenses 3 to 4 and 5, and the output alpha is forced to 1.
     */
    public static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
                    "precision mediump float;\n" +
                    "varying vec2 vTexCoord[" + LENS_COUNT + "];\n" +
                    "varying vec3 vAlpha;\n" +
                    "varying vec3 vAlpha1;\n" +
                    "uniform samplerExternalOES uTexture[" + LENS_COUNT + "];\n" +
                    "void main() {" +
                    "    vec4 color = texture2D(uTexture[0], vTexCoord[0])*vAlpha.x + texture2D(uTexture[1], vTexCoord[1])*vAlpha.y + texture2D(uTexture[2], vTexCoord[2])*vAlpha.z"+
                    "               + texture2D(uTexture[3], vTexCoord[3])*vAlpha1.x + texture2D(uTexture[4], vTexCoord[4])*vAlpha1.y + texture2D(uTexture[5], vTexCoord[5])*vAlpha1.z;\n" +
                    "   gl_FragColor = vec4(color.xyz, 1.0);\n" +
                    "}\n";

    /**
     * Fills the caller-allocated buffers in place. Each buffer holds one entry per vertex for all
     * vCount vertices: three floats for positions and weights, two for texture coordinates.
     */
    private static native void generateCoords(String[] camAxis, int row,
            FloatBuffer vertexBuffer,
            FloatBuffer sphereVertexBuffer,
            FloatBuffer texCoordBuffers[], FloatBuffer alphaBuffer,
            FloatBuffer alpha1Buffer);

    /**
     * Throws unless exactly six axis strings are given, one per lens.
     */
    public void init(String[] camAxis) {
        if(camAxis.length != LENS_COUNT){
            throw new RuntimeException("Invalid lens count");
        }
        mProgram = GLUtil.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        GLES20.glUseProgram(mProgram);
        mVPHandle = GLES20.glGetUniformLocation(mProgram, "uVPMatrix");
        mPositionHandle = GLES20.glGetAttribLocation(mProgram, "aPosition");
        mAlphaHandle = GLES20.glGetAttribLocation(mProgram, "aAlpha");
        mAlpha1Handle = GLES20.glGetAttribLocation(mProgram, "aAlpha1");
        for (int i = 0; i < LENS_COUNT; i++) {
            mTexCoordHandles[i] = GLES20.glGetAttribLocation(mProgram,
                    "aTexCoord" + i);
            // Points sampler uTexture[i] at texture unit i, which is the unit render binds
            // texIds[i] to. glUniform1i affects only the program in use, which is why glUseProgram
            // comes first.
            GLES20.glUniform1i(
                    GLES20.glGetUniformLocation(mProgram, "uTexture[" + i + "]"), i);
        }
        GLES20.glUseProgram(0);
        int row = 60;
        // three vertices per triangle
        vCount = row * row * 3;
        // Four bytes per float and three floats per vertex: 10800 * 12 = 129600 bytes. The texture
        // coordinate buffers below use two floats per vertex, so 86400 bytes each.
        vertexBuffer = ByteBuffer.allocateDirect(vCount * 4 * 3)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        sphereVertexBuffer = ByteBuffer.allocateDirect(vCount * 4 * 3)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        alphaBuffer = ByteBuffer.allocateDirect(vCount * 4 * 3)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        alpha1Buffer = ByteBuffer.allocateDirect(vCount * 4 * 3)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        for (int i = 0; i < LENS_COUNT; i++) {
            texCoordBuffers[i] = ByteBuffer.allocateDirect(vCount * 4 * 2)
                    .order(ByteOrder.nativeOrder()).asFloatBuffer();
        }
        generateCoords(camAxis, row, vertexBuffer, sphereVertexBuffer,
                texCoordBuffers, alphaBuffer, alpha1Buffer);

        // Puts the eye at the origin looking down -z with +y up, so the sphere is seen from its
        // centre.
        Matrix.setLookAtM(lookAtMatrix, 0, 0, 0, 0, 0, 0, -100, 0, 1, 0);
        Matrix.setIdentityM(rotateMatrix, 0);
        Matrix.setIdentityM(projMatrix, 0);
        Matrix.setIdentityM(mMVPMatrix, 0);
        mInit = true;
    }

    private float[] projMatrix = new float[16];
    private float[] lookAtMatrix = new float[16];
    private float[] rotateMatrix = new float[16];

    /**
     * Builds a 70-degree vertical perspective. The half-height at the near plane is tan(35°) * 0.1
     * ≈ 0.070; for a 1920x1080 surface the half-width is that times 1.778 ≈ 0.124. The negated top
     * is passed in the bottom slot, so the frustum is still the right way up.
     */
    public void setRenderSize(int w, int h) {
        float ratio = (float) w / h;
        float fovy = 70.0f;
        float far = 100.0f;
        float near = 0.1f;
        float top = (float) -Math.tan(fovy / 2 * (float) Math.PI / 180) * near;
        float bottom = -top;
        float left = top * ratio;
        float right = -left;
        Matrix.frustumM(projMatrix, 0, left, right, top, bottom, near, far);
        mMVPMatrix = computeMVPMatrix();
    }

    private float rotateX = 0;
    private float rotateY = 0;

    /**
     * Only acts in sphere mode; deltas sent in equirectangular mode are dropped. Angles are
     * accumulated in degrees, and the matrix is rebuilt from the totals each time: a pitch about x
     * by rotateY, then a yaw about y by rotateX.
     */
    public void rotate(float deltaX, float deltaY) {
        if (mMode == MODE_SPHERE) {
            rotateX += deltaX;
            rotateY += deltaY;
            Matrix.setRotateM(rotateMatrix, 0, rotateY, 1, 0, 0);
            Matrix.rotateM(rotateMatrix, 0, rotateX, 0, 1, 0);
            mMVPMatrix = computeMVPMatrix();
        }
    }

    public void setOrientation(int orientation) {
        mOrientation = orientation;
        mMVPMatrix = computeMVPMatrix();
    }

    /**
     * Returns a new array each time, so render never sees a half-built matrix. Orientations other
     * than landscape left and right (value 1 and value 3) add no rotation.
     */
    private float[] computeMVPMatrix() {
        float mvp[] = new float[16];
        // In flat mode, projection, look-at and drag rotation are ignored. setRotateM overwrites
        // the whole matrix, so the identity only survives in portrait.
        if (mMode == MODE_EQUIRECTANGULAR) {
            Matrix.setIdentityM(mvp, 0);
            if(mOrientation == ORIENTATION_LANDSCAPE_LEFT){
                Matrix.setRotateM(mvp,0,-90,0,0,1);
            } else if(mOrientation == ORIENTATION_LANDSCAPE_RIGHT){
                Matrix.setRotateM(mvp,0,90,0,0,1);
            }
        } else {
            // Forms proj * lookAt * rotate; multiplyMM needs a result apart from its operands.
            float[] view = new float[16];
            Matrix.multiplyMM(view, 0, lookAtMatrix, 0, rotateMatrix, 0);
            Matrix.multiplyMM(mvp, 0, projMatrix, 0, view, 0);
            // rotateM multiplies on the right, so the quarter turn about z acts on the vertices
            // before the view and projection.
            if(mOrientation == ORIENTATION_LANDSCAPE_LEFT){
                Matrix.rotateM(mvp,0,-90,0,0,1);
            } else if(mOrientation == ORIENTATION_LANDSCAPE_RIGHT){
                Matrix.rotateM(mvp,0,90,0,0,1);
            }
        }
        return mvp;
    }

    public void setMode(int mode) {
        mMode = mode;
        mMVPMatrix = computeMVPMatrix();
    }

    public int getMode() {
        return mMode;
    }

    /**
     * texIds[i] is bound to unit i and sampled with texCoordBuffers[i]. If fewer than six ids are
     * passed, the higher units keep whatever texture was bound to them before.
     */
    public void render(int[] texIds) {
        if (!mInit)
            return;
        GLES20.glUseProgram(mProgram);
        for (int i = 0; i < texIds.length; i++) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texIds[i]);
        }
        GLES20.glEnableVertexAttribArray(mPositionHandle);
        // Both position buffers hold vCount vertices, so the same draw count fits either mode.
        GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT,
                false, 0,
                (mMode == MODE_SPHERE) ? sphereVertexBuffer : vertexBuffer);
        for (int i = 0; i < LENS_COUNT; i++) {
            GLES20.glEnableVertexAttribArray(mTexCoordHandles[i]);
            GLES20.glVertexAttribPointer(mTexCoordHandles[i], 2,
                    GLES20.GL_FLOAT, false, 0, texCoordBuffers[i]);
        }
        GLES20.glEnableVertexAttribArray(mAlphaHandle);
        GLES20.glVertexAttribPointer(mAlphaHandle, 3, GLES20.GL_FLOAT, false,
                0, alphaBuffer);
        GLES20.glEnableVertexAttribArray(mAlpha1Handle);
        GLES20.glVertexAttribPointer(mAlpha1Handle, 3, GLES20.GL_FLOAT, false,
                0, alpha1Buffer);

        GLES20.glUniformMatrix4fv(mVPHandle, 1, false,
                mMVPMatrix, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vCount);

        // Unbinds the program but leaves the vertex attributes enabled.
        GLES20.glUseProgram(0);

    }

    /**
     * Resetting mProgram to -1 makes a second call do nothing.
     */
    public void release() {
        if (mProgram >= 0) {
            GLES20.glDeleteProgram(mProgram);
            mProgram = -1;
        }
    }

}
