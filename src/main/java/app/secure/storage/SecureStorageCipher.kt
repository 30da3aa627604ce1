/*
 * Packs many unrelated roles into one class whose four untyped fields are reread according to
 * kind, which each constructor fixes: AES-GCM storage ciphers whose key is kept protected in
 * shared preferences (kinds 6 and 7), a one-shot store initialiser guarded by a mutex and a
 * deferred (kind 1), a message consumer (kind 2), migration result callbacks (kinds 4 and 5), a
 * text-with-spans builder (kind 9), a binary message channel (kind 10) and a tunnel-state helper
 * (kind 0). Most methods cast the fields to the types their own role stored, so calling one on an
 * instance built for another role fails with a cast exception. In the cipher roles a constructor
 * loads or creates the key, then encrypt and decrypt share one Cipher and exchange data as a
 * 12-byte IV followed by the ciphertext.
 */
package app.secure.storage

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.VpnService
import android.text.SpannableString
import android.text.style.LocaleSpan
import android.text.style.TtsSpan
import android.text.style.URLSpan
import android.util.Base64
import android.util.Log
import app.tunnel.TunnelControl
import base.MessageCounter
import collection.SmallSet
import common.Holder
import io.flutter.embedding.engine.FlutterJNI
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.IncomingReplyHandler
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.view.AccessibilityBridge
import java.io.File
import java.io.Serializable
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.Key
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.util.Collections
import java.util.Locale
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import keystore.KeyWrapper
import keystore.LogSink
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.amnezia.awg.backend.GoBackend
import org.amnezia.awg.backend.GoBackend.VpnService as GoBackendVpnService
import securestorage.MigrationBackup
import securestorage.MigrationSession
import securestorage.ResultCallback
import securestorage.SecureStorage
import securestorage.StorageOptions
import store.ActorCompletion
import store.CompletionListener
import store.InitTasksBlock
import store.MessageConsumer
import store.PersistentStore
import store.StoreState

/**
 * Shared holder for several small roles; [kind] selects which role an instance plays
 * and the same fields are reused by every role.
 */
class SecureStorageCipher : ResultCallback {
    companion object {
        private const val TAG = "FlutterSecureStorage"
        /**
         * The prefix is joined to "AES" in kind 7 and to "B" in kind 6 to name the two preferences
         * entries that hold the protected keys, so both kinds can share one preferences file
         * without clashing.
         */
        private const val ELEMENT_PREFERENCES_KEY_PREFIX = "VGhpcyBpcyB0aGUga2V5IGZvciBhIHNlY3VyZSBzdG9yYWdlIEFFUyBLZXkK"
        private const val AES_GCM_NO_PADDING = "AES/GCM/NoPadding"
    }

    // region Properties
    /**
     * Role selector
     */
    @JvmField
    val kind: Int
    /**
     * Name of the shared preferences file in the cipher roles
     */
    @JvmField
    var preferencesName: Any? = null
    /**
     * AES/GCM cipher in the cipher roles
     */
    @JvmField
    var rsaCipher: Any? = null
    /**
     * Random number generator in the cipher roles
     */
    @JvmField
    var secureRandom: Any? = null
    /**
     * AES key in the cipher roles
     */
    @JvmField
    var aesKey: Any? = null
    // endregion Properties

    /**
     * Keeps the application context, its package name and a handler for [context]
     */
    constructor(context: Context) {
        // Kind 0 keeps the application context in rsaCipher and its package name in
        // preferencesName, so they do not tie up the passed context; isTunnelRunning and
        // preStartTunnelService read secureRandom as the TunnelServiceController built here.
        kind = 0
        val applicationContext = context.applicationContext
        rsaCipher = applicationContext
        preferencesName = applicationContext.packageName
        secureRandom = TunnelServiceController(context)
        aesKey = LinkedHashMap<Any?, Any?>()
    }

