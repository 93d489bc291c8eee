/*
 * Runs the preview server as a separate java process against a temporary copy of the example
 * folder and checks it over HTTP. startServer copies the files, reserves a free loopback port and
 * launches App with the copied templates, messages, webroot and extra folders. It then polls
 * /listing until it answers 200, after which the tests share the static _base and _client, and
 * stopServer destroys the process. The option test starts short-lived processes through run
 * instead. The throttle test needs no server: it drives ThrottledRunnable through a JobScheduler
 * that only queues delayed jobs.
 */
package se.braveto.templates.preview;

import java.io.IOException;
import java.net.CookieManager;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.braveto.identityserver.util.JobScheduler;
import se.braveto.identityserver.util.ThrottledRunnable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Starts the preview server through App.main, in its own JVM on a free loopback port, on a copy of the example
 * input, and checks each of its jobs over HTTP.
 */
class AppTest
{
    @TempDir
    static Path _dir;

    /**
     * Stays null if startServer throws before start(), which is why stopServer checks it.
     */
    private static Process _server;
    /**
     * Scheme, loopback host and port with no trailing slash; every path passed to request starts
     * with its own slash.
     */
    private static String _base;
    /**
     * Has no cookie handler, so the session test's stored variables, kept in its own client, do
     * not reach requests made here.
     */
    private static final HttpClient _client = HttpClient.newHttpClient();

