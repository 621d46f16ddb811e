/* Stand-in for the assistant app's voice service, with the members the module resolves. */
package com.xiaomi.voiceassistant;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class VoiceService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    void B0(Intent intent, String query, boolean a, boolean b, boolean c, boolean d, String from,
            nk1.b callback) {
    }
}
