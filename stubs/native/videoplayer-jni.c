/*
 * Stand-in for the native stitching library that videoplayer/renderer/StitchRenderer.java loads
 * (System.loadLibrary("videoplayer-jni")), written from StitchRenderer's declaration and its
 * init/render code.
 *
 * generateCoords fills, in place, the direct FloatBuffers StitchRenderer.init allocates, with a
 * plain mesh that ignores the lens calibration strings (camAxis): the panorama is a grid of `row`
 * columns of longitude by row/2 rows of latitude, two triangles per cell, drawn with
 * glDrawArrays(GL_TRIANGLES) (row*row*3 vertices, which is what init allocates for).
 *   vertexBuffer        (3 floats/vertex) the flat equirectangular plane filling clip space,
 *                       x -1..1 over longitude -180..180, y -1..1 over latitude -90..90, z 0;
 *   sphereVertexBuffer  (3 floats/vertex) the same grid on a unit sphere seen from its centre,
 *                       longitude 0 straight ahead (-z), +y up;
 *   texCoordBuffers[6]  (2 floats/vertex) lens i covers the i-th sixth of the longitude, left to
 *                       right, and its whole frame spans that sixth and the full latitude range;
 *   alphaBuffer/alpha1Buffer (3 floats/vertex) the blend weights of lenses 0-2 and 3-5: each
 *                       triangle lies in one lens's sixth and takes that lens at weight 1, so the
 *                       weights of every vertex sum to 1 and every lens gets an even share.
 * The lens frame is mapped with a quarter turn, as the single-lens preview shows each lens
 * (PreviewAdapter sets a rotation of 90): the frame's u runs up the latitude and its v along the
 * longitude. Nothing is written if a buffer is smaller than the mesh needs.
 */
#include <jni.h>
#include <math.h>

#define LENS_COUNT 6

static float *buffer_of(JNIEnv *env, jobject buffer, jlong floats_needed)
{
    float *address;

    if (buffer == NULL) {
        return NULL;
    }
    address = (float *) (*env)->GetDirectBufferAddress(env, buffer);
    if (address == NULL || (*env)->GetDirectBufferCapacity(env, buffer) < floats_needed) {
        return NULL;
    }
    return address;
}

JNIEXPORT void JNICALL
Java_com_sydalix_videoplayer_renderer_StitchRenderer_generateCoords(JNIEnv *env, jclass clazz,
        jobjectArray camAxis, jint row, jobject vertexBuffer, jobject sphereVertexBuffer,
        jobjectArray texCoordBuffers, jobject alphaBuffer, jobject alpha1Buffer)
{
    const int columns = row;
    const int rows = row / 2;
    const int columns_per_lens = columns / LENS_COUNT;
    const jlong vertex_count = (jlong) columns * rows * 6;
    float *plane, *sphere, *alpha, *alpha1;
    float *tex[LENS_COUNT];
    jobject tex_buffer[LENS_COUNT];
    /* The two triangles of a cell, as (column step, row step) corners. */
    static const int corners[6][2] = { {0, 0}, {1, 0}, {1, 1}, {0, 0}, {1, 1}, {0, 1} };
    int c, r, k, i;
    jlong v = 0;

    (void) clazz;
    (void) camAxis;
    if (row <= 0 || columns_per_lens <= 0 || texCoordBuffers == NULL
            || (*env)->GetArrayLength(env, texCoordBuffers) < LENS_COUNT) {
        return;
    }
    plane = buffer_of(env, vertexBuffer, vertex_count * 3);
    sphere = buffer_of(env, sphereVertexBuffer, vertex_count * 3);
    alpha = buffer_of(env, alphaBuffer, vertex_count * 3);
    alpha1 = buffer_of(env, alpha1Buffer, vertex_count * 3);
    if (plane == NULL || sphere == NULL || alpha == NULL || alpha1 == NULL) {
        return;
    }
    for (i = 0; i < LENS_COUNT; i++) {
        tex_buffer[i] = (*env)->GetObjectArrayElement(env, texCoordBuffers, i);
        tex[i] = buffer_of(env, tex_buffer[i], vertex_count * 2);
        if (tex[i] == NULL) {
            return;
        }
    }

    for (r = 0; r < rows; r++) {
        for (c = 0; c < columns; c++) {
            /* Columns beyond six equal shares (row not a multiple of 6) go to the last lens. */
            int lens = c / columns_per_lens;
            if (lens >= LENS_COUNT) {
                lens = LENS_COUNT - 1;
            }
            int lens_first_column = lens * columns_per_lens;
            int lens_columns = (lens == LENS_COUNT - 1) ? columns - lens_first_column : columns_per_lens;

            for (k = 0; k < 6; k++) {
                int cc = c + corners[k][0];
                int rr = r + corners[k][1];
                double lon_fraction = (double) cc / columns;   /* 0 at -180, 1 at +180 */
                double lat_fraction = (double) rr / rows;      /* 0 at -90, 1 at +90 */
                double lon = (lon_fraction * 2.0 - 1.0) * M_PI;
                double lat = (lat_fraction - 0.5) * M_PI;
                double across = (double) (cc - lens_first_column) / lens_columns;

                plane[v * 3 + 0] = (float) (lon_fraction * 2.0 - 1.0);
                plane[v * 3 + 1] = (float) (lat_fraction * 2.0 - 1.0);
                plane[v * 3 + 2] = 0.0f;

                sphere[v * 3 + 0] = (float) (cos(lat) * sin(lon));
                sphere[v * 3 + 1] = (float) sin(lat);
                sphere[v * 3 + 2] = (float) (-cos(lat) * cos(lon));

                for (i = 0; i < LENS_COUNT; i++) {
                    if (i == lens) {
                        tex[i][v * 2 + 0] = (float) lat_fraction;
                        tex[i][v * 2 + 1] = (float) across;
                    } else {
                        tex[i][v * 2 + 0] = 0.0f;
                        tex[i][v * 2 + 1] = 0.0f;
                    }
                }
                for (i = 0; i < 3; i++) {
                    alpha[v * 3 + i] = (i == lens) ? 1.0f : 0.0f;
                    alpha1[v * 3 + i] = (i + 3 == lens) ? 1.0f : 0.0f;
                }
                v++;
            }
        }
    }
    for (i = 0; i < LENS_COUNT; i++) {
        (*env)->DeleteLocalRef(env, tex_buffer[i]);
    }
}