    @BeforeAll
    static void startServer() throws Exception
    {
        // Relative, so it resolves against the test JVM's working directory.
        Path example = Path.of("example");
        try (Stream<Path> files = Files.walk(example))
        {
            // Files.walk yields the root first and each directory before its contents. skip(1)
            // drops the root, and each directory is copied (created empty) before the files inside
            // it.
            for (Path file : files.skip(1).toList())
            {
                // For example, example/templates/a becomes _dir/templates/a; going through
                // toString lets a relative path resolve against _dir.
                Files.copy(file, _dir.resolve(example.relativize(file).toString()));
            }
        }
        int port;
        // Port 0 lets the system pick a free port. The socket is closed before the server starts
        // so that the server can bind the same number.
        try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress()))
        {
            port = socket.getLocalPort();
        }
        _base = "http://127.0.0.1:" + port;
        // The child runs with _dir as working directory. Its standard output goes to server.log so
        // that a failed start can report it.
        _server = app("-t", path("templates"), "-m", path("messages"), "-s", path("webroot"),
                      "-a", path("extra"), "-p", String.valueOf(port))
                .redirectOutput(_dir.resolve("server.log").toFile())
                .start();

        // nanoTime is monotonic, so clock changes cannot stretch or cut the 30-second budget.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        while (true)
        {
            try
            {
                // A non-200 answer is treated like a refused connection and polled again.
                if (get("/listing").statusCode() == 200)
                {
                    return;
                }
            }
            catch (IOException notYetListening)
            {
                // retried below
            }
            // A dead process fails at once instead of waiting out the deadline, and the error
            // carries the server's log.
            if (!_server.isAlive() || System.nanoTime() > deadline)
            {
                throw new AssertionError("Server did not start: " + Files.readString(_dir.resolve("server.log")));
            }
            // With 200 ms between tries, the 30-second budget allows roughly 150 attempts.
            Thread.sleep(200);
        }
    }

    @AfterAll
    static void stopServer() throws InterruptedException
    {
        if (_server != null)
        {
            _server.destroy();
            // The waitFor result is ignored; the run ends even if the process outlives the 10
            // seconds.
            _server.waitFor(10, TimeUnit.SECONDS);
        }
    }

    @Test
    void optionsPrintHelpOrExitOnBadValues() throws Exception
    {
        // run gives "exit:output", so this expects exit code 0 and a first line naming App's full
        // class name.
        assertEquals("0:usage: " + App.class.getName(), run("-h").lines().findFirst().orElseThrow());
        // strip removes the trailing newline; a -t value that is not a directory exits with 1.
        assertEquals("1:Path " + path("no-such-folder") + " is not a directory", run("-t", path("no-such-folder")).strip());
        assertTrue(run("-p", "eighty").startsWith("1:Invalid port provided"));
    }

    @Test
    void listingShowsTemplatesByCategory() throws Exception
    {
        String body = get("/listing").body();

        // These compare exact markup, including the newline and four-space indent, so any
        // whitespace change in the listing output breaks them.
        assertTrue(body.contains("<h2>authenticator</h2>\n<ul>\n    <li><a href=\"/authenticator/html-form/login/index\">"));
        assertTrue(body.contains("<h2>view</h2>\n<ul>\n    <li><a href=\"/views/welcome/index\">"));
        assertTrue(body.contains("<h2>layouts</h2>\n<ul>\n    <li><a href=\"/layouts/header\">"));
        assertTrue(body.contains("<td>_develop</td><td>true</td>"));
    }

    @Test
    void templatesRenderWithMessagesOverridesAndAreas() throws Exception
    {
        String login = "/authenticator/html-form/login/index";

        // The locale query parameter picks the message set for that one request.
        String swedish = get(login + "?locale=sv").body();
        assertTrue(swedish.contains("Override header"));
        assertTrue(swedish.contains("<h1>Logga in</h1>"));
        // a key that Swedish lacks falls back to English; #formValue writes the map's value
        assertTrue(swedish.contains("<label>Username <input name=\"username\" value=\"demo\" ></label>"));

        // A locale without messages of its own renders the English text.
        assertTrue(get(login + "?locale=de").body().contains("<h1>Sign in</h1>"));
        assertTrue(get(login + "?area=blue").body().contains("Blue area header"));
        assertTrue(get("/views/welcome/index?area=core").body().contains("Core header"));
        // A template path with no matching file answers 404 rather than an error page.
        assertEquals(404, get("/views/missing/index").statusCode());
    }

    @Test
    void updateStoresSessionVariablesThatVarsReturns() throws Exception
    {
        HttpClient session = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

        // /update answers 204 with no body. Per the /vars check below, only the
        // underscore-prefixed key is stored.
        assertEquals(204, post(session, "/update", "_locale=sv&key=ignored").statusCode());
        // /vars refuses POST with 405, so _area is never stored, as the JSON below shows.
        assertEquals(405, post(session, "/vars", "_area=blue").statusCode());
        assertEquals("{\"_locale\":\"sv\"}", session.send(request("/vars").build(), HttpResponse.BodyHandlers.ofString()).body());
        // The stored _locale applies with no query parameter, carried by the session cookie that
        // this client's CookieManager keeps.
        assertTrue(session.send(request("/authenticator/html-form/login/index").build(), HttpResponse.BodyHandlers.ofString())
                          .body().contains("<h1>Logga in</h1>"));
    }

    @Test
    void staticFilesComeFromBundledWebrootAndAdditionalRoots() throws Exception
    {
        assertTrue(get("/preview/listing.css").body().startsWith("body {"));
        assertTrue(get("/index.html").body().contains("<a href=\"/listing\">"));
        // Compared whole, including the trailing newline, so the file is served byte for byte.
        assertEquals("header { color: navy; }\n", get("/css/theme.css").body());
    }

    @Test
    void editedMessagesShowOnALaterRequest() throws Exception
    {
        assertTrue(get("/views/welcome/index").body().contains("<p>Welcome</p>"));

        // Rewrites the English welcome messages of the core area in the copy the server reads.
        Files.writeString(_dir.resolve("messages/core/en/views/welcome/messages"), "text=Welcome back\n");

        // The reload happens in the background, so the page is polled every 250 ms. The assertTrue
        // inside the loop fails with its message once 15 seconds have passed.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(15);
        while (!get("/views/welcome/index").body().contains("<p>Welcome back</p>"))
        {
            assertTrue(System.nanoTime() < deadline, "messages were not reloaded");
            Thread.sleep(250);
        }
    }

    /**
     * The reload's throttle, with the scheduler's jobs run in turn: a request that comes while the work runs is run
     * after it, whether the first request runs at once or waits for the window.
     */
    @Test
    void aRequestWhileTheThrottledReloadRunsIsRunAfterIt()
    {
        for (boolean delayFirstExecution : new boolean[] { true, false })
        {
            List<Runnable> jobs = new ArrayList<>();
            // Only delayed jobs are queued; periodic and immediate jobs are dropped. The test
            // therefore runs the queue by hand, and the 2-second window never really elapses.
            JobScheduler scheduler = new JobScheduler()
            {
                public void schedule(Runnable job, Duration delay) { jobs.add(job); }
                public void schedule(Runnable job, Duration initialDelay, Duration period) { }
                public void submit(Runnable job) { }
            };
            // One-element arrays let the lambda change the count and refer to the runnable that is
            // still being built.
            int[] runs = { 0 };
            ThrottledRunnable[] reload = new ThrottledRunnable[1];
            // The first run increments runs to 1 and calls reload again while still inside the
            // work, standing in for a request arriving mid-run. The second run sees 1 and does not
            // recurse.
            reload[0] = new ThrottledRunnable(() -> { if (runs[0]++ == 0) reload[0].run(); }, Duration.ofSeconds(2),
                    delayFirstExecution, scheduler);

            reload[0].run();
            // Jobs queued while a job runs are appended and drained in FIFO order in the same
            // loop.
            while (!jobs.isEmpty())
            {
                jobs.remove(0).run();
            }
            // Exactly 2: the request made during the run was neither dropped nor run twice.
            assertEquals(2, runs[0]);
        }
    }

    private static String path(String name)
    {
        return _dir.resolve(name).toString();
    }

    private static ProcessBuilder app(String... args)
    {
        // Uses the test JVM's own java binary and class path, so App and its dependencies are
        // found without a packaged build.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), App.class.getName()));
        command.addAll(List.of(args));
        return new ProcessBuilder(command).directory(_dir.toFile());
    }

    /**
     * Runs App.main to its end and gives its exit code, a colon and what it printed on standard output.
     */
    private static String run(String... args) throws Exception
    {
        // Standard error is discarded so that only standard output is returned. Output is read to
        // the end before waitFor, so the child cannot block on a full pipe.
        Process process = app(args).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // waitFor returns false on timeout, failing here before exitValue, which would throw on a
        // live process.
        assertTrue(process.waitFor(30, TimeUnit.SECONDS));
        return process.exitValue() + ":" + output;
    }

    private static HttpRequest.Builder request(String path)
    {
        return HttpRequest.newBuilder(URI.create(_base + path));
    }

    private static HttpResponse<String> get(String path) throws IOException, InterruptedException
    {
        return _client.send(request(path).build(), HttpResponse.BodyHandlers.ofString());
    }

    private static HttpResponse<String> post(HttpClient client, String path, String form)
            throws IOException, InterruptedException
    {
        // The form body is sent as given; callers must already have encoded it.
        return client.send(request(path).header("Content-Type", "application/x-www-form-urlencoded")
                                   .POST(HttpRequest.BodyPublishers.ofString(form)).build(),
                           HttpResponse.BodyHandlers.ofString());
    }
}
