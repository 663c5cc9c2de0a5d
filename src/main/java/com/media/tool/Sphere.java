/*
 * Builds a UV sphere or polar cap once, in the constructor. It lays out a grid of (stacks + 1)
 * rows by (slices + 1) columns of vertices, then writes two triangles per grid cell into index
 * buffers that each cover a band of rows. The getters hand out the buffers at position 0, ready
 * for glVertexAttribPointer and glDrawElements with GL_UNSIGNED_SHORT. getNumIndices gives the
 * index count of each buffer in the same order.
 */
package com.media.tool;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Sphere mesh for panoramic rendering. Each vertex holds x, y, z followed by u, v in one direct
 * FloatBuffer; triangles are GL_UNSIGNED_SHORT indices split over one or more ShortBuffers.
 * Seen from inside, and after the y flip in the renderer's vertex shaders, the triangles of a
 * sphere or a top cap wind clockwise.
 */
public class Sphere {
    private static final int FLOAT_SIZE = 4;
    private static final int SHORT_SIZE = 2;
    private static final int COMPONENTS_PER_VERTEX = 5;

    private final FloatBuffer vertices;
    private final ShortBuffer[] indices;
    private final int[] numIndices;

    /**
     * slices is the number of segments around the sphere; the latitude range is cut into
     * slices / 2 rows, spread over numIndexBuffers index buffers. part is the share of the
     * latitude range that is built, from the top pole when positive and from the bottom pole when
     * negative: 1.0 is the whole sphere, textured equirectangularly (u around, v from top to
     * bottom); a smaller share is a cap with the texture laid on it as a disc centred on the pole.
     * A bottom cap is the top cap mirrored in y, so its triangles wind the other way.
     */
    public Sphere(int slices, float centerX, float centerY, float centerZ, float radius,
                  int numIndexBuffers, float part) {
        // With slices 64 the grid has 32 rows and 33 × 65 = 2145 vertices. Every vertex index must
        // fit in 16 bits unsigned, so (stacks + 1) × (slices + 1) may not exceed 65536.
        int stacks = Math.max(1, slices / 2);
        boolean cap = Math.abs(part) < 1.0f;
        // Example: part 0.5 gives span π/2, a hemisphere. Part −0.25 gives span π/4 and mirror −1,
        // a cap around the bottom pole. Magnitudes above 1 are clamped to the full sphere.
        float span = (float) Math.PI * Math.min(Math.abs(part), 1.0f);
        float mirror = part < 0 ? -1.0f : 1.0f;

        // The last column repeats the first column's positions with u = 1, so the equirectangular
        // texture wraps without a seam.
        int columns = slices + 1;
        float[] data = new float[(stacks + 1) * columns * COMPONENTS_PER_VERTEX];
        int k = 0;
        for (int i = 0; i <= stacks; i++) {
            // theta is 0 at the pole and grows to span. Row 0, and for the whole sphere the last
            // row too, collapses to one point repeated in every column.
            double theta = span * i / stacks;
            float sinTheta = (float) Math.sin(theta);
            float cosTheta = (float) Math.cos(theta);
            for (int j = 0; j <= slices; j++) {
                double phi = 2.0 * Math.PI * j / slices;
                float cosPhi = (float) Math.cos(phi);
                float sinPhi = (float) Math.sin(phi);
                data[k++] = centerX + radius * sinTheta * cosPhi;
                data[k++] = centerY + mirror * radius * cosTheta;
                data[k++] = centerZ - radius * sinTheta * sinPhi;
                if (cap) {
                    // The mirrored cap also mirrors the disc, so the texture reads the same way
                    // at both poles.
                    float r = 0.5f * i / stacks;
                    // r runs from 0 at the pole to 0.5 at the cap's rim, keeping the disc inside
                    // the unit texture square.
                    data[k++] = 0.5f - mirror * r * cosPhi;
                    data[k++] = 0.5f + r * sinPhi;
                } else {
                    data[k++] = (float) j / slices;
                    data[k++] = (float) i / stacks;
                }
            }
        }
        vertices = ByteBuffer.allocateDirect(data.length * FLOAT_SIZE)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        vertices.put(data);
        vertices.position(0);

        int buffers = Math.max(1, Math.min(numIndexBuffers, stacks));
        // Rows are shared out by ceiling division, and the buffer count is recomputed so no buffer
        // is empty. For example, 9 rows asked in 6 buffers give 2 rows per buffer and only 5
        // buffers, the last holding one row.
        int rowsPerBuffer = (stacks + buffers - 1) / buffers;
        buffers = (stacks + rowsPerBuffer - 1) / rowsPerBuffer;
        indices = new ShortBuffer[buffers];
        numIndices = new int[buffers];
        for (int b = 0; b < buffers; b++) {
            int firstRow = b * rowsPerBuffer;
            int lastRow = Math.min(stacks, firstRow + rowsPerBuffer);
            short[] list = new short[(lastRow - firstRow) * slices * 6];
            int n = 0;
            for (int i = firstRow; i < lastRow; i++) {
                for (int j = 0; j < slices; j++) {
                    int topLeft = i * columns + j;
                    int bottomLeft = topLeft + columns;
                    // Each cell is split into (topLeft, topLeft+1, bottomLeft) and (topLeft+1,
                    // bottomLeft+1, bottomLeft), both in the same winding order.
                    list[n++] = (short) topLeft;
                    list[n++] = (short) (topLeft + 1);
                    list[n++] = (short) bottomLeft;
                    list[n++] = (short) (topLeft + 1);
                    list[n++] = (short) (bottomLeft + 1);
                    list[n++] = (short) bottomLeft;
                }
            }
            ShortBuffer buffer = ByteBuffer.allocateDirect(list.length * SHORT_SIZE)
                    .order(ByteOrder.nativeOrder())
                    .asShortBuffer();
            buffer.put(list);
            buffer.position(0);
            indices[b] = buffer;
            numIndices[b] = list.length;
        }
    }

    public FloatBuffer getVertices() {
        return vertices;
    }

    public int getVerticesStride() {
        return COMPONENTS_PER_VERTEX * FLOAT_SIZE;
    }

    public ShortBuffer[] getIndices() {
        return indices;
    }

    public int[] getNumIndices() {
        return numIndices;
    }
}
