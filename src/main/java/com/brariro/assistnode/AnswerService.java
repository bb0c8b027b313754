package com.brariro.assistnode;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

/**
 * Vordergrunddienst, der läuft, solange der Kern an einer Antwort arbeitet.
 * Gestartet und gestoppt wird er von „App".
 */
public final class AnswerService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every start command, so each call re-posts the busy notification under the
        // same id.
        startForeground(App.NOTIF_BUSY, App.get().busyNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        // Not sticky: a service killed by the system stays stopped until App starts it again.
        return START_NOT_STICKY;
    }

    // Das Zeitlimit des Vordergrunddienstes ist erreicht: der Dienst beendet sich.
    @Override
    public void onTimeout(int startId, int fgsType) {
        stopSelf();
    }
}
