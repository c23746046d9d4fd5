/*
 * Tests PortalStorageService: multipart upload with the thread's token, upload-info and login-info
 * lookups, temporary files on disk, and downloads over HTTP. The upload case lists the tmpFile
 * folder under the test classpath root before and after each attempt, to show that no staged
 * folder is left behind, even when the upload fails. The download case runs a real JDK HttpServer
 * on a free loopback port instead of using the mock server.
 */
package com.elrotec.sso;

import com.elrotec.sso.domain.model.SsoStorageVO;
import com.elrotec.sso.holder.OdinTokenHolder;
import com.elrotec.sso.service.PortalStorageService;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Objects;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.util.StreamUtils;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.startsWith;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.content;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.header;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.jsonPath;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;

class PortalStorageServiceTest extends PortalTestSupport {

    @Autowired
    PortalStorageService portalStorageService;

    /**
     * A 5-byte text file named a.txt, shared by both upload attempts.
     */
    private final MockMultipartFile file = new MockMultipartFile("file", "a.txt", "text/plain",
        "hello".getBytes(StandardCharsets.UTF_8));

    @Test
    void upload() throws Exception {
        // Snapshot taken before any upload, so later comparisons catch leftover folders.
        String[] staged = stagedFolders();
        loginAsAnn();
        // loginAsAnn queues getInfo ahead of this call, so the user is looked up before the file
        // is posted. The upload must carry t1 as Authorization and a multipart body holding the
        // original filename and the file bytes.
        portal.expect(requestTo("http://portal/common/upload"))
            .andExpect(header("Authorization", "t1"))
            .andExpect(header("Content-Type", startsWith("multipart/form-data")))
            .andExpect(content().string(containsString("filename=\"a.txt\"")))
            .andExpect(content().string(containsString("hello")))
            .andRespond(withSuccess("{\"code\":200,\"fileId\":5,\"url\":\"http://portal/f/5\",\"fileName\":\"a.txt\"}",
                MediaType.APPLICATION_JSON));
        // For the second upload, with no token on the thread, the lookup posts an empty body and
        // gets 401. This is expected to end in a RuntimeException before any file is sent.
        expectTokenCall("/sso/token/getInfo", "", "{\"code\":401}");

        // fileId 5 and the url are read from the top level of the portal answer, not from a data
        // field.
        SsoStorageVO vo = portalStorageService.upload(file).get();
        assertEquals(5L, vo.getFileId());
        assertEquals("http://portal/f/5", vo.getUrl());
        assertArrayEquals(staged, stagedFolders());

        OdinTokenHolder.clearToken();
        assertThrows(RuntimeException.class, () -> portalStorageService.upload(file));
        assertArrayEquals(staged, stagedFolders());
        portal.verify();
    }

    @Test
    void uploadInfoAndLoginInfo() {
        // getUploadInfo posts the id as JSON. getLoginInfo posts a numeric timestamp and reads
        // token and uploadUrl from the data field.
        portal.expect(requestTo("http://portal/common/getUploadInfo"))
            .andExpect(jsonPath("$.fileId").value(5))
            .andRespond(withSuccess("{\"code\":200,\"fileId\":5,\"fileName\":\"a.txt\"}", MediaType.APPLICATION_JSON));
        portal.expect(requestTo("http://portal/common/getLoginInfo"))
            .andExpect(jsonPath("$.timestamp").isNumber())
            .andRespond(withSuccess("{\"code\":200,\"data\":{\"token\":\"u1\",\"uploadUrl\":\"http://portal/up\"}}",
                MediaType.APPLICATION_JSON));
        // A 404 code is expected to give an empty Optional rather than an exception.
        portal.expect(requestTo("http://portal/common/getUploadInfo"))
            .andRespond(withSuccess("{\"code\":404}", MediaType.APPLICATION_JSON));

        assertEquals("a.txt", portalStorageService.getUploadInfo(5L).get().getFileName());
        assertEquals("u1", portalStorageService.getLoginInfo().get().getToken());
        assertFalse(portalStorageService.getUploadInfo(6L).isPresent());
        portal.verify();
    }

    @Test
    void tmpFiles() throws Exception {
        // A name with ../ segments is expected to be cut to its last part. The file must land as
        // b.txt in a per-call folder directly under tmpFile, not above it.
        String saved = portalStorageService.saveTmpFile("../../b.txt", new ByteArrayInputStream(new byte[] {1, 2}));
        Path path = Paths.get(saved);
        assertEquals("b.txt", path.getFileName().toString());
        assertEquals("tmpFile", path.getParent().getParent().getFileName().toString());
        assertArrayEquals(new byte[] {1, 2}, Files.readAllBytes(path));

        // Deleting by path is expected to remove the per-call folder as well as the file.
        assertTrue(portalStorageService.deleteTmpFileWithPath(saved));
        assertFalse(Files.exists(path.getParent()));
    }

    @Test
    void download() throws Exception {
        // Port 0 lets the OS pick a free port. The handler answers 200 with the 5 bytes of hello.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/f", exchange -> {
            exchange.sendResponseHeaders(200, 5);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("hello".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        String url = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/f";
        try (InputStream in = portalStorageService.download(url)) {
            assertEquals("hello", StreamUtils.copyToString(in, StandardCharsets.UTF_8));
        } finally {
            // Stopped in finally, so a failed assertion does not leave the server running.
            server.stop(0);
        }
        // A non-HTTP scheme such as ftp is expected to be refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> portalStorageService.download("ftp://portal/f"));
    }

    /**
     * Lists the tmpFile folder under the classpath root and sorts the names, so two snapshots
     * compare element by element.
     */
    private String[] stagedFolders() {
        String root = Objects.requireNonNull(getClass().getResource("/")).getPath();
        String[] names = new File(root, "tmpFile").list();
        // File.list gives null when the folder does not exist, which counts as no staged folders.
        names = names == null ? new String[0] : names;
        Arrays.sort(names);
        return names;
    }
}
