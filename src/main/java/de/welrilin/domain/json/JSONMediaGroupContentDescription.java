/*
 * Wraps one content item of a media group: url, size, width and height come from the JSON, while
 * is_main, description, caption and title are passed in by the owning group. Missing numbers read
 * as Integer.MAX_VALUE, and getImageSize turns them into an ImageSize, preferring a single "size"
 * value over width and height. ImageSize orders items by area, and getArea delegates to it.
 */
package de.welrilin.domain.json;

public class JSONMediaGroupContentDescription extends AbstractJSONObject {
	/**
	 * Integer.MAX_VALUE marks a missing dimension; getImageSize and isValidSize compare against
	 * it.
	 */
	public final static int WIDTH_OR_HEIGHT_NOT_GIVEN = Integer.MAX_VALUE;
	public final static int SIZE_NOT_GIVEN = Integer.MAX_VALUE;
	/**
	 * Shared result for items without usable dimensions; its area is 0.
	 */
	public final static ImageSize NO_SIZE = new ImageSize(
			WIDTH_OR_HEIGHT_NOT_GIVEN, WIDTH_OR_HEIGHT_NOT_GIVEN);

	public static class ImageSize implements Comparable<ImageSize> {
		final int width, height;

		public ImageSize(int width, int height) {
			this.width = width;
			this.height = height;
		}

		public boolean isValidSize() {
			return (WIDTH_OR_HEIGHT_NOT_GIVEN != width)
					&& (WIDTH_OR_HEIGHT_NOT_GIVEN != height);
		}

		/**
		 * Unknown sizes count as area 0: NO_SIZE gives 0, while 640 by 480 gives 307200.
		 */
		public int getArea() {
			if (!isValidSize())
				return 0;
			return width * height;
		}

		/**
		 * Orders by area, smaller first, by subtracting the two areas.
		 */
		@Override
		public int compareTo(ImageSize other) {
			return this.getArea() - other.getArea();
		}
	}

	public JSONMediaGroupContentDescription(final Object json, final boolean isMain,
			final String description, final String captionHtml,
			final String title) {
		super(json);

		this.isMain = isMain;
		this.description = description;
		this.captionHtml = captionHtml;
		this.title = title;
	}

	public String getUrlString() {
		return stringFromJsonObject("url");
	}

	public boolean hasSize() {
		return SIZE_NOT_GIVEN != getSize();
	}
	
	public boolean hasWidthAndHeight() {
		if (getWidth() == WIDTH_OR_HEIGHT_NOT_GIVEN) {
			return false;
		}
		if (getHeight() == WIDTH_OR_HEIGHT_NOT_GIVEN) {
			return false;
		}
		return true;
	}

	public int getSize() {
		return intFromJsonObject("size", SIZE_NOT_GIVEN);
	}

	public int getHeight() {
		return intFromJsonObject("height", WIDTH_OR_HEIGHT_NOT_GIVEN);
	}

	public int getWidth() {
		return intFromJsonObject("width", WIDTH_OR_HEIGHT_NOT_GIVEN);
	}

	/**
	 * A given "size" wins and is treated as a square, so size 200 gives 200 by 200 and an area of
	 * 40000. Without it, both width and height must be present, or NO_SIZE is returned.
	 */
	public ImageSize getImageSize() {
		ImageSize imageSize = null;
		int size = getSize();
		if (SIZE_NOT_GIVEN == size) {
			int width = getWidth();
			if (WIDTH_OR_HEIGHT_NOT_GIVEN == width)
				return NO_SIZE;
			int height = getHeight();
			if (WIDTH_OR_HEIGHT_NOT_GIVEN == height)
				return NO_SIZE;
			imageSize = new ImageSize(width, height);
		} else {
			imageSize = new ImageSize(size, size);
		}
		return imageSize;
	}

	public boolean useForSlideshow() {
		return getJsonObject().optBoolean("_use_for_slideshow");
	}

	final boolean isMain;

	public boolean isMain() {
		return isMain;
	}

	final String description;

	public String getDescription() {
		return description;
	}

	final String captionHtml;

	public String getCaptionHtml() {
		return captionHtml;
	}

	final String title;

	public String getTitle() {
		return title;
	}
	
	/**
	 * The hash depends only on the url string.
	 */
	@Override
	public int hashCode() {
		return getUrlString().hashCode();
	}
	
	@Override
	public String toString() {
		// Missing dimensions print as Integer.MAX_VALUE, since NO_SIZE holds those markers.
		final ImageSize imageSize = getImageSize();
		return getClass().toString() +
			" w=" + imageSize.width +
			" h=" + imageSize.height +
			" url='" + getUrlString() + "'" ;
	}

	public int getArea() {
		return getImageSize().getArea();
	}

}
