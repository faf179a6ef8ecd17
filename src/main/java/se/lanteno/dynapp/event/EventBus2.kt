/*
 * Keeps two buses for the application: one that callers subscribe to directly, and a dispatcher
 * whose subscribers are action listeners built from JSON resources. post publishes to the bus
 * resolved from the context, then to the application manager's dispatcher. loadConfig reads
 * root.json, follows its "eventlisteners" entry to a listener file, builds a fresh dispatcher from
 * it and swaps it in; it runs again on locale change. Until the first loadConfig, dispatcher is
 * null and dispatched events are dropped.
 */
package se.lanteno.dynapp.event

import android.content.Context
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import se.lanteno.dynapp.DynappActivity
import se.lanteno.dynapp.DynappApplication
import se.lanteno.dynapp.LocaleListener
import se.lanteno.dynapp.ResourceLoader
import timber.log.Timber
import java.io.IOException
import java.util.UUID

class EventBus2(private val context: Context) : LocaleListener {
    private val bus = DefaultEventBus()

    /**
     * Key under which this instance's file and entries are recorded with ResourceLoader.
     */
    private val uuid = UUID.randomUUID().toString()
    /**
     * Null until loadConfig first completes, so dispatch is a no-op before then.
     */
    private var dispatcher: DefaultEventBus? = null

    init {
        ResourceLoader.recordSyncFile(context, this, uuid)
    }

    override fun onLocaleChanged(locale: String?) {
        loadConfig()
    }

    fun subscribe(subscriber: Subscriber, topic: String) {
        bus.subscribe(subscriber, topic)
    }

    private fun dispatch(event: Event) {
        dispatcher?.publish(event)
    }

    fun loadConfig() {
        // Filled completely before the assignment at the end, so dispatch keeps using the previous
        // dispatcher while loading.
        val newDisp = DefaultEventBus()
        ResourceLoader.recordSyncEntry(context, uuid, "root.json")
        val loader = ResourceLoader(context, uuid)
        var listenersFile = ""

        //Read jsonconfig file for the events
        try {
            val config = loader.readVerifiedString("root.json")
            val obj = JSONObject(config)
            if (obj.has("eventlisteners")) {
                listenersFile = obj.optString("eventlisteners")
            } else {
                //There are no listeners, so keep them
                return
            }
        } catch (e: IOException) {
            // After a read or parse failure, listenersFile is still empty. The method carries on,
            // and dispatcher is still replaced at the end.
            Timber.e("Could not read root")
        } catch (e: JSONException) {
            Timber.e("Could not read root")
        }
        ResourceLoader.recordSyncEntry(context, uuid, listenersFile)
        try {
            val config = loader.readVerifiedString(listenersFile)
            val eventsArray = JSONArray(config)
            val size = eventsArray.length()
            var i = 0
            while (i < size) {
                try {
                    // Each entry is built on its own. A malformed entry is logged and skipped
                    // while the rest still subscribe, each under the topic it declares.
                    val subscriber = ActionSubscriber.create(context, eventsArray.getJSONObject(i), null)
                    newDisp.subscribe(subscriber, subscriber.topic)
                } catch (e1: JSONException) {
                    Timber.e(e1, "Could not create event listener")
                }
                i++
            }
        } catch (e: IOException) {
            Timber.e("Not a valid config file")
        } catch (e: JSONException) {
            Timber.e("Not a valid config file")
        }
        // Replaced in one assignment, so dispatch sees either the old bus or the complete new one.
        dispatcher = newDisp
    }

    companion object {
        /**
         * Always the application manager's bus, even when an activity context is passed.
         */
        fun getBus(context: Context): EventBus {
            return getManager(context).bus
        }

        /**
         * An application context maps to the manager's bus, an activity to its own eventBus, and
         * anything else, null included, to EventUtil.EMPTY.
         */
        private fun resolveBus(context: Context?): EventBus {
            return if (context is DynappApplication) {
                context.eventBusManager.bus
            } else if (context is DynappActivity) {
                context.eventBus
            } else {
                EventUtil.EMPTY
            }
        }

        /**
         * Throws IllegalArgumentException when the application context is not a DynappApplication.
         */
        fun getManager(context: Context): EventBus2 {
            return if (context.applicationContext is DynappApplication) {
                (context.applicationContext as DynappApplication).eventBusManager
            } else {
                throw IllegalArgumentException("Not a dynapp application")
            }
        }

        fun getLastEvent(context: Context?, topic: String): Event? {
            return resolveBus(context).getSticky(topic)
        }

        /**
         * With an activity context, the event reaches that activity's bus rather than the
         * application bus, yet config listeners still receive it through dispatch. getManager can
         * throw after the publish has already happened.
         */
        fun post(context: Context, event: Event) {
            resolveBus(context).publish(event)
            getManager(context).dispatch(event)
        }

        fun subscribe(context: Context?, subscriber: Subscriber, topic: String) {
            resolveBus(context).subscribe(subscriber, topic)
        }

        fun unsubscribe(context: Context, subscriber: Subscriber) {
            resolveBus(context).unsubscribe(subscriber)
        }
    }
}
