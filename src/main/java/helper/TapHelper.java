package helper;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Collects single taps on the view it listens to, for the GL thread to poll.
 */
public class TapHelper implements View.OnTouchListener {
    private final GestureDetector detector;
    private final BlockingQueue<MotionEvent> taps = new ArrayBlockingQueue<>(16);

    public TapHelper(Context context) {
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                taps.offer(MotionEvent.obtain(event));
                return true;
            }

            @Override
            public boolean onDown(MotionEvent event) {
                return true;
            }
        });
    }

    public MotionEvent poll() {
        return taps.poll();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return detector.onTouchEvent(event);
    }
}
