/*
 * Delivers one received data chunk to a remote network listener as a runnable task. When the
 * repeater's bInputStreamListener flag is off, the chunk goes out as a progress event through
 * onDataReceived. When it is on, the chunk is appended to a parcelable input stream kept on the
 * repeater and shared by these tasks.
 */
package anetwork.channel.entity;

import android.os.RemoteException;

import anet.channel.a.a;

import anetwork.channel.aidl.DefaultProgressEvent;
import anetwork.channel.aidl.ParcelableNetworkListener;
import anetwork.channel.aidl.adapter.ParcelableInputStreamImpl;

class Repeater$2 implements Runnable {
    final Repeater repeater;

    final a byteArray;
    final int total;
    final int index;
    final ParcelableNetworkListener listener;

    Repeater$2(Repeater repeater, final a byteArray, final int total, final int index, final ParcelableNetworkListener listener) {
        super();
        this.repeater = repeater;
        this.byteArray = byteArray;
        this.total = total;
        this.index = index;
        this.listener = listener;
    }

    public void run() {
        if (!this.repeater.bInputStreamListener) {
            DefaultProgressEvent event = new DefaultProgressEvent();
            event.setSize(this.byteArray.c());
            event.setTotal(this.total);
            event.setDesc("");
            event.setIndex(this.index);
            event.setBytedata(this.byteArray.a());
            try {
                // A RemoteException is only printed, so this chunk is dropped without a retry.
                this.listener.onDataReceived(event);
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }
        } else {
            try {
                // The stream is created lazily and handed to the listener on the first chunk.
                if (this.repeater.inputStream == null) {
                    this.repeater.inputStream = new ParcelableInputStreamImpl();
                    // The stream is set up with the repeater's config and the total before
                    // anything is written to it.
                    this.repeater.inputStream.init(this.repeater.config, this.total);
                    this.repeater.inputStream.write(this.byteArray);
                    // The first chunk is written before the listener gets the stream.
                    this.listener.onInputStreamGet(this.repeater.inputStream);
                } else {
                    this.repeater.inputStream.write(this.byteArray);
                }
            } catch (Exception ex) {
                // Any failure here closes the shared stream if it exists, and close errors are
                // ignored.
                if (this.repeater.inputStream != null) {
                    try {
                        this.repeater.inputStream.close();
                    } catch (RemoteException ignored) {
                    }
                }
            }
        }
    }
}
