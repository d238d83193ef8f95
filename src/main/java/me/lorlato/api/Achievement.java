/*
 * Reads an achievement's id and unlocked flag from JSON; a missing flag reads as false.
 */
package me.lorlato.api;

import org.json.JSONObject;

final class Achievement {

	final String id;
	final boolean unlocked;

	Achievement(JSONObject json) {
		id = json.optString("id");
		unlocked = json.optBoolean("unlocked");
	}
}
