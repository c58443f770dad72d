// Stand-in for android.opengl.GLSurfaceView's GL thread (replaces Robolectric's shadow): the same
// RenderThread as GLWallpaperService, without EGL. setRenderer starts it; attaching the view gives
// it a surface and layout gives the surface its size; detaching ends it (re-attaching starts a new
// one with the same renderer, as the platform does).
package stubs.engine;

import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;
import android.view.View;

import net.rbgrn.android.glwallpaperservice.RenderThread;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceView extends ShadowSurfaceView {
    @RealObject
    private GLSurfaceView view;
    private GLSurfaceView.Renderer renderer;
    private int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
    private volatile RenderThread thread;
    private boolean detached;

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        if (this.renderer != null)
            throw new IllegalStateException("setRenderer has already been called for this instance.");
        this.renderer = renderer;
        startThread();
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                if (detached)
                    startThread();
                detached = false;
                thread.surfaceCreated();
                thread.surfaceChanged(v.getWidth(), v.getHeight());
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                detached = true;
                thread.requestExitAndWait();
            }
        });
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                thread.surfaceChanged(r - l, b - t);
            }
        });
        if (view.isAttachedToWindow()) {
            thread.surfaceCreated();
            thread.surfaceChanged(view.getWidth(), view.getHeight());
        }
    }

    private void startThread() {
        RenderThread t = new RenderThread(renderer);
        t.setRenderMode(renderMode);
        t.setPreserveContextOnPause(view.getPreserveEGLContextOnPause());
        thread = t;
        t.start();
    }

    @Implementation
    protected void setRenderMode(int renderMode) {
        this.renderMode = renderMode;
        thread.setRenderMode(renderMode);
    }

    @Implementation
    protected int getRenderMode() {
        return renderMode;
    }

    @Implementation
    protected void requestRender() {
        thread.requestRender();
    }

    @Implementation
    protected void queueEvent(Runnable r) {
        thread.queueEvent(r);
    }

    @Implementation
    protected void onPause() {
        thread.setPreserveContextOnPause(view.getPreserveEGLContextOnPause());
        thread.onPause();
    }

    @Implementation
    protected void onResume() {
        thread.onResume();
    }

    @Implementation
    protected void surfaceCreated(SurfaceHolder holder) {
        thread.surfaceCreated();
    }

    @Implementation
    protected void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        thread.surfaceChanged(w, h);
    }

    @Implementation
    protected void surfaceDestroyed(SurfaceHolder holder) {
        thread.surfaceDestroyed();
    }

    @Implementation
    protected void surfaceRedrawNeeded(SurfaceHolder holder) {
        thread.requestRender();
    }

    /**
     * The platform passes finishDrawing to the GL thread, which runs it only after the next frame
     * has been drawn; this stub asks for a frame and then runs finishDrawing at once on the
     * calling thread, before any frame is drawn.
     */
    @Implementation
    protected void surfaceRedrawNeededAsync(SurfaceHolder holder, Runnable finishDrawing) {
        thread.requestRender();
        finishDrawing.run();
    }
}