    /**
     * Sets up the shared preferences, cipher, and AES key
     */
    @Throws(Exception::class)
    constructor(
        context: Context,
        keyCipher: KeyWrapper,
        options: StorageOptions
    ) {
        // Kind 7 looks for the "AES" entry; when it is missing this is the first use, so a fresh
        // 16-byte (AES-128) key is generated, wrapped by keyCipher and saved Base64-encoded, and
        // the early return skips the unwrap below.
        kind = 7
        preferencesName = options.preferencesName()
        // Random source for keys and IVs
        val random = SecureRandom()
        secureRandom = random

        // Read the stored key from shared preferences
        val preferences = context.getSharedPreferences(preferencesName as String?, Context.MODE_PRIVATE)
        val preferencesEditor = preferences.edit()

        // Extract the wrapped key from preferences
        val aesKeyEncoded = preferences.getString("AES" + ELEMENT_PREFERENCES_KEY_PREFIX, null)
        // One AES/GCM Cipher serves both branches; encrypt and decrypt re-init it with a new spec
        // on each call, so it keeps no per-message state between calls.
        rsaCipher = Cipher.getInstance(AES_GCM_NO_PADDING)

        if (aesKeyEncoded == null) {
            // Create key
            val key = ByteArray(16)
            random.nextBytes(key)

            val aesKey = SecretKeySpec(key, "AES")
            this.aesKey = aesKey

            // Wrap and save
            val wrappedKey: ByteArray? = keyCipher.wrap(aesKey)
            preferencesEditor.putString("AES" + ELEMENT_PREFERENCES_KEY_PREFIX, Base64.encodeToString(wrappedKey, Base64.DEFAULT))
            // apply() writes asynchronously, so the new key is usable in memory at once even
            // before the entry reaches disk.
            preferencesEditor.apply()
            return
        }
        // Retrieve aesKey from storage
        aesKey = keyCipher.unwrap(Base64.decode(aesKeyEncoded, Base64.DEFAULT))
    }

    /**
     * Sets up the message consumer, its queue, and a completion hook on the scope's job
     */
    constructor(scope: CoroutineScope, onComplete: CompletionListener, consumeMessage: MessageConsumer) {
        // The unlimited channel means sends to the queue never suspend; when the scope carries a
        // Job, ActorCompletion is registered through invokeOnCompletion, which runs it when the
        // job completes, fails or is cancelled, while a scope without a Job gets no hook.
        kind = 2
        rsaCipher = scope
        preferencesName = consumeMessage
        secureRandom = Channel<Any?>(Channel.UNLIMITED)
        aesKey = MessageCounter(5)
        val job = scope.coroutineContext[Job]
        if (job != null) {
            val handler = ActorCompletion(onComplete, this)
            job.invokeOnCompletion(handler)
        }
    }

