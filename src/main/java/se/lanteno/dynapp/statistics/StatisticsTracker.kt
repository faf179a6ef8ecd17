/*
 * Process-wide singleton that fans each report out to every registered StatsSink. init must run
 * first: it creates sinks from the class names in DynappConfig, or a default StatsRegister, then
 * loads the recorddefaultstatistics flag from root.json, which is reloaded on locale change.
 * Before init the sink list is empty, so report calls do nothing.
 */
package se.lanteno.dynapp.statistics

import android.annotation.SuppressLint
import android.content.Context
import org.json.JSONException
import org.json.JSONObject
import se.lanteno.dynapp.DynappConfig
import se.lanteno.dynapp.LocaleListener
import se.lanteno.dynapp.ResourceLoader
import timber.log.Timber
import java.io.IOException
import java.util.Date
import java.util.UUID

@SuppressLint("StaticFieldLeak")
object StatisticsTracker : LocaleListener {
    /**
     * Held in a static object for the life of the process, hence the StaticFieldLeak suppression.
     */
    private var appContext: Context? = null
    private val reporters = ArrayList<StatsSink>()
    var isRecordDefault = true
        private set

    private fun loadSettings() {
        val loader = ResourceLoader(appContext, sessionId)
        try {
            val config = loader.readVerifiedString("root.json")
            val obj = JSONObject(config)
            // Defaults to true when the key is absent. After a read or parse failure, the previous
            // value stays.
            isRecordDefault = obj.optBoolean("recorddefaultstatistics", true)
        } catch (e: IOException) {
            Timber.e("Could not read root")
        } catch (e: JSONException) {
            Timber.e("Could not read root")
        }
    }

    override fun onLocaleChanged(locale: String?) {
        loadSettings()
    }

    fun init(context: Context) {
        appContext = context
        val config = DynappConfig.loadFromAssets(context)
        val statsReporters = config.getStatisticReporterNames()
        // A null or empty name list gives a single StatsRegister sink.
        if (statsReporters != null && !statsReporters.isEmpty()) {
            for (clzzname in statsReporters) {
                // This exact name maps to StatsRegister, which is also exposed through register.
                if (clzzname == "se.lanteno.dynapp.statistics.StatisticsReporter") {
                    register = StatsRegister(appContext)
                    reporters.add(register!!)
                    continue
                }
                // Any other name is loaded by reflection. It needs a public constructor taking a
                // Context and must implement StatsSink; otherwise the exception from forName,
                // getConstructor or the cast propagates out of init.
                val clzzConstructor = Class.forName(clzzname).getConstructor(Context::class.java)
                val reporter = clzzConstructor?.newInstance(appContext)
                reporters.add(reporter as StatsSink)
            }
        } else {
            register = StatsRegister(appContext)
            reporters.add(register!!)
        }

        // Registration happens before loadSettings and before root.json is recorded as an entry
        // under sessionId.
        ResourceLoader.recordSyncFile(appContext, this, sessionId)
        loadSettings()
        ResourceLoader.recordSyncEntry(appContext, sessionId, "root.json")
    }

    /**
     * Set when the object is constructed, before any method can run, so init and loadSettings
     * always see it.
     */
    private val sessionId = UUID.randomUUID().toString()

    fun reportEvent(name: String, parameters: JSONObject) {
        // One Date per call, so every sink records the same timestamp for the event.
        val date = Date()
        for (sink in reporters) {
            sink.recordJson(name, parameters, date)
        }
    }

    fun reportAction(action: String, parameter: String?, title: String) {
        val date = Date()
        for (sink in reporters) {
            sink.recordAction(action, parameter, title, date)
        }
    }

    fun reportView(type: String, title: String) {
        val date = Date()
        for (sink in reporters) {
            sink.recordTimed(type, title, date)
        }
    }

    /**
     * Stays null unless init created a StatsRegister.
     */
    var register: StatsRegister? = null
        private set
}
