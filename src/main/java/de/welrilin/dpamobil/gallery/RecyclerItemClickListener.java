/*
 * Turns single taps on a RecyclerView's child views into onItemClick calls, passing the tapped
 * view and its adapter position. A GestureDetector whose onSingleTapUp returns true decides when a
 * touch is a tap. onInterceptTouchEvent finds the child under the touch point and, only on that
 * tap, calls the listener and consumes the event.
 */
package de.welrilin.dpamobil.gallery;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Reports single taps on RecyclerView items to an {@link OnItemClickListener}.
 */
public class RecyclerItemClickListener  implements RecyclerView.OnItemTouchListener {

  GestureDetector gestureDetector;

  public GestureDetector getGestureDetector() {
    return gestureDetector;
  }

  public void setGestureDetector(GestureDetector gestureDetector) {
    this.gestureDetector = gestureDetector;
  }

  private OnItemClickListener clickListener;

  public void setClickListener(OnItemClickListener clickListener) {
    this.clickListener = clickListener;
  }

  public OnItemClickListener getClickListener() {
    return clickListener;
  }

  public RecyclerItemClickListener(Context context, final OnItemClickListener clickListener) {

    setClickListener(clickListener);

    setGestureDetector(new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
      @Override
      public boolean onSingleTapUp(MotionEvent e) {
        return true;
      }
    }));
  }

  @Override
  public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {

    View childView = rv.findChildViewUnder(e.getX(), e.getY());

    // For downs, moves and scrolls the detector returns false, so the event is not intercepted and
    // the list still scrolls.
    if (childView != null && getClickListener() != null && getGestureDetector().onTouchEvent(e)) {
      // The position can be RecyclerView.NO_POSITION when the child's adapter position is not yet
      // known.
      getClickListener().onItemClick(childView, rv.getChildAdapterPosition(childView));
      return true;
    }

    return false;
  }

  @Override
  public void onTouchEvent(RecyclerView rv, MotionEvent e) {

  }

  @Override
  public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
  }

  public interface OnItemClickListener {

    public void onItemClick(View view, int position);
  }
}
