/*
 * Runnable whose job is chosen by kind, with target as its only state, so one class carries many
 * unrelated jobs for handlers and executors. The jobs include delivering the current snapshot to a
 * listener and shutting down the engine service. They also send delayed lifecycle pause and stop
 * events, watch a tunnel until its first handshake, and finish a callback. Others drain a serial
 * executor one task at a time and prefetch fonts through the engine's JNI object.
 */
package app.tunnel;

import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import ir.velmetec.velmetec.tunnel.engine.singbox.SingBoxService;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import org.amnezia.awg.backend.GoBackend;

import callback.ResultCallback2;
import concurrent.SerialExecutor;
import engine.InitTask;
import function.Transform;
import widget.PopupController;

public final class TaskRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public TaskRunnable(int index, Object target) {
        this.kind = index;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            // Hands the listener whatever snapshot is current when the task runs, which may be
            // newer than the one current at posting.
            case 0 -> ((Transform) target).apply(SnapshotBus.snapshot);
            case 1 -> {
                SingBoxService svc = (SingBoxService) target;
                // The engine is stopped before the service stops itself.
                svc.stopEngine();
                svc.stopSelf();
            }
            case 2 -> {
                // Sends the pending pause and stop events once the counters are back at zero.
                ProcessLifecycleOwner owner = (ProcessLifecycleOwner) target;
                LifecycleRegistry registry = owner.registry;
                if (owner.resumedCounter == 0) {
                    owner.pauseSent = true;
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
                }
                // In this path ON_STOP also requires pauseSent, so stop follows a pause.
                if (owner.startedCounter == 0 && owner.pauseSent) {
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
                    owner.stopSent = true;
                }
            }
            case 3 -> {
                // Polls the tunnel once a second until the first handshake or until the tunnel is gone.
                // -3: no active tunnel, -2: config could not be read or parsed, -1: no handshake field.
                GoBackend tm = (GoBackend) target;
                while (!Thread.currentThread().isInterrupted()) {
                    // The handle is read again on every pass, so the loop notices within about a
                    // second when the tunnel is gone (-1).
                    int handle = tm.currentTunnelHandle;
                    long handshake;
                    if (handle == -1) {
                        handshake = -3L;
                    } else {
                        String config = GoBackend.awgGetConfig(handle);
                        if (config == null) {
                            Log.e("AmneziaWG/GoBackend", "Failed to get tunnel config");
                            handshake = -2L;
                        } else {
                            handshake = -1L;
                            boolean found = false;
                            for (String line : config.split("\\n")) {
                                if (line.startsWith("last_handshake_time_sec=")) {
                                    found = true;
                                    try {
                                        // 24 is the length of the key prefix, so
                                        // last_handshake_time_sec=42 parses to 42 and ends the
                                        // loop.
                                        handshake = Long.parseLong(line.substring(24));
                                    } catch (NumberFormatException e) {
                                        Log.e("AmneziaWG/GoBackend", "Failed to parse last_handshake_time_sec");
                                        handshake = -2L;
                                    }
                                    break;
                                }
                            }
                            if (!found) {
                                Log.e("AmneziaWG/GoBackend", "Failed to get last_handshake_time_sec");
                            }
                        }
                    }
                    if (handshake == -3L) {
                        Log.d("AmneziaWG/GoBackend", "Tunnel is no longer active, stopping status job");
                        break;
                    }
                    // A value of 0 and the -1 and -2 codes all wait a second and try again. Only a
                    // positive value, a vanished tunnel or an interrupt ends the loop.
                    if (handshake == 0L) {
                        try {
                            Thread.sleep(1000L);
                        } catch (InterruptedException e) {
                            // Restoring the interrupt flag lets the while condition end the loop
                            // on its next check instead of losing the interrupt.
                            Thread.currentThread().interrupt();
                        }
                    } else if (handshake > 0L) {
                        break;
                    } else {
                        try {
                            Thread.sleep(1000L);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                    }
                }
                // Cleared on every exit path: a handshake, a vanished tunnel or an interrupt.
                tm.statusJob = null;
            }
            case 4 -> ((ResultCallback2) target).finish();
            case 5 -> ((io.flutter.plugin.platform.j_2) target).c(false);
            case 6 -> {
                SerialExecutor dispatcher = (SerialExecutor) target;
                Executor ex = dispatcher.executor;
                ConcurrentLinkedQueue q = dispatcher.queue;
                AtomicBoolean busy = dispatcher.running;
                // Only one runner at a time gets past this flag. A runner that loses the race
                // returns at once and leaves the task to the runner that holds the flag.
                if (busy.compareAndSet(false, true)) {
                    try {
                        Runnable runnable = (Runnable) q.poll();
                        if (runnable != null) {
                            runnable.run();
                        }
                    } finally {
                        // Resetting in finally keeps the queue moving even if a task throws.
                        // Checking the queue after the reset picks up tasks added while this
                        // runner was busy, and each runner handles at most one task.
                        busy.set(false);
                        if (!q.isEmpty()) {
                            ex.execute(new TaskRunnable(6, dispatcher));
                        }
                    }
                }
            }
            case 7 -> ((InitTask) target).owner.flutterJNI.prefetchDefaultFontManager();
            default -> ((PopupController) target).getClass();
        }
    }
}
