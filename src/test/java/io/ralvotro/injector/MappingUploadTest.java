package io.ralvotro.injector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import io.ralvotro.injector.util.BuildOption;
import io.ralvotro.injector.util.FileUtil;
import io.ralvotro.injector.util.MappingUploader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MappingUploadTest {
    private static final String MAPPING = "com.example.app.MainActivity -> a.b:\n    int load(java.lang.String) -> a\n";

    private HttpServer server;
    private Map<String, String> received = new HashMap<>();
    private byte[] body;

    @Before
    public void startServer() throws Exception {
        BuildOption.init();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            received.put("path", exchange.getRequestURI().getPath());
            received.put("Content-Type", exchange.getRequestHeaders().getFirst("Content-Type"));
            received.put("Content-Encoding", exchange.getRequestHeaders().getFirst("Content-Encoding"));
            body = FileUtil.readAll(exchange.getRequestBody());
            byte[] answer = "stored".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(201, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        BuildOption.uploadServer = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
        // MapUploadAction reads app/build below the working directory, as the plugin does.
        FileUtil.deleteDirectory("app");
    }

    /** Runs the upload the way Gradle runs it for app:assembleRelease. */
    private void assembleRelease() {
        Project root = ProjectBuilder.builder().build();
        Project app = ProjectBuilder.builder().withName("app").withParent(root).build();
        Task task = app.getTasks().create("assembleRelease");
        BuildType release = new BuildType();
        release.typeName = "release";
        new MapUploadAction(release, new Flavor()).doAction(task);
        task.getActions().forEach(action -> action.execute(task));
    }

    private File mappingFile(String folder) throws Exception {
        File mapping = new File(folder + "/mapping.txt");
        mapping.getParentFile().mkdirs();
        Files.write(mapping.toPath(), MAPPING.getBytes(StandardCharsets.UTF_8));
        return mapping;
    }

    @Test
    public void theMappingFileIsPostedWithTheProjectKeyAndVersion() throws Exception {
        mappingFile("app/build/outputs/mapping/release");
        BuildOption.PROJECT_KEY = "demo-key";
        BuildOption.appVersion = "1.0";
        assembleRelease();
        assertEquals("/api/upload/map", received.get("path"));
        assertEquals("multipart/form-data;boundary=*****", received.get("Content-Type"));
        String text = new String(body, StandardCharsets.UTF_8);
        assertTrue(text, text.contains("name=\"project_key\"\r\n\r\ndemo-key\r\n"));
        assertTrue(text, text.contains("name=\"appversion\"\r\n\r\n1.0\r\n"));
        assertTrue(text, text.contains("name=\"file_dir\"; filename=\"mapping.txt\""));
        assertTrue(text, text.contains("\r\n\r\n" + MAPPING + "\r\n--*****--\r\n"));
    }

    @Test
    public void r8BuildsReadTheMappingOneFolderDeeper() throws Exception {
        BuildOption.isR8 = true;
        mappingFile("app/build/outputs/mapping/r8/release");
        assembleRelease();
        assertTrue(new String(body, StandardCharsets.UTF_8).contains(MAPPING));
    }

    @Test
    public void aTrailingSlashOnTheServerIsDropped() {
        Project project = ProjectBuilder.builder().build();
        project.getExtensions().getExtraProperties().set("IMQAMapUploadServer", "http://127.0.0.1:1/");
        new JavacAction("app").initProperty(project);
        assertEquals("http://127.0.0.1:1", BuildOption.uploadServer);
    }

    @Test
    public void postJsonSendsTheEscapedObjectGzippedAndReportsTheStatus() throws Exception {
        Map<String, String> json = new HashMap<>();
        json.put("note", "say \"hi\" \\ bye");
        String response = MappingUploader.postJson(BuildOption.uploadServer + "/api/event", new HashMap<String, String>(), json);
        assertEquals("[status : 201] stored", response);
        assertEquals("gzip", received.get("Content-Encoding"));
        String sent = new String(FileUtil.readAll(new GZIPInputStream(new ByteArrayInputStream(body))), StandardCharsets.UTF_8);
        assertEquals("{\"note\":\"say \\\"hi\\\" \\\\ bye\"}", sent);
    }
}
