/*
 * Starts the example webapp once in an embedded Jetty on a free port. Before each test it loads
 * /index in a fresh cookie session and scrapes the desktop id, the page id and the name textbox's
 * uuid from the page's script. The helpers post form pairs carrying those ids. type sends ZK's own
 * onChange to /zkau, while zk and click post a command to a controller path and check that the
 * answer is a ZK command script. Each test then asserts on fragments of that script.
 */
package org.zkoss.zkspringmvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the example webapp in Jetty and sends what its page sends: ZK's own AU request for the
 * textbox, then the ids and the pending command to the controller.
 */
public class ExampleTest {
	/**
	 * Shared by all tests; started once before them and stopped after them.
	 */
	private static Server server;
	private static String base;
	private HttpClient client;
	/**
	 * Per-test state that open scrapes from the /index page; every post reuses it.
	 */
	private String html, dtid, pageid, name;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets Jetty pick a free port, which is read back from the connector below.
		server = new Server(0);
		WebAppContext app = new WebAppContext("example/webapp", "/");
		// The parent class loader goes first, so the webapp uses the classes already on the test's
		// class path.
		app.setParentLoaderPriority(true);
		server.setHandler(app);
		server.start();
		base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	@Before
	public void open() throws Exception {
		// The cookie manager keeps the session, so later posts find the desktop that /index
		// created.
		client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		html = send("/index").body();
		// The script escapes hyphens in the desktop id as \x2D, and the posts need the plain form.
		dtid = find(html, "dt:'([^']+)'").replace("\\x2D", "-");
		pageid = find(html, "\\[0,'(\\w+)'");
		name = uuid("name");
	}

	private static String find(String text, String regex) {
		Matcher m = Pattern.compile(regex).matcher(text);
		assertTrue(regex, m.find());
		return m.group(1);
	}

	private String uuid(String id) {
		return find(html, "'(\\w+)',\\{id:'" + id + "'");
	}

