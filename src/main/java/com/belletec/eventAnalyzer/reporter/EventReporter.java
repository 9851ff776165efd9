/*
 * Installs a process-wide crash handler and reports install and start events at launch.
 * EventReporter is a lazy singleton whose constructor installs the CrashHandler, so the first
 * getInstance call sets up crash reporting. On a crash, the handler turns the throwable and its
 * cause chain into one line of text and caps it by UTF-8 size. It then sends #app_crash and
 * #app_background through the builtin event classes and passes control to the handler it replaced.
 */
package com.belletec.eventAnalyzer.reporter;

import android.app.Activity;
import android.content.Context;
import android.os.Process;

import com.belletec.eventAnalyzer.FunnyBridge;
import com.belletec.eventAnalyzer.reporter.builtin.AppBackgroundEvent;
import com.belletec.eventAnalyzer.reporter.builtin.AppCrashEvent;
import com.belletec.eventAnalyzer.reporter.builtin.AppInstallEvent;
import com.belletec.eventAnalyzer.reporter.builtin.AppStartEvent;
import com.belletec.eventAnalyzer.upload.FunnyLog;
import com.belletec.eventAnalyzer.upload.Utf8Truncator;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;

import org.json.JSONObject;

public class EventReporter
{
    public static EventReporter getInstance()
    {
        return SingletonHolder.INSTANCE;
    }

    public static class CrashHandler implements Thread.UncaughtExceptionHandler {

        private Thread.UncaughtExceptionHandler previousHandler = null;

        /**
         * Records the current default handler before replacing it, so that handler can be called
         * after this one runs.
         */
        public void install() {
            previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }

        @Override
        public void uncaughtException(
                Thread thread, Throwable throwable
        ) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            throwable.printStackTrace(pw);
            Throwable cause = throwable.getCause();
            while (cause != null) {
                cause.printStackTrace(pw);
                cause = cause.getCause();
            }
            pw.close();
            String stacktrace = sw.toString();
            // Every line-break style becomes "<br>", so a trace such as "A\nB" is sent as
            // "A<br>B".
            stacktrace = stacktrace.replaceAll("(\r\n|\n\r|\n|\r)", "<br>");

            try
            {
                // crash_reason 大小(UTF-8)上限为20K,超出时进行截取
                if(stacktrace.getBytes(Charset.forName("UTF-8")).length > (20 * 1024)) {
                    byte[] stackByte = Utf8Truncator.truncateUtf8(stacktrace, (20 * 1024));
                    // If the truncator returns null, a trace longer than 10 * 1024 characters is
                    // cut to that many characters instead.
                    if((null == stackByte) && (stacktrace.length() > (10 * 1024))) {
                        stacktrace = stacktrace.substring(0, (10 * 1024));
                    } else {
                        stacktrace = new String(stackByte,Charset.forName("UTF-8"));
                    }
                }

                // The crash is reported before the background event. A failure in either lands in
                // the outer catch, which only logs in debug mode.
                AppCrashEvent.reportCrash(stacktrace);
                AppBackgroundEvent.reportBackground();

                try
                {
                    // Waits one second before handing the crash on. An interrupt cuts the wait
                    // short and is only logged.
                    Thread.sleep(1000);
                } catch(InterruptedException e)
                {
                    if(FunnyLog.isDebugEnabled())
                    {
                        FunnyLog.warn(e.toString());
                    }
                }

            } catch (Throwable e)
            {
                if(FunnyLog.isDebugEnabled())
                {
                    FunnyLog.info(e.toString());
                }
            }

            // Reached whether or not the report worked. With a previous handler, that handler
            // decides what happens next. Only without one does this kill the process and exit
            // with status 10.
            if (previousHandler != null) {
                previousHandler.uncaughtException(thread, throwable);
            }
            else {
                Process.killProcess(Process.myPid());
                System.exit(10);
            }
        }
    }

    /**
     * The context must be an Activity, because it is cast for the start event. The install event
     * goes out only while no first-install time is stored, and its toJson stores that time.
     */
    public void reportInstallAndStart(Context context, long elapsedRealtime) {
        AppInstallEvent installEvent = new AppInstallEvent();
        if(installEvent.shouldReportInstall(context)) {
            JSONObject jsonObject = installEvent.toJson(context);
            FunnyBridge.getInstance().reportEvent(installEvent.getEventName(), jsonObject.toString());
        }

        AppStartEvent.reportStart((Activity)context, elapsedRealtime);
    }

    private void initCrashHandler()
    {
        CrashHandler crashHandler = new CrashHandler();
        crashHandler.install();
    }

    private static final class SingletonHolder
    {
        /**
         * Created when SingletonHolder is first used, that is, on the first getInstance call.
         */
        private static final EventReporter INSTANCE = new EventReporter();
    }

    private EventReporter()
    {
        initCrashHandler();
    }
}
