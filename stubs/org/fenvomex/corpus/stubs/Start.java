package org.fenvomex.corpus.stubs;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/*
 * The start, not a test: launches the app under Robolectric through the enabled launcher alias,
 * then plays the page's part with Page. Each line of the file named by -Dmessages is one bridge
 * message in JSON; it is printed after "> ", and each script the bridge sends back after "< ".
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void run() throws Exception {
		Page page = Page.launch(Page.launcher());
		page.received().forEach(script -> System.out.println("< " + script));
		for (String line : Files.readAllLines(Paths.get(System.getProperty("messages")))) {
			if (line.isBlank()) continue;
			System.out.println("> " + line);
			page.post(line).forEach(script -> System.out.println("< " + script));
		}
	}
}
