/*
 * Carries what the app needs to present one reward: an id, a title, message and position copied
 * from a KiipNotification when built, and an optional image path that readDrawable decodes on
 * demand.
 */
package me.lorlato.api;

import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import me.lorlato.core.KiipNotification;

public final class Resource {

	private final int resourceId;

	public String message;
	public String title;
	public Kiip.Position position;
	public String imagePath;

	public Resource(int resourceId, KiipNotification notification) {
	    this.resourceId = resourceId;
		this.title = notification.getTitle();
		this.message = notification.getMessage();
		this.position = notification.getPosition();
	}

	public final int getId() {
	    return resourceId;
	}

	/**
	 * Returns null when no path is set, when the file is missing, or when decoding fails; the
	 * stream is closed whenever it was opened.
	 */
	public final Drawable readDrawable() {
		if (imagePath == null) {
			return null;
		}

		Drawable drawable = null;
		FileInputStream is = null;
		try {
			is = new FileInputStream(new File(imagePath));
			drawable = Drawable.createFromStream(is, null);
		} catch (FileNotFoundException e) {
			/* ignore */
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e1) {
					/* ignore */
				}
			}
		}
		return drawable;
	}
}
