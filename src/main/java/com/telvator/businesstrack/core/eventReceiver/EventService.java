/*
 * Receives intents on the service's background worker thread and routes each one to a reporting
 * call based on its action string. Raw JSON events and conversions go to EventSender. Page start
 * and end, app launch, custom events and exceptions go to EventReporter together with the
 * application context. Each branch reads only its own string extras, and an absent extra is passed
 * on as null. JSON parse failures are printed and handled inside their branch, and any other
 * exception from a branch is printed and handed to CrashReporter, so a bad intent does not take
 * down the service.
 */
package com.telvator.businesstrack.core.eventReceiver;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import com.telvator.businesstrack.core.report.EventSender;
import com.telvator.businesstrack.device.CrashReporter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class EventService extends IntentService {
    /**
     * IntentService uses the name given to super to label its worker thread, so the thread here
     * gets an empty name.
     */
    public EventService() {
        super("");
    }

    /**
     * Only delegates, but super.onCreate must stay because IntentService sets up its worker thread
     * there.
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent would throw on getAction and end up in the outer catch, where it is
        // reported like any other failure.
        try {
            String action = intent.getAction();
            // Intents without an action, or with an empty one, are dropped silently, and so are
            // actions that match none of the branches below.
            if (action != null && action.length() > 0) {
                if (action.equals("com.telvator.mobiletrack.eventservice.action.onevent")) {
                    String eventContent = intent.getStringExtra("com.telvator.mobiletrack.eventservice.extra.eventcontent");
                    try {
                        // If the content is not valid JSON, the catch below prints the error and
                        // nothing is sent for this intent.
                        JSONObject eventJO = new JSONObject(eventContent);
                        EventSender.sendEvent(eventJO);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (action.equals("com.telvator.mobiletrack.eventservice.action.conversionevent")) {
                    String conversionId = null;
                    String conversionInfo = null;
                    // Both conversion extras are optional, and each variable stays null when its
                    // key is missing.
                    if (intent.hasExtra("com.telvator.mobiletrack.eventservice.extra.conversion.id")) {
                        conversionId = intent.getStringExtra("com.telvator.mobiletrack.eventservice.extra.conversion.id");
                    }
                    if (intent.hasExtra("com.telvator.mobiletrack.eventservice.extra.conversion.info")) {
                        conversionInfo = intent.getStringExtra("com.telvator.mobiletrack.eventservice.extra.conversion.info");
                    }
                    JSONObject infoJO = null;
                    // TextUtils.isEmpty covers both null and an empty string, so no parse is
                    // attempted then. For example, info "" leaves infoJO null while the id is
                    // still sent.
                    if (!TextUtils.isEmpty(conversionInfo)) {
                        try {
                            infoJO = new JSONObject(conversionInfo);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // The conversion is sent even when the info was missing or failed to parse. In
                    // those cases infoJO is null.
                    EventSender.sendConversion(conversionId, infoJO);
                } else if (action.equals("com.telvator.mobiletrack.eventservice.action.conversionevent_v2")) {
                    // Reads the same extras as the branch above. The only difference is that the
                    // result goes to sendRealTimeEvent instead of sendConversion.
                    String conversionId = null;
                    String conversionInfo = null;
                    if (intent.hasExtra("com.telvator.mobiletrack.eventservice.extra.conversion.id")) {
                        conversionId = intent.getStringExtra("com.telvator.mobiletrack.eventservice.extra.conversion.id");
                    }
                    if (intent.hasExtra("com.telvator.mobiletrack.eventservice.extra.conversion.info")) {
                        conversionInfo = intent.getStringExtra("com.telvator.mobiletrack.eventservice.extra.conversion.info");
                    }
                    JSONObject infoJO = null;
                    if (!TextUtils.isEmpty(conversionInfo)) {
                        try {
                            infoJO = new JSONObject(conversionInfo);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    EventSender.sendRealTimeEvent(conversionId, infoJO);
                } else if (action.equals("com.telvator.mobiletrack.eventservice.action.activity.onresume") ||
                        action.equals("com.telvator.mobiletrack.eventservice.action.app.page.start")) {
                    // Two actions share this handler, and the page name always comes from the
                    // page.name extra, whichever action arrived.
                    String app_key = intent.getStringExtra("com.telvator.mobiletrack.eventservice.extra.appkey");
                    String session_id = intent.getStringExtra("com.telvator.mobiletrack.eventservice.extra.session.id");
                    String activityName = intent.getStringExtra("com.telvator.mobiletrack.eventservice.extra.page.name");
                    // The application context is passed rather than the service itself, so the
                    // reporter holds nothing tied to this short-lived service instance.
                    EventReporter.sendStartEvent(getApplicationContext(), app_key, session_id, activityName);
                } else if (action.equals("com.telvator.mobiletrack.eventservice.action.activity.onpause") ||
                        action.equals("com.telvator.mobiletrack.eventservice.action.app.page.end")) {
                    String app_key = intent.getStringExtra("com.telvator.mobiletrack.eventservice.extra.appkey");
                    String session_id = intent.getStringExtra("com.telvator.mobiletrack.eventservice.extra.session.id");
                    String activityName = intent.getStringExtra("com.telvator.mobiletrack.eventservice.extra.page.name");
                    // Mirrors the start branch with the same three extras and the same two-action
                    // matching.
                    EventReporter.sendEndEvent(getApplicationContext(), app_key, session_id, activityName);
                } else if (action.equals("com.telvator.mobiletrack.eventservice.action.ondestory")) {
                    // nothing is reported on destroy
                } else if (action.equals("com.telvator.mobiletrack.eventservice.action.app.launch")) {
                    // The session, app key and channel are read independently; any of them may be
                    // null if the sender omitted it.
                    String sessionId = intent.getStringExtra("com.telvator.mobiletrack.eventservice.extra.session.id");
                    String appKey = intent.getStringExtra("com.telvator.mobiletrack.eventservice.extra.appkey");
                    String channel = intent.getStringExtra("com.telvator.mobiletrack.eventservice.extra.channel.id");
                    EventReporter.sendAppLaunch(getApplicationContext(), appKey, sessionId, channel);

                } else if (action.equals("com.telvator.mobiletrack.eventservice.action.app.custom.event")) {
                    String sessionId = intent.getStringExtra("com.telvator.mobiletrack.eventservice.extra.session.id");
                    String appKey = intent.getStringExtra("com.telvator.mobiletrack.eventservice.extra.appkey");
                    String eventId = intent.getStringExtra("com.telvator.mobiletrack.eventservice.extra.event.id");
                    String eventLabel = intent.getStringExtra("com.telvator.mobiletrack.eventservice.extra.event.label");
                    String eventInfo = intent.getStringExtra("com.telvator.mobiletrack.eventservice.extra.event.info");
                    // The event info is forwarded as a raw string; unlike the conversion branches,
                    // it is not parsed as JSON here.
                    EventReporter.sendCustomEvent(getApplicationContext(), appKey, sessionId, eventId, eventLabel, eventInfo);

                } else if (action.equals("com.telvator.mobiletrack.eventservice.action.app.exception")) {
                    String sessionId = intent.getStringExtra("com.telvator.mobiletrack.eventservice.extra.session.id");
                    String appKey = intent.getStringExtra("com.telvator.mobiletrack.eventservice.extra.appkey");
                    String channel = intent.getStringExtra("com.telvator.mobiletrack.eventservice.extra.channel.id");
                    String exceptionType = intent.getStringExtra("com.telvator.mobiletrack.eventservice.extra.exception.type");
                    String exceptionInfo = intent.getStringExtra("com.telvator.mobiletrack.eventservice.extra.exception.info");
                    // The argument order here is appKey, channel, sessionId, which differs from
                    // sendAppLaunch's appKey, sessionId, channel, so reordering these needs care.
                    EventReporter.sendErrorEvent(getApplicationContext(), appKey, channel, sessionId,
                            exceptionType, exceptionInfo);
                }
            }
        } catch (Exception e) {
            // Catches everything thrown by any branch, including runtime errors from the senders
            // and reporters, so that one failing intent does not stop later ones.
            e.printStackTrace();
            // The service itself is passed as the context for the crash report.
            CrashReporter.report(this, e);
        }
    }
}