    /**
     * Sets up the shared preferences, cipher, and AES key
     */
    @Throws(
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    constructor(context: Context, cipher: Cipher?, options: StorageOptions) {
        // Unlike kind 7, kind 6 uses a 32-byte (AES-256) key stored under "B" and protects it with
        // a plain Cipher.doFinal instead of a wrapper, so the passed cipher must already be
        // initialised to encrypt when no key exists yet and to decrypt when one does.
        kind = 6
        preferencesName = options.preferencesName()
        // Random source for keys and IVs
        val random = SecureRandom()
        secureRandom = random

        val keyCipher = cipher ?: Cipher.getInstance(AES_GCM_NO_PADDING)

        // Read the stored key from shared preferences
        val preferences = context.getSharedPreferences(preferencesName as String?, Context.MODE_PRIVATE)

        // Extract the wrapped key from preferences
        val aesKeyEncoded = preferences.getString("B" + ELEMENT_PREFERENCES_KEY_PREFIX, null)

        val aesKey: SecretKeySpec
        // No stored entry means first use: a random key is generated, its encrypted form is saved
        // Base64-encoded, and the clear bytes are used directly in this session.
        if (aesKeyEncoded == null) {
            // Create the key
            val uncipheredKey = ByteArray(32)
            random.nextBytes(uncipheredKey)
            aesKey = SecretKeySpec(uncipheredKey, "AES")

            // Encrypt and save
            val wrappedKey: ByteArray? = keyCipher.doFinal(uncipheredKey)
            val preferencesEditor: SharedPreferences.Editor = preferences.edit()
            preferencesEditor.putString("B" + ELEMENT_PREFERENCES_KEY_PREFIX, Base64.encodeToString(wrappedKey, Base64.DEFAULT))
            preferencesEditor.apply()
        } else {
            // Retrieve aesKey from storage
            val encryptedKeyB64: ByteArray? = Base64.decode(aesKeyEncoded, Base64.DEFAULT)
            // doFinal returns the clear key bytes, and their length decides the AES key size of
            // the resulting SecretKeySpec.
            val clearKey = keyCipher.doFinal(encryptedKeyB64)
            aesKey = SecretKeySpec(clearKey, "AES")
        }
        this.aesKey = aesKey
        // The data cipher is a separate instance from the key cipher, so the encrypt and decrypt
        // init calls never change the state of the cipher passed in.
        rsaCipher = Cipher.getInstance(AES_GCM_NO_PADDING)
    }

    /**
     * Creates an instance for [kind]; every kind but 8 starts with an empty set and two components
     */
    constructor(kind: Int) {
        // Every kind except 8 gets an empty HashSet in rsaCipher and two SharedComponent objects
        // in preferencesName and secureRandom; kind 8 leaves all four fields null.
        this.kind = kind
        if (kind != 8) {
            val first = SharedComponent(15)
            val second = SharedComponent(14)
            rsaCipher = HashSet<Any?>()
            preferencesName = first
            secureRandom = second
        }
    }

    /**
     * Message channel over [messenger] named [name], optionally bound to [taskQueue]
     */
    constructor(messenger: BinaryMessenger?, name: String?, codec: StandardMessageCodec?, taskQueue: SharedComponent?) {
        // aesKey holds the optional task queue, and setMessageHandler chooses the messenger
        // overload depending on whether it is null.
        kind = 10
        rsaCipher = messenger
        preferencesName = name
        secureRandom = codec
        aesKey = taskQueue
    }

    /**
     * One-time initialisation of [store] that runs [initTasks] first
     */
    constructor(store: PersistentStore, initTasks: List<*>) {
        // The deferred in preferencesName marks that initialisation finished and the Mutex in
        // rsaCipher serialises first runs; toList copies initTasks, so later changes to the
        // caller's list do not change which tasks run.
        kind = 1
        aesKey = store
        rsaCipher = Mutex()
        val didRun = CompletableDeferred<Unit>()
        preferencesName = didRun
        secureRandom = initTasks.toList()
    }

    constructor(text: String?, attributes: List<AccessibilityBridge.StringAttribute>?, url: String?, locale: String?) {
        // Kind 9 only stores the text, its attributes, the URL and the locale tag, which
        // toSpannableString reads back.
        kind = 9
        preferencesName = text
        rsaCipher = attributes
        aesKey = url
        secureRandom = locale
    }

    /**
     * Reports the end of a data migration to [callback]
     */
    constructor(storage: SecureStorage?, callback: ResultCallback?, algorithms: Holder?, change: String?) {
        // Kind 5 keeps the storage, the outer callback, the algorithm holder and the change
        // description that onError puts in its message.
        kind = 5
        aesKey = storage
        rsaCipher = callback
        secureRandom = algorithms
        preferencesName = change
    }

    /**
     * Finishes a biometric migration once the second authentication succeeded
     */
    constructor(session: MigrationSession?, cipher: Cipher?, items: HashMap<*, *>?, oldCipher: SecureStorageCipher?) {
        // secureRandom holds the cipher being replaced; onSuccess deletes its stored key in the
        // last migration step.
        kind = 4
        aesKey = session
        rsaCipher = cipher
        preferencesName = items
        secureRandom = oldCipher
    }

    /**
     * Builds the text with its attribute, URL and locale spans
     */
    fun toSpannableString(): SpannableString? {
        // A null text yields null, so no attribute, URL or locale span is built.
        if (preferencesName as String? == null) {
            return null
        }
        val string = SpannableString(preferencesName as String)
        val attributes = rsaCipher as List<*>?
        if (attributes != null) {
            @Suppress("UNCHECKED_CAST")
            for (attribute in attributes as List<AccessibilityBridge.StringAttribute>) {
                // Ordinal 0 gets a verbatim TtsSpan, ordinal 1 is read as a locale attribute, and
                // every other type is skipped; for example a type-1 attribute with locale "fr"
                // over characters 2 to 5 gets a French LocaleSpan on exactly that range.
                val type = attribute.type.ordinal
                if (type != 0) {
                    if (type != 1) {
                        continue
                    }
                    // The cast assumes that attributes with ordinal 1 are LocaleStringAttribute
                    // instances; any other class there throws a ClassCastException.
                    val locale = Locale.forLanguageTag((attribute as AccessibilityBridge.LocaleStringAttribute).locale)
                    string.setSpan(LocaleSpan(locale), attribute.start, attribute.end, 0)
                    continue
                }
                string.setSpan(TtsSpan.Builder<TtsSpan.Builder<*>>("android.type.verbatim").build(), attribute.start, attribute.end, 0)
            }
        }
        val url = aesKey as String?
        if (url != null && url.isNotEmpty()) {
            // The URL span covers the whole text, from 0 to its length; a null or empty URL adds
            // none.
            string.setSpan(URLSpan(aesKey as String?), 0, (preferencesName as String).length, 0)
        }
        val localeTag = secureRandom as String?
        if (localeTag != null && localeTag.isNotEmpty()) {
            // The whole-text locale span is added after the per-attribute spans, so both can cover
            // the same characters.
            val locale = Locale.forLanguageTag(secureRandom as String)
            string.setSpan(LocaleSpan(locale), 0, (preferencesName as String).length, 0)
        }
        return string
    }

    /**
     * Decrypts [input], made of a 12-byte IV followed by the ciphertext
     */
    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class
    )
    /**
     * For a 40-byte input, bytes 0 to 11 are the IV and bytes 12 to 39 go to doFinal, which checks
     * the 128-bit tag at their end, leaving 12 bytes of plaintext; an input under 12 bytes makes
     * the first arraycopy throw, and a tag mismatch throws AEADBadTagException, a
     * BadPaddingException.
     */
    fun decrypt(input: ByteArray): ByteArray {
        val iv = ByteArray(12)
        System.arraycopy(input, 0, iv, 0, iv.size)
        val spec = GCMParameterSpec(128, iv)

        val encryptedSize = input.size - iv.size
        val encryptedBytes = ByteArray(encryptedSize)
        System.arraycopy(input, iv.size, encryptedBytes, 0, encryptedSize)

        val cipher = rsaCipher as Cipher
        // init runs on every call because GCM needs this message's own IV; the key must be the one
        // stored when the data was encrypted, or the tag check fails.
        cipher.init(Cipher.DECRYPT_MODE, aesKey as Key?, spec)
        return cipher.doFinal(encryptedBytes)
    }

