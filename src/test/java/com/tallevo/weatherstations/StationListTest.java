/*
 * Checks that StationList turns decimal degrees into whole arc-seconds, with half a second
 * becoming 1, and writes a pair as degrees, minutes and seconds with N/S and E/W letters, or a
 * blank letter at zero.
 */
package com.tallevo.weatherstations;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class StationListTest {
	@Test
	public void convertsDegreesToSecondsAndFormatsThem() {
		assertEquals(135000, StationList.toSeconds(37.5));
		assertEquals(-441000, StationList.toSeconds(-122.5));
		assertEquals(1, StationList.toSeconds(0.5 / 3600.0));
		assertEquals("37°30'00\"N 122°30'00\"W", StationList.toString(135000, -441000));
		assertEquals("33°52'04\"S 151°12'36\"E", StationList.toString(-121924, 544356));
		assertEquals("00°00'00\"  00°00'00\" ", StationList.toString(0, 0));
	}
}
