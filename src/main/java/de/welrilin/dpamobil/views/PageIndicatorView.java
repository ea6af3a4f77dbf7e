package de.welrilin.dpamobil.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import de.welrilin.dpamobil.gallery.R;
import de.welrilin.dpamobil.util.Utils;

/**
 * This {@link View} displays a horizontal list of small dots indicating a current position.
 * 
 * It render itself using a transparent fill color, black border color and a gray dot for the currently selected page. By setting {@link #numberOfPages} and
 * {@link #currentPage}, you can configure whether a dot is rendered or not and which color it has.
 * 
 * Can either be aligned left, right or center.
 */
public class PageIndicatorView extends View {

    /**
     * Represents a value that is not set.
     */
    protected static final int INVALID_VALUE = Integer.MIN_VALUE;

    /**
     * Constant indicating a left aligned page indicator.
     */
    protected static final int ALIGNMENT_LEFT = 0;

    /**
     * Constant indicating a right aligned page indicator.
     */
    protected static final int ALIGNMENT_RIGHT = 1;

    /**
     * Constant indicating a centered page indicator.
     */
    protected static final int ALIGNMENT_CENTER = 2;

    /**
     * The default diameter.
     */
    public static final float DEFAULT_DOT_DIAMETER = Utils.dipToPx(8f);

    /**
     * The default distance between two dots.
     */
    public static final float DEFAULT_DOT_DISTANCE = Utils.dipToPx(14f);

    /**
     * The default border width.
     */
    public static final float DEFAULT_BORDER_WIDTH = Utils.dipToPx(1f);

    /**
     * The default border color.
     */
    public static final int DEFAULT_BORDER_COLOR = Color.BLACK;

    /**
     * The default fill color.
     */
    public static final int DEFAULT_FILL_COLOR = Color.TRANSPARENT;

    /**
     * The default fill color to represent the selected dot.
     */
    public static final int DEFAULT_SELECTION_COLOR = Color.GRAY;

    /**
     * The {@link Paint} object used to draw the border.
     */
    protected Paint borderPaint;

    /**
     * The color of the border.
     */
    protected final int borderColor;

    /**
     * The {@link Paint} object used to draw the fill.
     */
    protected Paint fillPaint;

    /**
     * The fill color.
     */
    protected final int fillColor;

    /**
     * The {@link Paint} object used to draw the selected dot.
     */
    protected Paint selectionPaint;

    /**
     * The color used to represent the selected dot.
     */
    protected final int selectionColor;

    /**
     * The alignment which either uses the left, right or centered by calculating the correct offset and drawing various dots.
     */
    protected final int alignment;

    /**
     * The diameter of the dot, using the defined pixel units.
     */
    protected final float dotDiameter;

    /**
     * The distance between two dots, using the defined pixel units.
     */
    protected final float dotDistance;

    /**
     * The border width.
     */
    protected final float borderWidth;

    /**
     * The number of pages to render.
     */
    protected int numberOfPages;

    /**
     * The current page, i.e. the dot which color is to be changed in {@link #selectionColor}.
     */
    protected int currentPage;

    /**
     * Creates a new instance with the given {@link Context} and {@link AttributeSet}.
     * 
     * @param context The {@link Context}.
     * @param attrs The {@link AttributeSet}.
     */
    public PageIndicatorView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // Now extract all attributes.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.PageIndicatorView, 0, 0);

        // Initializing a bit...
        this.currentPage = INVALID_VALUE;
        // INVALID_VALUE means "not set". The attributes below default to it as well, so without
        // them draw renders nothing until the setters are called.
        this.numberOfPages = INVALID_VALUE;