    /**
     * Removes the stored key from the shared preferences
     */
    fun deleteKey(context: Context) {
        // Kind 6 stored its key under "B" and every other kind under "AES", so the entry removed
        // follows kind; the key already loaded in memory is left untouched.
        when (kind) {
            6 -> context.getSharedPreferences(preferencesName as String?, Context.MODE_PRIVATE).edit()
                .remove("B" + ELEMENT_PREFERENCES_KEY_PREFIX).apply()
            else -> context.getSharedPreferences(preferencesName as String?, Context.MODE_PRIVATE).edit()
                .remove("AES" + ELEMENT_PREFERENCES_KEY_PREFIX).apply()
        }
    }

    /**
     * Reads the initial data, running the init tasks under the coordinator lock when there are any
     */
    suspend fun runInitTasks() {
        // With tasks present, the read runs as an InitTasksBlock under the store coordinator's
        // lock; without tasks the data is read directly. Either way, the result then replaces the
        // store's cached state.
        val store = aesKey as PersistentStore
        val data: StoreState
        val tasks = secureRandom as List<*>?
        if (tasks != null && !tasks.isEmpty()) {
            data = store.coordinator().lock(InitTasksBlock(store, this, null)) as StoreState
        } else {
            data = PersistentStore.readData(store, false) as StoreState
        }
        (aesKey as PersistentStore).cache.update(data)
    }

