/*
 * Accepts events from callers and hands them to a handler thread. Depending on the configured send
 * type and flags, that thread stores each event in the database and queues it for immediate upload
 * by three worker threads that share one queue. The constructor also starts the batch-send thread,
 * which later picks up rows stored for deferred sending. flush asks the batch-send logic to drain
 * the database, running it on the handler thread.
 */
package com.belletec.eventAnalyzer.report;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.belletec.eventAnalyzer.data.ConfigSettings;
import com.belletec.eventAnalyzer.data.IngestSignature;
import com.belletec.eventAnalyzer.data.ReportInfo;
import com.belletec.eventAnalyzer.database.EventDataManager;
import com.belletec.eventAnalyzer.timing.CalibratedClock;
import com.belletec.eventAnalyzer.upload.FunnyLog;
import com.belletec.eventAnalyzer.upload.TaskExecutor;

import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventReporter {
	private CalibratedClock calibrator;
	private ReportHandler handler;
	private BatchSendRunnable sendRunnable;
	private ConcurrentHashMap<Integer, IngestSignature> signatures;
	/**
	 * Unbounded queue read by every WorkerSendRunnable created in the constructor, so put never
	 * blocks.
	 */
	LinkedBlockingQueue<ReportInfo> queue = new LinkedBlockingQueue();

	public EventReporter(CalibratedClock calibrator, BatchSendRunnable sendRunnable, ConcurrentHashMap<Integer, IngestSignature> signatures) {
		this.calibrator = calibrator;
		this.sendRunnable = sendRunnable;
		this.signatures = signatures;
		Thread thread = new Thread(this.sendRunnable);
		thread.setName("SendRunnable");
		thread.start();

		// Events are handled in arrival order on this one looper thread, which keeps database
		// writes off the caller's thread.
		HandlerThread handlerThread = new HandlerThread("HandlerThread", 1);
		handlerThread.start();
		this.handler = new ReportHandler(handlerThread.getLooper());

		WorkerSendRunnable workerSendRunnable;
		final int defaultConcurrent = 3;

		// Three workers with no delay all take from the same queue, so up to three uploads run at
		// once.
		for (int i = 0; i < defaultConcurrent; i++) {
			workerSendRunnable = new WorkerSendRunnable(this.queue, 0);
			TaskExecutor.getInstance().executeAllowingCoreTimeout("WorkerSendRunnable" + i, workerSendRunnable, false);
		}
	}

	private void enqueueReport(String sendData, int channelType) {
		try {
			IngestSignature ingestSignature = this.signatures.get(channelType);
			if (null == ingestSignature) {
				return;
			}
			// The body is also set on the shared signature; workers build their own signature
			// copies before posting. If the channel has no signature the event is not queued,
			// though case 1 has already stored it.
			ingestSignature.setBody(sendData);
			ReportInfo report = new ReportInfo();
			report.setCalibratedTime(this.calibrator);
			report.setChannelType(channelType);
			report.setSendData(sendData);
			report.setIngestSignature(ingestSignature);
			this.queue.put(report);
		} catch (Exception e) {
			if (FunnyLog.isDebugEnabled()) {
				FunnyLog.error("saveReportQueue error: " + e.getMessage());
			}
		}
	}

	private int getSendType() {
		return ConfigSettings.getSendType();
	}

	private void saveToDB(String data, int channelType, int uploadStatus) {
		try {
			Date date = this.calibrator.toDate(SystemClock.elapsedRealtime());
			EventDataManager.getInstance().saveEventData(data, date.getTime(), channelType, uploadStatus);
		} catch (Exception e) {
			if (FunnyLog.isDebugEnabled()) {
				FunnyLog.error("saveObjToDB error: " + e.getMessage());
			}
		}
	}

	private void enqueueIfNotEmpty(String data, int channelType) {
		if (TextUtils.isEmpty(data)) {
			return;
		}
		enqueueReport(data, channelType);
	}

	public void report(JSONObject event, int channelType) {
		Message message = Message.obtain();
		// The send type selects the handler case: 1 sends now when allowed, and 2 only stores.
		message.what = getSendType();
		message.arg1 = channelType;
		try {
			JSONObject msgObj = new JSONObject();
			JSONArray msgArray = new JSONArray();
			msgArray.put(event);
			msgObj.put("messages", msgArray);
			// Each event is wrapped as {"messages":[event]}, the one-message shape
			// BatchSendRunnable reads back.
			message.obj = msgObj.toString();
			this.handler.sendMessage(message);
		} catch (Exception e) {
			if (FunnyLog.isDebugEnabled()) {
				FunnyLog.error("reportEvent error: " + e.getMessage());
			}
		}
	}

	/**
	 * An empty message leaves arg1 at 0, so the drain runs for channel type 0.
	 */
	public void flush() {
		// send data left in db
		this.handler.sendEmptyMessage(3);
	}

	private class ReportHandler extends Handler {
		public ReportHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message message) {
			int channelType = message.arg1;
			switch (message.what) {
				// The drain runs synchronously on the handler thread, so events reported later
				// wait until it finishes.
				case 3:
					// manually flush only send left data in db
					sendRunnable.sendFromDB(channelType);
					break;
				case 1:
					// When sending is allowed, the event is stored with status 1 and queued for
					// the workers. Otherwise it is dropped if database storage is off, or falls
					// into case 2 to be kept with status 0.
					if (ConfigSettings.canSend()) {
						saveToDB((String) message.obj, channelType, 1);
						enqueueIfNotEmpty((String) message.obj, channelType);
						break;
					} else if (!ConfigSettings.canToDB()) {
						break;
					}
					// falls through: keep the event in db unsent
				case 2:
					saveToDB((String) message.obj, channelType, 0);
					break;
				default:
					break;
			}
		}
	}
}
