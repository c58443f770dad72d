// Stand-in for the GL render thread of GLWallpaperService (and, through the engine stand-ins,
// android.opengl.GLSurfaceView): the same loop without EGL. Once a sized surface exists and drawing
// is resumed it calls onSurfaceCreated(null, null) for a new context and onSurfaceChanged(null, w, h)
// for a new or resized surface, then onDrawFrame (every ~16 ms when continuous, else on request).
// Queued events run on this thread at any time, also while paused or without a surface.
package net.rbgrn.android.glwallpaperservice;

import android.opengl.GLSurfaceView;

import java.util.ArrayList;

public class RenderThread extends Thread {
    private static final long FRAME_NANOS = 16000000L;

    private final GLSurfaceView.Renderer renderer;
    private final ArrayList<Runnable> events = new ArrayList<Runnable>();
    private boolean continuous = true;
    private boolean renderRequested = true;
    private boolean preserveContextOnPause;
    private boolean hasSurface, paused, exiting;
    private boolean haveContext, haveSurface, sizeChanged;
    private int width, height;
    private long nextFrame;

    public RenderThread(GLSurfaceView.Renderer renderer) {
        super("GLThread");
        this.renderer = renderer;
        setDaemon(true);
    }

    public synchronized void setRenderMode(int mode) {
        // Any mode other than continuous counts as when-dirty here, whereas GLSurfaceView throws
        // IllegalArgumentException for a mode outside its two constants.
        continuous = mode == GLSurfaceView.RENDERMODE_CONTINUOUSLY;
        notifyAll();
    }

    public synchronized void setPreserveContextOnPause(boolean preserve) {
        preserveContextOnPause = preserve;
    }

    public synchronized void requestRender() {
        renderRequested = true;
        notifyAll();
    }

    public synchronized void queueEvent(Runnable r) {
        if (r == null)
            throw new IllegalArgumentException("r must not be null");
        events.add(r);
        notifyAll();
    }

    public synchronized void surfaceCreated() {
        hasSurface = true;
        notifyAll();
    }

    public synchronized void surfaceChanged(int w, int h) {
        if (w != width || h != height)
            sizeChanged = true;
        width = w;
        height = h;
        renderRequested = true;
        notifyAll();
    }

    public synchronized void surfaceDestroyed() {
        hasSurface = false;
        haveSurface = false;
        notifyAll();
    }

    public synchronized void onPause() {
        paused = true;
        haveSurface = false;
        if (!preserveContextOnPause)
            haveContext = false;
        notifyAll();
    }

    public synchronized void onResume() {
        paused = false;
        renderRequested = true;
        notifyAll();
    }

    /** Ends the thread after the step it is in; waits for it unless called on it. */
    public void requestExitAndWait() {
        synchronized (this) {
            exiting = true;
            notifyAll();
        }
        if (Thread.currentThread() != this) {
            try {
                join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public void run() {
        try {
            for (;;) {
                Runnable event = null;
                boolean create = false, change = false, draw = false;
                int w = 0, h = 0;
                synchronized (this) {
                    for (;;) {
                        if (exiting)
                            return;
                        if (!events.isEmpty()) {
                            event = events.remove(0);
                            break;
                        }
                        if (hasSurface && !paused && width > 0 && height > 0) {
                            if (!haveContext) {
                                haveContext = true;
                                haveSurface = false;
                                create = true;
                            }
                            if (!haveSurface || sizeChanged) {
                                haveSurface = true;
                                sizeChanged = false;
                                change = true;
                                w = width;
                                h = height;
                            }
                            if (create || change)
                                break;
                            long wait = nextFrame - System.nanoTime();
                            if (renderRequested || (continuous && wait <= 0)) {
                                renderRequested = false;
                                draw = true;
                                break;
                            }
                            if (continuous) {
                                wait(wait / 1000000L, (int) (wait % 1000000L));
                                continue;
                            }
                        }
                        wait();
                    }
                }
                if (event != null)
                    event.run();
                if (create)
                    renderer.onSurfaceCreated(null, null);
                if (change)
                    renderer.onSurfaceChanged(null, w, h);
                if (draw) {
                    // Continuous drawing is paced only by this fixed 16 ms step, because the stub
                    // swaps no buffers.
                    nextFrame = System.nanoTime() + FRAME_NANOS;
                    renderer.onDrawFrame(null);
                }
            }
        } catch (InterruptedException e) {
            // Ends the thread.
        }
    }
}
