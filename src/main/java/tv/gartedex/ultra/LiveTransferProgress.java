/*
 * A Media3 TransferListener that counts network payload bytes and records, on the elapsedRealtime
 * clock, when the first and latest of them arrived. The atomic fields let another thread read them
 * while loading runs.
 */
package tv.gartedex.ultra;

import android.os.SystemClock;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;

import java.util.concurrent.atomic.AtomicLong;

final class LiveTransferProgress implements TransferListener {
    final AtomicLong bytes = new AtomicLong();
    final AtomicLong firstByteAt = new AtomicLong();
    final AtomicLong lastByteAt = new AtomicLong();

    @Override
    public void onTransferInitializing(DataSource source, DataSpec dataSpec, boolean isNetwork) {}

    @Override
    public void onTransferStart(DataSource source, DataSpec dataSpec, boolean isNetwork) {
        // Opening a transfer does not count as received data; only payload bytes do.
    }

    @Override
    public void onBytesTransferred(DataSource source, DataSpec dataSpec,
                                   boolean isNetwork, int bytesTransferred) {
        // Non-network reads and zero counts are ignored. firstByteAt is set only once, by
        // compareAndSet from 0.
        if (!isNetwork || bytesTransferred <= 0) return;
        long now = SystemClock.elapsedRealtime();
        firstByteAt.compareAndSet(0L, now);
        lastByteAt.set(now);
        bytes.addAndGet(bytesTransferred);
    }

    @Override
    public void onTransferEnd(DataSource source, DataSpec dataSpec, boolean isNetwork) {}
}
