/*
 * Checks that createMapFromParameters lists every parameter key in a fixed order, with numbers as
 * text and unset values as empty strings, and that saving and then loading brings the same map
 * back through JSON.
 */
package de.velnevio.mpiwg.itgroup.digilib.digiImage;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Map;

import org.junit.Test;

public class DigiImageParameterTest {

	@Test
	public void mapHasEveryTabKeyAndSaveReadsBack() throws Exception {
		DigiImageParameter dp = new DigiImageParameter("/permanent/library/sample01/pageimg");
		dp.setDw(1000);
		dp.setWx(0.25f);
		Map<String, String> map = dp.createMapFromParameters(null);
		assertEquals("[fn, pn, dw, dh, wx, wy, ww, wh, ws, rot, mo, brgt, cont, rgbm, rgba, ddpi, ddpix, ddpiy]",
				map.keySet().toString());
		assertEquals("1000", map.get("dw"));
		assertEquals("0.25", map.get("wx"));
		assertEquals("", map.get("dh"));

		// a value with a quote and a backslash survives the JSON
		map.put("mo", "hmir,\"png\"\\");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new DigiImageParameter(map).save(out);
		DigiImageParameter back = DigiImageParameter.load(new ByteArrayInputStream(out.toByteArray()));
		// Comparing whole maps checks every key, not just those set; 0.25 is exact in float, so a
		// zero tolerance holds.
		assertEquals(map, back.createMapFromParameters(null));
		assertEquals(0.25f, back.getWx(), 0f);
	}

}
