/*
 * Lets a dialog react to touches outside its content area. The content rectangle is the content
 * view's bounds shifted by the left and top of the rect given at construction. A touch inside it
 * returns false so normal handling goes on. An outside touch is copied and passed to
 * Dialog.onTouchEvent: a release (ACTION_UP) becomes ACTION_OUTSIDE. Below API 28 the copy is
 * rewritten as an ACTION_DOWN placed just beyond the window touch slop.
 */
package rendavan;

import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Forwards touches that land outside the dialog's content area to the dialog.
 */
public class OutsideTouchListener implements View.OnTouchListener {
    private final Dialog dialog;
    private final int left;
    private final int top;
    private final int touchSlop;

    public OutsideTouchListener(Dialog dialog, Rect rect) {
        this.dialog = dialog;
        this.left = rect.left;
        this.top = rect.top;
        // The scaled window touch slop for this display, used to place the rewritten event below
        // API 28.
        this.touchSlop = ViewConfiguration.get(dialog.getContext()).getScaledWindowTouchSlop();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        View content = v.findViewById(android.R.id.content);
        int contentLeft = this.left + content.getLeft();
        int right = contentLeft + content.getWidth();
        int contentTop = this.top + content.getTop();
        if (new RectF((float) contentLeft, (float) contentTop, (float) right, (float) (contentTop + content.getHeight())).contains(event.getX(), event.getY())) {
            return false;
        }
        // A copy is changed instead of the original, so the incoming event stays untouched for the
        // view.
        MotionEvent motionEvent = MotionEvent.obtain(event);
        if (event.getAction() == 1) {
            motionEvent.setAction(4);
        }
        if (Build.VERSION.SDK_INT < 28) {
            // Older versions: simulate a down event just outside the window bounds
            motionEvent.setAction(0);
            int slop = this.touchSlop;
            // With a slop of 16 the copy lands at (-17, -17), one pixel past the slop above and
            // left of the window.
            motionEvent.setLocation((float) ((-slop) - 1), (float) ((-slop) - 1));
        }
        v.performClick();
        return this.dialog.onTouchEvent(motionEvent);
    }
}
