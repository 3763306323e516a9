package localserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.torvirex.Camly.service.model.FilterPacks;
import com.torvirex.Camly.service.model.HttpResponse;
import com.torvirex.Camly.service.model.ShopPack;

import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import net.lingala.zip4j.core.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The stand-in server on a free loopback port, read the way the invokers and FilterStorage read it. */
public class LocalServerTest {
    /**
     * Each test gets a fresh directory for the downloaded zip and the unpacked filters, and JUnit
     * deletes it after the test.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private LocalServer server;
    /**
     * Status of the most recent request. call sets it, and tests read it after call or answer, so
     * it only holds for the latest request.
     */
    private int status;

    @Before
    public void setUp() throws Exception {
        server = LocalServer.start(0, new File("stubs/localserver/data"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * method is appended to the server URL as it is, so it may carry a query string. A non-null
     * form makes the request an urlencoded POST, while null leaves it a GET. For status 400 and
     * above the body comes from the error stream, because getInputStream throws for those codes;
     * this is how error envelopes can still be parsed.
     */
    private byte[] call(String method, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getUrl() + method).openConnection();
        if (form != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        status = connection.getResponseCode();
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * type must be an anonymous TypeToken subclass so the generic HttpResponse<T> survives erasure
     * and Gson fills data as T rather than as a map.
     */
    private <T> HttpResponse<T> answer(String method, String form, TypeToken<HttpResponse<T>> type) throws Exception {
        return new Gson().fromJson(new String(call(method, form), StandardCharsets.UTF_8), type.getType());
    }

    @Test
    public void servesTheConfigAndTheShopWhoseFreePackUnpacksWithItsPassword() throws Exception {
        JsonObject config = answer("config.get?t=1", null, new TypeToken<HttpResponse<JsonObject>>() {}).getData();
        assertTrue(config.getAsJsonObject("shopUpdates").get("date").getAsLong() > 0);

        HttpResponse<FilterPacks> shop = answer("shop.list", null, new TypeToken<HttpResponse<FilterPacks>>() {});
        assertNull(shop.getError());
        // The first bundle of the shop list must be free and simple, and its first pack supplies
        // the binary URL.
        FilterPacks.Bundle free = shop.getData().getList().get(0);
        assertTrue(free.isFree() && free.isSimple());
        FilterPacks.Pack pack = free.getPacks().get(0);
        // The binary URL points at this server, so cutting off the server URL prefix leaves the
        // method path that call needs.
        assertTrue(pack.getBinaryUrl().startsWith(server.getUrl()));

        File zip = folder.newFile("pack.zip");
        Files.write(zip.toPath(), call(pack.getBinaryUrl().substring(server.getUrl().length()), null));
        assertEquals(200, status);
        ZipFile zipFile = new ZipFile(zip);
        assertTrue(zipFile.isEncrypted());
        // The zip password is the MD5 of "pack" + id + "cml7" written as 32 lowercase hex digits.
        // For id 7 the hashed text is pack7cml7. BigInteger(1, …) treats the digest as positive,
        // and %032x keeps leading zero digits that a plain toString would drop.
        byte[] md5 = MessageDigest.getInstance("MD5").digest(("pack" + pack.getId() + "cml7").getBytes());
        zipFile.setPassword(String.format("%032x", new BigInteger(1, md5)));
        File dir = folder.newFolder("Filters");
        zipFile.extractAll(dir.getPath());
        // The unpacked folder holds pack.<id>.json. Its cover file and every acv file named by an
        // effect must exist relative to that folder, and its number of filter packs must equal the
        // count the shop gave.
        ShopPack shopPack = new Gson().fromJson(new FileReader(new File(dir, "pack." + pack.getId() + ".json")), ShopPack.class);
        assertTrue(new File(dir, shopPack.getCoverUrl()).isFile());
        assertEquals((int) pack.getCountFilters(), shopPack.getPacks().size());
        for (ShopPack.FilterPack filter : shopPack.getPacks()) {
            for (ShopPack.Effect effect : filter.getEffects()) {
                if (effect.getAcv() != null) assertTrue(new File(dir, effect.getAcv()).isFile());
            }
        }
    }

    @Test
    public void refusesAnUnknownPackAPaidPackWithoutPurchaseAndRemoveBg() throws Exception {
        // An unknown id gives HTTP 404, and the same code inside the error envelope.
        HttpResponse<Object> unknown = answer("pack.get?id=999", null, new TypeToken<HttpResponse<Object>>() {});
        assertEquals(404, status);
        assertEquals(404, unknown.getError().getCode());

        // Pack 102 is paid: a plain get is refused with 403, while mode=try is served with 200.
        call("pack.get?id=102", null);
        assertEquals(403, status);
        call("pack.get?id=102&mode=try", null);
        assertEquals(200, status);

        assertEquals(503, answer("removebg.get", "format=alpha", new TypeToken<HttpResponse<Object>>() {}).getError().getCode());
    }

    @Test
    public void recordsAPostedActionAndRefusesOneWithoutName() throws Exception {
        // The params field is the urlencoded JSON {"a":"1"}, and the server must keep it as that
        // string.
        JsonObject sent = answer("actions.track", "name=screenshot&params=%7B%22a%22%3A%221%22%7D",
                new TypeToken<HttpResponse<JsonObject>>() {}).getData();
        assertTrue(sent.get("status").getAsBoolean());
        // A post without name is refused with 400. Since the list read next holds exactly one
        // entry, the refused post is not recorded.
        assertEquals(400, answer("actions.track", "params=%7B%7D", new TypeToken<HttpResponse<Object>>() {}).getError().getCode());

        // tracks.get lists the requests recorded for the given method. The form of each entry
        // holds the decoded form fields.
        JsonArray tracked = answer("tracks.get?method=actions.track", null, new TypeToken<HttpResponse<JsonArray>>() {}).getData();
        assertEquals(1, tracked.size());
        JsonObject form = tracked.get(0).getAsJsonObject().getAsJsonObject("form");
        assertEquals("screenshot", form.get("name").getAsString());
        assertEquals("{\"a\":\"1\"}", form.get("params").getAsString());
    }
}
