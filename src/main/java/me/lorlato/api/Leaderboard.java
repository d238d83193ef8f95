/*
 * Reads a leaderboard's id and unlocked flag from JSON; a missing flag reads as false.
 */
package me.lorlato.api;

import org.json.JSONObject;

final class Leaderboard {

	final String id;
	final boolean unlocked;

	Leaderboard(JSONObject json) {
		id = json.optString("id");
		unlocked = json.optBoolean("unlocked");
	}
}
