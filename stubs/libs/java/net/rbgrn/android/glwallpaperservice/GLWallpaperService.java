// Stand-in for Robert Green's GLWallpaperService (net.rbgrn.android.glwallpaperservice), outside
// code no registry serves: a WallpaperService whose GLEngine runs a GLSurfaceView.Renderer on a
// RenderThread fed by the engine's surface callbacks. Only the members WallpaperService uses.
package net.rbgrn.android.glwallpaperservice;

import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

public abstract class GLWallpaperService extends WallpaperService {
    public class GLEngine extends Engine {
        public static final int RENDERMODE_CONTINUOUSLY = GLSurfaceView.RENDERMODE_CONTINUOUSLY;

        private GLSurfaceView.EGLConfigChooser configChooser;
        private GLSurfaceView.EGLContextFactory contextFactory;
        private boolean preserveContextOnPause;
        private RenderThread thread;

        /**
         * The chooser is only stored and never used, so this stub makes no EGL config, whereas
         * GLWallpaperService uses the chooser to pick one.
         */
        public void setEGLConfigChooser(GLSurfaceView.EGLConfigChooser chooser) {
            configChooser = chooser;
        }

        /**
         * This factory is also only stored. No EGL context is created here, unlike
         * GLWallpaperService, whose render thread makes its contexts through the factory.
         */
        public void setEGLContextFactory(GLSurfaceView.EGLContextFactory factory) {
            contextFactory = factory;
        }

        public void setPreserveEGLContextOnPause(boolean preserve) {
            preserveContextOnPause = preserve;
            if (thread != null)
                thread.setPreserveContextOnPause(preserve);
        }

        public void setRenderer(GLSurfaceView.Renderer renderer) {
            if (thread != null)
                throw new IllegalStateException("setRenderer has already been called for this instance.");
            thread = new RenderThread(renderer);
            thread.setPreserveContextOnPause(preserveContextOnPause);
            thread.start();
        }

        public void setRenderMode(int renderMode) {
            thread.setRenderMode(renderMode);
        }

        public void queueEvent(Runnable r) {
            thread.queueEvent(r);
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
            thread.surfaceCreated();
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            thread.surfaceChanged(width, height);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            thread.surfaceDestroyed();
            super.onSurfaceDestroyed(holder);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            if (visible)
                thread.onResume();
            else
                thread.onPause();
            super.onVisibilityChanged(visible);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            if (thread != null)
                thread.requestExitAndWait();
        }
    }
}
