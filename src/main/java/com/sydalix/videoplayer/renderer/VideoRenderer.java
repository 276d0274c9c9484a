/*
 * Draws one external video texture on a quad that fills the surface, rotated about z and scaled so
 * the video keeps its aspect ratio inside the surface. The mProgram initializer and the
 * constructor create the program, look up its handles and upload the quad, so construction needs a
 * current GL context. setRotation, setSurfaceSize and setVideoSize each store their input and
 * rebuild mMVPMatrix from all stored values. render uploads that matrix with the caller's texture
 * transform and draws the quad's six vertices.
 */
package com.sydalix.videoplayer.renderer;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import com.sydalix.videoplayer.util.GLUtil;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class VideoRenderer {

    private static final String TAG = "VideoRenderer";

    public static final String VERTEX_SHADER =
            "uniform    mat4        uMVPMatrix;\n" +
            "uniform mat4 uTexMatrix;\n" +
            "attribute  vec3        aPosition;\n" +
            "attribute  vec2        aTexCoord;" +
            "varying vec2 vTexCoord;\n" +
            "void main() {" +
                    "  gl_Position = uMVPMatrix * vec4(aPosition, 1.0);\n" +
                    "vec4 coord = uTexMatrix*vec4(aTexCoord, 0.0, 1.0);"+
                    "vTexCoord = coord.xy;\n" +
                    "}";


    public static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
                    "precision mediump float;\n" +
                    "varying vec2 vTexCoord;\n" +
                    "uniform samplerExternalOES uTexture;\n" +
                    "void main() {" +
                    "  gl_FragColor = texture2D(uTexture, vTexCoord);" +
                    "}";

    /**
     * Two triangles covering the whole clip-space square from -1 to 1. TEXCOORDS maps the same
     * corners to 0 to 1.
     */
    public static float VERTICES[] =
            {-1.0f, -1.0f, 0.0f,
                    -1.0f, 1.0f, 0.0f,
                    1.0f, -1.0f, 0.0f,
                    -1.0f, 1.0f, 0.0f,
                    1.0f, -1.0f, 0.0f,
                    1.0f, 1.0f, 0.0f};
    public static float TEXCOORDS[] =
            {0.0f, 0.0f,
                    0.0f, 1.0f,
                    1.0f, 0.0f,
                    0.0f, 1.0f,
                    1.0f, 0.0f,
                    1.0f, 1.0f};

    private FloatBuffer vertexBuffer;
    private FloatBuffer texCoordBuffer;

    private int mSurfaceWidth;
    private int mSurfaceHeight;
    private int mVideoWidth;
    private int mVideoHeight;

    private float[] mMVPMatrix = new float[16];
    private int mRotation = 0;

    /**
     * Runs before the constructor body, so the program exists when the handles are looked up.
     */
    private int mProgram = GLUtil.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
    private int mPositionHandle;
    private int mTexCoordHandle;
    private int mMVPHandle;
    private int mTexMatrixHandle;

    public VideoRenderer() {
        GLES20.glUseProgram(mProgram);
        mPositionHandle = GLES20.glGetAttribLocation(mProgram, "aPosition");
        mTexCoordHandle = GLES20.glGetAttribLocation(mProgram, "aTexCoord");
        mMVPHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
        mTexMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uTexMatrix");

        // At this point the sizes are still zero, so the matrix is only the rotation.
        setRotation(0);

        ByteBuffer bb = ByteBuffer.allocateDirect(VERTICES.length * 4);
        bb.order(ByteOrder.nativeOrder());
        vertexBuffer = bb.asFloatBuffer();
        vertexBuffer.put(VERTICES);
        ((Buffer) vertexBuffer).position(0);

        bb = ByteBuffer.allocateDirect(TEXCOORDS.length * 4);
        bb.order(ByteOrder.nativeOrder());
        texCoordBuffer = bb.asFloatBuffer();
        texCoordBuffer.put(TEXCOORDS);
        ((Buffer) texCoordBuffer).position(0);
    }

    public void setRotation(int rotation) {
        mRotation = rotation;
        updateMVPMatrix();
    }

    public void setSurfaceSize(int width, int height) {
        mSurfaceWidth = width;
        mSurfaceHeight = height;
        updateMVPMatrix();
    }

    public void setVideoSize(int width, int height) {
        mVideoWidth = width;
        mVideoHeight = height;
        updateMVPMatrix();
    }

    /**
     * While any size is zero or negative, the matrix is a pure z rotation and the quad fills the
     * surface. The early return also keeps the divisions below from dividing by zero.
     */
    private void updateMVPMatrix() {
        Log.d(TAG, "xdf rotation = " + mRotation + ", surface=" + mSurfaceWidth + ","
                + mSurfaceHeight + ", video=" + mVideoWidth + ", " + mVideoHeight);
        Matrix.setIdentityM(mMVPMatrix, 0);
        Matrix.setRotateM(mMVPMatrix, 0, mRotation, 0.f, 0.f, 1.f);
        if (mSurfaceWidth <= 0 || mSurfaceHeight <= 0 || mVideoWidth <= 0 || mVideoHeight <= 0) {
            return;
        }
        float scaleX = 1.0f, scaleY = 1.0f;
        // A quarter turn shows the video's width upright, so its edges swap on screen.
        boolean quarterTurn = mRotation % 180 != 0;
        int videoWidth = quarterTurn ? mVideoHeight : mVideoWidth;
        int videoHeight = quarterTurn ? mVideoWidth : mVideoHeight;
        // The quad is shrunk along one screen axis to keep the video aspect ratio. For a 1920x1080
        // video on a 1080x1920 surface, scaleY = 0.5625 * 1080 / 1920, about 0.316, and scaleX
        // stays 1.
        if ((float) videoHeight / videoWidth > (float) mSurfaceHeight / mSurfaceWidth) {
            scaleX = ((float) videoWidth / videoHeight * mSurfaceHeight / mSurfaceWidth);
        } else {
            scaleY = ((float) videoHeight / videoWidth * mSurfaceWidth / mSurfaceHeight);
        }
        // scaleM scales before the rotation, so after a quarter turn the screen's x scale goes on
        // the quad's y axis.
        Matrix.scaleM(mMVPMatrix, 0, quarterTurn ? scaleY : scaleX, quarterTurn ? scaleX : scaleY, 1);
        Log.d(TAG, "xdf scale = " + scaleX + ", " + scaleY);
    }

    /**
     * texMatrix is a 16-float matrix that the vertex shader applies to each texture coordinate.
     * The program stays bound and the attributes stay enabled after the draw.
     */
    public void render(int textureId, float[] texMatrix) {

        GLES20.glUseProgram(mProgram);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // Uses unit 0, which uTexture reads because sampler uniforms default to 0 and this class
        // never sets it.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,textureId);

        GLES20.glEnableVertexAttribArray(mPositionHandle);
        GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(mTexCoordHandle);
        GLES20.glVertexAttribPointer(mTexCoordHandle, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);

        GLES20.glUniformMatrix4fv(mMVPHandle, 1,false, mMVPMatrix, 0);
        GLES20.glUniformMatrix4fv(mTexMatrixHandle, 1, false,texMatrix, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
    }

}
