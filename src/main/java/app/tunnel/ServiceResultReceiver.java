/*
 * Turns service reply codes into tunnel results for TunnelControl. Code 1 marks the tunnel running
 * and queues a connected result. Code 2 marks it stopped and queues a failure carrying the
 * bundle's message or a fixed default. Code 3 marks it stopped and queues a disconnected result.
 * Any other code is ignored.
 */
package app.tunnel;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import app.result.DisconnectedResult;

import java.util.concurrent.ArrayBlockingQueue;

public final class ServiceResultReceiver extends ResultReceiver {
    @Override // android.os.ResultReceiver
    public final void onReceiveResult(int i, Bundle bundle) {
        String string;
        if (i == 1) {
            TunnelControl.running = true;
            // The queues hold one item, so offer drops this result if an earlier one has not been
            // taken.
            TunnelControl.startQueue.offer(ConnectedResult.INSTANCE);
        } else if (i == 2) {
            TunnelControl.running = false;
            ArrayBlockingQueue arrayBlockingQueue = TunnelControl.startQueue;
            // A missing bundle and a missing message both fall back to the default text.
            if (bundle == null || (string = bundle.getString("ir.velmetec.tunnel.MESSAGE")) == null) {
                string = "اتصال برقرار نشد.";
            }
            arrayBlockingQueue.offer(new FailedResult(string));
        } else if (i == 3) {
            TunnelControl.running = false;
            TunnelControl.stopQueue.offer(DisconnectedResult.INSTANCE);
        }
    }

    public ServiceResultReceiver(Handler handler) {
        super(handler);
    }
}