        // All final fields are assigned inside try. The finally block recycles the TypedArray even
        // if reading fails.
        try {
            // Extract all attributes...
            this.alignment = a.getInteger(R.styleable.PageIndicatorView_alignment, ALIGNMENT_LEFT);
            this.borderColor = a.getColor(R.styleable.PageIndicatorView_borderColor, DEFAULT_BORDER_COLOR);
            this.fillColor = a.getColor(R.styleable.PageIndicatorView_fillColor, DEFAULT_FILL_COLOR);
            this.selectionColor = a.getColor(R.styleable.PageIndicatorView_selectionColor, DEFAULT_SELECTION_COLOR);
            this.dotDiameter = a.getDimension(R.styleable.PageIndicatorView_dotDiameter, DEFAULT_DOT_DIAMETER);
            this.dotDistance = a.getDimension(R.styleable.PageIndicatorView_dotDistance, DEFAULT_DOT_DISTANCE);
            this.borderWidth = a.getDimension(R.styleable.PageIndicatorView_borderWidth, DEFAULT_BORDER_WIDTH);

            this.numberOfPages = a.getInteger(R.styleable.PageIndicatorView_numberOfPages, INVALID_VALUE);
            this.currentPage = a.getInteger(R.styleable.PageIndicatorView_currentPage, INVALID_VALUE);
        } finally {
            // ... then recycle the thing!
            a.recycle();
        }