	private CompletableFuture<HttpResponse<String>> sendAsync(String path, String... params) {
		StringBuilder form = new StringBuilder();
		// Params come in name-value pairs, and only the values are URL-encoded.
		for (int i = 0; i < params.length; i += 2)
			form.append(i == 0 ? "" : "&").append(params[i]).append('=')
					.append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
		HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(base + path)).timeout(Duration.ofSeconds(20));
		// Without params the request stays a GET; with them it becomes a form POST.
		if (params.length > 0)
			req.header("Content-Type", "application/x-www-form-urlencoded")
					.POST(HttpRequest.BodyPublishers.ofString(form.toString()));
		return client.sendAsync(req.build(), HttpResponse.BodyHandlers.ofString());
	}

	private HttpResponse<String> send(String path, String... params) throws Exception {
		return sendAsync(path, params).get();
	}

	/** The textbox's change, as ZK's client sends it before the page posts. */
	private void type(String value) throws Exception {
		// The answer to a change must carry no commands. The trailing request id varies, so it is
		// cut off before comparing.
		assertEquals("{\"rs\":[]", send("/zkau", "dtid", dtid, "cmd_0", "onChange", "uuid_0", name, "data_0", "{\"value\":\"" + value + "\"}").body().replaceAll(",\"rid\".*", ""));
	}

	/** A ZK answer: the bridge's commands, each with the eval notice. */
	private String zk(String path, String cmd, String data) throws Exception {
		HttpResponse<String> res = send(path, "dtid", dtid, "pageid", pageid, "triggerid", name, "cmd_0", cmd, "data_0", data);
		// The body serves as the failure message, so a failed post shows what the server answered.
		assertEquals(res.body(), 200, res.statusCode());
		assertTrue(res.body(), res.body().startsWith("zAu.doCmds('" + dtid + "'"));
		assertTrue(res.body().contains("ZK Eval Notice"));
		return res.body();
	}

	private String click(String path) throws Exception {
		return zk(path, "onClick", "{}");
	}

	@Test
	public void plainRequestForwardsToZul() throws Exception {
		HttpResponse<String> res = send("/index");
		assertEquals(200, res.statusCode());
		assertTrue(res.body().contains("'zul.inp.Textbox'"));
		assertTrue(res.body().contains("Template one"));
		// A desktop that is gone counts as no ZK ids, and so does a lifecycle handler without them.
		res = send("/other", "dtid", "z_gone", "pageid", pageid, "triggerid", name);
		assertEquals(200, res.statusCode());
		assertTrue(res.body().contains("'The other view'"));
		res = send("/update");
		// Without ZK ids, ZK:SELF is taken as a view name, so the zul file it names is not found.
		assertEquals(404, res.statusCode());
		assertTrue(res.body().contains("/WEB-INF/zul/ZK:SELF.zul"));
	}

	@Test
	public void commandLifecycleByAnnotationValue() throws Exception {
		type("Bob");
		String answer = click("/save");
		assertTrue(answer, answer.contains("\"Hello Bob\""));
		assertTrue(answer.contains("\"saved\""));
	}

	@Test
	public void commandLifecycleByRequestMapping() throws Exception {
		// Without a trigger there is no binder: the post fails, and its bridge is closed.
		assertEquals(500, send("/update", "dtid", dtid, "pageid", pageid).statusCode());
		type("Ann");
		assertTrue(click("/update").contains("\"Hello Ann\""));
	}

	@Test
	public void failedValidationShowsAndClearsTheMessage() throws Exception {
		type("");
		String answer = click("/save");
		// A failed validation skips the update command, so no greeting appears. The status comes
		// from the controller's validation result.
		assertTrue(answer, answer.contains("\"update: 1 error Name is required, value '' of String\""));
		assertTrue(answer.contains("\"Name is required\""));
		assertFalse(answer.contains("Hello"));
		type("Ann");
		answer = click("/save");
		// After a valid save, the error label's value is set back to empty.
		assertTrue(answer, answer.contains("[{$u:'" + uuid("error") + "'},\"value\",\"\"]"));
	}

	@Test
	public void selectorTemplateSwapsTheApply() throws Exception {
		assertTrue(click("/swap").contains("'Template two'"));
	}

	@Test
	public void zulViewReplacesThePageOrMakesANewOne() throws Exception {
		String answer = click("/other");
		// With a page id, a zul view removes the old window and adds the new content to the same
		// page.
		assertTrue(answer, answer.contains("[\"rm\",[\"" + find(html, "'zul.wnd.Window','(\\w+)'") + "\"]]"));
		assertTrue(answer.contains("\"addChd\",[\"" + pageid + "\""));
		assertTrue(answer.contains("'The other view'"));
		// Without a page id, nothing is removed and the view is still rendered.
		HttpResponse<String> res = send("/other", "dtid", dtid, "triggerid", name, "cmd_0", "onClick", "data_0", "{}");
		assertFalse(res.body(), res.body().contains("\"rm\""));
		assertTrue(res.body().contains("'The other view'"));
	}

	@Test
	public void redirectThroughZkOrSpring() throws Exception {
		// In a ZK post the redirect becomes a client command, with the slash escaped in the JSON.
		assertTrue(click("/away").contains("[\"redirect\",[\"\\/index\""));
		// A plain request gets Spring's own 302.
		HttpResponse<String> res = send("/away");
		assertEquals(302, res.statusCode());
		assertTrue(res.headers().firstValue("Location").get().endsWith("/index"));
	}

	@Test
	public void forwardRunsTheNextHandlerInAFreshBridge() throws Exception {
		assertTrue(click("/relay").contains("'Template two'"));
	}

	@Test
	public void triggerEventAndAccessors() throws Exception {
		// The status must end with the trigger uuid, page id and desktop id that the test posted.
		String where = " on " + name + " in " + pageid + " of " + dtid;
		assertTrue(click("/event").contains("\"MouseEvent onClick" + where + "\""));
		type("Ann");
		assertTrue(zk("/event", "onChange", "{}").contains("\"InputEvent onChange 'Ann'" + where + "\""));
		assertTrue(zk("/event", "onChanging", "{\"value\":\"An\"}").contains("\"InputEvent onChanging 'An'" + where + "\""));
		// With no cmd_0 there is no trigger event.
		assertTrue(send("/event", "dtid", dtid, "pageid", pageid, "triggerid", name).body().contains("\"no event\""));
		HttpResponse<String> res = send("/event", "dtid", dtid, "pageid", pageid, "triggerid", name, "cmd_0", "onFoo", "data_0", "{}");
		assertEquals(500, res.statusCode());
		// An unknown command name makes the event lookup fail with a server error.
		assertTrue(res.body().contains("UiException: Not supported yet! [onFoo]"));
	}

	@Test
	public void annotationsResolveArgumentsAndNotify() throws Exception {
		type("Bob");
		click("/save");
		type("");
		click("/save");
		// @ZKVariable("name") reads the view model, which kept its value; @ZKVariable greeting,
		// @ZKSelector List and @ZKSelector main (by parameter name) resolve; @ZKNotifyChange loads it.
		String answer = click("/inspect");
		assertTrue(answer, answer.contains("\"name 'Bob', greeting 'Hello Bob', 4 labels in main\""));
	}

	@Test
	public void concurrentPostsOfOneSessionEachCloseTheirBridge() throws Exception {
		List<CompletableFuture<HttpResponse<String>>> posts = new ArrayList<>();
		// Twenty posts of one session run at once, and each answer must still be a ZK command
		// script.
		for (int i = 0; i < 20; i++)
			posts.add(sendAsync("/event", "dtid", dtid, "pageid", pageid, "triggerid", name, "cmd_0", "onClick", "data_0", "{}"));
		for (CompletableFuture<HttpResponse<String>> post : posts)
			assertTrue(post.get().body(), post.get().body().startsWith("zAu.doCmds("));
		// Afterwards, ZK's own change requests must still get empty answers, which type asserts.
		for (int i = 0; i < 4; i++)
			type("Ann");
	}
}
