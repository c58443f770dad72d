package com.brinovan.popbugs;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * The surface the game draws on. The renderer runs the game on this view's GL thread, which is the
 * game thread, and touches go to the game as they arrive.
 */
public class GameView extends GLSurfaceView
{
    private final Game game;

    public GameView(Context context, Game game, GLSurfaceView.Renderer renderer)
    {
        super(context);
        this.game = game;

        setEGLConfigChooser(new ConfigChooser());
        setEGLContextFactory(new ContextFactory());
        // Keeps GL resources across pauses, as the wallpaper does.
        setPreserveEGLContextOnPause(true);
        setRenderer(renderer);
        setRenderMode(RENDERMODE_CONTINUOUSLY);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        game.postTouchEvent(ev);
        return true;
    }

    /** Picks an RGB888 config for OpenGL ES 2, which also suits the wallpaper's RGBX_8888 surface. */
    static class ConfigChooser implements GLSurfaceView.EGLConfigChooser
    {
        private static final int EGL_OPENGL_ES2_BIT = 4;

        public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display)
        {
            int[] attribs = {
                EGL10.EGL_RED_SIZE, 8,
                EGL10.EGL_GREEN_SIZE, 8,
                EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_DEPTH_SIZE, 16,
                EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                EGL10.EGL_NONE
            };
            EGLConfig[] configs = new EGLConfig[1];
            int[] numConfigs = new int[1];
            if (!egl.eglChooseConfig(display, attribs, configs, 1, numConfigs) || numConfigs[0] == 0)
                throw new IllegalArgumentException("No RGB888 OpenGL ES 2 config");
            return configs[0];
        }
    }

    /** Creates an OpenGL ES 2 context and destroys it again. */
    static class ContextFactory implements GLSurfaceView.EGLContextFactory
    {
        private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

        public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config)
        {
            int[] attribs = { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
            return egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, attribs);
        }

        public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context)
        {
            egl.eglDestroyContext(display, context);
        }
    }
}