    /**
     * Encrypts [input] and returns the 12-byte IV followed by the ciphertext
     */
    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class
    )
    /**
     * Each call draws a fresh 12-byte IV because GCM must never reuse an IV with the same key; the
     * output is IV, then ciphertext with its 16-byte tag, so 5 input bytes give 12 + 5 + 16 = 33
     * output bytes, the layout decrypt expects.
     */
    fun encrypt(input: ByteArray): ByteArray {
        val iv = ByteArray(12)
        (secureRandom as SecureRandom).nextBytes(iv)

        val spec = GCMParameterSpec(128, iv)
        val cipher = rsaCipher as Cipher
        cipher.init(Cipher.ENCRYPT_MODE, aesKey as Key?, spec)
        val encryptedData: ByteArray = cipher.doFinal(input)
        val output = ByteArray(iv.size + encryptedData.size)
        System.arraycopy(iv, 0, output, 0, iv.size)
        System.arraycopy(encryptedData, 0, output, iv.size, encryptedData.size)

        return output
    }

    /**
     * Location of the Flutter native library in the app's "lib" directory
     */
    fun flutterLibraryFile(context: Context): File {
        // mapLibraryName turns "flutter" into the platform file name, libflutter.so on Android,
        // and getDir with mode 0 (private) creates the app_lib directory when needed.
        val s = System.mapLibraryName("flutter")
        return File(context.getDir("lib", 0), s)
    }

    /**
     * Whether the tunnel is up, some tunnel is running, or the status flag is set
     */
    fun isTunnelRunning(): Boolean {
        // runCatching turns any exception from the backend lookups into false. The tunnel counts
        // as active when the backend's current tunnel is the controller's tunnel or, failing that,
        // when any current tunnel exists; the one-name set only serves as a non-empty marker.
        val manager = secureRandom as TunnelServiceController
        var running = true
        val active = runCatching {
            val backend = manager.backend()
            val tunnel = manager.tunnel as SharedComponent?
            if ((backend as GoBackend).currentTunnel !== tunnel) {
                val current = manager.backend() as GoBackend
                val names: Set<String> = if (current.currentTunnel != null) {
                    val set = SmallSet<String>(0)
                    set.add("lumora")
                    set
                } else {
                    Collections.emptySet()
                }
                !names.isEmpty()
            } else {
                true
            }
        }.getOrDefault(false)
        // When no tunnel is active the result falls back to TunnelControl.running: with no current
        // tunnel, running false gives false and running true gives true.
        if (!active) {
            // The queue is read before the status flag
            TunnelControl.startQueue
            if (!TunnelControl.running) {
                running = false
            }
        }
        return running
    }

    /**
     * Formats the message and forwards it to the engine when a log sink is attached
     */
    fun log(format: String, vararg args: Any?) {
        // Locale.US keeps number formatting the same on every device locale; the message is built
        // even without a sink, so a bad format string throws either way.
        val message = String.format(Locale.US, format, *args)
        if (aesKey as LogSink? != null) {
            FlutterJNI.a(message)
        }
    }

    /**
     * Runs the initialisation once; later calls return as soon as it has completed
     */
    suspend fun runIfNeeded() {
        // The first check skips the lock once initialisation is done; the second, taken under the
        // lock, stops a caller that waited on the mutex from running the tasks again.
        @Suppress("UNCHECKED_CAST")
        if ((preferencesName as CompletableDeferred<Unit>).isCompleted) {
            return
        }
        (rsaCipher as Mutex).withLock {
            @Suppress("UNCHECKED_CAST")
            if ((preferencesName as CompletableDeferred<Unit>).isCompleted) {
                return
            }
            // If runInitTasks throws, the deferred stays incomplete and withLock releases the
            // mutex, so the next call retries from the start.
            runInitTasks()
            @Suppress("UNCHECKED_CAST")
            (preferencesName as CompletableDeferred<Unit>).complete(Unit)
        }
    }

    override fun onSuccess(result: Any?) {
        when (kind) {
            4 -> {
                // Kind 4 runs its steps in order: re-encrypt the items with the new cipher, delete
                // the backup, save the algorithm markers, and then delete the old key. Because the
                // backup is deleted only after encryptAll returns, a failed encryption leaves it
                // in place, and any exception, including a null items map at the !! below, is
                // passed to callback.onError.
                checkNotNull(result)
                val items = preferencesName as HashMap<*, *>?
                val session = aesKey as MigrationSession
                val callback = session.callback
                val storage = session.storage
                try {
                    Log.d(TAG, "Step 4/8: Initializing current biometric cipher...")
                    val algorithms = session.algorithms
                    val preferences = session.preferences
                    val context = storage.context
                    val newCipher = storage.cipherFactory.createCipher(storage.context, rsaCipher as Cipher?)
                    if (items!!.isEmpty()) {
                        Log.i(TAG, "Step 5/8: No data to encrypt, skipping...")
                    } else {
                        Log.d(TAG, "Step 5/8: Encrypting all data with current biometric cipher...")
                        SecureStorage.encryptAll(items, preferences, newCipher)
                    }
                    Log.d(TAG, "Step 6/8: Deleting backup after successful re-encryption...")
                    MigrationBackup.delete(preferences, session.backupKeys, algorithms, storage.options.keyPrefix)
                    Log.d(TAG, "Step 7/8: Updating algorithm markers to current...")
                    storage.saveAlgorithms(algorithms)
                    Log.d(TAG, "Step 8/8: Deleting old biometric AES key from Android KeyStore...")
                    if (storage.cipherFactory.usesKeyStore()) {
                        try {
                            // A failure while deleting either old key is only logged, so the
                            // migration still completes; the old cipher's deleteKey removes the
                            // preferences entry chosen by its own kind.
                            storage.cipherFactory.keyCipher(context).deleteKey()
                            (secureRandom as SecureStorageCipher).deleteKey(context)
                            Log.d(TAG, "Old key deleted from KeyStore")
                        } catch (e: Exception) {
                            Log.w(TAG, "Failed to delete old key from KeyStore (may not exist)", e)
                        }
                    }
                    // Swapping storageCipher last means the storage keeps its old cipher until
                    // every earlier step has succeeded.
                    storage.storageCipher = newCipher
                    Log.i(TAG, "Biometric\u2192Biometric migration WITH BACKUP completed! Data now uses new biometric cipher.")
                    Log.i(TAG, "Migrated ${items.size} data items with new biometric algorithm.")
                    callback.onSuccess(null)
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to complete migration after second authentication", e)
                    callback.onError(e)
                }
            }
            else -> {
                // Kind 5 and any other kind simply forward success to the stored callback with a
                // null result.
                Log.i(TAG, "Data migration completed successfully!")
                (rsaCipher as ResultCallback).onSuccess(null)
            }
        }
    }

    /**
     * Sends [message] on the channel; [reply] receives the answer when given
     */
    fun send(message: Serializable?, reply: BasicMessageChannel.Reply?) {
        (rsaCipher as BinaryMessenger).send(
            preferencesName as String?,
            (secureRandom as StandardMessageCodec).encodeMessage(message),
            if (reply == null) null else IncomingReplyHandler(0, this, reply)
        )
    }

    override fun onError(e: Exception) {
        when (kind) {
            4 -> {
                // A failed second authentication cancels the migration and wraps the cause for the
                // session's callback, and nothing is re-encrypted or deleted.
                Log.e(TAG, "Second biometric authentication failed for migration", e)
                (aesKey as MigrationSession).callback
                    .onError(Exception("Migration cancelled: Second biometric authentication failed", e))
            }
            else -> {
                val callback = rsaCipher as ResultCallback?
                Log.e(TAG, "Data migration failed: ${e.message}", e)
                val storage = aesKey as SecureStorage
                // With resetOnError, all data is deleted and the outcome goes to the same
                // callback; otherwise the error names the algorithm change, and a null callback
                // makes the !! throw a NullPointerException.
                if (storage.options.resetOnError) {
                    Log.w(TAG, "resetOnError is enabled. Deleting all data as fallback...")
                    storage.deleteAll(secureRandom as Holder?, callback)
                } else {
                    Log.e(TAG, "Set resetOnError=true to automatically delete data after migration failure.")
                    val message = "Migration failed after algorithm change (${preferencesName as String?}). Enable resetOnError=true or call deleteAll()."
                    callback!!.onError(Exception(message, e))
                }
            }
        }
    }

    /**
     * Registers [handler] for the channel, or clears it when null
     */
    fun setMessageHandler(handler: BasicMessageChannel.MessageHandler?) {
        // The handler is wrapped in a Holder together with this instance, and passing null
        // unregisters the channel name; with a task queue, the three-argument overload binds
        // delivery to that queue.
        val name = preferencesName as String?
        val messenger = rsaCipher as BinaryMessenger
        val taskQueue = aesKey as SharedComponent?
        if (taskQueue != null) {
            messenger.setMessageHandler(name, if (handler != null) Holder(this, handler, 27, false) else null, taskQueue)
            return
        }
        messenger.setMessageHandler(name, if (handler != null) Holder(this, handler, 27, false) else null)
    }

    /**
     * Starts the tunnel service early when VPN permission is already granted
     */
    fun preStartTunnelService() {
        val manager = secureRandom as TunnelServiceController
        val context = manager.context as Context
        // VpnService.prepare returns null only when the app already holds VPN consent, so the
        // service is started only then; a start failure, such as a background-start restriction,
        // is logged and not rethrown.
        if (VpnService.prepare(context) == null) {
            val failure = runCatching {
                context.startService(Intent(manager.context as Context, GoBackendVpnService::class.java))
            }.exceptionOrNull()
            if (failure != null) {
                Log.w("LumoraTunnel", "could not pre-start the tunnel service: " + failure.message)
            }
        }
    }
}
