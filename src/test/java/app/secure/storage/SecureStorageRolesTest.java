/*
 * Robolectric tests for further roles of SecureStorageCipher, each chosen by its constructor
 * arguments: an init-task runner over a PersistentStore, an actor tied to a coroutine scope, a
 * message channel on a BinaryMessenger, a builder of spanned accessibility text, and a holder that
 * finds the Flutter library and writes log lines. Each test drives a single role and checks only
 * what that role visibly does.
 */
package app.secure.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.LocaleSpan;
import android.text.style.TtsSpan;
import android.text.style.URLSpan;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.view.AccessibilityBridge;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CancellationException;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;
import kotlinx.coroutines.channels.Channel;
import store.MessageConsumer;
import store.PersistentStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SecureStorageRolesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void runIfNeededRunsInitTasksOnceAndCachesData() throws Exception {
        File file = new File(context.getFilesDir(), "store.txt");
        // The file starts at v1, and only the init task changes it to v2.
        Files.writeString(file.toPath(), "v1");
        PersistentStore store = new PersistentStore(file);
        // A one-element array lets the lambda count runs, since it cannot assign to a local int.
        int[] runs = {0};
        // The task rewrites the file, so a cached v2 proves the data was read after the tasks ran.
        Runnable migrate = () -> {
            runs[0]++;
            try {
                Files.writeString(file.toPath(), "v2");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        };
        SecureStorageCipher init = new SecureStorageCipher(store, List.of(migrate));
        // The second pass must find the tasks already done and skip them, which leaves runs at 1.
        for (int i = 0; i < 2; i++) {
            // runBlocking with an empty context runs the suspend call on this thread and returns
            // only when it completes. k is the continuation handed to runIfNeeded.
            BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, k) -> init.runIfNeeded(k));
        }
        assertEquals(1, runs[0]);
        assertEquals("v2", store.cache.current.value());
    }

    @Test
    public void actorCompletionHookRunsWhenScopeJobEnds() {
        // The Job has no parent, so cancelling it ends only this scope.
        Job job = JobKt.Job(null);
        List<Throwable> causes = new ArrayList<>();
        // The completion hook collects its causes into the list. An empty consumer is enough here
        // because nothing is ever sent.
        SecureStorageCipher actor = new SecureStorageCipher(CoroutineScopeKt.CoroutineScope(job), causes::add, new MessageConsumer() { });
        assertTrue(causes.isEmpty());
        // The asserts right after this call show that the hook has run with a
        // CancellationException and that the channel held in secureRandom is closed for sending.
        job.cancel(null);
        assertTrue(causes.get(0) instanceof CancellationException);
        assertTrue(((Channel<?>) actor.secureRandom).isClosedForSend());
    }

    @Test
    public void messageChannelSendsAndRegistersHandler() {
        BinaryMessenger messenger = new BinaryMessenger();
        StandardMessageCodec codec = StandardMessageCodec.INSTANCE;
        // The Dart side replies got plus the decoded message, encoded with the same codec.
        messenger.dartHandlers.put("vault/log", (message, reply) -> reply.reply(codec.encodeMessage("got " + codec.decodeMessage(message))));
        SecureStorageCipher channel = new SecureStorageCipher(messenger, "vault/log", codec, null);
        List<Object> replies = new ArrayList<>();
        // The reply comes back decoded, so replies receives the string got hello.
        channel.send("hello", replies::add);
        // The Java handler gets the decoded message and its reply is encoded on the way back, so
        // the Dart callback decodes echo ping.
        channel.setMessageHandler((message, reply) -> reply.reply("echo " + message));
        messenger.dartSend("vault/log", codec.encodeMessage("ping"), r -> replies.add(codec.decodeMessage(r)));
        channel.setMessageHandler(null);
        // With the handler removed, a Dart message gets a null reply, which is added as null
        // without decoding.
        messenger.dartSend("vault/log", codec.encodeMessage("ping"), r -> replies.add(r));
        // Replies may be posted to the main looper; idling it delivers them before the assert.
        ShadowLooper.idleMainLooper();
        assertEquals(java.util.Arrays.asList("got hello", "echo ping", null), replies);
    }

    @Test
    public void spannedTextCarriesAttributeUrlAndLocaleSpans() {
        AccessibilityBridge.StringAttribute spell = new AccessibilityBridge.StringAttribute();
        spell.start = 0;
        spell.end = 3;
        // SPELLOUT covers characters 0 to 3, the word VPN.
        spell.type = AccessibilityBridge.StringAttributeType.SPELLOUT;
        AccessibilityBridge.LocaleStringAttribute locale = new AccessibilityBridge.LocaleStringAttribute();
        locale.start = 4;
        locale.end = 8;
        locale.type = AccessibilityBridge.StringAttributeType.LOCALE;
        // The locale attribute covers characters 4 to 8, the word link.
        locale.locale = "fa-IR";
        // The text is 8 characters long, and the last argument applies a locale to the whole
        // string.
        SpannableString text = new SecureStorageCipher("VPN link", List.of(spell, locale), "https://example.org", "en-US").toSpannableString();
        TtsSpan tts = text.getSpans(0, 8, TtsSpan.class)[0];
        assertEquals(0, text.getSpanStart(tts));
        // SPELLOUT becomes a TtsSpan over exactly the attribute's range.
        assertEquals(3, text.getSpanEnd(tts));
        assertEquals("https://example.org", text.getSpans(0, 8, URLSpan.class)[0].getURL());
        List<String> locales = new ArrayList<>();
        for (LocaleSpan span : text.getSpans(0, 8, LocaleSpan.class)) {
            locales.add(span.getLocale().toLanguageTag() + "@" + text.getSpanStart(span) + "-" + text.getSpanEnd(span));
        }
        // getSpans returns the attribute's fa-IR span first and the whole-text en-US span over 0
        // to 8 second.
        assertEquals(List.of("fa-IR@4-8", "en-US@0-8"), locales);
        // All-null input gives null rather than an empty text. The cast picks the List overload,
        // because a bare null would be ambiguous between constructors.
        assertNull(new SecureStorageCipher(null, (List<AccessibilityBridge.StringAttribute>) null, null, null).toSpannableString());
    }

    @Test
    public void libraryFileAndLogFormatWithUsLocale() {
        SecureStorageCipher holder = new SecureStorageCipher(8);
        // getDir names the private directory app_lib, and libflutter.so is expected inside it.
        assertEquals(new File(context.getDir("lib", 0), "libflutter.so"), holder.flutterLibraryFile(context));
        Locale saved = Locale.getDefault();
        // Under a German default, %.1f would give 1,5. Expecting 1.5 shows that log formats with a
        // fixed US locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            holder.aesKey = new keystore.LogSink() { };
            holder.log("took %.1f ms", 1.5);
        } finally {
            // Restores the default so later tests are unaffected.
            Locale.setDefault(saved);
        }
        // The message is written under the tag flutter.
        assertEquals("took 1.5 ms", ShadowLog.getLogsForTag("flutter").get(0).msg);
    }
}
