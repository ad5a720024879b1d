/*
 * Draws decoded pictures on a GLES 2 surface, and only when a new one arrives. setFrameData,
 * called from any thread, swaps in the latest planes under the view's lock. The GL thread's
 * renderer then takes that same lock, uploads the planes to three textures and draws one full-view
 * quad whose fragment shader converts each pixel to RGB.
 */
package com.ralneno.aerialc.widget.opengles;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Shows the newest I420 picture: three luminance textures turned to RGB by a fragment shader.
 */
public class MyGlSurfaceView extends GLSurfaceView {

  private static final String VERTEX_SHADER =
      "attribute vec4 aPosition; attribute vec2 aTexCoord; varying vec2 vTexCoord;"
          + "void main() { gl_Position = aPosition; vTexCoord = aTexCoord; }";
  /**
   * Each plane is uploaded as GL_LUMINANCE, so its byte is read from .r. Chroma is centred by
   * subtracting 0.5, so a mid-grey input of y = u = v = 0.5 gives (0.5, 0.5, 0.5).
   */
  private static final String FRAGMENT_SHADER =
      "precision mediump float; varying vec2 vTexCoord;"
          + "uniform sampler2D yTex; uniform sampler2D uTex; uniform sampler2D vTex;"
          + "void main() { float y = texture2D(yTex, vTexCoord).r;"
          + " float u = texture2D(uTex, vTexCoord).r - 0.5; float v = texture2D(vTex, vTexCoord).r - 0.5;"
          + " gl_FragColor = vec4(y + 1.402 * v, y - 0.344 * u - 0.714 * v, y + 1.772 * u, 1.0); }";
  /**
   * Four vertices of x, y, s, t, 16 bytes apart, drawn as a strip that covers the view. t is
   * flipped, so the picture's first row lands at the top.
   */
  private static final float[] VERTICES = {-1, -1, 0, 1, 1, -1, 1, 1, -1, 1, 0, 0, 1, 1, 1, 0};

  private int mWidth;
  private int mHeight;
  private byte[] mY;
  private byte[] mU;
  private byte[] mV;

  public MyGlSurfaceView(Context context) {
    this(context, null);
  }

  public MyGlSurfaceView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setEGLContextClientVersion(2);
    setRenderer(new YuvRenderer());
    setRenderMode(RENDERMODE_WHEN_DIRTY);
  }

  /**
   * Keeps the newest picture, tightly packed I420 planes of w x h, and asks for a render.
   */
  public void setFrameData(int w, int h, byte[] y, byte[] u, byte[] v) {
    // The planes are kept by reference, not copied, so a caller must not write into them after
    // handing them over.
    synchronized (this) {
      mWidth = w;
      mHeight = h;
      mY = y;
      mU = u;
      mV = v;
    }
    requestRender();
  }

  private class YuvRenderer implements Renderer {

    private final int[] mTextures = new int[3];
    private int mProgram;
    private FloatBuffer mVertices;

    @Override public void onSurfaceCreated(GL10 gl, EGLConfig config) {
      mProgram = GLES20.glCreateProgram();
      GLES20.glAttachShader(mProgram, shader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
      GLES20.glAttachShader(mProgram, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
      GLES20.glLinkProgram(mProgram);
      mVertices = ByteBuffer.allocateDirect(VERTICES.length * 4).order(ByteOrder.nativeOrder())
          .asFloatBuffer().put(VERTICES);
      GLES20.glGenTextures(3, mTextures, 0);
      for (int texture : mTextures) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        // A non-mipmap minifying filter and clamp-to-edge wrapping let GLES 2 sample textures
        // whose sides are not powers of two.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
      }
    }

    private int shader(int type, String source) {
      int shader = GLES20.glCreateShader(type);
      GLES20.glShaderSource(shader, source);
      GLES20.glCompileShader(shader);
      return shader;
    }

    @Override public void onSurfaceChanged(GL10 gl, int width, int height) {
      GLES20.glViewport(0, 0, width, height);
    }

    @Override public void onDrawFrame(GL10 gl) {
      GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
      synchronized (MyGlSurfaceView.this) {
        // Before the first picture arrives, the frame is only cleared.
        if (mY == null) {
          return;
        }
        GLES20.glUseProgram(mProgram);
        // Rows are tightly packed. With the default alignment of 4, an odd-length chroma row, such
        // as 639 bytes for a picture 1278 wide, would be misread.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        byte[][] planes = {mY, mU, mV};
        String[] names = {"yTex", "uTex", "vTex"};
        for (int i = 0; i < 3; i++) {
          // Chroma planes are half size in each direction: 1280x720 gives 640x360 for U and V.
          int w = i == 0 ? mWidth : mWidth / 2;
          int h = i == 0 ? mHeight : mHeight / 2;
          GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
          GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[i]);
          GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, w, h, 0,
              GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(planes[i]));
          GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, names[i]), i);
        }
      }
      int position = GLES20.glGetAttribLocation(mProgram, "aPosition");
      int texCoord = GLES20.glGetAttribLocation(mProgram, "aTexCoord");
      // One buffer feeds both attributes: position 0 starts x, y and position 2 starts s, t, each
      // with a 16-byte stride.
      mVertices.position(0);
      GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, mVertices);
      GLES20.glEnableVertexAttribArray(position);
      mVertices.position(2);
      GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, mVertices);
      GLES20.glEnableVertexAttribArray(texCoord);
      GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }
  }
}
