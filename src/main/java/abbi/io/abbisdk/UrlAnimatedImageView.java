/*
 * Image view that downloads an animated image, decodes its frames and plays them. The constructor
 * starts an ImageLoadTask, which on a background thread reads the stream into the FrameDecoder
 * through startAnimation. That call then posts to the main thread, marks the image decoded and
 * calls play if the view is attached. play runs a player thread that advances frames, rounds them
 * when the style asks for it, and posts frameUpdater to show each one. running and the identity of
 * player stop playback on detach or when a newer player starts, and a click hands the view to the
 * CTA listener.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import app.promo.FrameDecoder;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;

public class UrlAnimatedImageView extends AppCompatImageView implements ActionHost {

    /**
     * Bound to the main looper; frames and the decoded flag are only applied through it.
     */
    public Handler handler;
    public FrameDecoder decoder = new FrameDecoder();
    public String cta;
    public long ctaId;
    /**
     * Written on the main thread and read by the player thread, hence volatile.
     */
    public volatile boolean running = false;
    /**
     * The player loops check that they are still this thread, so replacing it makes an older
     * thread stop at its next check.
     */
    public volatile Thread player;
    public boolean decoded = false;
    /**
     * Written by the player thread and read by frameUpdater on the main thread.
     */
    public Bitmap frame;
    public String promotionId = "";
    public ElementStyle config;

    @Override
    public String getCta() {
        return cta;
    }

    public void setCta(String cta) {
        this.cta = cta;
    }

    @Override
    public long getCtaId() {
        return ctaId;
    }

    public void setCtaId(long ctaId) {
        this.ctaId = ctaId;
    }

    public String getPromotionId() {
        return promotionId;
    }

    public void setPromotionId(String promotionId) {
        this.promotionId = promotionId;
    }

    public CtaEventListener ctaListener = null;

    public void setCtaListener(CtaEventListener ctaListener) {
        this.ctaListener = ctaListener;
    }

    public UrlAnimatedImageView(final Context context, final AttributeSet attrs, final ElementStyle config, final String imageUrl) {
        super(context, attrs, 0);

        this.config = config;
        this.handler = new Handler(Looper.getMainLooper());
        // The download starts during construction; imageUrl becomes params[0] of the task.
        new ImageLoadTask(this).execute(imageUrl);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ctaListener != null) {
                    // Passes the view itself, so the listener reads cta and ctaId from it.
                    ctaListener.onCtaBound(UrlAnimatedImageView.this);
                }
            }
        });
    }

    public static class ImageLoadTask extends AsyncTask<Object, Void, Void> {

        /**
         * Weak, so a download still running does not keep a removed view alive; if the view is
         * gone, the stream is closed unread.
         */
        public WeakReference<UrlAnimatedImageView> viewRef;

        public ImageLoadTask(UrlAnimatedImageView view) {
            this.viewRef = new WeakReference<>(view);
        }

        @Override
        public Void doInBackground(Object... params) {
            InputStream is = null;
            try {
                URLConnection connection = new URL(params[0].toString()).openConnection();
                connection.connect();
                is = connection.getInputStream();
                if(viewRef.get() != null) {
                    // The whole decode runs here, on the task's background thread, before the
                    // stream is closed in finally.
                    viewRef.get().startAnimation(is);
                }
            } catch (IOException e) {
                // Only IOException is caught here.
                Logger.error("Failed to retrieve image from S3");
            } finally {
                if(is != null) {
                    try {
                        is.close();
                    } catch (Exception e) {}
                }
            }

            return null;
        }
    };

    public final Runnable frameUpdater = new Runnable() {
        @Override
        public void run() {
            // A recycled bitmap is skipped, since drawing it would throw.
            if(frame != null && !frame.isRecycled()) {
                setImageBitmap(frame);
            }
        }
    };

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Playback that a detach stopped starts again when the view is attached again.
        if (decoded && !running) {
            play();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The inner frame loop checks only player, so the thread finishes its current pass and
        // exits at the while test; frames it posts after this removal still run.
        running = false;
        handler.removeCallbacks(frameUpdater);
        super.onDetachedFromWindow();
    }

    public final void startAnimation(final InputStream inputStream) {
        // Runs on the caller's thread, which here is the download task's background thread.
        decoder.read(inputStream, -1);
        // Playback starts on the main thread: now if the view is attached, else on attach.
        handler.post(new Runnable() {
            @Override
            public void run() {
                decoded = true;
                // Checking running avoids a second player when onAttachedToWindow has already
                // started one.
                if (isAttachedToWindow() && !running) {
                    play();
                }
            }
        });
    }

    public final void play() {
        // Set before the thread exists so that onAttachedToWindow and startAnimation don't start
        // another.
        running = true;

        player = new Thread(new Runnable() {
            @Override
            public void run() {
                int frameCount = decoder.getFrameCount();
                // A loop count of N gives N + 1 passes: with 2, loop reaches 1, then 2, then 3,
                // which ends the while after the third pass.
                int loopCount = decoder.getLoopCount();

                int loop = 0;

                // A loop count of 0 keeps the animation repeating while running
                do {
                    for (int i = 0; i < frameCount && player == Thread.currentThread(); i ++) {
                        decoder.advance();
                        frame = decoder.getNextFrame();

                        if (frame != null && config != null) {
                            // Rounding is done on the player thread for each frame, and only when
                            // the style has a positive corner radius or elevation.
                            if (config.getEffectiveCornerRadius() > 0 || config.getElevation() > 0) {
                                frame = WidgetFactory2.roundCornersBitmap(frame, config);
                            }
                        }

                        // Per-frame delay from the decoder, used as milliseconds by Thread.sleep.
                        int sleep = decoder.getDelay(i);
                        // frameUpdater reads frame when it runs, so if the main thread lags it
                        // shows the newest frame, not necessarily frame i.
                        handler.post(frameUpdater);
                        try {
                            Thread.sleep(sleep);
                        } catch (Exception e) {
                            Logger.error(e.getMessage());
                        }
                    }

                    if (loopCount != 0) {
                        loop++;
                    }
                } while (running && player == Thread.currentThread() && loop <= loopCount);
            }
        });
        player.start();
    }
}
