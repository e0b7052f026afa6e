package br.eltaza;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

/**
 * UpdateService — Foreground Service de progresso de download.
 *
 * Como funciona:
 *   1. Este service mostra uma notificação com progresso (0-100%)
 *   2. Intents com ACTION_PROGRESS trazem EXTRA_PERCENT + EXTRA_TEXT
 *   3. onStartCommand() recebe o Intent e atualiza a notificação
 *   4. ACTION_STOP tira o service do foreground e o encerra
 *
 * Canal de notificação: CHANNEL_ID = "mu_update_progress"
 * Importância: IMPORTANCE_LOW (sem som, só exibe na barra de status)
 */
public class UpdateService extends Service {
    private static final String TAG = "UpdateService";

    // Chave do EXTRA do Intent com o percentual (0-100)
    public static final String EXTRA_PERCENT = "percent";
    // Chave do EXTRA do Intent com o texto do status
    public static final String EXTRA_TEXT = "text";

    // ID do canal de notificação (compartilhado com NotificationHelper)
    public static final String CHANNEL_ID = "mu_update_progress";
    // ID da notificação (fixo, a notificação é reutilizada/atualizada)
    public static final int NOTIF_ID = 9001;

    // NotificationManager do sistema
    private NotificationManager mNotifMgr;
    // Builder da notificação (mantido entre atualizações de progresso)
    private Notification.Builder mBuilder;

    // Ação de início (no onStartCommand só registra log)
    public static final String ACTION_START = "br.eltaza.UPDATE_START";
    // Ação para parar o service e remover a notificação
    public static final String ACTION_STOP = "br.eltaza.UPDATE_STOP";
    // Ação para atualizar o progresso (percent + text extras)
    public static final String ACTION_PROGRESS = "br.eltaza.UPDATE_PROGRESS";

    /**
     * onCreate: chamado quando o service é criado.
     * Inicializa o NotificationManager, cria o canal e tenta entrar em
     * foreground com a notificação base.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        mNotifMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        createChannel();
        mBuilder = makeBuilder();
        try {
            // If startForeground throws, the service keeps running without foreground status.
            // Progress updates are still posted under NOTIF_ID by updateProgress.
            startForeground(NOTIF_ID, mBuilder.build());
            Log.i(TAG, "Service created + foreground started");
        } catch (Exception e) {
            Log.w(TAG, "startForeground failed in onCreate: " + e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "Service destroyed");
        super.onDestroy();
    }

    /**
     * onStartCommand: recebe Intents (start, progress, stop).
     *
     * ACTION_START: nada a fazer (service já está rodando com startForeground).
     * ACTION_PROGRESS: atualiza barra de progresso e texto da notificação.
     * ACTION_STOP: para o foreground e chama stopSelf().
     *
     * Retorna START_NOT_STICKY → se o OS matar o service, NÃO recria
     * automaticamente.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no action or extras, so the service stops itself instead of
        // holding an empty progress notification.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        String action = intent.getAction();
        // An intent with no action is treated as a start, which only logs.
        if (action == null) action = ACTION_START;

        // Actions other than the three constants match no case and fall through to
        // START_NOT_STICKY without changing anything.
        switch (action) {
            case ACTION_PROGRESS:
                // The percent is not clamped, and a missing extra gives 0. Any value of 100 or
                // more takes the completion branch in updateProgress.
                int percent = intent.getIntExtra(EXTRA_PERCENT, 0);
                String text = intent.getStringExtra(EXTRA_TEXT);
                if (text == null) text = "Downloading…";
                updateProgress(percent, text);
                break;
            case ACTION_STOP:
                Log.i(TAG, "Download finished — stopping service");
                // Progress notifications reuse the foreground NOTIF_ID. So when foreground was
                // entered, this also removes an "Update complete!" notification posted just
                // before.
                stopForeground(true); // remove notificação
                stopSelf();
                break;
            case ACTION_START:
                // Service já está rodando em foreground desde o onCreate() — nada a fazer.
                Log.i(TAG, "ACTION_START received (foreground already active)");
                break;
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null; // não é bound service, só foreground service
    }

    // ---------- Canal de Notificação (Android 8+) ----------

    /**
     * Cria o NotificationChannel necessário para o Foreground Service (Android 8+).
     * IMPORTANCE_LOW = sem som, só exibe na barra de status.
     * Guarded por SDK_INT >= O porque canais só existem a partir do Android 8.
     */
    private void createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = NotificationHelper.createProgressChannel();
            NotificationHelper.setChannelDescription(channel);
            NotificationHelper.disableSound(channel);
            NotificationHelper.disableVibration(channel);
            NotificationHelper.hideBadge(channel);
            // Once a channel ID exists, the system keeps the user's settings for it. Importance
            // and sound changes made above take effect only where the channel did not exist yet.
            mNotifMgr.createNotificationChannel(channel);
        }
    }

    /**
     * Cria o Notification.Builder base.
     * - Título: "Astra Play"
     * - Texto: "Baixando atualização…"
     * - Ícone: download (android default)
     * - Ongoing: sim (não pode ser removida pelo usuário enquanto download rola)
     * - Progress: 0-100
     * - Tap action: abre o app (launch intent do pacote)
     */
    private Notification.Builder makeBuilder() {
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 a notification needs a channel, so the builder carries CHANNEL_ID from
            // NotificationHelper.
            b = NotificationHelper.createDownloadBuilder(this);
        } else {
            b = new Notification.Builder(this);
        }

        // Tap na notificação → abre o app.
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        PendingIntent pi = null;
        // This is null when the package has no launcher activity. The notification then has no tap
        // action.
        if (launch != null) {
            // Request code 0 with FLAG_UPDATE_CURRENT makes a later call replace the extras of the
            // same PendingIntent rather than create another one.
            int piFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            pi = PendingIntent.getActivity(this, 0, launch, piFlags);
        }

        b.setContentTitle("Astra Play")
         .setContentText("Baixando atualização…")
         .setSmallIcon(android.R.drawable.stat_sys_download)
         .setOngoing(true)              // não pode ser removida pelo usuário
         .setOnlyAlertOnce(true)        // não faz som a cada update
         .setProgress(100, 0, false)    // barra de progresso 0%
         .setCategory(Notification.CATEGORY_PROGRESS);

        if (pi != null) b.setContentIntent(pi);
        return b;
    }

    // ---------- Atualização de progresso ----------

    /**
     * Atualiza a barra de progresso e o texto da notificação existente.
     * Chamado de ACTION_PROGRESS.
     * Se o percent chegou a 100, muda o ícone para "done" e remove o ongoing.
     */
    private void updateProgress(int percent, String text) {
        // mBuilder is normally set in onCreate. This covers a call that arrives without it.
        if (mBuilder == null) mBuilder = makeBuilder();

        // For example, text "Downloading…" with percent 42 shows "Downloading… — 42%".
        String fullText = text + " — " + percent + "%";
        mBuilder.setProgress(100, percent, false)
                .setContentText(fullText);

        // The builder is kept between calls, so after this branch the done icon and non-ongoing
        // state stay. A later update below 100 changes only the bar and the text.
        if (percent >= 100) {
            // Download concluído — muda ícone para "done", remove ongoing, zera progresso
            mBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setContentText("Update complete!")
                    .setOngoing(false)
                    .setProgress(0, 0, false);
        }

        Notification n = mBuilder.build();
        // Using the same ID as startForeground replaces the foreground notification instead of
        // adding a second one.
        mNotifMgr.notify(NOTIF_ID, n); // atualiza a notificação existente
    }
}
