/*
 * Sends two POST requests to /user/check-mobile on the replacement server. The first is built and
 * signed by the app's HttpRequest and must come back with success true. The second is written by
 * hand with a made-up secret and must be answered with status 200 and the secret error "mismatch".
 * setUp calls AppHost.install before each test, so both requests go to the same server.
 */
package lending.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorleno.api.ApiCallback;
import com.dorleno.api.ApiResponse;
import com.dorleno.api.HttpHelper;
import com.dorleno.api.HttpRequest;
import com.dorleno.host.AppHost;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The replacement server checks each request's secret with the rule of the app's libHaoCrypto. */
@RunWith(RobolectricTestRunner.class)
public class SecretTest {

    @Before
    public void setUp() {
        AppHost.install();
    }

    @Test
    public void appSignedRequestPassesAndForgedOneIsRefused() throws Exception {
        // Signed by the app, a null param among them (sent as "", signed as "null").
        final JSONObject[] answer = new JSONObject[1];
        HttpRequest.create().setMethod("POST").addParam("phone", "13912345678").addParam("keyword", null)
                .setUrl("/user/check-mobile").execute(JSONObject.class, new ApiCallback() {
                    @Override
                    public void onResponse(ApiResponse response) {
                        answer[0] = (JSONObject) response.getData();
                    }
                });
        // The answer arrives only through the callback, so the assertion needs AppHost.idle to
        // report that answer[0] was set within 10000 ms.
        assertTrue(AppHost.idle(() -> answer[0] != null, 10000));
        // The whole JSON answer is the assertion message, so a failure shows what the server
        // replied.
        assertTrue(answer[0].toString(), answer[0].getBoolean("success"));

        Map<String, Object> params = new LinkedHashMap<>();
        params.put("phone", "13912345678");
        // Only the value after secret= in the built query is swapped, so this body differs from
        // one the app would sign in its secret alone.
        String forged = HttpHelper.buildQuery(params).replaceAll("secret=\\w+", "secret=0123456789abcdef0123456789abcdef");
        // A plain HttpURLConnection skips HttpRequest, so the body leaves exactly as forged.
        HttpURLConnection c = (HttpURLConnection) new URL("https://www.app.example/user/check-mobile").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(forged.getBytes(StandardCharsets.UTF_8));
        }
        // A refused secret still gets status 200, and the refusal is read from errors.secret in
        // the JSON body.
        assertEquals(200, c.getResponseCode());
        JSONObject refused = new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        assertEquals("mismatch", refused.getJSONObject("errors").getJSONArray("secret").getString(0));
    }
}
