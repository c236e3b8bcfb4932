/*
 * Decodes and scales page images on one background thread and caches them in ImageCache. getImage
 * returns a cached image at once; on a miss it appends a five-element entry to the shared queue
 * and starts a new thread when the current one is not alive. run waits on lock while the queue is
 * empty, so entries added while it sleeps are seen only after wakeLoader notifies it. Each pass
 * decodes entries through decodeWithRetry and decodeScaled, stores each result under its key and
 * asks BrowserScreen to repaint. collectImageKeys computes the keys that the drawn part of a
 * document would use.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ImageLoader extends Thread
{
	/**
	 * getImage appends entries on caller threads and run removes them from the front, both through
	 * Vector's own synchronized methods; lock is used only for the wait and the notify.
	 */
	private Vector queue;

	/**
	 * Monitor for the sleep in run and the wake-up in wakeLoader; it carries no data.
	 */
	private Object lock = new Object();

	/**
	 * The static initializer creates this thread but does not start it; getImage replaces any
	 * instance that is not alive with a started one, so the first getImage that queues work starts
	 * the loader.
	 */
	private static ImageLoader instance;

	private ImageLoader()
	{
		this.queue = new Vector();
	}

	static
	{
		ImageLoader.instance = new ImageLoader();
	}

	/**
	 * Loops forever; the outer catch of Throwable keeps the thread looping after any failure in a
	 * pass.
	 */
	public final void run()
	{
		while (true)
		{
			try
			{
				// The thread sleeps only when the queue is empty, checked again under the lock.
				// wakeLoader notifies it only when the queue is non-empty, so queued work is never
				// left waiting on an empty wake-up.
				if (this.queue == null || this.queue.size() == 0)
				{
					try
					{
						synchronized (this.lock)
						{
							if (this.queue == null || this.queue.size() == 0) this.lock.wait();
						}
					}
					catch (InterruptedException e)
					{
					}
				}

				// Process each of the items in the queue.
				if (Platform.isShort(262144)) try {ImageCache.flush(1, (ImageBundle)((Object[])this.queue.elementAt(0))[0]);} catch (Throwable e) {}

				// These are -1 for an entry whose bundle geometry below cannot be read.
				short drawnX = -1;
				int drawnY = -1;
				int drawnWidth = -1;
				int drawnHeight = -1;

				// Start of the repaint window: a refresh is requested once 300 ms have passed
				// since the last one, and the final entry of a pass always triggers one. Three
				// entries taking 50 ms each give a single refresh, after the third.
				long lastPaintRequest = System.currentTimeMillis();

				// i outlives the loop and gives the number of entries to remove afterwards.
				int i = 0;

				for (; i < this.queue.size(); ++i)
				{
					try
					{
						Object[] item = null;

						// Each entry must be a 5-element array: bundle, layout box, cache key,
						// {childIndex, imageIndex}, target size. Any other entry is skipped.
						if ((item = (Object[])this.queue.elementAt(i)) == null || item.length != 5) continue;

						ImageBundle bundle = (ImageBundle)item[0];
						LayoutBox box = (LayoutBox)item[1];

						// The child slot is passed to prepare, and the image index selects the
						// bytes in bundle.imageData to decode.
						int childIndex = ((int[])item[3])[0];

						int imageIndex = ((int[])item[3])[1];

						int[] size = (int[])item[4];

						// Flag bit 1 on a bundle stops the whole pass. The remaining entries are
						// still dropped below.
						if (FlagUtil.hasFlag(bundle.flags, 1))
						{
							i = this.queue.size();
							break;
						}

						try
						{
							// A scaled bundle uses x 0, y minYScaled and the viewport size
							// converted by toContentDelta; otherwise the scroll position and raw
							// viewport size. collectImageKeys computes the same area.
							boolean compact = bundle.isScaled();

							drawnX = compact ? 0 : bundle.scrollX;
							drawnY = compact ? bundle.minYScaled : bundle.scrollY;
							drawnWidth = compact ? bundle.toContentDelta(bundle.width) : bundle.width;
							drawnHeight = compact ? bundle.toContentDelta(bundle.height) : bundle.height;
						}
						catch (Exception e) {drawnX = -1; drawnY = -1; drawnWidth = -1; drawnHeight = -1;}

						// Decodes only when prepare accepts the entry and the key is not cached
						// yet; decodeWithRetry never returns null, so a failed decode caches
						// NO_IMAGE under the key.
						if (bundle.prepare(box, childIndex, drawnX, drawnY, drawnWidth, drawnHeight, 0) && ImageCache.get(item[2]) == null) ImageCache.put(item[2], ImageLoader.decodeWithRetry(bundle, imageIndex, size));

						// Counted for every entry that gets this far, whether or not a decode took
						// place.
						++bundle.loadCount;

						if ((System.currentTimeMillis() - lastPaintRequest) >= 300)
						{
							BrowserScreen.getInstance().refresh();

							lastPaintRequest = System.currentTimeMillis();
						}
						else if (i == this.queue.size() - 1)
						{
							BrowserScreen.getInstance().refresh();
						}
					}
					catch (Throwable e) {}
				}

				// Only the entries the pass went through are removed; one queued after the loop's
				// last size check stays for the next pass.
				while (i-- > 0) this.queue.removeElementAt(0);
			}
			catch (Throwable e) {}
		}
	}

	/**
	 * Never returns null. On OutOfMemoryError it flushes the cache and retries once, and it falls
	 * back to TapDetector.NO_IMAGE.
	 */
	private static Image decodeWithRetry(ImageBundle bundle, int imageIndex, int[] size)
	{
		Image image = null;

		try
		{
			image = ImageLoader.decodeScaled(bundle, imageIndex, size);
		}
		catch (OutOfMemoryError e)
		{
			// OutOfMemoryError is an Error, not an Exception, so it escapes decodeScaled's
			// handlers and lands here; flushing the cache for this bundle frees memory before the
			// single retry.
			try {ImageCache.flush(1, bundle);} catch (Throwable e2) {}
			try {image = ImageLoader.decodeScaled(bundle, imageIndex, size);} catch (Throwable e1) {}
		}
		catch (Throwable e1) {}

		if (image == null) image = TapDetector.NO_IMAGE;

		return image;
	}

	/**
	 * Decodes the bytes at imageIndex and, when size is non-null and differs from the decoded
	 * size, resamples to size[0] by size[1]. Returns null when the entry is null or the index is
	 * out of range. An Exception while decoding or scaling clears the entry, so getImage no longer
	 * queues that index, and returns whatever image existed before the failure.
	 */
	private static Image decodeScaled(ImageBundle bundle, int imageIndex, int[] size)
	{
		Image image = null;

		try
		{
			byte[] data = (byte[])bundle.imageData.elementAt(imageIndex);

			if (data != null)
			{
				try
				{
					image = TapDetector.createImage(data, data.length);

					int imageWidth = image.getWidth();
					int imageHeight = image.getHeight();

					if (size != null && (imageHeight != size[1] || imageWidth != size[0]))
					{
						int scaledHeight = size[1];
						int scaledWidth = size[0];

						// This scales the image in code at runtime on the device.

						// Converts the image to RGB information.

						int[] rgb = new int[image.getHeight() * image.getWidth()];
						int[] scaledRgb = new int[scaledHeight * scaledWidth];

						image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());

						// This averages the pixel colours with a bilinear algorithm.

						int heightRatio = (image.getHeight() << 8) / scaledHeight;
						int widthRatio = (image.getWidth() << 8) / scaledWidth;
						int upperTop;
						int xRatio;
						int upperLeft;
						int yRatio;
						int xComplement;
						int yComplement;

						for (int yCoord = 0; yCoord < scaledHeight; ++yCoord)
						{
							upperTop = Math.min((yCoord * heightRatio) >> 8, image.getHeight());
							yRatio = (yCoord * heightRatio) - (upperTop << 8);
							yComplement = 0xFF - yRatio;

							for (int xCoord = 0; xCoord < scaledWidth; ++xCoord)
							{
								upperLeft = Math.min((xCoord * widthRatio) >> 8, image.getWidth());
								xRatio = (xCoord * widthRatio) - (upperLeft << 8);
								xComplement = 0xFF - xRatio;

								// The second column and row are clamped to the last ones, so right
								// and bottom edge pixels blend with themselves.
								int nearestX = Math.min((upperLeft + 1), (image.getWidth() - 1));
								int nearestY = Math.min((upperTop + 1), (image.getHeight() - 1));

								int pixelA = rgb[(image.getWidth() * upperTop) + upperLeft];
								int pixelB = rgb[(image.getWidth() * upperTop) + nearestX];
								int pixelC = rgb[(image.getWidth() * nearestY) + upperLeft];
								int pixelD = rgb[(image.getWidth() * nearestY) + nearestX];
								scaledRgb[(scaledWidth * yCoord) + xCoord] = 0;

								// Shifts 24, 16, 8 and 0 take alpha, red, green and blue. The four
								// weights sum to 255 * 255, so each channel result stays within
								// 0..255 and the shifted parts cannot overlap.
								for (int shift = 24; shift >= 0; shift = (shift - 8))
								{
									scaledRgb[(scaledWidth * yCoord) + xCoord] += ((((pixelA >> shift) & 0xFF) * xComplement * yComplement) + (((pixelB >> shift) & 0xFF) * xRatio * yComplement) + (((pixelC >> shift) & 0xFF) * xComplement * yRatio) + (((pixelD >> shift) & 0xFF) * xRatio * yRatio)) / (255 * 255) << shift;
								}
							}
						}

						// processAlpha true keeps the alpha channel computed above.
						image = Image.createRGBImage(scaledRgb, scaledWidth, scaledHeight, true);
					}
				}
				catch (Exception e) {bundle.imageData.setElementAt(null, imageIndex);}
			}
		}
		catch (Exception e) {}

		return image;
	}

	/**
	 * Returns each cache key, mapped to itself, for the images in the drawn area, or null when the
	 * bundle or its document is null or flag bit 1 is set; a key met twice is stored once.
	 */
	public static Hashtable collectImageKeys(ImageBundle bundle)
	{
		if (bundle == null || bundle.document == null || FlagUtil.hasFlag(bundle.flags, 1)) return null;

		Hashtable imageKeys = new Hashtable(32);

		int imageIndex = -1;

		boolean compact = bundle.isScaled();

		int[] drawnArea = new int[4];

		drawnArea[0] = compact ? 0 : bundle.scrollX;
		drawnArea[1] = compact ? bundle.minYScaled : bundle.scrollY;
		drawnArea[2] = compact ? bundle.toContentDelta(bundle.width) : bundle.width;
		drawnArea[3] = compact ? bundle.toContentDelta(bundle.height) : bundle.height;

		// One-element arrays that findNext updates in place with the layout box and child slot of
		// each command it returns.
		LayoutBox[] box = new LayoutBox[] {bundle.rootBox};
		int[] cursor = new int[] {-1};

		int boxWidth = -1;
		int boxHeight = -1;

		byte[] command;

		while ((command = bundle.document.findNext(bundle.rootBox, 0 - 1970317581143301L, drawnArea, box, cursor, 1)) != null)
		{
			int style = LayoutBox.findAttr(command);

			if (ImageBundle.isImageType(command[0]))
			{
				// Type 3 commands read their index through IMAGE_FIELDS and other image types
				// through OBJECT_FIELDS; the size is the laid-out size of the slot at cursor.
				imageIndex = LayoutBox.readShort(command, (command[0] == 3) ? ImageBundle.IMAGE_FIELDS : ImageBundle.OBJECT_FIELDS, 0);
				boxWidth = box[0].widths[cursor[0]];
				boxHeight = box[0].heights[cursor[0]];
			}
			else if (style != -1 && (imageIndex = bundle.styles.getValue(style, 51)) != -1)
			{
				// Otherwise a style value for key 51 supplies the index and the size is the
				// image's own size scaled by zoom, where 256 is 1x: 40 by 20 at zoom 384 gives 60
				// by 30. A zoom at or below 256 keeps the image's own size.
				int[] size = TapDetector.getImageSize(bundle.document.getImageData(imageIndex));

				boxWidth = size[0];
				boxHeight = size[1];

				// Calculates the zoom box.

				if (bundle.zoom > 256)
				{
					boxWidth = size[0] * bundle.zoom >> 8;
					boxHeight = size[1] * bundle.zoom >> 8;
				}
			}

			// Moves box to the child box and resets cursor to -1 for the next findNext call.
			if (box[0].children[cursor[0]] instanceof LayoutBox)
			{
				box[0] = ((LayoutBox)box[0].children[cursor[0]]);
				cursor[0] = -1;
			}

			// imageIndex and the box size are not reset per command, so a command that sets
			// neither reuses the previous values. Indexes with no entry in sources are skipped.
			if (imageIndex == -1 || bundle.sources.elementAt(imageIndex) == null) continue;

			// The key uses the source bytes of the original index but the index after any
			// redirect.
			byte[] sourceName = bundle.document.getImageData(imageIndex);

			if (bundle.hasRedirect(imageIndex)) imageIndex = bundle.redirectOf(imageIndex);

			int[] size;

			// Attributes 42 and 43 give width and height; if either is missing or not positive,
			// the size of the image data is used, else the explicit size, scaled on a scaled
			// bundle and kept at 1 or more.
			if (bundle.allowsExplicitSize())
			{
				int styleIndex = LayoutBox.findAttr(command);

				int explicitWidth = 0;
				int explicitHeight = 0;

				if (styleIndex != -1)
				{
					explicitWidth = LayoutBox.getAttrValue(42, styleIndex, bundle, 0);
					explicitHeight = LayoutBox.getAttrValue(43, styleIndex, bundle, 0);
				}

				if (explicitWidth <= 0 || explicitHeight <= 0)
				{
					size = TapDetector.getImageSize((byte[])bundle.imageData.elementAt(imageIndex));
				}
				else
				{
					size = new int[] {explicitWidth, explicitHeight};

					if (bundle.isScaled())
					{
						size[0] = Math.max(bundle.scale(explicitWidth), 1);
						size[1] = Math.max(bundle.scale(explicitHeight), 1);
					}
				}
			}
			else
			{
				// Otherwise the key uses the laid-out size found above.
				size = new int[] {boxWidth, boxHeight};
			}

			Long cacheKey = TapDetector.createKey(sourceName, imageIndex, size[0], size[1]);

			imageKeys.put(cacheKey, cacheKey);
		}

		return imageKeys;
	}

	/**
	 * Calls ImageCache.flush(1, null); run and decodeWithRetry pass a bundle in place of null.
	 */
	public static void clearCache()
	{
		ImageCache.flush(1, null);
	}

	/**
	 * Returns the cached image, or null on a miss while the decode is queued. With flag bit 1 the
	 * image is instead loaded directly from an "ext:li:" name and returned without being cached.
	 * size must be non-null, as getCacheKey reads it outside the try.
	 */
	public static Image getImage(ImageBundle bundle, LayoutBox layoutBox, int childIndex, int flags, int imageIndex, int[] size)
	{
		Object mapKey = getCacheKey(bundle, imageIndex, size);
		Image image = ImageCache.get(mapKey);

		try
		{
			if (image != null) return image;

			byte[] imageData = (byte[])bundle.imageData.elementAt(imageIndex);

			if (FlagUtil.hasFlag(flags, 1))
			{
				String uri = Utf8Decoder.decode((byte[])bundle.imageNames.elementAt(imageIndex));

				if (!StringUtil.isEmpty(uri) && uri.startsWith("ext:li:"))
				{
					image = DeviceInfo.loadImage(StringUtil.normalize(uri.substring("ext:li:".length()), 0));
				}
			}
			else  if (imageData != null)
			{
				if (mapKey != null)
				{
					// Start the loader thread if it is not running.

					try
					{
						// A Thread cannot be started twice, so a dead or never-started loader is
						// replaced by a new one with an empty queue; entries left in the old queue
						// are not carried over.
						if (ImageLoader.instance == null || !ImageLoader.instance.isAlive())
						{
							ImageLoader.instance = new ImageLoader();

							ImageLoader.instance.start();
						}
					}
					catch (Exception e) {}

					// The entry must match what run unpacks: bundle, layout box, key, {childIndex,
					// imageIndex}, size. No notify is sent here; a sleeping loader sees the entry
					// after wakeLoader.
					if (mapKey != null) ImageLoader.instance.queue.addElement(new Object[]{bundle, layoutBox, mapKey, new int[]{childIndex, imageIndex}, size});
				}
			}
		}
		catch (Exception e) {}

		return image;
	}

	/**
	 * Built from the raw bytes at imageIndex, the index and the requested size; getImage,
	 * getCachedImage and run all use this key.
	 */
	public static Object getCacheKey(ImageBundle bundle, int imageIndex, int[] size)
	{
		return TapDetector.createKey((byte[])bundle.imageData.elementAt(imageIndex), imageIndex, size[0], size[1]);
	}

	/**
	 * The cached image for the index and size, or null; never queues a decode.
	 */
	public static Image getCachedImage(ImageBundle bundle, int imageIndex, int[] size)
	{
		return ImageCache.get(getCacheKey(bundle, imageIndex, size));
	}

	public static void wakeLoader()
	{
		// Notifies only when work is waiting, holding lock so it pairs with the wait in run.
		if (instance != null && instance.queue != null && instance.queue.size() > 0) synchronized (instance.lock) {instance.lock.notify();}
	}
}
