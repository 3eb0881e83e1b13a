// Stand-in for the audio API beyond its programs: clips, their audio, and the analytics sessions' upload.
package stubs.backend;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Endpoints (a clip is one of the stored program's clips):
 * GET  /v1/content/programs/{slug}/clips/{clipId}         the clip
 * GET  /v1/content/programs/{slug}/clips/{clipId}/access  {accessToken, audioUrl, authReason, partnerToken}
 * GET  /audio/{slug}/{clipId}.wav                         the clip's audio: silence as long as the clip,
 *                                                         streamed at the pace it plays (BackendStub)
 * POST /v1/analytics/session                              a JSON array of sessions, signed in the header
 *                                                         X-Hash: HMAC-SHA256 under the key (system property
 *                                                         stub.audio.key, default "local") of the elements
 *                                                         joined, as lowercase hex; kept when it matches,
 *                                                         else 400
 */
public final class AudioStub {
    private static final Pattern CLIP = Pattern.compile("/v1/content/programs/([a-z0-9-]+)/clips/([A-Za-z0-9-]+)(/access)?");
    private static final Pattern AUDIO = Pattern.compile("/audio/([a-z0-9-]+)/([A-Za-z0-9-]+)\\.wav");
    static final int SAMPLE_RATE = 8000;

    private final ContentStore store;
    private final List<String> sessions = new CopyOnWriteArrayList<>();

    AudioStub(ContentStore store) {
        this.store = store;
    }

    /** The sessions uploaded so far, each as the JSON the app sent. */
    public List<String> sessions() {
        return sessions;
    }

    /** {status, content type, body}; null when not a path of this stand-in. */
    String[] answer(String method, String path, String hash, String body, String base) {
        if (method.equals("POST") && path.equals("/v1/analytics/session")) {
            List<String> events = elements(body);
            if (hash == null || !hash.equals(sign(String.join("", events)))) return new String[] {"400", "text/plain", "bad hash"};
            sessions.addAll(events);
            return new String[] {"200", "application/json", "{}"};
        }
        Matcher m = CLIP.matcher(path);
        if (!method.equals("GET") || !m.matches()) return null;
        String clip = clip(m.group(1), m.group(2));
        if (clip == null) return new String[] {"404", "text/plain", "not found"};
        if (m.group(3) == null) return new String[] {"200", "application/json", clip.replace("{{base}}", base)};
        return new String[] {"200", "application/json", "{\"accessToken\":null,\"audioUrl\":\"" + base + "/audio/" + m.group(1) + "/"
                + m.group(2) + ".wav\",\"authReason\":null,\"partnerToken\":null}"};
    }

    /** The clip's audio as a WAV file (8 kHz, 8 bits, mono); null when not an audio path or no such clip. */
    byte[] audio(String path) {
        Matcher m = AUDIO.matcher(path);
        String clip = m.matches() ? clip(m.group(1), m.group(2)) : null;
        if (clip == null) return null;
        Matcher seconds = Pattern.compile("\"durationSeconds\"\\s*:\\s*([0-9.]+)").matcher(clip);
        int samples = (int) (SAMPLE_RATE * (seconds.find() ? Double.parseDouble(seconds.group(1)) : 1));
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE)
                .putShort((short) 1).putShort((short) 8).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples);
        ByteArrayOutputStream out = new ByteArrayOutputStream(44 + samples);
        out.writeBytes(header.array());
        byte[] silence = new byte[samples];
        java.util.Arrays.fill(silence, (byte) 0x80);
        out.writeBytes(silence);
        return out.toByteArray();
    }

    /** The clip object of the stored program (clips hold no nested objects); null when there is none. */
    private String clip(String slug, String clipId) {
        String stored = store.get("programs/" + slug);
        if (stored == null) return null;
        // "{{base}}" holds braces: it is set aside while the clip's own are found
        String program = stored.replace("{{base}}", "\u0000");
        Matcher id = Pattern.compile("\"clipId\"\\s*:\\s*\"" + Pattern.quote(clipId) + "\"").matcher(program);
        if (!id.find()) return null;
        return program.substring(program.lastIndexOf('{', id.start()), program.indexOf('}', id.end()) + 1).replace("\u0000", "{{base}}");
    }

    /** The top-level elements of a JSON array, as written. */
    static List<String> elements(String array) {
        List<String> out = new ArrayList<>();
        int depth = 0;
        int start = -1;
        boolean inString = false;
        for (int i = 0; i < array.length(); i++) {
            char c = array.charAt(i);
            if (inString) {
                if (c == '\\') i++;
                else if (c == '"') inString = false;
            } else if (c == '"') {
                inString = true;
            } else if (c == '{' || c == '[') {
                if (depth++ == 1) start = i;
            } else if (c == '}' || c == ']') {
                if (--depth == 1) out.add(array.substring(start, i + 1));
            }
        }
        return out;
    }

    private static String sign(String payload) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(System.getProperty("stub.audio.key", "local").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return HexFormat.of().formatHex(mac.doFinal(payload.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
