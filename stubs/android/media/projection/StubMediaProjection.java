/*
 * Stand-in for the device's screen-capture service (not part of the app): the media-projection
 * token that the system's consent dialog returns. Put into the consent result with
 * consentResult(), MediaProjectionManager.getMediaProjection turns it into a working
 * MediaProjection whose virtual displays Robolectric's display manager creates.
 */
package android.media.projection;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.RemoteException;
import java.util.ArrayList;
import java.util.List;

public class StubMediaProjection extends IMediaProjection.Stub {
    private final List<IMediaProjectionCallback> callbacks = new ArrayList<>();
    private boolean valid = true;

    /** The data Intent that the consent activity returns with RESULT_OK. */
    public static Intent consentResult() {
        return new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new StubMediaProjection().asBinder());
    }

    @Override public void start(IMediaProjectionCallback callback) { callbacks.add(callback); }

    @Override public void stop() throws RemoteException {
        if (!valid) return;
        valid = false;
        for (IMediaProjectionCallback c : new ArrayList<>(callbacks)) c.onStop();
    }

    @Override public boolean canProjectAudio() { return true; }
    @Override public boolean canProjectVideo() { return true; }
    @Override public boolean canProjectSecureVideo() { return false; }
    @Override public int applyVirtualDisplayFlags(int flags) { return flags; }
    @Override public void registerCallback(IMediaProjectionCallback callback) { callbacks.add(callback); }
    @Override public void unregisterCallback(IMediaProjectionCallback callback) { callbacks.remove(callback); }
    @Override public ActivityOptions.LaunchCookie getLaunchCookie() { return null; }
    @Override public int getTaskId() { return -1; }
    @Override public void setLaunchCookie(ActivityOptions.LaunchCookie cookie) {}
    @Override public void setTaskId(int id) {}
    @Override public boolean isValid() { return valid; }
    @Override public void notifyVirtualDisplayCreated(int displayId) {}
}