        // Let the object setup everything.
        init();
    }

    /**
     * Initializes the view.
     */
    protected void init() {
        // Paints are built from the final attribute values, so init must run after those have been
        // read.
        this.borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.borderPaint.setColor(this.borderColor);
        this.borderPaint.setStyle(Paint.Style.STROKE);
        this.borderPaint.setStrokeWidth(this.borderWidth);

        this.fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.fillPaint.setColor(this.fillColor);
        this.fillPaint.setStyle(Paint.Style.FILL);

        this.selectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.selectionPaint.setColor(this.selectionColor);
        this.selectionPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Returns if the page indicator is aligned left.
     * 
     * @return If the page indicator is aligned left or not.
     */
    public boolean isLeftAligned() {
        return ALIGNMENT_LEFT == this.alignment;
    }

    /**
     * Returns if the page indicator is aligned right.
     * 
     * @return If the page indicator is aligned right or not.
     */
    public boolean isRightAligned() {
        return ALIGNMENT_RIGHT == this.alignment;
    }

    /**
     * Returns if the page indicator is aligned center.
     * 
     * @return If the page indicator is aligned center or not.
     */
    public boolean isCenterAligned() {
        return ALIGNMENT_CENTER == this.alignment;
    }

    /**
     * {@link #numberOfPages} getter.
     * 
     * @return The total number of pages to show.
     */
    public int getNumberOfPages() {
        return this.numberOfPages;
    }

    /**
     * {@link #numberOfPages} setter.
     * 
     * @param numberOfPages The total number of pages to show.
     */
    public void setNumberOfPages(final int numberOfPages) {
        // A new count can change how many dots fit, so the view both redraws and requests layout.
        // An unchanged value causes neither.
        boolean mustRelayout = this.numberOfPages != numberOfPages;
        this.numberOfPages = numberOfPages;

        if (mustRelayout) {
            invalidate();
            requestLayout();
        }
    }

    /**
     * Returns if {@link #numberOfPages} has been set.
     * 
     * @return If {@link #numberOfPages} has been set or not.
     */
    public boolean hasNumberOfPages() {
        return INVALID_VALUE != this.numberOfPages;
    }

    /**
     * {@link #currentPage} getter.
     * 
     * @return The current page (zero-based).
     */
    public int getCurrentPage() {
        return this.currentPage;
    }

    /**
     * {@link #currentPage} setter.
     * 
     * @param currentPage The current page (zero-based).
     */
    public void setCurrentPage(final int currentPage) {
        // Only a dot colour changes, so a redraw without relayout is enough.
        boolean mustInvalidate = this.currentPage != currentPage;
        this.currentPage = currentPage;

        if (mustInvalidate) {
            invalidate();
        }
    }

    /**
     * Returns if the current page has been set.
     * 
     * @return If {@link #currentPage} has been set or not.
     */
    public boolean hasCurrentPage() {
        return INVALID_VALUE != this.currentPage;
    }

    /**
     * Unsets the current page.
     */
    public void unsetCurrentPage() {
        // No dot index (0 or more) equals INVALID_VALUE, so no dot is drawn as selected.
        this.currentPage = INVALID_VALUE;
        invalidate();
    }

    /**
     * Resets the current and number of pages to {@link #INVALID_VALUE}.
     */
    public void reset() {
        this.numberOfPages = INVALID_VALUE;
        this.currentPage = INVALID_VALUE;
        invalidate();
        requestLayout();
    }

    /**
     * {@link #borderPaint} getter.
     *
     * @return The {@link Paint} used to draw the border.
     */
    protected Paint getBorderPaint() {
        return borderPaint;
    }

    /**
     * {@link #fillPaint} getter.
     *
     * @return The {@link Paint} used to draw the fill.
     */
    protected Paint getFillPaint() {
        return fillPaint;
    }

    /**
     * {@link #selectionPaint} getter.
     *
     * @return The {@link Paint} used to draw the selection.
     */
    protected Paint getSelectionPaint() {
        return selectionPaint;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void draw(final Canvas canvas) {
        // super.draw runs first so the background lies beneath the dots.
        super.draw(canvas);

        // Also reached after reset() and before setNumberOfPages has been called.
        if (!hasNumberOfPages()) {
            // Nothing to do here. Maybe a UI editor?

            // TODO Maybe add some debug drawing code that also takes some attributes into account.
            return;
        }

        final int w = getWidth();
        final int h = getHeight();
        final int pl = getPaddingLeft();
        final int pr = getPaddingRight();
        final int pt = getPaddingTop();
        final int pb = getPaddingBottom();

        final int number = getNumberOfPages();
        // Dots beyond the padded width are dropped. Example: width 300, padding 10 on each side,
        // dotDistance 28 gives 280 / 28 = 10, so 12 pages show 10 dots. Zero or negative counts
        // draw nothing.
        final int fitting = Math.min((int) ((w - pl - pr) / this.dotDistance), number);

        // Now calculate everything based on the alignment.
        final float dotRadius = this.dotDiameter / 2;
        // Each dot occupies one dotDistance slot and sits at the slot's middle. For left
        // alignment, the first centre is half a slot right of the left padding, e.g. 10 + 14 = 24.
        final float offsetX1 = isLeftAligned() ? pl + (this.dotDistance / 2) : 0;
        // For right alignment, the last centre is half a slot left of the right padding edge. With
        // the example above: 14 + (290 - 280) = 24, and the last centre is 24 + 9 * 28 = 276 = 290
        // - 14.
        final float offsetX2 = isRightAligned() ? this.dotDistance / 2 + (w - pr - fitting * this.dotDistance) : offsetX1;
        // For centre alignment, this is the middle of the content area minus half the span between
        // the first and last centres: 10 + 140 - 9 * 28 / 2 = 24. Each step falls back to the
        // previous one, so an alignment other than 0, 1 or 2 leaves offsetX at 0.
        final float offsetX3 = isCenterAligned() ? pl + ((w - pl - pr) / 2f) - (((fitting - 1) * this.dotDistance) / 2)
            : offsetX2;
        final float offsetX = offsetX3;

        // Vertical centre of the padded area.
        final float centerY = pt + ((h - pt - pb) / 2f);

        // Now we can draw the dots one by one.
        for (int i = 0; i < fitting; i++) {
            // Which paint to use?
            Paint fill = i == getCurrentPage() ? getSelectionPaint() : getFillPaint();

            // If currentPage is unset or beyond the fitted dots, every dot uses the fill colour.
            float centerX = offsetX + i * this.dotDistance;
            // The fill is drawn first and the border on top, so no fill hides the outline. The
            // stroke straddles the radius, adding half the border width outside it.
            canvas.drawCircle(centerX, centerY, dotRadius, fill);
            canvas.drawCircle(centerX, centerY, dotRadius, getBorderPaint());
        }
    }
}
