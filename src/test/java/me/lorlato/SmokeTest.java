package me.lorlato;

import static org.junit.Assert.*;

import me.lorlato.api.Resource;
import org.junit.Test;

public class SmokeTest extends KiipCase {
	@Test
	public void session() {
		Heard<Resource> start = new Heard<Resource>();
		kiip.startSession(activity, start);
		start.await();
		assertNull(String.valueOf(start.error), start.error);
		assertNotNull(start.result);
		System.out.println("RESOURCE " + start.result.title + " / " + start.result.message + " " + start.result.imagePath + " " + start.result.readDrawable());
		assertTrue(kiip.showResource(start.result));
		await(() -> server.events.size() > 0);
		System.out.println("EVENTS " + server.events + " hits " + server.hits);
	}
}
